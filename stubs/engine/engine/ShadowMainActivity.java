/*
 * Engine stand-in: MainActivity's native methods (see Engine).
 */
package engine;

import android.graphics.Bitmap;

import com.ea.blast.MainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {
    /**
     * Each native call here is only recorded through Engine.record with its arguments; no native
     * game code runs.
     */
    @Implementation protected void NativeOsExit() { Engine.record("NativeOsExit"); }
    @Implementation protected void NativeOnResume(boolean hasFocus) { Engine.record("NativeOnResume", hasFocus); }
    @Implementation protected void NativeOnCreate() { Engine.record("NativeOnCreate"); }
    @Implementation protected void NativeOnBackPressed() { Engine.record("NativeOnBackPressed"); }
    @Implementation protected void NativeOnWindowFocusChanged(boolean hasFocus) { Engine.record("NativeOnWindowFocusChanged", hasFocus); }
    @Implementation protected void NativeOnPause() { Engine.record("NativeOnPause"); }
    @Implementation protected void NativeOnStop() { Engine.record("NativeOnStop"); }
    @Implementation protected void NativeOnLowMemory() { Engine.record("NativeOnLowMemory"); }
    @Implementation protected void NativeOnOrientationChanged() { Engine.record("NativeOnOrientationChanged"); }
    @Implementation protected void NativeOnScreenshotComplete(Bitmap screenshot) { Engine.record("NativeOnScreenshotComplete", screenshot); }

    /**
     * Always returns 0 whatever the game's native side would give back.
     */
    @Implementation
    protected int NativeGetExitCode() {
        Engine.record("NativeGetExitCode");
        return 0;
    }
}
