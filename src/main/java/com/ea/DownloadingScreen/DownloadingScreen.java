/*
 * Shows, updates and hides a full-screen, non-cancelable download dialog with a hint line and a
 * horizontal progress bar, driven through static methods on a single shared instance.
 * CreateInstance must run before ShowDownloadingScreen or HideDownloadingScreen, because both
 * dereference that instance without a null check. Each public call may come from any thread, since
 * the view work is posted to the activity's UI thread. The hint and progress views are kept as
 * fields only from Show until Hide, and the update methods act only inside that window.
 */
package com.ea.DownloadingScreen;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Build;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ea.game.madden.MaddenMainActivity;
import com.ea.game.madden.R;

public class DownloadingScreen {

    private static final String LOG_TAG = "DownloadingScreen";
    private static final boolean verbose = false;

    public static void init()
    {
    }

    public static DownloadingScreen GetInstance()
    {
        return mInstance;
    }

    /**
     * Stays null until CreateInstance runs, and is never reset by the code here.
     */
    public static DownloadingScreen mInstance = null;
    /**
     * Only the first call builds the instance, so a later call with a different activity still
     * returns the object bound to the first activity.
     */
    public static DownloadingScreen CreateInstance(MaddenMainActivity activity)
    {
        if(mInstance == null)
        {
            mInstance = new DownloadingScreen(activity);
        }
        return mInstance;
    }

    /**
     * Leaves every field null, including the activity, so an object built this way cannot run the
     * static methods.
     */
    public DownloadingScreen()
    {

    }

    protected DownloadingScreen(MaddenMainActivity activity)
    {
        mMainActivityInstance = activity;
        mLoadingDialog = null;
        mHintsTextViewBottom = null;
    }

    private Dialog mLoadingDialog;
    private TextView mHintsTextViewBottom;
    private ProgressBar mLoadingProgress;
    public MaddenMainActivity mMainActivityInstance;

    /**
     * Builds a fresh dialog on each call, and the work runs later on the UI thread rather than
     * before this method returns.
     */
    public static void ShowDownloadingScreen()
    {
        final DownloadingScreen instance = DownloadingScreen.GetInstance();

        instance.mMainActivityInstance.runOnUiThread(new Runnable() {
            public void run() {

                try
                {
                    // close the previous dialog
                    if(instance.mLoadingDialog != null)
                    {
                        // Dismissing the old dialog first keeps only one download dialog on screen
                        // when Show is called twice.
                        instance.mLoadingDialog.dismiss();
                    }
                    final MaddenMainActivity mainActivity = instance.mMainActivityInstance;
                    Dialog loadingDialog = new Dialog(mainActivity, R.style.BlankBackgroundStyle);
                    //handle immersive mode on dialog
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        //set it to be no focusable so that it will be in IMMERSIVE mode as the base activity
                        loadingDialog.setCanceledOnTouchOutside(false);
                        // The window is made non-focusable before show(), and the flag is cleared
                        // again right after show(), so that showing the dialog does not drop the
                        // activity's immersive mode.
                        loadingDialog.getWindow().setFlags(
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                ,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                        loadingDialog.getWindow().addFlags(
                                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON   //keep the screen from sleeping
                        );

                        // This copies the activity's system UI flags so that the dialog hides the
                        // same bars.
                        loadingDialog.getWindow().getDecorView().setSystemUiVisibility(MaddenMainActivity.VIEW_FLAGS);
                    }
                    loadingDialog.setContentView(R.layout.downloading_screen);
                    // The back key cannot close the dialog, so only HideDownloadingScreen removes
                    // it.
                    loadingDialog.setCancelable(false);
                    loadingDialog.show();
                    loadingDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    instance.mLoadingDialog = loadingDialog;

                    instance.mHintsTextViewBottom = (TextView) loadingDialog.findViewById(R.id.hintsTextViewBottom);

                    if (instance.mHintsTextViewBottom != null) {
                        // A font load failure is caught here on its own, so the idle hint text is
                        // still set.
                        try {
                            Typeface tf = Typeface.createFromAsset(instance.mMainActivityInstance.getAssets(), "Data/fonts/EndzoneSansCond-Medium.otf");
                            instance.mHintsTextViewBottom.setTypeface(tf);
                        } catch (Exception e) {
                            System.out.println("Exception: " + e.toString());
                        }
                        instance.mHintsTextViewBottom.setText(R.string.state_idle);
                    }
                    instance.mLoadingProgress = (ProgressBar) loadingDialog.findViewById(R.id.progressBarHorizontal);
                    if (instance.mLoadingProgress != null) {
                        //update the progress
                        // Every new dialog starts at 0 percent.
                        instance.mLoadingProgress.setProgress(0);
                    }
                }
                catch(Exception e) {
                    System.out.println("Exception: " + e.toString());
            }

        }
        });
    }

    /**
     * The dialog field is checked on the calling thread, so a Hide call with no dialog shown posts
     * nothing.
     */
    public static void HideDownloadingScreen() {


        final DownloadingScreen instance = GetInstance();

        if(instance.mLoadingDialog != null) {
            // handle this on the UI thread
            instance.mMainActivityInstance.runOnUiThread(new Runnable() {
                public void run() {

                    try {
                        // Clearing the views makes later update calls skip their work.
                        instance.mHintsTextViewBottom = null;
                        instance.mLoadingProgress = null;

                    instance.mLoadingDialog.dismiss();
                    instance.mLoadingDialog = null;

                    }
                    catch(Exception e) {
                        System.out.println("Exception: " + e.toString());

                    }
                }
            });
        }
    }

    /**
     * This does nothing unless a dialog has been shown and not yet hidden, which is when the hint
     * view is non-null.
     */
    public static void UpdateDownloadProgress(String progressDetails, int progress) {

        final DownloadingScreen instance = DownloadingScreen.GetInstance();

        if (instance != null && instance.mHintsTextViewBottom != null) {
            // For example, the details "Fetching data" with progress 42 give "Fetching data. 42%
            // complete". The progress value is passed to the bar unchanged, with no clamping.
            final String progressString = String.format("%s. %d%% complete", progressDetails,progress);
            // handle this on the UI thread
            instance.mMainActivityInstance.runOnUiThread(new Runnable() {
                public void run() {

                    try {
                        instance.mHintsTextViewBottom.setText(progressString);
                        // Any exception here, such as one from a missing progress bar, is printed
                        // and not rethrown.
                        instance.mLoadingProgress.setProgress(progress);
                    }
                    catch(Exception e) {
                        System.out.println("Exception: " + e.toString());

                    }
                }
            });
        }
    }

    public static void UpdateDownloadMessage(String message) {

        final DownloadingScreen instance = DownloadingScreen.GetInstance();

        // This replaces the whole hint line, so it also overwrites any percentage text set by
        // UpdateDownloadProgress.
        if (instance != null && instance.mHintsTextViewBottom != null) {
            // handle this on the UI thread
            instance.mMainActivityInstance.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        instance.mHintsTextViewBottom.setText(message);
                    }
                    catch(Exception e) {
                        System.out.println("Exception: " + e.toString());

                    }

                }
            });
        }
    }


}
