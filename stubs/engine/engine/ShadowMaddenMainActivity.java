/*
 * Engine stand-in: MaddenMainActivity's native methods (see Engine).
 */
package engine;

import com.ea.game.madden.MaddenMainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;

@Implements(MaddenMainActivity.class)
public class ShadowMaddenMainActivity extends ShadowMainActivity {
    /**
     * As the real engine does when the game starts, it creates the two game controllers, which
     * register themselves with the activity.
     */
    @Implementation
    protected void InitJNIClasses() throws Exception {
        Engine.record("InitJNIClasses");
        for (String name : new String[] { "com.ea.blast.GameControllerGenericAndroid", "com.ea.blast.GameControllerMogaAndroid" }) {
            Constructor<?> constructor = Class.forName(name).getDeclaredConstructor();
            constructor.setAccessible(true);
            constructor.newInstance();
        }
    }

    @Implementation protected void NativeFixFEMusic() { Engine.record("NativeFixFEMusic"); }
    @Implementation protected void NativeSocialDialogError(String err) { Engine.record("NativeSocialDialogError", err); }
    @Implementation protected void NativeSocialDialogCompleted() { Engine.record("NativeSocialDialogCompleted"); }
    @Implementation protected void NativeSocialDialogCancelled() { Engine.record("NativeSocialDialogCancelled"); }
    @Implementation protected void SetUserAudioOn() { Engine.record("SetUserAudioOn"); }
    @Implementation protected void SetUserAudioOff() { Engine.record("SetUserAudioOff"); }
    @Implementation protected void SetExpansionFileAvailable() { Engine.record("SetExpansionFileAvailable"); }

    @Implementation
    protected boolean NativeAreWeInHomeMenu() {
        Engine.record("NativeAreWeInHomeMenu");
        return Engine.inHomeMenu;
    }

    @Implementation
    protected boolean NativeOnBackPressedMadden() {
        Engine.record("NativeOnBackPressedMadden");
        return Engine.backPressedMadden;
    }

    /** The game always needs its expansion file. */
    @Implementation
    protected boolean NativeRequiresExpansionSupport() {
        Engine.record("NativeRequiresExpansionSupport");
        return true;
    }
}
