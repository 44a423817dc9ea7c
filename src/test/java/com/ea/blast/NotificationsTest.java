/*
 * Checks how local notifications, push messages and C2DM broadcasts are scheduled and then
 * handled. While the game runs they go to the Engine recorder. While it is stopped, or before any
 * activity exists, they go to the system tray and are replayed to the engine later. The helpers
 * build the intents the receivers expect, read the Robolectric shadows of the notification and
 * alarm services, and pull one argument out of each recorded Engine call. Tests set
 * MainActivity.instance to null to model a receiver running before the activity exists, then
 * restore it to game at once.
 */
package com.ea.blast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import engine.Engine;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

public class NotificationsTest extends GameTest {
    private static ShadowNotificationManager tray() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Uses the same action, sound and badge as the scheduled Kickoff notification, so both sources
     * print alike in the journal.
     */
    private static Intent local(String body, int id) {
        return new Intent(LocalNotificationReceiver.ACTION_SCHEDULE).putExtra("alert_body", body).putExtra("alert_action", "Play")
                .putExtra("sound_name", "whistle").putExtra("badge_number", 3).putExtra("notification_id", id);
    }

    /** What the engine was told, from each call's argument at that index. */
    private static List<Object> told(String name, int index) {
        List<Object> values = new ArrayList<Object>();
        for (Engine.Call call : Engine.calls(name)) {
            // Every call recorded under the name must have an argument at this index, or the array
            // access throws.
            values.add(call.args[index]);
        }
        return values;
    }

    @Test
    public void localNotificationsAreScheduledListedAndCancelled() throws Exception {
        start();
        NotificationAndroid notifications = new NotificationAndroid();
        // The time is taken before scheduling, so a delay of 60 s is expected at now + 60000 ms,
        // within a 5000 ms tolerance.
        long now = System.currentTimeMillis();
        assertTrue(notifications.ScheduleLocalNotification("Kickoff", "Play", "whistle", 3, 60, 42));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(now + 60000, alarm.triggerAtTime, 5000);
        // The listing is a flat array of five strings per notification: id, body, action, sound
        // and badge.
        assertArrayEquals(new Object[] { "42", "Kickoff", "Play", "whistle", "3" }, notifications.GetAllLocalNotifications());

        // A second schedule with an id already in use is refused and keeps the single alarm.
        // Cancelling an unknown id returns false.
        assertFalse(notifications.ScheduleLocalNotification("Again", "", "", 0, 10, 42));
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertFalse(notifications.CancelLocalNotification(43));
        assertTrue(notifications.CancelLocalNotification(42));
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertEquals(0, notifications.GetAllLocalNotifications().length);

        notifications.ScheduleLocalNotification("One", "", "", 0, 10, 1);
        // The generated id differs from 1 here, so both notifications are kept, giving 2 × 5 = 10
        // entries in the listing.
        assertTrue(notifications.ScheduleLocalNotification("Two", "", "", 0, 10, notifications.GenerateUniqueNotificationId()));
        assertEquals(10, notifications.GetAllLocalNotifications().length);
        notifications.CancelAllLocalNotifications();
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertEquals(0, notifications.GetAllLocalNotifications().length);
    }

    @Test
    public void localNotificationsReachTheEngineOrTheTray() throws Exception {
        start();
        NotificationAndroid notifications = new NotificationAndroid();
        notifications.ScheduleLocalNotification("Kickoff", "Play", "whistle", 3, 60, 42);
        // Firing the alarm and idling the looper delivers it to the engine with its id last, and
        // removes it from the listing.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle();
        assertEquals("[NativeOnLocalNotification(Kickoff, Play, whistle, 3, 42)]", Engine.journal.toString());
        assertEquals(0, notifications.GetAllLocalNotifications().length);

        LocalNotificationReceiver receiver = LocalNotificationReceiver.instance;
        // The startup queue is cleared so that only messages from this test are counted later.
        receiver.ClearPendingStartupMessages();
        controller.pause().stop();
        receiver.onReceive(app(), local("First", 5));
        receiver.onReceive(app(), local("Other", 7));
        receiver.onReceive(app(), local("Second", 5));
        // After stop, messages are grouped in the tray by id under the background tag: two
        // messages for id 5 give the title "2 new messages", with lines newest first, while id 7
        // gets its own entry.
        Notification shown = tray().getNotification(LocalNotificationReceiver.LOCAL_NOTIFICATION_BACKGROUND_TAG, 5);
        assertEquals("2 new messages", shown.extras.getString(Notification.EXTRA_TITLE_BIG));
        assertArrayEquals(new CharSequence[] { "Second", "First" }, shown.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        assertNotNull(shown.getSmallIcon());
        assertNotNull(shown.extras.get(Notification.EXTRA_LARGE_ICON));

        MainActivity.instance = null;
        // With no activity instance, the message is posted under the startup tag instead.
        receiver.onReceive(app(), local("Early", 6));
        MainActivity.instance = game;
        assertNotNull(tray().getNotification(LocalNotificationReceiver.LOCAL_NOTIFICATION_STARTUP_TAG, 6));

        Engine.journal.clear();
        // Replaying startup messages forwards them with the two extra arguments appended and
        // removes their tray entry, but leaves background entries in place.
        notifications.NotifyPendingStartupLocalNotifications(7, 8);
        assertNull(tray().getNotification(LocalNotificationReceiver.LOCAL_NOTIFICATION_STARTUP_TAG, 6));
        assertNotNull(tray().getNotification(LocalNotificationReceiver.LOCAL_NOTIFICATION_BACKGROUND_TAG, 5));
        notifications.NotifyPendingBackgroundLocalNotifications();
        // The second replay finds nothing left: each background message was forwarded once, in
        // arrival order (First, Other, Second), and the tray entry is gone.
        notifications.NotifyPendingBackgroundLocalNotifications();
        assertNull(tray().getNotification(LocalNotificationReceiver.LOCAL_NOTIFICATION_BACKGROUND_TAG, 5));
        assertEquals("[NativeOnPendingLocalNotification(Early, Play, whistle, 3, 6, 7, 8), NativeOnLocalNotification(First, Play, whistle, 3, 5), "
                + "NativeOnLocalNotification(Other, Play, whistle, 3, 7), NativeOnLocalNotification(Second, Play, whistle, 3, 5)]", Engine.journal.toString());
    }

    @Test
    public void pushRegistrationGivesTheEngineAToken() throws Exception {
        start();
        NotificationAndroid notifications = new NotificationAndroid();
        // Registering creates the notification channel and reports a token as the first argument
        // of NativeOnRegistered.
        notifications.RegisterApplicationForNotifications("sender@example.com");
        assertNotNull(((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(NotificationAndroid.CHANNEL_ID));
        Object token = told("NativeOnRegistered", 0).get(0);

        LocalNotificationReceiver receiver = new LocalNotificationReceiver();
        controller.pause().stop();
        receiver.onReceive(app(), local("Queued", 9));
        // Unregistering drops the local notification queued while stopped, so the replay after it
        // forwards none.
        notifications.UnregisterApplicationForNotifications();
        receiver.NotifyPendingBackgroundLocalNotifications();
        assertEquals("[]", calls("NativeOnLocalNotification"));

        notifications.RegisterApplicationForNotifications("sender@example.com");
        // Registering a second time reports a token different from the first.
        assertNotEquals(token, told("NativeOnRegistered", 0).get(1));
    }

    /**
     * The arguments must alternate key, value; an odd count makes data[i + 1] run past the end of
     * the array.
     */
    private static void push(String... data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender").putExtra("google.message_id", "m1");
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private static List<String> trayTexts() {
        List<String> texts = new ArrayList<String>();
        for (Notification notification : tray().getAllNotifications()) {
            // String.valueOf turns a missing big text into "null", so it is still one list entry.
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)));
        }
        return texts;
    }

    @Test
    public void pushMessagesReachTheEngineOrTheTray() throws Exception {
        start();
        push("body", "b", "message", "m", "default", "d");
        push("body", "b", "message", "m");
        push("body", "b");
        push("other", "x");
        // The text is picked from default, then message, then body, whichever is present first,
        // giving d, m and b. A push that has none of these keys is not forwarded.
        assertEquals("[d, m, b]", told("NativeOnMessage", 1).toString());

        controller.pause().stop();
        push("message", "Stopped news");
        // A push received while stopped goes to the tray, with its text as the big text and a
        // small icon set.
        assertTrue(trayTexts().contains("Stopped news"));
        assertNotNull(tray().getAllNotifications().get(0).getSmallIcon());
        MainActivity.instance = null;
        push("default", "Early news");
        push("other", "x");
        MainActivity.instance = game;
        assertTrue(trayTexts().contains("Early news"));
        assertFalse(trayTexts().contains("x"));
        // Pushes received before the activity exists also go to the tray, and none of them reach
        // the engine, so the count stays at the first three.
        assertEquals(3, Engine.calls("NativeOnMessage").size());
    }

    private static Intent c2dm(String body, int alertId) {
        return new Intent(C2DMReceiver.ACTION_RECEIVE).putExtra("body", body).putExtra("alertId", String.valueOf(alertId));
    }

    @Test
    public void c2dmRegistrationsAndMessagesReachTheEngineOrTheTray() throws Exception {
        start();
        C2DMReceiver receiver = new C2DMReceiver();
        receiver.ClearPendingStartupMessages();
        receiver.ClearPendingBackgroundMessages();
        receiver.onReceive(app(), new Intent(C2DMReceiver.ACTION_REGISTRATION).putExtra("registration_id", "reg-1"));
        receiver.onReceive(app(), new Intent(C2DMReceiver.ACTION_REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        receiver.onReceive(app(), new Intent(C2DMReceiver.ACTION_REGISTRATION).putExtra("unregistered", "true"));
        receiver.onReceive(app(), c2dm("Hello%20there", 9));
        // Registration intents become registered, error or unregistered calls according to the
        // extra they carry. The message body is URL-decoded before it is forwarded.
        assertEquals("[NativeOnRegistered, NativeOnRegistrationError, NativeOnUnregistered, NativeOnMessage]", Engine.names().toString());
        assertEquals("[reg-1, SERVICE_NOT_AVAILABLE]", Engine.journal.subList(0, 2).toString().replaceAll("Native\\w+\\((.*?)\\)", "$1"));
        assertEquals("[Hello there]", told("NativeOnMessage", 1).toString());

        controller.pause().stop();
        for (int i = 1; i <= 8; i++) {
            receiver.onReceive(app(), c2dm("m" + i, 9));
        }
        Notification shown = tray().getNotification(9);
        // Eight messages for alert 9 received while stopped are shown as the six newest lines,
        // newest first.
        assertArrayEquals(new CharSequence[] { "m8", "m7", "m6", "m5", "m4", "m3" }, shown.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        assertEquals("+3 more", shown.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));
        assertNotNull(shown.getSmallIcon());
        receiver.onReceive(app(), new Intent("com.ea.madden.pushnote.DISMISSED").putExtra("alertId", 9));
        // After the dismiss broadcast for alert 9, the next message is shown without inbox lines,
        // yet all nine messages stay queued for the engine.
        receiver.onReceive(app(), c2dm("m9", 9));
        assertNull(tray().getNotification(9).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));

        Engine.journal.clear();
        NotificationAndroid notifications = new NotificationAndroid();
        notifications.NotifyPendingBackgroundPushNotifications();
        // Replaying twice forwards m1 to m9 exactly once and in order, and it empties the tray.
        notifications.NotifyPendingBackgroundPushNotifications();
        assertEquals("[m1, m2, m3, m4, m5, m6, m7, m8, m9]", told("NativeOnMessage", 1).toString());
        assertEquals(0, tray().size());
        receiver.onReceive(app(), c2dm("m10", 9));
        // Once the queue has been replayed, a new message again starts without inbox lines.
        assertNull(tray().getNotification(9).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));

        MainActivity.instance = null;
        receiver.onReceive(app(), c2dm("Early", 4));
        MainActivity.instance = game;
        // The message held from before the activity existed is forwarded with Early as argument 1
        // and 7 as argument 2, and the tray stays empty.
        notifications.NotifyPendingStartupPushNotifications(7, 8);
        assertEquals(0, tray().size());
        assertEquals("[Early]", told("NativeOnPendingMessage", 1).toString());
        assertEquals("[7]", told("NativeOnPendingMessage", 2).toString());
    }

    @Test
    public void theLaunchUrlReachesTheEngine() throws Exception {
        start();
        NotificationAndroid notifications = new NotificationAndroid();
        // With no VIEW intent nothing is forwarded. When one is set, its URI string becomes the
        // second argument of NativeOnNotifyOpenUrl.
        notifications.VerifyUrlLaunch();
        assertEquals("[]", Engine.journal.toString());
        game.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("madden://season/7")));
        notifications.VerifyUrlLaunch();
        assertEquals("[madden://season/7]", told("NativeOnNotifyOpenUrl", 1).toString());
    }
}
