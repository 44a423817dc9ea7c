/*
 * Engine stand-in: the native methods of the project's receivers and services (see Engine).
 */
package engine;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowService;

public class ShadowEngineComponents {
    @Implements(className = "com.ea.blast.C2DMReceiver")
    public static class ShadowC2DMReceiver extends ShadowBroadcastReceiver {
        @Implementation protected static void NativeOnMessage(Intent intent, String message) { Engine.record("NativeOnMessage", intent, message); }
        @Implementation protected static void NativeOnPendingMessage(Intent intent, String message, int srcModulePtr, int listenerPtr) { Engine.record("NativeOnPendingMessage", intent, message, srcModulePtr, listenerPtr); }
        @Implementation protected static void NativeOnRegistered(String registrationId) { Engine.record("NativeOnRegistered", registrationId); }
        @Implementation protected static void NativeOnRegistrationError(String error) { Engine.record("NativeOnRegistrationError", error); }
        @Implementation protected static void NativeOnUnregistered() { Engine.record("NativeOnUnregistered"); }
    }

    @Implements(className = "com.ea.blast.LocalNotificationReceiver")
    public static class ShadowLocalNotificationReceiver extends ShadowBroadcastReceiver {
        @Implementation protected static void NativeOnPendingLocalNotification(String alertBody, String alertAction, String soundName, int badgeNumber, int notificationId, int srcModulePtr, int listenerPtr) { Engine.record("NativeOnPendingLocalNotification", alertBody, alertAction, soundName, badgeNumber, notificationId, srcModulePtr, listenerPtr); }
        @Implementation protected static void NativeOnLocalNotification(String alertBody, String alertAction, String soundName, int badgeNumber, int notificationId) { Engine.record("NativeOnLocalNotification", alertBody, alertAction, soundName, badgeNumber, notificationId); }
    }

    @Implements(className = "com.ea.blast.MyFirebaseMessagingService")
    public static class ShadowMyFirebaseMessagingService extends ShadowService {
        @Implementation protected static void NativeOnMessage(Intent inIntent, String inMessage) { Engine.record("NativeOnMessage", inIntent, inMessage); }
    }
}
