/*
 * Robolectric tests of the game's display side: the renderer's engine calls and screenshots, EGL
 * config choice and context sharing, display size, rotation codes and orientation lock, resolution
 * scaling, view frames, message boxes, video playback and the web bridge. Most tests start the
 * game through GameTest.start and then check what reached the engine in Engine's journal or what
 * the Android shadows recorded. EGL calls are answered by a dynamic proxy built in driver, which
 * records every context created and destroyed in the two lists it shares with the tests.
 */
package com.ea.blast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.ea.InAppWebBrowser.InAppWebBrowserWebViewClient;
import com.ea.InAppWebBrowser.JavascriptInterfaceX;
import com.ea.VideoPlayer.PlayerAndroid;

import engine.Engine;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class DisplayTest extends GameTest {
    /** A config: red, green, blue, alpha, depth and stencil sizes. */
    static class EglConfig extends EGLConfig {
        /**
         * Six values read by position in get; a config given fewer would throw there for the later
         * attributes.
         */
        final int[] sizes;

        EglConfig(int... sizes) {
            this.sizes = sizes;
        }

        int get(int attribute) {
            int[] names = { EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_ALPHA_SIZE, EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE };
            for (int i = 0; i < names.length; i++) {
                if (names[i] == attribute) {
                    return sizes[i];
                }
            }
            // Any other attribute reads as 0.
            return 0;
        }
    }

    /** A stand-in EGL10 that plays the driver: it matches its configs and makes contexts. */
    final List<Object[]> created = new ArrayList<Object[]>();
    final List<EGLContext> destroyed = new ArrayList<EGLContext>();
    final EGLDisplay display = new EGLDisplay() { };

    /**
     * A new proxy per call, each answering from its own configs but appending to the same created
     * and destroyed lists.
     */
    EGL10 driver(EglConfig... configs) {
        // Each EGL10 call lands here and is picked by method name; unlisted methods return null.
        return (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] { EGL10.class }, (proxy, method, a) -> {
            switch (method.getName()) {
                case "eglChooseConfig":
                    int[] query = (int[]) a[1];
                    List<EglConfig> matching = new ArrayList<EglConfig>();
                    for (EglConfig config : configs) {
                        boolean matches = true;
                        // Pairs are read from index 2 up to EGL_NONE, skipping the first pair; a
                        // config matches when every later attribute is at least the value asked,
                        // so asking depth 24 drops a config whose depth is 16.
                        for (int i = 2; query[i] != EGL10.EGL_NONE; i += 2) {
                            matches &= config.get(query[i]) >= query[i + 1];
                        }
                        if (matches) {
                            matching.add(config);
                        }
                    }
                    // With a null array the call only counts matches, the first half of the usual
                    // count-then-fetch use of eglChooseConfig.
                    if (a[2] != null) {
                        // Fills the caller's array in config order; an array shorter than the
                        // match list would be left unfilled, since toArray then allocates a new
                        // one.
                        matching.toArray((EGLConfig[]) a[2]);
                    }
                    ((int[]) a[4])[0] = matching.size();
                    return true;
                case "eglGetConfigAttrib":
                    ((int[]) a[3])[0] = ((EglConfig) a[1]).get((Integer) a[2]);
                    return true;
                case "eglCreateContext":
                    // The whole argument array is kept so tests can read the share context at
                    // index 2 and the attribute list at index 3.
                    created.add(a);
                    // A fresh object per call, so assertSame can tell the view's context from a
                    // shared one.
                    return new EGLContext() {
                        public GL getGL() {
                            return null;
                        }
                    };
                case "eglDestroyContext":
                    destroyed.add((EGLContext) a[1]);
                    return true;
                default:
                    return null;
            }
        });
    }

    @Test
    public void theRendererDrawsAndReturnsScreenshotsToTheEngine() throws Exception {
        start();
        AndroidRenderer renderer = game.mGLView.getRenderer();
        // A GL10 proxy whose glReadPixels fills the first two ints of the buffer; every other GL
        // call does nothing.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, a) -> {
            if (method.getName().equals("glReadPixels")) {
                ((IntBuffer) a[6]).put(0, 0xFF332211).put(1, 0xFF000000);   // bottom row first
            }
            return null;
        });
        renderer.onSurfaceCreated(gl, null);
        // A 1x2 surface, so a screenshot is one pixel wide and two tall.
        renderer.onSurfaceChanged(gl, 1, 2);
        renderer.onDrawFrame(gl);
        assertEquals("[NativeOnSurfaceCreated(), NativeOnSurfaceChanged(1, 2), NativeOnDrawFrame()]", Engine.journal.toString());

        game.requestScreenshot();
        // The bitmap may only be delivered on a later frame, so frames keep being drawn, up to 200
        // times with 10 ms pauses, until the engine has received it.
        for (int i = 0; i < 200 && Engine.calls("NativeOnScreenshotComplete").isEmpty(); i++) {
            Thread.sleep(10);
            renderer.onDrawFrame(gl);
        }
        Bitmap shot = (Bitmap) Engine.calls("NativeOnScreenshotComplete").get(0).args[0];
        // Read-back rows run bottom-up, so the second int lands on row 0 and the first on row 1;
        // 0xFF332211 coming back as 0xFF112233 shows the red and blue bytes swapped on the way
        // into the bitmap.
        assertEquals(0xFF000000, shot.getPixel(0, 0));
        assertEquals(0xFF112233, shot.getPixel(0, 1));
    }

    @Test
    public void theConfigChooserAndContextFactoryServeTheView() throws Exception {
        start();
        // The chooser is read from the view's private field, since GLSurfaceView offers no getter
        // for it.
        GLSurfaceView.EGLConfigChooser chooser = ReflectionHelpers.getField(game.mGLView, "mEGLConfigChooser");
        EglConfig rgb565 = new EglConfig(5, 6, 5, 0, 24, 8);
        EglConfig noDepth = new EglConfig(8, 8, 8, 8, 16, 0);
        EglConfig full = new EglConfig(8, 8, 8, 8, 24, 8);
        // The first config meeting the preferred sizes wins, even over an identical later one;
        // without a 24-bit depth config noDepth is still taken over the 5-6-5 one, and with no
        // config at all the chooser throws IllegalArgumentException.
        assertSame(full, chooser.chooseConfig(driver(rgb565, noDepth, full, new EglConfig(8, 8, 8, 8, 24, 8)), display));
        assertSame(noDepth, chooser.chooseConfig(driver(new EglConfig(5, 6, 5, 0, 16, 0), noDepth), display));
        try {
            chooser.chooseConfig(driver(), display);
            fail();
        } catch (IllegalArgumentException expected) {
        }

        EGL10 egl = driver(full);
        EGLContext view = game.mContextFactory.createContext(egl, display, full);
        EGLContext shared = (EGLContext) new DisplayAndroidDelegate().CreateSharedGLContext();
        // The view's context shares with nothing, while the one made through
        // DisplayAndroidDelegate shares with the view's.
        assertSame(EGL10.EGL_NO_CONTEXT, created.get(0)[2]);
        assertSame(view, created.get(1)[2]);
        for (Object[] call : created) {
            // Both contexts ask for client version 2 under EGL_CONTEXT_CLIENT_VERSION, the version
            // the factory was built with.
            assertArrayEquals(new int[] { 0x3098, 2, EGL10.EGL_NONE }, (int[]) call[3]);
        }
        new DisplayAndroidDelegate().DestorySharedGLContext(shared);
        game.mContextFactory.destroyContext(egl, display, view);
        // The list keeps destruction order: the shared context first, then the view's.
        assertEquals(List.of(shared, view), destroyed);
    }

    @Test
    public void theDisplayIsReportedAndItsViewsManaged() throws Exception {
        start();
        DisplayAndroidDelegate delegate = new DisplayAndroidDelegate();
        assertTrue(delegate.GetCurrentWidth() > 0);
        // Width and height are the frame layout's, not the raw display's.
        assertEquals(game.mFrameLayout.getWidth(), delegate.GetCurrentWidth());
        assertEquals(game.mFrameLayout.getHeight(), delegate.GetCurrentHeight());
        assertEquals(game.getResources().getDisplayMetrics().xdpi, delegate.GetDpiX(), 0);
        assertEquals(game.getResources().getDisplayMetrics().ydpi, delegate.GetDpiY(), 0);

        // 0 before the auto-rotate setting is written, 1 when it is off, 2 when it is on.
        assertEquals(0, delegate.GetDisplayOrientationLock());
        Settings.System.putInt(game.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        assertEquals(1, delegate.GetDisplayOrientationLock());
        Settings.System.putInt(game.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        assertEquals(2, delegate.GetDisplayOrientationLock());

        RelativeLayout layout = game.mRelativeLayout;
        View view = new View(game);
        delegate.AttachView(view, 0);
        // AttachView appends the view as the layout's last, topmost child.
        assertSame(view, layout.getChildAt(layout.getChildCount() - 1));
        delegate.BringToFront(game.mGLView);
        // BringToFront moves the GL view to the end of the child list, above the attached view.
        assertSame(game.mGLView, layout.getChildAt(layout.getChildCount() - 1));
        delegate.DetachView(view);
        assertEquals(-1, layout.indexOfChild(view));
    }

    /**
     * Collects the delegate's code for each Surface rotation; the constants run 0 to 3, so each
     * rotation is also its index in the array.
     */
    private int[] stdOrientations() {
        int[] orientations = new int[4];
        DisplayAndroidDelegate delegate = new DisplayAndroidDelegate();
        for (int rotation = Surface.ROTATION_0; rotation <= Surface.ROTATION_270; rotation++) {
            shadowOf(game.getWindowManager().getDefaultDisplay()).setRotation(rotation);
            orientations[rotation] = delegate.GetStdOrientation();
        }
        return orientations;
    }

    @Test
    public void rotationsOfALandscapeNaturalDisplay() throws Exception {
        // The rotation is set before start, so the game starts with its display at rotation 0.
        shadowOf(((WindowManager) app().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        start();
        // normal 0, upside down 1, rotated left 2, rotated right 3
        assertArrayEquals(new int[] { 1, 2, 0, 3 }, stdOrientations());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    public void rotationsOfAPortraitNaturalDisplay() throws Exception {
        start();
        // On a portrait-natural display the same rotations give other codes: rotation 0 is 0 here
        // but 1 on the landscape-natural display.
        assertArrayEquals(new int[] { 0, 3, 1, 2 }, stdOrientations());
    }

    /**
     * Last size passed to the surface holder's setFixedSize, written by the holder the resolution
     * test installs.
     */
    private final int[] fixedSize = new int[2];

    private int[] surface() {
        return new int[] { game.getDisplayWidth(), game.getDisplayHeight(), fixedSize[0], fixedSize[1] };
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land")
    public void resolutionAdjustsAndFollowsTheOrientation() throws Exception {
        start();
        // Swaps the shadow's surface holder for one that records setFixedSize, so the test can see
        // the size asked of the surface.
        ReflectionHelpers.setField(shadowOf(game.mGLView), "fakeSurfaceHolder", new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public void setFixedSize(int width, int height) {
                fixedSize[0] = width;
                fixedSize[1] = height;
            }
        });
        game.adjustResolution(0.5f);
        // Scale 0.5 of a 1920x1080 display gives 960x540 for both the game's size and the
        // surface's fixed size.
        assertArrayEquals(new int[] { 960, 540, 960, 540 }, surface());
        game.adjustResolution(0.5f);
        game.adjustResolution(0);
        // After 0.5, 0.5 and 0 the size is 480x270, a quarter of 1920x1080 each way.
        assertArrayEquals(new int[] { 480, 270, 480, 270 }, surface());

        Configuration portrait = new Configuration(game.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        game.onConfigurationChanged(portrait);
        game.onConfigurationChanged(portrait);
        // Turning to portrait swaps only the surface's fixed size to 270x480, while the game's
        // width and height stay 480x270.
        assertArrayEquals(new int[] { 480, 270, 270, 480 }, surface());
        // The portrait configuration is delivered twice but reported once, so an unchanged
        // orientation is not sent again.
        assertEquals(1, Engine.calls("NativeOnOrientationChanged").size());
    }

    @Test
    public void viewFramesBecomeLayoutParameters() throws Exception {
        start();
        View view = new View(game);
        game.mRelativeLayout.addView(view);
        ViewAndroidDelegate delegate = new ViewAndroidDelegate();
        // x, y, width and height become the left and top margins and the layout size.
        delegate.SetViewFrame(view, 10, 20, 100, 50, false);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        assertArrayEquals(new int[] { 10, 20, 100, 50 }, new int[] { params.leftMargin, params.topMargin, params.width, params.height });

        delegate.SetViewFrame(view, 0, 0, game.mRelativeLayout.getWidth(), game.mRelativeLayout.getHeight(), false);
        // A frame covering the whole layout becomes MATCH_PARENT instead of a pixel size.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
        delegate.SetViewFrame(view, 5, 5, 10, 10, false);
        delegate.SetViewFrame(view, 5, 5, 10, 10, true);
        // With the last argument true the height becomes MATCH_PARENT even for a 10x10 frame.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
    }

    @Test
    public void messageBoxesReportTheirButtonOrDismissal() throws Exception {
        start();
        // The call returns -2 at once, before any button is pressed; the choice arrives later
        // through NativeOnClick. Three labels give three buttons, the third being the negative
        // one, and flag 0x20 picks the info icon.
        assertEquals(-2, new MessageBoxDelegate().JavaMessageBox("Save?", "Season", 0x20 | 3, 3, "Yes", "Later", "No"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Season", shadowOf(dialog).getTitle());
        assertEquals("Save?", shadowOf(dialog).getMessage());
        assertEquals(android.R.drawable.ic_dialog_info, shadowOf(dialog).getIconId());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        Engine.journal.clear();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // The neutral button, the second label, reports index 1, and the journal shows the window
        // regaining focus before the click is reported.
        assertEquals("[NativeOnWindowFocusChanged(true), NativeOnClick(1, true)]", Engine.journal.toString());

        new MessageBoxDelegate().JavaMessageBox("Offline", "Error", 0x10, 1, "OK", null, null);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Flag 0x10 picks the delete icon.
        assertEquals(android.R.drawable.ic_delete, shadowOf(dialog).getIconId());
        dialog.dismiss();
        idle();
        Engine.journal.clear();
        controller.pause().resume();
        // The journal is cleared after the dismissal, so both -1 reports come from the pause and
        // resume that follow it.
        assertEquals("[NativeOnClick(-1, false), NativeOnClick(-1, true)]", calls("NativeOnClick"));
    }

    @Test
    public void videosPlayFittedInTheirFrame() throws Exception {
        start();
        // The player's source for "/sdcard/my clip.mp4" is found under this escaped URI, so the
        // clip is known with a 1000 ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(game, Uri.parse("/sdcard/my%20clip.mp4")), new ShadowMediaPlayer.MediaInfo(1000, 0));
        PlayerAndroid player = new PlayerAndroid();
        player.init(0, "/sdcard/my clip.mp4", 0, 0, 1000, 1000, 0);
        assertSame(game.mRelativeLayout, player.mSurfaceView.getParent());
        ReflectionHelpers.setField(shadowOf(player.mMediaPlayer), "videoWidth", 1920);
        ReflectionHelpers.setField(shadowOf(player.mMediaPlayer), "videoHeight", 1080);
        player.onVideoSizeChanged(player.mMediaPlayer, 1920, 1080);
        RelativeLayout.LayoutParams frame = (RelativeLayout.LayoutParams) player.mSurfaceView.getLayoutParams();
        // A 1920x1080 video in a 1000x1000 frame keeps its aspect: width 1000, height
        // 1000*1080/1920 = 562 after truncation, and top margin (1000-562)/2 = 219 to centre it.
        assertArrayEquals(new int[] { 0, 219, 1000, 562 }, new int[] { frame.leftMargin, frame.topMargin, frame.width, frame.height });

        AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
        player.play();
        assertTrue(player.isPlaying());
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
        // Playing takes audio focus and keeps the screen on; pausing clears that flag again.
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        player.pause();
        assertFalse(player.isPlaying());
        assertFalse((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        player.stop();
        // stop leaves the player PREPARED at position 0, so the next play starts without preparing
        // again.
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player.mMediaPlayer).getState());
        assertEquals(0, player.mMediaPlayer.getCurrentPosition());
        player.play();
        assertTrue(player.isPlaying());

        player.onCompletion(player.mMediaPlayer);
        assertEquals("[OnCompletionNativeImpl(" + player.mInstanceID + ")]", calls("OnCompletionNativeImpl"));
        player.play();
        shadowOf(player.mMediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // An error is reported as a completion too, bringing the count to 2.
        assertEquals(2, Engine.calls("OnCompletionNativeImpl").size());
        player.surfaceDestroyed(player.mSurfaceView.getHolder());
        player.play();
        // Once the surface is destroyed, play no longer starts the player.
        assertFalse(player.mMediaPlayer.isPlaying());
        SurfaceView surface = player.mSurfaceView;
        player.destroy();
        // destroy takes the surface view out of the layout.
        assertEquals(-1, game.mRelativeLayout.indexOfChild(surface));
    }

    @Test
    public void aClipAmongTheAssetsPlaysToItsEnd() throws Exception {
        start();
        // The stand-in player knows a descriptor's data source by the clip's first bytes
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            ByteBuffer head = ByteBuffer.allocate(4);
            try {
                new FileInputStream(fd).getChannel().read(head, offset);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // The first four bytes at the descriptor's offset become the data source's name, so
            // the clip opened for the appbundle: path must begin with "clip" for the media info
            // below to apply.
            return new String(head.array(), StandardCharsets.US_ASCII);
        });
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("clip"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        PlayerAndroid player = new PlayerAndroid();
        player.init(0, "appbundle:/movies/intro.mp4", 0, 0, 640, 360, 0);
        player.play();
        assertTrue(player.isPlaying());
        // Advancing the main looper by the clip's 1000 ms lets playback end and report completion
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[OnCompletionNativeImpl(" + player.mInstanceID + ")]", calls("OnCompletionNativeImpl"));
    }

    @Test
    public void aVideoThatCannotBeOpenedDoesNotPlay() throws Exception {
        start();
        PlayerAndroid player = new PlayerAndroid();
        // No media info is registered for this path, so the player cannot open it.
        player.init(0, "/sdcard/missing.mp4", 0, 0, 100, 100, 0);
        player.surfaceDestroyed(player.mSurfaceView.getHolder());
        player.play();
        assertFalse(player.mMediaPlayer.isPlaying());
        // Play neither starts the player nor requests audio focus.
        assertNull(shadowOf((AudioManager) game.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest());
    }

    @Test
    public void thePageScriptReachesTheEngine() throws Exception {
        // Needs no started game: the bridge calls the client, which passes the arguments unchanged
        // to its native methods.
        JavascriptInterfaceX bridge = new JavascriptInterfaceX(new InAppWebBrowserWebViewClient());
        bridge.ReceiveResult("{\"score\":7}", "game.host", "getScore", "42");
        bridge.Notify("game.host");
        assertEquals("[NativeOnJavascriptResult({\"score\":7}, game.host, getScore, 42), NativeOnJavascriptNotification(game.host)]",
                Engine.journal.toString());
    }
}
