/*
 * Runs MaddenMainActivity through start-up under Robolectric and checks three things: the screen
 * shown, what the activity reports about its expansion file, and which native calls the Engine
 * journal recorded. Most cases begin with GameStart.prepare or launch, which reset process state
 * and make the expansion file present or absent. Those cases then drain the main looper before
 * asserting. Journal entries are compared either by count or as strings of the form name(args).
 */
package com.ea.game.madden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;

import com.ea.blast.GameTest;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import engine.Engine;
import engine.GameStart;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Pattern;

public class StartupTest extends GameTest {
    /**
     * Path of the version 3 main expansion file, main.3.<package>.obb, in the folder Helpers picks
     * for saved expansion files. GameStart.prepare creates or deletes this same file.
     */
    private File expansionFile() {
        return new File(Helpers.generateSaveFileName(app(), "main.3." + app().getPackageName() + ".obb"));
    }

    @Test
    public void withTheExpansionFileTheAppIsInitialised() throws Exception {
        // Music is reported as already playing before launch, and the test then expects one
        // SetUserAudioOn and no SetUserAudioOff.
        shadowOf((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        GameStart.launch(true);
        assertEquals("splash screen", GameStart.screenShown());
        assertEquals(1, Engine.calls("SetExpansionFileAvailable").size());
        assertTrue(MaddenMainActivity.IsExpansionFileAvailable());
        assertNotNull(MaddenMainActivity.GetInstance().getExpansionFile());
        assertEquals("[SetUserAudioOn()]", calls("SetUserAudioOn"));
        assertEquals("[]", calls("SetUserAudioOff"));
        // outside Robolectric the shared C++ runtime is missing, and the activity's class still loads
        Class.forName("com.ea.blast.MainActivity", true, ClassLoader.getSystemClassLoader());
    }

    /**
     * 480 by 360 dp is a 4:3 ratio of about 1.33, against the 640 by 360 dp (about 1.78) GameStart
     * configures for the other cases. Only this narrower shape expects the letterbox art.
     */
    @Test
    @Config(qualifiers = "w480dp-h360dp-land")
    public void aFourByThreeDisplayGetsTheLetterboxSplash() throws Exception {
        GameStart.launch(true);
        assertEquals("splash screen (letterbox)", GameStart.screenShown());
    }

    @Test
    public void aFreshInstallDownloadsUntilCompleted() throws Exception {
        // Only create runs at first, after prepare(false) has deleted the expansion file, so the
        // downloading screen shows the idle state at 0%.
        ActivityController<MaddenMainActivity> controller =
                Robolectric.buildActivity(MaddenMainActivity.class, GameStart.prepare(false)).create();
        assertEquals("downloading screen: \"" + app().getString(R.string.state_idle) + "\", 0%", GameStart.screenShown());

        controller.start().resume();
        idle();
        String refused = app().getString(R.string.state_failed_unlicensed);
        assertEquals("downloading screen: \"" + refused + "\", 0%", GameStart.screenShown());
        assertFalse(MaddenMainActivity.IsExpansionFileAvailable());

        MaddenMainActivity game = controller.get();
        // 150 of 600 gives 25%, which the bar shows and the hint text appends to the last state.
        game.onDownloadProgress(new DownloadProgressInfo(600, 150));
        idle();
        assertEquals("downloading screen: \"" + refused + ". 25% complete\", 25%", GameStart.screenShown());

        // The zip is written before STATE_COMPLETED is reported, so the file exists when
        // availability is checked afterwards.
        GameStart.writeZip(expansionFile());
        game.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        idle();
        assertEquals("splash screen", GameStart.screenShown());
        assertTrue(MaddenMainActivity.IsExpansionFileAvailable());
        assertEquals(1, Engine.calls("SetExpansionFileAvailable").size());
    }

    @Test
    public void theEngineTakesTheSplashAway() throws Exception {
        start();
        // Called statically, from outside the activity; once the looper drains, no dialog is left
        // showing.
        MaddenMainActivity.HideSplashScreen();
        idle();
        assertEquals("none", GameStart.screenShown());
    }

    @Test
    public void theGameKeepsItsContextAndLandscape() throws Exception {
        start();
        assertTrue(game.mGLView.getPreserveEGLContextOnPause());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
        String cpuinfo = new String(Files.readAllBytes(Paths.get("/proc/cpuinfo")), "UTF-8");
        // Matches a Features line of the host's /proc/cpuinfo naming neon or asimd, such as
        // "Features : fp asimd evtstrm". Where no line matches, isNeonSupported must answer false.
        boolean neon = Pattern.compile("(?m)^Features\\s*:.*\\b(neon|asimd)\\b").matcher(cpuinfo).find();
        assertEquals(neon, DeviceMetrics.isNeonSupported());
        assertTrue(DeviceMetrics.getNumCpuCores() > 0);
        assertTrue(DeviceMetrics.getTotalMemoryInKB() > 0);
    }

    @Test
    public void anExpansionFileThatIsNoZipLeavesTheAppWithoutIt() throws Exception {
        Intent launcher = GameStart.prepare(true);
        // Overwrites the valid zip from prepare(true) with plain text before the activity is
        // built, so the file exists but can't be read as a zip.
        try (FileWriter writer = new FileWriter(expansionFile())) {
            writer.write("not a zip");
        }
        Robolectric.buildActivity(MaddenMainActivity.class, launcher).setup();
        idle();
        assertFalse(MaddenMainActivity.IsExpansionFileAvailable());
        assertEquals("[]", calls("SetExpansionFileAvailable"));
        assertEquals("splash screen", GameStart.screenShown());
        // Call.toString strips the brackets from the argument list [false], giving
        // NativeOnResume(false).
        assertEquals("[NativeOnResume(false)]", calls("NativeOnResume"));
    }
}
