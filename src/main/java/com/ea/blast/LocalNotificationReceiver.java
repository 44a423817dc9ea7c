package com.ea.blast;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Receives scheduled local notifications. Depending on the app state, it delivers them to native
 * code at once, or queues them and posts an OS notification.
 */
public class LocalNotificationReceiver extends BroadcastReceiver
{
    /**
     * Points to the most recently constructed receiver. Android creates a new one for each
     * manifest broadcast, so all state that must persist is static.
     */
    public static LocalNotificationReceiver instance;

    // Action constants
    public static final String ACTION_SCHEDULE          = "com.google.android.local.intent.SCHEDULE";

    // Notification delivery type Constants
    public static final String LOCAL_NOTIFICATION_STARTUP_TAG       = "local-notification-startup-tag";    
    public static final String LOCAL_NOTIFICATION_BACKGROUND_TAG    = "local-notification-background-tag";

    private static final String LOG_TAG         = "EAMCore/LocalNotificationReceiver";
    private static final boolean LOG_INFO_ENABLED = false;
    private static final boolean LOG_ERROR_ENABLED = false;

    public LocalNotificationReceiver()
    {
        LogInfo("LocalNotificationReceiver Constructor");
        instance = this;
    }
    
    // Pending messages
    private static List<Intent> sUnhandledStartupMessages = new ArrayList<Intent>();      // Messages that have not been handled on startup (processed when the app is ready)
    /**
     * These queues last for the whole process. The Notify methods do not empty them, so a matching
     * Clear call is needed or the same intents are sent again next time.
     */
    private static List<Intent> sUnhandledBackgroundMessages = new ArrayList<Intent>();    // Messages which have not been handled when the app is put into the background (created os messages for)

    // Map of notification id to the messages listed in its OS notification
    private static HashMap<Integer, Vector<String>> allMessages = new HashMap<Integer, Vector<String>>();
    
    // Map of notification id to (message count, notification tag). To help clearing out the OS notifications in bulk.
    private static HashMap<Integer, Pair<Integer, String>> notificationMap = new HashMap<Integer, Pair<Integer, String>>();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        LogInfo("onReceive() - " + intent.getAction());

        String action = intent.getAction();

        // Only ACTION_SCHEDULE is handled; every other action is dropped.
        if ( action.equals(ACTION_SCHEDULE))
        {
            handleLocalNotification(context, intent);
        }
        else
        {
            LogError("Unexpected action: " + action );
        }
    }

    protected void handleLocalNotification(Context context, Intent intent)
    {
        // Handle the notification for the various scenarios
        // 1) If the app java activity is up, then simply send out the notification to c++ land
        // 2) Startup scenario, if the app java activity is still not initialized by the time the notification comes in, generate an 
        //    os notification, and cache it (so it can be notified when the app is ready for push notifications)
        // 3) Background case, if the app is in the background at time of message, then send out an os notification
        int notificationID = intent.getIntExtra("notification_id", -1);

        // In the startup case the OS notification is posted even when the intent has no id and
        // notificationID is -1. The background case posts only for ids of 0 or more.
        if (MainActivity.instance == null)
        {
            // Startup case.
            // We can't dispatch the local notification to code via the JNI
            // So put it in the queue.
            sUnhandledStartupMessages.add(intent);            
            GenerateNotification(context, intent, notificationID, LOCAL_NOTIFICATION_STARTUP_TAG);
        }
        else if (MainActivity.instance.IsActivityStopped() == true)
        {
            // App is in the background: cache the message and show an os notification
            sUnhandledBackgroundMessages.add(intent);
            
            if (notificationID >= 0)
            {
                GenerateNotification(context, intent, notificationID, LOCAL_NOTIFICATION_BACKGROUND_TAG);
            }
        }
        else
        {
            // Dispatch the notification via the JNI
            SendNotification(intent);
        }
    }

    protected void SendNotification(Intent intent)
    {
        // Send out the local notification to native
        Bundle bundle       = intent.getExtras();
        String alert_body   = bundle.getString("alert_body");
        String alert_action = bundle.getString("alert_action");
        String sound_name   = bundle.getString("sound_name");
        int badge_number    = bundle.getInt("badge_number");
        // A missing extra comes back from Bundle.getInt as 0.
        int notification_id = bundle.getInt("notification_id");

        // Remove the notification id from the pending schedule buffer.
        NotificationAndroid.RemoveNotificationIdFromSchedule(notification_id);
        
        NativeOnLocalNotification(alert_body, alert_action, sound_name, badge_number, notification_id);
    }

    /**
     * Same as SendNotification, but it clears the pending schedule entry and passes through the
     * native module and listener pointers supplied by the caller.
     */
    protected void SendPendingNotification(Intent intent, int srcModulePtr, int listenerPtr)
    {
        // Send out the local notification to native
        Bundle bundle       = intent.getExtras();
        String alert_body   = bundle.getString("alert_body");
        String alert_action = bundle.getString("alert_action");
        String sound_name   = bundle.getString("sound_name");
        int badge_number    = bundle.getInt("badge_number");
        int notification_id = bundle.getInt("notification_id");

        // Remove the pending notification id from the pending schedule buffer.
        NotificationAndroid.RemovePendingNotificationIdFromSchedule(notification_id);

        NativeOnPendingLocalNotification(alert_body, alert_action, sound_name, badge_number, notification_id, srcModulePtr, listenerPtr);
    }

    /**
     * Any failure is caught and logged, and then no OS notification is posted. This covers a
     * missing package info, a missing launch intent or an empty activity list.
     */
    protected void GenerateNotification(Context context, Intent intent, int notificationId, String notificationTag)
    {
        try
        {
            // From app name
            String appPackageName = context.getPackageName();
            ApplicationInfo appInfo;
            appInfo = context.getPackageManager().getApplicationInfo(appPackageName, 0);

            String appName  = context.getPackageManager().getApplicationLabel(appInfo).toString();

            // Package intent
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(appPackageName);
            List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(launchIntent, 0);
            // Uses the icon of the first activity that answers the launch intent.
            ResolveInfo ri = activities.get(0);
            int iconId     = ri.getIconResource();

            // Message body
            Bundle bundle   = intent.getExtras();
            String message  = bundle.getString("alert_body");

            GenerateNotification(context, iconId, appName, message, launchIntent, notificationId, notificationTag);

        }
        catch(Exception ex)
        {
            LogError("Failed to generate OS notification: " + ex.toString() );
        }
    }

    /**
     * Repeated notifications with the same id stack into one entry. For example, the second
     * message for id 5 raises the count to 2 and shows "2 new messages" with both lines, newest
     * first.
     */
    protected void GenerateNotification(Context context, int iconId, String appName, String message, Intent launchIntent, int notificationId, String notificationTag)
    {
        LogInfo("GenerateNotification iconId=" + iconId + " title=" + appName + " message=" + message + " intent=" + launchIntent.toString() + " notificationId=" + notificationId + " notificationTag=" + notificationTag);

        NotificationCompat.Builder numMessageNotificationBuilder = new NotificationCompat.Builder(context);

        int iconSmallID = context.getResources().getIdentifier("ic_stat", "drawable", context.getPackageName());
        int iconLargeID = context.getResources().getIdentifier("ic_notif", "drawable", context.getPackageName());
        Bitmap iconLarge = BitmapFactory.decodeResource(context.getResources(), iconLargeID);

        // getIdentifier returns 0 when the resource is missing; fall back to the
        // application icon when neither notification icon is available.
        if (iconSmallID == 0 && iconLarge == null)
            iconSmallID = iconId;

        numMessageNotificationBuilder.setContentTitle(appName);
        numMessageNotificationBuilder.setContentText(message);

        // Store notification pair map
        int notificationCount = 0; 
        // Counts and messages are per id; the messages restart when this id has no stored count.
        if (notificationMap.containsKey(notificationId))
        {
            // For that notification id, pull out the number of notifications.
            Pair<Integer, String> typeCountPair =  notificationMap.get(notificationId);
            notificationCount = typeCountPair.first;
        }

        // Clear out the messages for a fresh notification
        if (notificationCount == 0)
        {
            allMessages.put(notificationId, new Vector<String>());
        }

        // Collect the message
        Vector<String> messages = allMessages.get(notificationId);
        messages.add(message);

        // Increment notification count, and put it in the notification map.
        Pair<Integer, String> typeCountPair = new Pair<Integer, String>(++notificationCount, notificationTag);
        // The map is keyed by id alone, so posting an id under a different tag replaces the tag
        // stored for it.
        notificationMap.put(notificationId, typeCountPair);

        // Only format with an inbox if there is more than 1 message
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        if(notificationCount > 1)
        {
            inboxStyle.setBigContentTitle(notificationCount + " new messages");

            // Run this loop in reverse, so the most recent message is at the top.
            for(int i = messages.size(); i > 0; i--)
            {
                // Add all of the messages.
                inboxStyle.addLine(messages.get(i - 1));
            }
        }

        numMessageNotificationBuilder.setNumber(notificationCount);
        numMessageNotificationBuilder.setSmallIcon(iconSmallID);
        numMessageNotificationBuilder.setLargeIcon(iconLarge);
        numMessageNotificationBuilder.setWhen(System.currentTimeMillis());
        // Tapping the notification reopens the app through its launch intent.
        numMessageNotificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, launchIntent, 0));
        numMessageNotificationBuilder.setAutoCancel(true);

        numMessageNotificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        numMessageNotificationBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        numMessageNotificationBuilder.setCategory("reminder");

        if(notificationCount > 1)
        {
            numMessageNotificationBuilder.setStyle(inboxStyle);
        }

        // NotificationManager replaces an existing notification with the same tag and id, which
        // keeps one growing entry per id.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Display the notification associated to the notification id and tag
        notificationManager.notify(notificationTag, notificationId, numMessageNotificationBuilder.build());
    }

    public void NotifyPendingStartupLocalNotifications(int srcModulePtr, int listenerPtr)
    {
        LogInfo("NotifyPendingStartupLocalNotifications");
        try
        {
            // Dump any pending local notifications.
            // An exception stops the loop; the intents not yet sent stay queued along with those
            // already sent.
            for (Intent curPendingMessage : sUnhandledStartupMessages)
            {
                // Dispatch the notification via the JNI
                SendPendingNotification( curPendingMessage, srcModulePtr, listenerPtr );
            }
        }
        catch( UnsatisfiedLinkError e)
        {
            LogInfo("C2DMReceiver:NotifyPendingPushNotifications : unsatisfied link");
        }
    }

    /**
     * Re-sends every queued background intent through SendNotification, which also removes each id
     * from the schedule.
     */
    public void NotifyPendingBackgroundLocalNotifications()
    {
        LogInfo("NotifyPendingBackgroundLocalNotifications");
        try
        {
            // Dump any pending local notifications.
            for (Intent curPendingMessage : sUnhandledBackgroundMessages)
            {
                // Dispatch the notification via the JNI
                SendNotification( curPendingMessage );
            }
        }
        catch( UnsatisfiedLinkError e)
        {
            LogInfo("C2DMReceiver:NotifyPendingPushNotifications : unsatisfied link");
        }
    }

    /**
     * Empties only the queue; the OS notifications and their counts stay until
     * ClearOSNotificationBarStartup is called.
     */
    public void ClearPendingStartupMessages()
    {
        sUnhandledStartupMessages.clear();
    }

    public void ClearPendingBackgroundMessages()
    {
        sUnhandledBackgroundMessages.clear();
    }

    public void ClearOSNotificationBarStartup(Context context)
    {
        ClearOSNotificationBar(context, LOCAL_NOTIFICATION_STARTUP_TAG);
    }

    public void ClearOSNotificationBarBackground(Context context)
    {
        ClearOSNotificationBar(context, LOCAL_NOTIFICATION_BACKGROUND_TAG);
    }

    /**
     * Removing an entry resets that id's count, so its next message starts a fresh single-line
     * notification.
     */
    private void ClearOSNotificationBar(Context context, String notificationTag)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancel all of the pending notifications related to the notification type passed in.
        Iterator<Map.Entry<Integer, Pair<Integer, String>>> iter = notificationMap.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry<Integer, Pair<Integer, String>> entry = iter.next();

            Integer notificationId = entry.getKey();
            Pair<Integer, String> typeCountPair = entry.getValue();
            // Tags are compared by reference. This matches only when the caller and the stored
            // entry use the same tag constant object.
            if (notificationTag == typeCountPair.second)
            {
                notificationManager.cancel(notificationTag, notificationId);
                // Removes the entry through the iterator, so the map can change during the loop
                // without a ConcurrentModificationException.
                iter.remove();
            }
        }
    }

    private static void LogInfo(String message)
    {
    }

    private static void LogError(String message)
    {
    }

    private static native void NativeOnPendingLocalNotification(String alert_body, String alert_action, String sound_name, int badge_number, int notification_id, int srcModulePtr, int listenerPtr);
    private static native void NativeOnLocalNotification( String alert_body, String alert_action, String sound_name, int badge_number, int notification_id);
}
