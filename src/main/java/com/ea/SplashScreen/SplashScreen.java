/*
 * Shows and hides a full-screen loading dialog over the main activity through one shared instance.
 * CreateInstance must run first to bind the activity, because ShowSplashScreen and
 * HideSplashScreen read it through GetInstance. Both post their work to the UI thread and return
 * at once, so the dialog appears or disappears only later. ShowSplashScreen stores the new dialog
 * in mLoadingDialog, and HideSplashScreen dismisses and clears it.
 */
package com.ea.SplashScreen;

import android.app.Dialog;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.ea.game.madden.MaddenMainActivity;
import com.ea.game.madden.R;

public class SplashScreen
{
    private static final String LOG_TAG = "SplashScreen";
    public MaddenMainActivity mMainActivityInstance;
    /**
     * Set only by CreateInstance; the static Show and Hide calls reach the activity and dialog
     * through it.
     */
    public static SplashScreen mInstance = null;
    private Dialog mLoadingDialog;
    private ProgressBar mLoadingProgress;
    private AutoResizeTextView mLoadingTextView;

    public SplashScreen() { }
    public static void init()   {   }
    public static SplashScreen GetInstance() { return mInstance; }

    /**
     * Only the first call creates the instance; later calls return it and ignore their argument.
     */
    public static SplashScreen CreateInstance(MaddenMainActivity mainActivityInstance)
    {
        if (mInstance == null)
        {
            mInstance = new SplashScreen(mainActivityInstance);
        }

        return mInstance;
    }

    protected SplashScreen(MaddenMainActivity mainActivityInstance)
    {
        mMainActivityInstance = mainActivityInstance;
        mLoadingDialog = null;
    }

    public static void ShowSplashScreen()
    {
        // Expects CreateInstance to have run, so the instance and its activity exist.
        final SplashScreen instance = GetInstance();

        instance.mMainActivityInstance.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // clean up
                    Dialog loadingDialog = instance.mLoadingDialog;
                    final MaddenMainActivity mainActivityInstance = instance.mMainActivityInstance;

                    // A dialog still showing from an earlier call is dismissed first, so repeated
                    // calls do not stack dialogs.
                    if (loadingDialog != null)
                    { loadingDialog.dismiss(); }

                    // create the new dialog
                    loadingDialog = new Dialog(mainActivityInstance, R.style.BlankBackgroundStyle);

                    // On KitKat and later the dialog applies the activity's VIEW_FLAGS while it is
                    // still not focusable; FLAG_NOT_FOCUSABLE is cleared only after show(), below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    {
                        loadingDialog.setCanceledOnTouchOutside(false);
                        loadingDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                        loadingDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                        loadingDialog.getWindow().getDecorView().setSystemUiVisibility(MaddenMainActivity.VIEW_FLAGS);
                    }

                    // Check for and setup letterbox display
                    Display display = instance.mMainActivityInstance.getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);

                    // The ratio is always the longer side over the shorter, so orientation does
                    // not matter: 1920x1080 and 1080x1920 both give 1.78, and 2048x1536 gives
                    // 1.33.
                    float aspect = size.x;															   // Use float for fractional values
                    float height = size.y;
                    if (aspect < height) {

                        // Handle Portrait mode
                        aspect = height / aspect;
                    }
                    else {

                        // Default expectation is landscape mode
                        aspect = aspect / height;
                    }
                    Log.d(LOG_TAG, "Splash: display=" + size.x + "x" + size.y + ", aspect=" + aspect);

                    // Screens narrower than 3:2 get the letterbox layout; 1.33 does, while 1.78,
                    // and exactly 1.5, get the regular layout.
                    if (aspect < 1.5) {

                        // Show letterbox image
                        Log.d(LOG_TAG, "Loading letterbox splash");
                        loadingDialog.setContentView(R.layout.splash_screen_letterbox);
                    }
                    else {

                        Log.d(LOG_TAG, "Loading splash");
                        loadingDialog.setContentView(R.layout.splash_screen);
                    }

                    // Back presses cannot close it; only HideSplashScreen removes it.
                    loadingDialog.setCancelable(false);
                    loadingDialog.show();
                    loadingDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                    // Stored only after a successful show; on an exception the earlier dialog has
                    // already been dismissed and the field still refers to it.
                    instance.mLoadingDialog = loadingDialog;
                }
                catch (Exception ex)
                {
                    Log.e(LOG_TAG, "Exception: " + ex.toString());
                    return;
                }
            }
        });
    }

    public static void HideSplashScreen()
    {
        final SplashScreen instance = GetInstance();
        // Does nothing while no dialog is stored.
        if (instance != null && instance.mLoadingDialog != null)
        {
            instance.mMainActivityInstance.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        instance.mLoadingTextView = null;
                        instance.mLoadingProgress = null;
                        instance.mLoadingDialog.dismiss();
                        // Clearing the field keeps a later Show from dismissing this dialog again.
                        instance.mLoadingDialog = null;
                    }
                    catch (Exception ex)
                    {
                        Log.e(LOG_TAG, "Exception: " + ex.toString());
                        return;
                    }
                }
            });
        }
    }
}
