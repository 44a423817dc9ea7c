/*
 * Drives the game's main activity through Robolectric lifecycle steps, broadcasts, NFC intents and
 * system queries, and checks what reaches the Engine recorder through its names, calls and journal
 * views. Each test first calls start() from the shared base class, which supplies the game
 * activity and its controller. The Engine record and static fields such as
 * MainActivity.mPendingNFCList outlive a single step, so a test clears them before it counts
 * entries. Process exits are captured with exitStatus, which yields the status passed to exit, or
 * null when the action did not exit.
 */
package com.ea.blast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static gametest.ExitTrap.exitStatus;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.ea.InAppWebBrowser.BrowserAndroid;
import com.ea.game.madden.MaddenMainActivity;
import com.ea.rwfilesystem.rwfilesystem;

import engine.Engine;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;

public class LifecycleTest extends GameTest {
    @Test
    public void theActivitysLifeReachesTheEngine() throws Exception {
        start();
        // The mode is set to always-visible first, so the assertion after pause proves that
        // pausing itself switches it to always-hidden.
        game.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        controller.pause();
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN, game.getWindow().getAttributes().softInputMode);
        controller.resume();
        controller.windowFocusChanged(false);
        controller.pause().stop();
        game.onLowMemory();
        // The order shows that a resume after a pause asks about the user's music before
        // NativeOnResume, which is why SetUserAudioOff comes first. Lost focus is forwarded as a
        // focus call, and onLowMemory arrives after stop. The final pause and stop, with no resume
        // after them, add no audio call.
        assertEquals("[NativeOnPause, SetUserAudioOff, NativeOnResume, NativeOnWindowFocusChanged, NativeOnPause, NativeOnStop, NativeOnLowMemory]",
                Engine.names().toString());
        assertEquals("[NativeOnResume(true)]", calls("NativeOnResume"));
        assertEquals("[NativeOnWindowFocusChanged(false)]", calls("NativeOnWindowFocusChanged"));

        // Destroying the activity exits with status 0 after exactly one NativeOsExit call, and it
        // clears the static activity references held by the browser and file-system helpers.
        assertEquals(Integer.valueOf(0), exitStatus(() -> controller.destroy()));
        assertEquals(1, Engine.calls("NativeOsExit").size());
        assertNull(BrowserAndroid.mActivity);
        assertNull(rwfilesystem.mActivity);
    }

    @Test
    public void aSecondCreateInTheProcessExitsWithoutAView() throws Exception {
        start();
        // A second activity created while the first is alive must ask the engine to exit and must
        // not build its GL view, while the first activity stays the registered instance.
        ActivityController<MaddenMainActivity> second = Robolectric.buildActivity(MaddenMainActivity.class);
        try {
            // Under Robolectric the process survives the exit request, so create may still throw
            // afterwards; the state is checked once it returns or fails.
            second.create();
        } catch (RuntimeException e) {
            // on a device the process is gone by now
        }
        assertEquals("[NativeOsExit()]", calls("NativeOsExit"));
        assertSame(game, MainActivity.GetInstance());
        assertNull(second.get().mGLView);
    }

    @Test
    public void resumeAfterPauseAsksForTheUsersMusic() throws Exception {
        start();
        AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
        // Music that is playing when a paused activity resumes yields one SetUserAudioOn call.
        shadowOf(audio).setIsMusicActive(true);
        controller.pause().resume();
        shadowOf(audio).setIsMusicActive(false);
        // A resume with no pause before it reports nothing, so only the next pause and resume
        // reports SetUserAudioOff, and each list holds exactly one call.
        controller.resume();
        controller.pause().resume();
        assertEquals("[SetUserAudioOn()]", calls("SetUserAudioOn"));
        assertEquals("[SetUserAudioOff()]", calls("SetUserAudioOff"));
    }

    @Test
    public void manualBrightnessIsKeptAboveTheThreshold() throws Exception {
        start();
        Settings.System.putInt(game.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        // In manual mode a system brightness of 30 is raised to a floor, giving a window
        // brightness of 50/255.
        Settings.System.putInt(game.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 30);
        game.UpdateApplicationBrightness();
        assertEquals(50 / 255f, game.getWindow().getAttributes().screenBrightness, 1e-6);
        // A value of 200 is above the floor, so when pause refreshes the brightness it passes
        // through unchanged as 200/255.
        Settings.System.putInt(game.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        controller.pause();
        assertEquals(200 / 255f, game.getWindow().getAttributes().screenBrightness, 1e-6);

        Settings.System.putInt(game.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(game.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 10);
        // In automatic mode the update does not apply the system value of 10, so the window keeps
        // the previous 200/255.
        game.UpdateApplicationBrightness();
        assertEquals(200 / 255f, game.getWindow().getAttributes().screenBrightness, 1e-6);
    }

    @Test
    public void backLeavesTheGameOnlyWhenTheEngineSaysSo() throws Exception {
        // the back key itself, and the home menu, are in InputTest
        start();
        // With the Engine's back flag set, back first asks whether the home menu is shown, then
        // calls the back handler, and it ends by moving the task to the back.
        Engine.backPressedMadden = true;
        game.onBackPressed();
        assertTrue(shadowOf(game).isTaskMovedToBack());
        assertEquals("[NativeAreWeInHomeMenu, NativeOnBackPressedMadden]", Engine.names().toString());
    }

    /**
     * Sends the intent straight to each receiver the application registered whose filter lists the
     * intent's action, with the game as context. The calls are synchronous, so their effects are
     * visible as soon as this returns.
     */
    private void broadcast(Intent intent) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app()).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(intent.getAction())) {
                wrapper.getBroadcastReceiver().onReceive(game, intent);
            }
        }
    }

    @Test
    public void mediaUnmountedEndsTheGameOnlyWhenItIsInstalledThere() throws Exception {
        start();
        Intent unmounted = new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard"));
        // While the package sits on internal storage, an unmount broadcast causes no exit.
        assertNull(exitStatus(() -> broadcast(unmounted)));
        // Setting FLAG_EXTERNAL_STORAGE on the package's stored info makes the same broadcast exit
        // with status 1.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        assertEquals(Integer.valueOf(1), exitStatus(() -> broadcast(unmounted)));
        assertFalse(game.isFinishing());
        // A locale change does not exit the process; it finishes the activity instead.
        broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        assertTrue(game.isFinishing());
    }

    @Test
    public void nfcMessagesJoinThePendingListInOrder() throws Exception {
        start();
        // The pending list is static, so it is emptied before its size is checked.
        MainActivity.mPendingNFCList.clear();
        NdefMessage first = new NdefMessage(NdefRecord.createUri("https://a.example"));
        NdefMessage second = new NdefMessage(NdefRecord.createUri("https://b.example"));
        Intent nfc = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { first, second });
        // A new NDEF intent followed by pause and resume moves both messages into the pending list
        // in intent order and leaves the activity with no intent.
        controller.newIntent(nfc).pause().resume();
        assertEquals(2, MainActivity.mPendingNFCList.size());
        assertSame(first, MainActivity.mPendingNFCList.get(0));
        assertSame(second, MainActivity.mPendingNFCList.get(1));
        assertNull(game.getIntent());

        Intent empty = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        // An NDEF intent that carries no messages adds nothing to the list and stays as the
        // activity's intent.
        controller.newIntent(empty).pause().resume();
        assertSame(empty, game.getIntent());
        assertEquals(2, MainActivity.mPendingNFCList.size());
    }

    @Test
    public void theEnginesQuestionsAndCallbacksAreAnswered() throws Exception {
        start();
        game.onSocialDialogCompleted();
        game.onSocialDialogCancelled();
        game.onSocialDialogError("offline");
        // Each social dialog callback is forwarded once, in call order, and the error text is
        // passed through as its argument.
        assertEquals("[NativeSocialDialogCompleted(), NativeSocialDialogCancelled(), NativeSocialDialogError(offline)]", Engine.journal.toString());
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // getUuid is static and returns the secure ANDROID_ID setting unchanged.
        assertEquals("a1b2c3", MaddenMainActivity.getUuid());
        assertEquals("com.ea.game.madden", game.GetPackageName());
    }

    @Test
    public void theGameIsImmersiveFullScreen() throws Exception {
        start();
        int immersive = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        View decor = game.getWindow().getDecorView();
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(immersive, decor.getSystemUiVisibility() & immersive);
        // Clearing the visibility and dispatching the change checks that a listener restores all
        // three immersive flags.
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(immersive, decor.getSystemUiVisibility() & immersive);
    }

    @Test
    public void theDeviceFactsAreReported() throws Exception {
        start();
        ShadowBuild.setTags("release-keys");
        ShadowBuild.setFingerprint("acme/phone/phone:15/X/1:user/release-keys");
        ShadowBuild.setHardware("qcom");
        PackageManager pm = game.getPackageManager();
        // Two camera features are present and the gyroscope is absent, so the counts below are 2
        // and 0.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, false);
        SystemAndroidDelegate system = new SystemAndroidDelegate();
        assertEquals(Build.VERSION.RELEASE, system.GetPlatformVersion());
        assertEquals("35", system.GetApiLevel());
        assertEquals(Build.MODEL, system.GetDeviceModel());
        assertEquals(Build.DEVICE, system.GetDeviceName());
        assertEquals("qcom", system.GetDeviceHardware());
        assertEquals(Build.ID, system.GetFirmware());
        assertEquals(Build.MANUFACTURER, system.GetManufacturer());
        assertEquals(java.util.Locale.getDefault().toString(), system.GetLocale());
        assertEquals(java.util.Locale.getDefault().getLanguage(), system.GetLanguage());
        // The two ABI strings are joined by a single space.
        assertEquals(Build.CPU_ABI + " " + Build.CPU_ABI2, system.GetProcessorArchitecture());
        assertEquals("1.0", system.GetApplicationVersion());
        assertEquals(1, system.GetApplicationVersionCode());
        assertEquals(2, system.GetCameraCount());
        assertEquals(0, system.GetGyroscopeCount());

        // With release-keys tags the rooted answer equals whether an su file exists in any PATH
        // directory of the host running the test, so the expected value is computed the same way.
        boolean suOnPath = false;
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            suOnPath |= new File(dir, "su").exists();
        }
        assertEquals(String.valueOf(suOnPath), system.IsRooted());
        ShadowBuild.setTags("test-keys");
        // test-keys tags make the answer true no matter what is on the PATH.
        assertEquals("true", system.IsRooted());

        assertEquals("false", system.GetDeviceEmulator());
        // Hardware "goldfish" makes the emulator answer true. A generic sdk fingerprint does the
        // same once the hardware is reset to "qcom".
        ShadowBuild.setHardware("goldfish");
        assertEquals("true", system.GetDeviceEmulator());
        ShadowBuild.setHardware("qcom");
        ShadowBuild.setFingerprint("generic/sdk/generic:15/X/1:user/test-keys");
        assertEquals("true", system.GetDeviceEmulator());

        shadowOf((android.os.Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(false);
        assertEquals(0, system.GetVibratorCount());

        // With activity checking on, IntentView returns false until a resolver is registered for a
        // VIEW intent on that URL, and true afterwards.
        shadowOf(app()).checkActivities(true);
        assertFalse(system.IntentView("https://example.com/news"));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/news"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(pm).addResolveInfoForIntent(view, browser);
        assertTrue(system.IntentView("https://example.com/news"));
    }
}
