/*
 * Engine stand-in: the native methods of the project's plain classes (see Engine). The NativeGet
 * constant getters answer values that differ within each group, so the Java mappings on them can
 * be told apart.
 */
package engine;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class ShadowEngineObjects {
    @Implements(className = "com.ea.blast.AndroidRenderer")
    public static class ShadowAndroidRenderer {
        @Implementation protected void NativeOnDrawFrame() { Engine.record("NativeOnDrawFrame"); }
        @Implementation protected void NativeOnSurfaceChanged(int width, int height) { Engine.record("NativeOnSurfaceChanged", width, height); }
        @Implementation protected void NativeOnSurfaceCreated() { Engine.record("NativeOnSurfaceCreated"); }
    }

    @Implements(className = "com.ea.blast.DisplayAndroidDelegate")
    public static class ShadowDisplayAndroidDelegate {
        @Implementation protected static int NativeGetOrientationNormal() { return get("NativeGetOrientationNormal", 0); }
        @Implementation protected static int NativeGetOrientationUpsideDown() { return get("NativeGetOrientationUpsideDown", 1); }
        @Implementation protected static int NativeGetOrientationRotatedLeft() { return get("NativeGetOrientationRotatedLeft", 2); }
        @Implementation protected static int NativeGetOrientationRotatedRight() { return get("NativeGetOrientationRotatedRight", 3); }
        @Implementation protected static int NativeGetOrientationUnknown() { return get("NativeGetOrientationUnknown", 4); }
        @Implementation protected static int NativeGetDisplayOrientationLockUnknown() { return get("NativeGetDisplayOrientationLockUnknown", 0); }
        @Implementation protected static int NativeGetDisplayOrientationLocked() { return get("NativeGetDisplayOrientationLocked", 1); }
        @Implementation protected static int NativeGetDisplayOrientationUnlocked() { return get("NativeGetDisplayOrientationUnlocked", 2); }
    }

    /** Icon types sit above the low four bits, which hold the button layout. */
    @Implements(className = "com.ea.blast.MessageBoxDelegate")
    public static class ShadowMessageBoxDelegate {
        @Implementation protected void NativeOnClick(int inButtonIndex, boolean inDismissed) { Engine.record("NativeOnClick", inButtonIndex, inDismissed); }
        @Implementation protected static int NativeGetMessageBoxTypeIconError() { return get("NativeGetMessageBoxTypeIconError", 0x10); }
        @Implementation protected static int NativeGetMessageBoxTypeIconInfo() { return get("NativeGetMessageBoxTypeIconInfo", 0x20); }
        @Implementation protected static int NativeGetMessageBoxTypeIconQuestion() { return get("NativeGetMessageBoxTypeIconQuestion", 0x30); }
        @Implementation protected static int NativeGetMessageBoxTypeIconWarning() { return get("NativeGetMessageBoxTypeIconWarning", 0x40); }
    }

    @Implements(className = "com.ea.blast.GameControllerGenericAndroid")
    public static class ShadowGameControllerGenericAndroid {
        @Implementation protected static void NativeOnJoystickEvent(int deviceID, int joystickID, float x, float y) { Engine.record("NativeOnJoystickEvent", deviceID, joystickID, x, y); }
        @Implementation protected static void NativeOnKeyEvent(int deviceID, int keyCode, boolean isDown, float pressure) { Engine.record("NativeOnKeyEvent", deviceID, keyCode, isDown, pressure); }
    }

    @Implements(className = "com.ea.blast.GameControllerMogaAndroid")
    public static class ShadowGameControllerMogaAndroid {
        @Implementation protected static void NativeOnJoystickEvent(int deviceID, int joystickID, float x, float y) { Engine.record("NativeOnJoystickEvent", deviceID, joystickID, x, y); }
        @Implementation protected static void NativeOnKeyEvent(int deviceID, int keyCode, boolean isDown, float pressure) { Engine.record("NativeOnKeyEvent", deviceID, keyCode, isDown, pressure); }
    }

    @Implements(className = "com.ea.blast.KeyboardAndroid")
    public static class ShadowKeyboardAndroid {
        @Implementation protected void NativeOnKeyDown(int keyCode, boolean alt) { Engine.record("NativeOnKeyDown", keyCode, alt); }
        @Implementation protected void NativeOnKeyUp(int keyCode, boolean alt) { Engine.record("NativeOnKeyUp", keyCode, alt); }
        @Implementation protected void NativeOnCharacter(char character) { Engine.record("NativeOnCharacter", character); }
        @Implementation protected void NativeOnKeyboardVisibilityChanged(boolean visible) { Engine.record("NativeOnKeyboardVisibilityChanged", visible); }
    }

    @Implements(className = "com.ea.blast.VirtualKeyboardAndroidDelegate")
    public static class ShadowVirtualKeyboardAndroidDelegate extends ShadowKeyboardAndroid {
        @Implementation protected static int NativeGetLayoutDefault() { return get("NativeGetLayoutDefault", 0); }
        @Implementation protected static int NativeGetLayoutEmail() { return get("NativeGetLayoutEmail", 1); }
        @Implementation protected static int NativeGetLayoutUrl() { return get("NativeGetLayoutUrl", 2); }
        @Implementation protected static int NativeGetLayoutDigits() { return get("NativeGetLayoutDigits", 3); }
        @Implementation protected static int NativeGetLayoutPhone() { return get("NativeGetLayoutPhone", 4); }
        @Implementation protected static int NativeGetEnterKeyLabelDefault() { return get("NativeGetEnterKeyLabelDefault", 0); }
        @Implementation protected static int NativeGetEnterKeyLabelGo() { return get("NativeGetEnterKeyLabelGo", 1); }
        @Implementation protected static int NativeGetEnterKeyLabelNext() { return get("NativeGetEnterKeyLabelNext", 2); }
        @Implementation protected static int NativeGetEnterKeyLabelSearch() { return get("NativeGetEnterKeyLabelSearch", 3); }
        @Implementation protected static int NativeGetEnterKeyLabelSend() { return get("NativeGetEnterKeyLabelSend", 4); }
        @Implementation protected static int NativeGetEnterKeyLabelDone() { return get("NativeGetEnterKeyLabelDone", 5); }
    }

    @Implements(className = "com.ea.blast.MotionEventAndroid")
    public static class ShadowMotionEventAndroid {
        @Implementation protected static void NativeOnPointerEvent(int action, int pointerId, float x, float y) { Engine.record("NativeOnPointerEvent", action, pointerId, x, y); }
    }

    @Implements(className = "com.ea.blast.NotificationAndroid")
    public static class ShadowNotificationAndroid {
        @Implementation protected static void NativeOnRegistered(String token) { Engine.record("NativeOnRegistered", token); }
        @Implementation protected static void NativeOnNotifyOpenUrl(Intent intent, String launchUrl) { Engine.record("NativeOnNotifyOpenUrl", intent, launchUrl); }
    }

    @Implements(className = "com.ea.VideoPlayer.PlayerAndroid")
    public static class ShadowPlayerAndroid {
        @Implementation protected void OnCompletionNativeImpl(int instanceId) { Engine.record("OnCompletionNativeImpl", instanceId); }
        @Implementation protected static void StartupNativeImpl() { Engine.record("StartupNativeImpl"); }
    }

    @Implements(className = "com.ea.InAppWebBrowser.InAppWebBrowserWebViewClient")
    public static class ShadowInAppWebBrowserWebViewClient {
        @Implementation protected void NativeOnJavascriptResult(String resultJSON, String appHostname, String methodName, String requestID) { Engine.record("NativeOnJavascriptResult", resultJSON, appHostname, methodName, requestID); }
        @Implementation protected void NativeOnJavascriptNotification(String appHostname) { Engine.record("NativeOnJavascriptNotification", appHostname); }
    }

    static int get(String name, int value) {
        Engine.record(name);
        return value;
    }
}
