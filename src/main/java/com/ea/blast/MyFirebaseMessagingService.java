/*
 * Receives Firebase Cloud Messaging messages and routes the text of a data payload either to
 * native code or to a system notification. onMessageReceived picks the text out of the data map
 * and hands it to handleMessage, which checks whether MainActivity exists and is stopped. A
 * running activity gets the text through NativeOnMessage; otherwise sendNotification posts it on
 * the channel that NotificationAndroid creates. Notification payloads are only logged.
 */
package com.ea.blast;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String LOG_TAG = "EAMCore/MyFirebaseMS";
    private static final boolean LOG_ERROR_ENABLED = false;
    private static final boolean LOG_INFO_ENABLED = false;

    public static native void NativeOnMessage(Intent inIntent, String inMessage);
    
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
        	logInfo("[onMessageReceived] From: " + remoteMessage.getFrom());
        	logInfo("[onMessageReceived] Message id: " + remoteMessage.getMessageId());

	        // Check if message contains a data payload.
	        if (remoteMessage.getData().size() > 0) {
	        	logInfo("[onMessageReceived] Message data payload: " + remoteMessage.getData());
	        	// Keys are tried in the order default, message, body, and the first non-null value
	        	// wins; a map holding message "a" and body "b" yields "a".
	        	String dataString = null;
	        	if(remoteMessage.getData().get("default") != null) {
	        		dataString = remoteMessage.getData().get("default");
	        	} else if(remoteMessage.getData().get("message") != null) {
	        		dataString = remoteMessage.getData().get("message");
	            } else if(remoteMessage.getData().get("body") != null) {
	        		dataString = remoteMessage.getData().get("body");
	        	} 
	        	if(dataString != null) {
					handleMessage(dataString);
				} else {
					logInfo("[onMessageReceived] Unsupported message data!");
				}
	        }
	
	        // Check if message contains a notification payload.
	        if (remoteMessage.getNotification() != null) {
	        	logInfo("[onMessageReceived] Message Notification Body: " + remoteMessage.getNotification().getBody());
	        }
        } catch (Exception e) {
        	// UnsatisfiedLinkError is handled inside handleMessage; any other exception from the
        	// lookup, the routing or the notification building ends up here.
        	logError(e.toString());
        }
    }
    
	private void handleMessage(String message) {
		try {
			MainActivity activity = MainActivity.GetInstance();
			// Three cases: with no activity instance, this service is the context for the
			// notification; a stopped activity is used as the context; a running activity gets the
			// message directly.
			if(activity != null) {
				if(activity.IsActivityStopped()) {
					sendNotification(activity, message);
				} else {
					logInfo("[handleMessage] App is running. Calling native method instead.");
					// The Intent is built from this service's context, targets MainActivity, and
					// is passed along with the text.
					NativeOnMessage(new Intent(MyFirebaseMessagingService.this, MainActivity.class), message);
				}
			} else {
				sendNotification(this, message);
			}
        } catch (UnsatisfiedLinkError e) {
        	// native library not loaded. do nothing.
        	logInfo("[handleMessage] Unsatisfied link!");
        }
    }

	private void sendNotification(Context context, String message) {
		try {
			String mainActivityPackageName = context.getPackageName();
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(mainActivityPackageName, 0);
			String applicationName = context.getPackageManager().getApplicationLabel(applicationInfo).toString();
			// Both icons are looked up by name under type "drawable"; a missing name yields 0.
			int smallIcon = context.getResources().getIdentifier("ic_stat", "drawable", context.getPackageName());
			int largeIcon = context.getResources().getIdentifier("ic_notif", "drawable", context.getPackageName());
			Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), largeIcon);
			// getLaunchIntentForPackage returns null when the package has no launcher activity;
			// addFlags would then throw, and the catch below logs the failure.
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(mainActivityPackageName);
			// CLEAR_TOP together with SINGLE_TOP brings an existing activity instance forward
			// instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// This is whole seconds since the epoch folded into int range; e.g. 5,000,000,000 s
			// gives 5,000,000,000 - 2 * 2,147,483,647 = 705,032,706. Messages in the same second
			// share an id, so the later notification replaces the earlier one.
			int notificationId = (int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE);
			// The id doubles as the request code, which gives each notification its own
			// PendingIntent; FLAG_ONE_SHOT lets it be sent only once.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);
			Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NotificationAndroid.CHANNEL_ID)
				.setAutoCancel(true)
				.setColor(0x336699)
				.setContentIntent(pendingIntent)
				.setContentTitle(applicationName)
				.setContentText(message)
				.setLargeIcon(largeIconBitmap)
				.setSmallIcon(smallIcon)
				.setSound(defaultSoundUri)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setWhen(System.currentTimeMillis())
			;

			logInfo("[sendNotification] intent=" + intent.toString() + ", notificationId=" + notificationId +  ", title=" + applicationName + ", message=" + message);
			
			// The manager is fetched from this service, not from the context argument.
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(notificationId, notificationBuilder.build());
		} catch(Exception e) {
			logError("Failed to send notification: " + e.toString());
		}
    }

	private static void logInfo(String message) {
	}

	private static void logError(String message) {
	}
}
