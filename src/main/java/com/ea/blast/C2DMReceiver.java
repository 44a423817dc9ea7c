/*
 * Receives push-messaging broadcasts for registration results, incoming messages and dismissal of
 * its own notifications, and relays them to native code. For each incoming message it extracts the
 * "body" and "alertId" extras and adds the body to a per-alertId text file in the cache directory.
 * It then forwards the message to native code if MainActivity is running; otherwise it queues the
 * Intent and posts a system notification listing recent messages for that alertId. Queued intents
 * stay in static lists until native code drains them through the Notify methods or drops them
 * through the Clear methods. Dismissing a notification deletes that alertId's file, and
 * UnsatisfiedLinkError from native calls is caught and ignored.
 */
package com.ea.blast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class C2DMReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "EAMCore/C2DMReceiver";
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    /**
     * Static, so intents queued during one broadcast remain visible to later receiver instances;
     * the startup list holds messages that arrived with no MainActivity, the background list those
     * that arrived while it was stopped.
     */
    private static List<Intent> sUnhandledStartupMessages = new ArrayList<Intent>();
    private static List<Intent> sUnhandledBackgroundMessages = new ArrayList<Intent>();
    public static final String C2DM_NOTIFICATION_STARTUP_TAG = "c2dm-notification-startup-tag";
    public static final String C2DM_NOTIFICATION_BACKGROUND_TAG = "c2dm-notification-background-tag";
    /**
     * Reassigned by every constructor call, so it refers to the receiver created last.
     */
    public static C2DMReceiver instance;

    private static final boolean LOG_ERROR_ENABLED = false;
    private static final boolean LOG_INFO_ENABLED = false;

    public C2DMReceiver() {
        LogInfo("C2DMReceiver Constructor");
        instance = this;
    }

    public void ClearPendingStartupMessages ()
    {
        sUnhandledStartupMessages.clear();
    }

    public void ClearPendingBackgroundMessages ()
    {
        sUnhandledBackgroundMessages.clear();
    }

    /**
     * Both pointers are passed unchanged to NativeOnPendingMessage for each startup intent; the
     * list is not cleared here, only by ClearPendingStartupMessages.
     */
    public void NotifyPendingStartupPushNotifications (int srcModulePtr, int listenerPtr)
    {
        NotifyPendingPushNotifications(sUnhandledStartupMessages, srcModulePtr, listenerPtr);
    }

    /**
     * Replays each queued background intent through NativeOnMessage, re-extracting its payload
     * with MainActivity.instance as the context, and leaves the queue intact.
     */
    public void NotifyPendingBackgroundPushNotifications ()
    {
        try {
            for (Intent intent : sUnhandledBackgroundMessages) {
                // If the native method is not linked, the error ends the loop at the first intent
                // and is swallowed by the catch below.
                NativeOnMessage(intent, ExtractPayload(MainActivity.instance, intent).payload);
            }
        }
        catch(UnsatisfiedLinkError unsatisfiedLinkError)
        {
            LogInfo("C2DMReceiver:NotifyPendingBackgroundPushNotifications : unsatisfied link");
        }
    }

    private void NotifyPendingPushNotifications (List<Intent> unhandledMessages, int srcModulePtr, int listenerPtr)
    {
        try {
            for (Intent intent : unhandledMessages) {
                NativeOnPendingMessage(intent, ExtractPayload(MainActivity.instance, intent).payload, srcModulePtr, listenerPtr);
            }
        }
        catch(UnsatisfiedLinkError unsatisfiedLinkError)
        {
            LogInfo("C2DMReceiver:NotifyPendingPushNotifications : unsatisfied link");
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        LogInfo("onReceive() - " + intent.getAction());
        String action = intent.getAction();
        if (action.equals(ACTION_REGISTRATION))
        {
            HandleRegistration(context, intent);
        }
        else if (action.equals(ACTION_RECEIVE))
        {
            HandleMessage(context, intent);
        }
        else if (action.equals(ACTION_DISMISSED))
        {
            // Dismiss broadcasts come from createOnDismissedIntent; their alertId extra selects
            // the file to delete, and any failure, such as missing extras, is ignored.
            try {
                final int alertId = intent.getExtras().getInt("alertId");
                ClearPNFile(context, alertId);
            } catch (Exception ex) {
            }
        }
        else
        {
            LogError("Unexpected action: " + action);
        }
    }

    /**
     * Hook for subclasses: returning false makes HandleMessage drop the message without saving,
     * notifying or forwarding it; here every message is accepted.
     */
    protected boolean OnNotification(Context context, Intent intent)
    {
        return true;
    }

    private class PayloadResult {
        public String payload;
        public int alertId;
    }

    /**
     * Scans the extras for keys beginning with "body" and "alertId" and URL-decodes each value,
     * stopping once two matching keys have been seen. The defaults, an empty payload and alertId
     * 0, remain when decoding or parsing fails. Because matches are counted, two "body"-prefixed
     * keys end the scan before any alertId key is reached, and Bundle key order decides which
     * value wins.
     */
    protected PayloadResult ExtractPayload (Context context, Intent notificationIntent)
    {
        int found = 0;
        PayloadResult result = new PayloadResult();
        result.payload = "";
        result.alertId = 0;
        Bundle notificationBundle = notificationIntent.getExtras();
        for (String key : notificationBundle.keySet())
        {
            if (key.startsWith("body"))
            {
                try {
                    result.payload = URLDecoder.decode(notificationBundle.getString(key), "UTF-8");
                } catch (Exception ex) {
                }
                found++;
            }
            else if (key.startsWith("alertId"))
            {
                try {
                    String alertString = URLDecoder.decode(notificationBundle.getString(key), "UTF-8");
                    result.alertId = Integer.parseInt(alertString);
                } catch (Exception ex) {
                }
                found++;
            }
            if (found >= 2)
            {
                break;
            }
        }
        return result;
    }

    /**
     * Builds this package's launch intent with CLEAR_TOP and SINGLE_TOP, so tapping reuses an
     * existing instance of the launch activity, and uses the app label as the title. Any failure,
     * including a package with no launch intent, is logged and no notification is posted.
     */
    protected void GenerateNotification (Context context, String message, List<String> previousMessages, int alertId)
    {
        try {
            String mainActivityPackageName = context.getPackageName();
            PackageManager manager = context.getPackageManager();
            ApplicationInfo app = manager.getApplicationInfo(mainActivityPackageName, 0);
            String applicationName = manager.getApplicationLabel(app).toString();
            Intent mainIntent = manager.getLaunchIntentForPackage(mainActivityPackageName);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            List<ResolveInfo> infoList = manager.queryIntentActivities(mainIntent, 0);
            ResolveInfo info = infoList.get(0);
            GenerateNotification(context, applicationName, message, previousMessages, mainIntent, alertId);
        } catch (Exception ex) {
            LogError("Failed to generate OS notification: " + ex.toString());
        }
    }

    /**
     * Icons are looked up by resource name at run time, and a missing name yields id 0. The delete
     * intent lets this receiver learn when the notification is dismissed.
     */
    protected void GenerateNotification(Context context, String title, String message, List<String> oldMessages, Intent intent, int alertId) {
        LogInfo("GenerateNotification title=" + title + " message=" + message + " intent=" + intent.toString() + " alertId=" + alertId);

        int smallIconId = context.getResources().getIdentifier("ic_stat","drawable", context.getPackageName());
        int largeIconId = context.getResources().getIdentifier("ic_notif","drawable", context.getPackageName());
        Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), largeIconId);

        Notification.Builder builder = new Notification.Builder(context);
        builder
            .setContentIntent(PendingIntent.getActivity(context, 0, intent, 0))
            .setSmallIcon(smallIconId)
            .setLargeIcon(largeIconBitmap)
            .setColor(0x336699)
            .setContentTitle(title)
            .setContentText(message)
            .setWhen(System.currentTimeMillis())
            .setDeleteIntent(createOnDismissedIntent(context, alertId));

        int lines = 0;

        // With earlier messages present, an inbox layout lists the new message first and then
        // older ones, up to MAX_LINES lines in total.
        if (oldMessages.size() > 0) {
            // Increase notification size if multiple
            Notification.InboxStyle style = new Notification.InboxStyle();
            style.addLine(message);
            lines++;
            for (String oldMessage : oldMessages) {
                style.addLine(oldMessage);
                lines++;
                if (lines >= MAX_LINES) {
                    break;
                }
            }
            // Example: with 8 old messages the loop adds the new one plus 5 old (lines = 6), so
            // unlistedCount = 8 - 6 + 1 = 3, shown as "+3 more"; with 3 old messages lines = 4 and
            // unlistedCount = 0, so no summary is set.
            int unlistedCount = oldMessages.size() - lines + 1;
            if (unlistedCount > 0) {
                style.setSummaryText("+" + unlistedCount + " more");
            }
            builder.setStyle(style);
        }

        Notification notification = builder.build();
        // FLAG_AUTO_CANCEL removes the notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Using alertId as the notification id makes a later message with the same alertId replace
        // the earlier notification instead of adding another.
        notificationManager.notify(alertId, notification);
    }

    public static final int MAX_LINES = 6;

    private static final String ACTION_DISMISSED = "com.ea.madden.pushnote.DISMISSED";

    /**
     * alertId doubles as the request code, so each alertId gets its own PendingIntent;
     * PendingIntents that differ only in extras would otherwise be treated as the same one.
     */
    private PendingIntent createOnDismissedIntent(Context context, int alertId) {
        Intent intent = new Intent(context, C2DMReceiver.class);
        intent.setAction(ACTION_DISMISSED)
              .putExtra("alertId", alertId);

        return PendingIntent.getBroadcast(context.getApplicationContext(), alertId, intent, 0);
    }

    /**
     * Exactly one native callback runs, chosen in priority order: error, then unregistered, then
     * registration_id.
     */
    private void HandleRegistration(final Context context, final Intent intent) {
        String registrationId = intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");
        String unregistered = intent.getStringExtra("unregistered");
        try {
            if (error != null) {
                LogInfo("Error: " + error);
                NativeOnRegistrationError(error);
            } else if (unregistered != null) {
                LogInfo("Unregistered: " + unregistered);
                NativeOnUnregistered();
            } else if (registrationId != null) {
                LogInfo("Registered: " + registrationId);
                NativeOnRegistered(registrationId);
            } else {
                LogError("Unexpected handleRegistration extras");
            }
        }
        catch(UnsatisfiedLinkError unsatisfiedLinkError)
        {
            LogInfo("C2DMReceiver:HandleRegistration : unsatisfied link");
        }
    }

    private void HandleMessage(final Context context, final Intent intent) {
        try {
            if (OnNotification(context, intent)) {
                PayloadResult newLine = ExtractPayload(context, intent);

                // mkdirs ensures the folder exists before SavePNBlob opens its file for writing.
                File dir = new File(GetPNBlobFolder(context));
                dir.mkdirs();
                // The file is read before it is rewritten, so oldLines holds only earlier
                // messages, newest first, and the new payload goes to the top of the file.
                List<String> oldLines = GetPNBlob(context, newLine.alertId);
                SavePNBlob(context, newLine.payload, oldLines, newLine.alertId);

                if (MainActivity.instance == null) {
                    // No activity yet: keep the message and show it in the system tray
                    sUnhandledStartupMessages.add(intent);
                    GenerateNotification(context, newLine.payload, oldLines, newLine.alertId);
                } else if (MainActivity.instance.IsActivityStopped()) {
                    // The activity is stopped: keep the message and show it in the system tray
                    sUnhandledBackgroundMessages.add(intent);
                    GenerateNotification(context, newLine.payload, oldLines, newLine.alertId);
                } else {
                    //We're actively running this app
                    //so send the notification into the game code
                    LogInfo("handleMessage " + newLine.payload);
                    C2DMReceiver.NativeOnMessage(intent, newLine.payload);
                }
            }
        }
        catch(UnsatisfiedLinkError unsatisfiedLinkError)
        {
            LogInfo("C2DMReceiver:HandleMessage : unsatisfied link");
        }
    }

    /**
     * Both Clear variants do the same thing: cancel all of this app's notifications and delete
     * every saved message file; neither empties the queued intent lists.
     */
    public void ClearOSNotificationBarStartup(Context context)
    {
        ClearOSNotificationBar(context);
        ClearPNBlob(context);
    }

    public void ClearOSNotificationBarBackground(Context context)
    {
        ClearOSNotificationBar(context);
        ClearPNBlob(context);
    }

    private void ClearOSNotificationBar(Context context)
    {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    private String GetPNBlobFolder(Context context) {
        return context.getCacheDir() + "/pnblob";
    }

    private String GetPNBlobFile(Context context, int alertId) {
        return GetPNBlobFolder(context) + "/pn" + alertId + ".txt";
    }

    private void ClearPNFile(Context context, int alertId)
    {
        File file = new File(GetPNBlobFile(context, alertId));
        file.delete();
    }

    private void ClearPNBlob(Context context)
    {
        try
        {
            File pnFolder = new File(GetPNBlobFolder(context));
            // listFiles returns null when the folder does not exist; the resulting exception is
            // swallowed by the catch.
            for (File file : pnFolder.listFiles())
            {
                file.delete();
            }
        } catch (Exception ex) {
            // Ignore it
        }
    }

    /**
     * Reads saved lines in file order, replacing every line from index MAX_LINES-1 onward with
     * "|". Example with MAX_LINES = 6: a 7-line file yields 5 texts followed by two "|" entries. A
     * missing file gives an empty list.
     */
    private List<String> GetPNBlob(Context context, int alertId) {
        List<String> lines = new ArrayList<String>();
        try {
            BufferedReader br = new BufferedReader(new FileReader(GetPNBlobFile(context, alertId)));
            String line;
            int count = 0;
            while ((line = br.readLine()) != null) {
                if (count < MAX_LINES -1) {
                    lines.add(line);
                } else {
                    lines.add("|");
                }
                count++;
            }
            br.close();
        } catch (IOException ex) {
            // ignore failure
        }
        return lines;
    }

    /**
     * Writes the new line first, then the old lines, and any old line landing on the sixth file
     * line or later (count >= 5) is written as "|". The file grows by one line per message, with
     * only its first five lines keeping text. A failure to open the file is ignored, so the
     * message is still routed but not saved.
     */
    private void SavePNBlob(Context context, String newLine, List<String> oldLines, int alertId) {
        try {
            PrintWriter out = new PrintWriter(GetPNBlobFile(context, alertId));
            out.println(newLine);
            int count = 1;
            for (String line : oldLines) {
                if (count >= MAX_LINES -1) {
                    line = "|";
                }
                out.println(line);
                count++;
            }
            out.close();
        } catch (IOException ex) {
            // ignore failure
        }
    }

    private static void LogInfo (String msg)
    {
    }

    private static void LogError (String msg)
    {
    }

    private static native void NativeOnMessage(Intent intent, String message);
    private static native void NativeOnPendingMessage(Intent intent, String message, int srcModulePtr, int listenerPtr);
    private static native void NativeOnRegistered(String registrationId);
    private static native void NativeOnRegistrationError(String error);
    private static native void NativeOnUnregistered();
}
