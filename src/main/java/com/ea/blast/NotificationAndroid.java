/*
 * Schedules, lists and cancels local notifications, fetches the Firebase push token, and forwards
 * pending push and local notifications to the receiver singletons. Each scheduled local
 * notification has two parts. One is an entry in a private SharedPreferences file, keyed by its
 * decimal id, whose value is a JSON array of body, action, sound and badge. The other is an
 * AlarmManager broadcast whose request code is that id. Scheduling writes the entry before setting
 * the alarm, and cancelling removes the entry before cancelling the alarm. NotificationIdLock
 * serialises every check-and-write on that file.
 */
package com.ea.blast;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;

class NotificationAndroid {
	/**
	 * MyFirebaseMessagingService posts on this channel too; on API 26 and above the channel exists
	 * only after RegisterApplicationForNotifications has run.
	 */
	public static final String CHANNEL_ID = "com.ea.game.maddenmobile15_row.channel_01";
	
	/**
	 * These are the extra keys written into the scheduled broadcast Intent.
	 */
	public static final String NOTIFICATION_FIELD_ALERT_BODY = "alert_body";
	public static final String NOTIFICATION_FIELD_ALERT_ACTION = "alert_action";
	public static final String NOTIFICATION_FIELD_SOUND_NAME = "sound_name";
	public static final String NOTIFICATION_FIELD_BADGE_NUMBER = "badge_number";
	public static final String NOTIFICATION_FIELD_NOTIFICATION_ID = "notification_id";
	
	private static final boolean LOG_ERROR_ENABLED = false;
	private static final boolean LOG_INFO_ENABLED = false;
	private static final String LOG_TAG = "EAMCore/NotificationAndroid";

	/**
	 * Both GeneratePendingIntentFromLocalNotificationData overloads build their Intent from this
	 * action with the same package and category, so the two Intents match each other.
	 */
	private static final String LOCAL_NOTIFICATION_SCHEDULE_INTENT = "com.google.android.local.intent.SCHEDULE";
	/**
	 * This is the name of the preferences file that holds one entry per scheduled id.
	 */
	private static final String LOCAL_NOTIFICATION_SAVE_FILE = "EAScheduledLocalNotifications";
	/**
	 * The flag is static, so it is shared by all instances. It becomes false once
	 * NotifyPendingStartupLocalNotifications has run with a receiver present, and after that
	 * RemovePendingNotificationIdFromSchedule stops removing entries.
	 */
	private static boolean mFirstPendingNotificationCheck = true;
	
	private Random mRNG;
	/**
	 * This static monitor guards the preferences file, so an id check and the write that follows
	 * cannot interleave with another thread's.
	 */
	private static Object NotificationIdLock = new Object();

	private static native void NativeOnRegistered(String token);
	private static native void NativeOnNotifyOpenUrl(Intent intent, String launchUrl);
	
	NotificationAndroid() {
		LogInfo("NotificationAndroid Constructor");
		mRNG = new Random();
	}

	/**
	 * senderEmail is only logged. The channel is created before the token is fetched so that
	 * notifications on CHANNEL_ID have a channel on API 26 and above; creating a channel whose ID
	 * already exists does not add a second one.
	 */
	public void RegisterApplicationForNotifications(String senderEmail) {
		LogInfo("RegisterApplicationForNotifications - Starting Registration Service, senderEmail: " + senderEmail);
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager)MainActivity.instance.getSystemService(Context.NOTIFICATION_SERVICE);
			// The user-visible name of the channel.
			CharSequence name = "General notifications";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
			// Configure the notification channel.
			channel.enableLights(true);
			channel.setLightColor(Color.RED);
			channel.enableVibration(true);
			// The pattern is read as alternating off and on times in milliseconds: no delay, 300
			// on, no pause, 300 on.
			channel.setVibrationPattern(new long[]{0, 300, 0, 300});
			notificationManager.createNotificationChannel(channel);
		}
		try {
			final String token = FirebaseInstanceId.getInstance().getToken();
			// getToken returns null while no token has been generated yet, so only a real token
			// reaches native code.
			if (token != null) {
				LogInfo("Registering token: " + token);
				NativeOnRegistered(token);
			}
		} catch (Exception e) {
			LogError(e.getMessage());
		}
	}

	public void UnregisterApplicationForNotifications() {
		LogInfo("UnregisterApplicationForNotifications - Starting Unregistration Service");
		// A failure here is caught, so the local receiver's pending lists are still cleared below.
		try {
			FirebaseInstanceId.getInstance().deleteInstanceId();
		} catch (Exception e) {
			LogError(e.getMessage());
		}
		if(LocalNotificationReceiver.instance != null) {
			LocalNotificationReceiver.instance.ClearPendingStartupMessages();
			LocalNotificationReceiver.instance.ClearPendingBackgroundMessages();
		}
	}

	/**
	 * The two ints are handed unchanged to C2DMReceiver, and the OS notification bar is cleared
	 * before the pending messages are delivered.
	 */
	public void NotifyPendingStartupPushNotifications(int pushServiceModulePtr, int commsListenerPtr) {
		if(C2DMReceiver.instance != null) {
			C2DMReceiver.instance.ClearOSNotificationBarStartup(MainActivity.instance);
			C2DMReceiver.instance.NotifyPendingStartupPushNotifications(pushServiceModulePtr, commsListenerPtr);
		}
	}

	/**
	 * Pending background messages are cleared only after they have been handed over.
	 */
	public void NotifyPendingBackgroundPushNotifications() {
		if(C2DMReceiver.instance != null) {
			C2DMReceiver.instance.ClearOSNotificationBarBackground(MainActivity.instance);
			C2DMReceiver.instance.NotifyPendingBackgroundPushNotifications();
			C2DMReceiver.instance.ClearPendingBackgroundMessages();
		}
	}

	public void NotifyPendingStartupLocalNotifications(int pushServiceModulePtr, int commsListenerPtr) {
		if(LocalNotificationReceiver.instance != null) {
			LocalNotificationReceiver.instance.ClearOSNotificationBarStartup(MainActivity.instance);
			LocalNotificationReceiver.instance.NotifyPendingStartupLocalNotifications(pushServiceModulePtr, commsListenerPtr);
			// The flag is set only when a receiver was present; without one,
			// RemovePendingNotificationIdFromSchedule keeps removing entries.
			mFirstPendingNotificationCheck = false;
		}
	}

	public void NotifyPendingBackgroundLocalNotifications() {
		if(LocalNotificationReceiver.instance != null) {
			LocalNotificationReceiver.instance.ClearOSNotificationBarBackground(MainActivity.instance);
			LocalNotificationReceiver.instance.NotifyPendingBackgroundLocalNotifications();
			LocalNotificationReceiver.instance.ClearPendingBackgroundMessages();
		}
	}

	public void VerifyUrlLaunch() {
		// if the user did not come in using a URL - do not ask
		Intent intent = MainActivity.instance.getIntent();
		String launchUrl = intent.getDataString();
		LogInfo("LaunchUrl: " + launchUrl);
		if(launchUrl != null) {
			NativeOnNotifyOpenUrl(intent, launchUrl);
		}
	}

	public boolean ScheduleLocalNotification(String inAlertBody, 
											 String inAlertAction, 
											 String inSoundName, 
											 int inBadgeNumber, 
											 int inTriggerDelay, 
											 int inNotificationId) {
		// The entry is stored first: a duplicate id or a failed commit returns false before any
		// alarm is set.
		if(!AddNotificationIdToSchedule(inAlertBody, inAlertAction, inSoundName, inBadgeNumber, inNotificationId)) {
			LogError("ScheduleLocalNotification: Failed to add notification to schedule list.");
			return false;
		}

		Calendar cal = Calendar.getInstance();
		// The trigger time is now plus the delay in seconds; e.g. 90 fires about a minute and a
		// half from now. A delay of zero or less gives a past time, which AlarmManager fires right
		// away.
		cal.add(Calendar.SECOND, inTriggerDelay);
		
		// Schedule a broadcast for the future
		PendingIntent sender = GeneratePendingIntentFromLocalNotificationData(inAlertBody, 
																			  inAlertAction, 
																			  inSoundName, 
																			  inBadgeNumber, 
																			  inNotificationId);

		// Get the AlarmManager service
		AlarmManager am = (AlarmManager)MainActivity.instance.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm goes off.
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);

		return true;
	}

	/**
	 * Returns a flat array with five strings per stored entry: id, body, action, sound and badge,
	 * so two entries give ten elements. A value that is not a string or fails to parse still adds
	 * "", "", "" and "0", which keeps the stride at five. Entries come out in the order of the map
	 * returned by getAll, not sorted.
	 */
	public Object[] GetAllLocalNotifications() {
		ArrayList<String> notificationList = new ArrayList<String>();

		synchronized(NotificationIdLock) {
			SharedPreferences sharedPreferences = MainActivity.instance.getSharedPreferences(LOCAL_NOTIFICATION_SAVE_FILE, Context.MODE_PRIVATE);
			Map<String, ?> storedNotifications = sharedPreferences.getAll();

			// go through key / value set
			for(String scheduledNotificationId : storedNotifications.keySet()) {
				notificationList.add(scheduledNotificationId);

				Object dataString = storedNotifications.get(scheduledNotificationId);

				if(dataString instanceof String) {
					try {
						JSONArray notificationDataArray = new JSONArray((String)dataString);

						// optString fills missing positions with the defaults, so a shorter stored
						// array still yields four values.
						notificationList.add(notificationDataArray.optString(0, ""));
						notificationList.add(notificationDataArray.optString(1, ""));
						notificationList.add(notificationDataArray.optString(2, ""));
						notificationList.add(notificationDataArray.optString(3, "0"));
					} catch(Exception e) {
						LogError("GetAllLocalNotifications: Error parsing saved data.");
						notificationList.add("");
						notificationList.add("");
						notificationList.add("");
						notificationList.add("0");
					}
				} else {
					notificationList.add("");
					notificationList.add("");
					notificationList.add("");
					notificationList.add("0");
				}
			}
		}

		return notificationList.toArray(new String[notificationList.size()]);
	}

	public boolean CancelLocalNotification(int inNotificationId) {
		// An id with no stored entry returns false and leaves any alarm alone.
		if(!RemoveNotificationIdFromSchedule(inNotificationId)) {
			LogError("CancelLocalNotification: Failed to remove notification from schedule list.");
			return false;
		}

		// PendingIntent matching uses the request code, action, package and category but not the
		// extras, so this id-only Intent finds the alarm set by ScheduleLocalNotification.
		PendingIntent toCancel = GeneratePendingIntentFromLocalNotificationData(inNotificationId);

		// Get the AlarmManager service
		AlarmManager am = (AlarmManager)MainActivity.instance.getSystemService(Context.ALARM_SERVICE);
		am.cancel(toCancel);

		return true;
	}

	public void CancelAllLocalNotifications() {
		synchronized(NotificationIdLock) {
			SharedPreferences sharedPreferences = MainActivity.instance.getSharedPreferences(LOCAL_NOTIFICATION_SAVE_FILE, Context.MODE_PRIVATE);
			Map<String, ?> storedNotifications = sharedPreferences.getAll();

			for(String scheduledNotificationId : storedNotifications.keySet()) {
				// Every key was written with String.valueOf(int), so each one parses back to the
				// id that served as request code.
				PendingIntent toCancel = GeneratePendingIntentFromLocalNotificationData(Integer.valueOf(scheduledNotificationId));

				// Get the AlarmManager service and cancel the PendingIntent
				AlarmManager am = (AlarmManager)MainActivity.instance.getSystemService(Context.ALARM_SERVICE);
				am.cancel(toCancel);
			}

			// Clear all saved local notifications
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.clear();
			// commit writes synchronously, so the file is empty before the lock is released.
			editor.commit();
			return;
		}
	}

	private PendingIntent GeneratePendingIntentFromLocalNotificationData(String inAlertBody, 
			 															 String inAlertAction, 
			 															 String inSoundName, 
			 															 int inBadgeNumber, 
			 															 int inNotificationId) {
		Intent intent = new Intent(LOCAL_NOTIFICATION_SCHEDULE_INTENT);
		
		intent.putExtra(NOTIFICATION_FIELD_ALERT_BODY, inAlertBody);
		intent.putExtra(NOTIFICATION_FIELD_ALERT_ACTION, inAlertAction);
		intent.putExtra(NOTIFICATION_FIELD_SOUND_NAME, inSoundName);
		intent.putExtra(NOTIFICATION_FIELD_BADGE_NUMBER, inBadgeNumber);
		intent.putExtra(NOTIFICATION_FIELD_NOTIFICATION_ID, inNotificationId);
		
		intent.setPackage(MainActivity.instance.getPackageName());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The request code is the notification id, so each id gets its own PendingIntent. With
		// flags 0, an existing matching PendingIntent is returned unchanged, keeping its original
		// extras.
		return PendingIntent.getBroadcast(MainActivity.instance, inNotificationId, intent, 0);
	}

	private PendingIntent GeneratePendingIntentFromLocalNotificationData(int inNotificationId) {
		Intent intent = new Intent(LOCAL_NOTIFICATION_SCHEDULE_INTENT);
		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(MainActivity.instance.getPackageName());
		
		return PendingIntent.getBroadcast(MainActivity.instance, inNotificationId, intent, 0);
	}

	public int GenerateUniqueNotificationId() {
		synchronized(NotificationIdLock) {
			int newId = 0;
			do {
				// nextInt(Integer.MAX_VALUE) gives 0 to 2,147,483,646, and the loop draws again
				// until no stored entry uses the value.
				newId = mRNG.nextInt(Integer.MAX_VALUE);
			} while(!IsNotificationIdAvailable(newId));

			// The lock is released on return, so AddNotificationIdToSchedule checks the id again
			// under its own lock.
			return newId; 
		}
	}

	private static boolean IsNotificationIdAvailable(int inNotificationId) {
		SharedPreferences sharedPreferences = MainActivity.instance.getSharedPreferences(LOCAL_NOTIFICATION_SAVE_FILE, Context.MODE_PRIVATE);
		// An id is available when the file has no key for its decimal form; every caller in this
		// class holds NotificationIdLock when it calls this.
		return !sharedPreferences.contains(String.valueOf(inNotificationId));
	}

	private boolean AddNotificationIdToSchedule(String inAlertBody, 
												String inAlertAction, 
												String inSoundName, 
												int inBadgeNumber, 
												int inNotificationId) {
		synchronized(NotificationIdLock) {
			// Check if notification Id is available
			if(!IsNotificationIdAvailable(inNotificationId)) {
				LogError("AddNotificationIdToSchedule: Notification Id already in use.");
				return false;
			}

			// Open a writer to the file
			SharedPreferences sharedPreferences = MainActivity.instance.getSharedPreferences(LOCAL_NOTIFICATION_SAVE_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();

			ArrayList<String> notificationData = new ArrayList<String>();
			notificationData.add(inAlertBody);
			notificationData.add(inAlertAction);
			notificationData.add(inSoundName);
			// The badge is stored as text; e.g. body Hi, action Open, sound ding, badge 3 and id
			// 42 become key "42" with value ["Hi","Open","ding","3"].
			notificationData.add(String.valueOf(inBadgeNumber));

			JSONArray jsArray = new JSONArray(notificationData);
			editor.putString(String.valueOf(inNotificationId), jsArray.toString());

			// The method returns the commit result, so a failed disk write reports false.
			return editor.commit();
		}
	}

	public static boolean RemoveNotificationIdFromSchedule(int inNotificationId) {
		// An id with no stored entry returns false without touching the file.
		synchronized(NotificationIdLock) {
			// Check if notification Id exists
			if(IsNotificationIdAvailable(inNotificationId)) {
				LogError("RemoveNotificationIdFromSchedule: Notification Id does not exist.");
				return false;
			}

			// Open a writer to the file 
			SharedPreferences sharedPreferences = MainActivity.instance.getSharedPreferences(LOCAL_NOTIFICATION_SAVE_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();

			editor.remove(String.valueOf(inNotificationId));

			return editor.commit();
		}
	}
	
	public static void RemovePendingNotificationIdFromSchedule(int inNotificationId) {
		// only remove while the startup local notification handler has not run yet
		if(mFirstPendingNotificationCheck) {
	    	RemoveNotificationIdFromSchedule(inNotificationId);
		}
    }

	private static void LogInfo(String message) {
	}

	private static void LogError(String message) {
	}
}
