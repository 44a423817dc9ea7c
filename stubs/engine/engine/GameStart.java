/*
 * The start: runs MaddenMainActivity under Robolectric the way Android launches it, with the
 * engine stand-in, and prints what the player would see. Run with -Dexpansion=none to start as a
 * fresh install that has no expansion file yet.
 */
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ea.DownloadingScreen.DownloadingScreen;
import com.ea.SplashScreen.SplashScreen;
import com.ea.blast.MainActivity;
import com.ea.game.madden.MaddenDownloaderService;
import com.ea.game.madden.MaddenMainActivity;
import com.ea.game.madden.R;
import com.google.android.vending.expansion.downloader.Helpers;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class GameStart {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(GameStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        MaddenMainActivity game = launch(!"none".equals(System.getProperty("expansion"))).get();
        System.out.println("Screen: " + screenShown());
        int flags = game.getWindow().getAttributes().flags;
        System.out.println("Window full screen: " + ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0 ? "yes" : "no")
                + ", system bars " + ((game.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 ? "hidden" : "shown"));
        System.out.println("Requested orientation: " + (game.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                ? "landscape, following the sensor" : String.valueOf(game.getRequestedOrientation())));
        System.out.println("Engine journal:");
        for (Engine.Call call : Engine.journal) {
            System.out.println("  " + call);
        }
    }

    /**
     * A new process: the game's static state starts afresh, the expansion file is in the app's OBB
     * folder or not, and the downloader service answers a bind. Then the launcher intent creates,
     * starts and resumes the game, and its window gets the focus.
     */
    public static ActivityController<MaddenMainActivity> launch(boolean withExpansionFile) throws Exception {
        ActivityController<MaddenMainActivity> game = Robolectric.buildActivity(MaddenMainActivity.class, prepare(withExpansionFile))
                .create().start().postCreate(null).resume().visible().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return game;
    }

    /** The new process, with or without the expansion file; answers the launcher intent. */
    public static Intent prepare(boolean withExpansionFile) throws Exception {
        Engine.reset();
        setStatic(MainActivity.class, "activityExists", false);
        setStatic(MaddenMainActivity.class, "mIsExpansionFileAvailable", false);
        setStatic(MaddenMainActivity.class, "mAudioPaused", false);
        MaddenMainActivity.mDownloaderClientStub = null;
        SplashScreen.mInstance = null;
        DownloadingScreen.mInstance = null;

        Application app = RuntimeEnvironment.getApplication();
        File expansionFile = new File(Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app, true, 3)));
        if (withExpansionFile) {
            writeZip(expansionFile);
        } else {
            expansionFile.delete();
        }
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MaddenDownloaderService.class),
                Robolectric.setupService(MaddenDownloaderService.class).onBind(null));

        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** A small zip, as the game's expansion file is. */
    public static void writeZip(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("Data/readme.txt"));
            zip.write("expansion".getBytes("UTF-8"));
        }
    }

    /** The dialog that is up: the splash (regular or letterbox) or the downloading screen. */
    public static String screenShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return "none";
        }
        TextView hints = dialog.findViewById(R.id.hintsTextViewBottom);
        if (hints != null) {
            ProgressBar bar = dialog.findViewById(R.id.progressBarHorizontal);
            return "downloading screen: \"" + hints.getText() + "\", " + bar.getProgress() + "%";
        }
        ImageView art = findImage(dialog.getWindow().getDecorView());
        boolean letterbox = art != null && shadowOf(art.getDrawable()).getCreatedFromResId() == R.drawable.splash_letterbox;
        return letterbox ? "splash screen (letterbox)" : "splash screen";
    }

    private static ImageView findImage(View view) {
        if (view instanceof ImageView) {
            return (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = findImage(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
