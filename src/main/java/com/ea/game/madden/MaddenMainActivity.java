/*
 * Runs the game's main Android activity. A static initializer loads the native libraries. onCreate
 * then starts the file-system, browser and video helpers and either starts the expansion-file
 * download behind a downloading screen or shows the splash screen and calls initializeApp. The
 * downloader callbacks update that screen and, once the state reaches completed, run the same
 * splash and initializeApp steps. initializeApp opens the expansion zip, tells native code it is
 * ready and starts an optional expansion file-system class by reflection, which onDestroy shuts
 * down the same way; lifecycle and focus handlers track audio, brightness and hidden system bars.
 */
package com.ea.game.madden;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.ea.DownloadingScreen.DownloadingScreen;
import com.ea.InAppWebBrowser.BrowserAndroid;
import com.ea.SplashScreen.SplashScreen;
import com.ea.VideoPlayer.PlayerAndroid;
import com.ea.blast.MainActivity;
import com.ea.blast.StdLibrary;
import com.ea.rwfilesystem.rwfilesystem;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Implements IDownloaderClient so the expansion downloader service can report its state and
 * progress to this activity through the client stub.
 */
public class MaddenMainActivity extends MainActivity implements IDownloaderClient {

    private static final String LOG_TAG = "MaddenMainActivity";
    /**
     * The KITKAT and HONEYCOMB checks in this class read this field rather than
     * Build.VERSION.SDK_INT, so they see this default until SetCommonPreferences stores the
     * device's real SDK level.
     */
    private static int currentApiVersion = Build.VERSION_CODES.HONEYCOMB_MR2; // default to honeycomb
    /**
     * These flags hide the status and navigation bars and lay content out as if they were absent;
     * IMMERSIVE_STICKY lets a swipe reveal the bars only briefly.
     */
    public static final int VIEW_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    private static boolean mAudioPaused = false;
    /**
     * Divisor that maps the system brightness setting (0 to 255) onto the 0.0 to 1.0 range used by
     * the window's screenBrightness.
     */
    private static final float mMaxAndroidBrightness = 255f;
    /**
     * Set only by initializeApp after the expansion zip has opened; read through
     * IsExpansionFileAvailable.
     */
    private static boolean mIsExpansionFileAvailable = false;
    /**
     * Last whole percentage computed in onDownloadProgress.
     */
    private static long mDownloadProgress = 0;
    /**
     * Last downloader state message, reused as the label for every later progress update.
     */
    private static String mCurrentDownloadMessage = "";
    // This is to keep a static handle of the app
    public static MaddenMainActivity instance;
    // This is the brightness threshold value for the application regardless of what system brightness is set to.
    private static int mBrightnessThreshold = 50;
    /**
     * Gates the device-metrics logging in printDeviceMetrics.
     */
    private boolean verbose = true;
    private static final int channels = 2;


    /**
     * Created only when onCreate actually starts a download; otherwise it stays null, and onResume
     * and onStop then skip connect and disconnect.
     */
    public static IStub mDownloaderClientStub = null;
    /**
     * Proxy to the downloader service, assigned in onServiceConnected.
     */
    private IDownloaderService mRemoteService;
    /**
     * Stays null unless initializeApp opens the expansion zip, which happens only when native code
     * requires expansion support.
     */
    private ZipResourceFile expansionFile;
    /**
     * Version used to build the main expansion file name in onCreate and to open the zip;
     * patchVersion is passed alongside it when opening and when starting expansion file-system
     * support.
     */
    private static final int mainVersion  = 3;
    private static final int patchVersion = 0;


    // negative until the natural orientation has been determined
    private int mNaturalOrientation=-1;


    /**
     * Returns null until initializeApp has opened the expansion zip, or for the whole run when
     * native code does not require expansion support.
     */
    public ZipResourceFile getExpansionFile() {
        return expansionFile;
    }

    // loads the main game library
    // Static initialization - pulled out of main so it can be done earlier if required.
	static // static constructor
	{	try{
            // Dependencies load first because loadDependencies gathers the CPU metrics that
            // loadMainGame reads to choose a library; exceptions from either step are printed
            // instead of stopping class initialization.
            loadDependencies();
            loadMainGame();
        }catch(Exception e){
            System.out.println(e.getMessage());
        }
	}

	public static MaddenMainActivity GetInstance()
	{
		// Null until onCreate assigns it.
		return instance;
	}

    // Send required JNI function to parent
    public String GetPackageName()
    {
        return getPackageName();
    }

    public static String getUuid(){
        // Goes through the static instance, so it needs onCreate to have run first.
        return Settings.Secure.getString(GetInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    static void loadDependencies() throws Exception {
        Log.d(LOG_TAG, "Loading dependencies...");
        // Must run before loadMainGame, which asks isNeonSupported to choose which library variant
        // to load.
        DeviceMetrics.initCpuMetrics();
        System.loadLibrary(StdLibrary.NAME);
    }

    static void loadMainGame() throws Exception {
        Log.d(LOG_TAG, "Loading main executable...");
        // pick the library build that matches the CPU's NEON support
        if (DeviceMetrics.isNeonSupported()) {
            System.loadLibrary("MaddenSocialNeon");
        } else {
            System.loadLibrary("MaddenSocialNonNeon");
        }
    }

	// Native methods implemented in the game library
	public native void InitJNIClasses();
    public native void NativeFixFEMusic();
	public native void NativeSocialDialogError(String err);
	public native void NativeSocialDialogCompleted();
    public native void NativeSocialDialogCancelled();
    public native void SetUserAudioOn();
    public native void SetUserAudioOff();
    public native void SetExpansionFileAvailable();
    public native boolean NativeAreWeInHomeMenu();
    public native boolean NativeOnBackPressedMadden();
    /**
     * Consulted in both onCreate and initializeApp to decide whether expansion files are checked,
     * downloaded and opened.
     */
    public native boolean NativeRequiresExpansionSupport();

    // game specific onSocial Dialog callbacks
    public void onSocialDialogError(String err)
    {
        NativeSocialDialogError(err);
    }
    public void onSocialDialogCancelled()
    {
        NativeSocialDialogCancelled();
    }
    public void onSocialDialogCompleted()
	{		
		NativeSocialDialogCompleted();
	}

    @Override
    public int getNaturalOrientation()
    {
        // The first call sets the requested orientation to USER and caches what the superclass
        // reports; later calls return the cached value and do not change the orientation again.
        if(mNaturalOrientation < 0){
            //As the last resort, let's get natural orientation by setting it to the user orientation
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            mNaturalOrientation=super.getNaturalOrientation();
       }
       return mNaturalOrientation;
    }

	//The onCreate method
	@Override
	public void onCreate(Bundle savedInstanceState) {
        try {
            // Assigned before super.onCreate so GetInstance, getUuid and the screen helpers
            // created below see this activity during the rest of setup.
            instance = this;
            super.onCreate(savedInstanceState);

            // The rotationAnimation field exists from API 18, and crossfade replaces the default
            // rotate animation when the screen turns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Window win = getWindow();
                WindowManager.LayoutParams winParams = win.getAttributes();
                winParams.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE;
                win.setAttributes(winParams);
            }

            rwfilesystem.Startup(this);

            BrowserAndroid.Startup(this, null);
            PlayerAndroid.Startup(this, mRelativeLayout);
            // The screen is kept on while a video plays; the window flag changes are posted with
            // runOnUiThread because the listener may be called off the UI thread.
            PlayerAndroid.setVideoListener(new PlayerAndroid.VideoListener() {
                public void onStart() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    });
                }

                public void onStop() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    });
                }
            });

            mAudioPaused = false;

            enableContextRestoration();
            InitJNIClasses();
            // Called for its side effect of caching the natural orientation before
            // setScreenRotation runs.
            getNaturalOrientation();
            AndroidUtility.setScreenRotation(this, 1);


            // Both screens are created before the branch below, because the download path shows
            // the downloading screen and the normal path shows the splash screen.
            DownloadingScreen.CreateInstance(instance);
            SplashScreen.CreateInstance(instance);

            printDeviceMetrics();
            if (NativeRequiresExpansionSupport()) {
                // Asks for the main expansion file name (true selects main rather than patch) for
                // mainVersion; an empty name is treated the same as a missing file.
                String expansionFileName = Helpers.getExpansionAPKFileName(this, true, mainVersion);

                boolean expansionFilePresent = false;
                if (expansionFileName.length() > 0) {
                    // Build the full path to the app's expansion files
                    File expPath = new File(Helpers.generateSaveFileName(this, expansionFileName));

                    if (expPath.exists()) {
                        // File present
                        expansionFilePresent = true;
                    }
                }

                // When the file is missing, a PendingIntent is built that reopens this activity
                // from the downloader's notification; NEW_TASK with CLEAR_TOP brings the existing
                // instance forward, and the launch action is copied.
                if (!expansionFilePresent) {
                    Intent launchIntent = MaddenMainActivity.this.getIntent();
                    Intent intentToLaunchThisActivityFromNotification =
                            new Intent(MaddenMainActivity.this, getClass());
                    intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

                    PendingIntent pendingIntent = PendingIntent.getActivity(MaddenMainActivity.this, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Any result other than NO_DOWNLOAD_REQUIRED means a download was started, so
                    // the client stub is created and startup pauses on the downloading screen.
                    int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, MaddenDownloaderService.class);
                    if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                        // Display downloading screen
                        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(MaddenMainActivity.this, MaddenDownloaderService.class);
                        DownloadingScreen.ShowDownloadingScreen();
                        // Returning here skips the splash screen and initializeApp, which
                        // onDownloadStateChanged runs once the download completes; the GL view
                        // visibility listener below is not installed on this path.
                        return;
                    }
                }
            }

            // setup the immersive / sticky flags for handling title bar hidden viewing
            if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
                // This listener re-applies the flags on every visibility change of the GL view,
                // whereas the decor-view listener in SetCommonPreferences reacts only when
                // visibility is 0.
                mGLView.setSystemUiVisibility(VIEW_FLAGS);
                mGLView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if (mGLView != null) {
                            mGLView.setSystemUiVisibility(VIEW_FLAGS);
                        }
                    }
                });
            }
            SplashScreen.ShowSplashScreen();
            initializeApp();

        } catch (PackageManager.NameNotFoundException e) {
            // The exception comes from starting the download service; it is logged, and the rest
            // of onCreate, including initializeApp, does not run.
            Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
            e.printStackTrace();
        }
	}

    protected void printDeviceMetrics() {
        if (verbose) {
            Log.d(LOG_TAG, "Cpu Cores: " + DeviceMetrics.getNumCpuCores());
            Log.d(LOG_TAG, "Cpu " + (DeviceMetrics.isNeonSupported() ? " Supports Neon" : "Doesn't Support Neon"));
            Log.d(LOG_TAG, "Cpu BogoMips: " + DeviceMetrics.getCPUBogoMips());
            // The frequencies are reported in kHz and integer division gives whole MHz, e.g.
            // 1512000 kHz gives 1512 MHz; memory is converted from KB to MB the same way, e.g.
            // 2048000 KB gives 2000 MB.
            Log.d(LOG_TAG, "Cpu Max Freq: " + DeviceMetrics.getCPUFrequencyMaxInKHz() / 1000 + " MHz");
            Log.d(LOG_TAG, "Cpu Min Freq: " + DeviceMetrics.getCPUFrequencyMinInKHz() / 1000 + " MHz");
            Log.d(LOG_TAG, "Memory Total: " + DeviceMetrics.getTotalMemoryInKB() / 1024 + " MB");
            Log.d(LOG_TAG, "Memory Free: " + DeviceMetrics.getFreeMemoryInKB() / 1024 + " MB");
        }
    }

    protected void enableContextRestoration() {
        if (currentApiVersion >= Build.VERSION_CODES.HONEYCOMB) {
            // attempt to enable context restoration if native support is enabled
            try {
                // The class is loaded by name at run time, so a build without it still starts and
                // only logs the failure.
                Class<?> clazz = Class.forName("com.ea.game.madden.ContextPreserver");
                ContextPreserverInterface contextPreserver =
                        (ContextPreserverInterface) clazz.newInstance();
                contextPreserver.preserve(mGLView);
            } catch (ClassNotFoundException e) {
                Log.e(LOG_TAG, e + " Interpreter class must be in class path.");
            } catch (InstantiationException e) {
                Log.e(LOG_TAG, e + " Interpreter class must be concrete.");
            } catch (IllegalAccessException e) {
                Log.e(LOG_TAG, e + " Interpreter class must have " +
                        "a no-arg constructor.");
            }
        }
    }

    protected void initializeApp() {
        try {
            // If opening the zip throws IOException, the remaining steps, including
            // CheckUserAudio, are skipped and the exception is only printed.
            if (NativeRequiresExpansionSupport()) {
                // Initialize the package file
                expansionFile = APKExpansionSupport.getAPKExpansionZipFile(MaddenMainActivity.this, mainVersion, patchVersion);
                mIsExpansionFileAvailable = true;
                // Native code is told only after the zip has opened and the Java flag is set.
                SetExpansionFileAvailable();
                initExpansionFileSupport();
            }

            // set the user audio state
            CheckUserAudio();
        } catch (IOException e) {
            System.out.println("Exception: " + e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        // Expansion file-system support is shut down through reflection before the file system
        // itself; if that class is absent, only a log line results.
        shutdownExpansionFileSupport();
        BrowserAndroid.Shutdown();
        rwfilesystem.Shutdown();
        super.onDestroy();
    }

    @Override
    protected void onPause(){
        // PauseAudio only records the paused state, which makes ResumeAudio query the user's music
        // state again when the activity returns.
        PauseAudio();
        // Brightness is applied on both pause and resume, so the minimum level is imposed again
        // whenever the activity returns.
        UpdateApplicationBrightness();
        super.onPause();
    }

    @Override
    protected void onResume(){
        ResumeAudio();
        // The stub is non-null only after a download was started; connecting here and
        // disconnecting in onStop limit downloader callbacks to the time the activity is visible.
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(this);
        }
        super.onResume();
        UpdateApplicationBrightness();
    }

    @Override
    public void onStop() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }

    /*
    Re-applies the immersive system UI flags whenever the window regains
    focus on Android 4.4 and later.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus changes, such as a closing dialog, can bring the bars back, so the flags are set
        // again on the decor view.
        if ((currentApiVersion >= Build.VERSION_CODES.KITKAT) && hasFocus)
        {
            getWindow().getDecorView().setSystemUiVisibility(VIEW_FLAGS);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    // set the common preferences
    @Override
    public void SetCommonPreferences()
    {
        // call into the super-class
        super.SetCommonPreferences();

        // save off the current api version
        currentApiVersion = android.os.Build.VERSION.SDK_INT;

        // setup the immersive / sticky flags for handling title bar hidden viewing
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT)
        {
            // add new window flags
            int newUiOptions = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
            // Passing the same value as flags and mask changes only the hardware-acceleration bit
            // and leaves the other window flags untouched.
            getWindow().setFlags(newUiOptions, newUiOptions);
            getWindow().getDecorView().setSystemUiVisibility(VIEW_FLAGS);
            final View decorView = getWindow().getDecorView();
            // Visibility 0 means the bars have become visible, and only then are they hidden
            // again.
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Note that system bars will only be "visible" if none of the
                    // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
                    if (visibility == 0) {
                        decorView.setSystemUiVisibility(VIEW_FLAGS);
                    }
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        boolean callSuper = true;
        // SDK levels below ECLAIR (5) have no onBackPressed dispatch, so the first press of the
        // back key (repeat count 0) is routed to it by hand and consumed; every other key goes to
        // the superclass.
        if(Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            // Take care of calling this method on earlier versions of
            // the platform where it doesn't exist.
            onBackPressed();
            callSuper = false;
        }

        if( callSuper )
        {
            return super.onKeyDown(keyCode, event);
        }
        
        return true;
    }

    public void onBackPressed() {
        System.out.println("MaddenMainActivity.onBackPressed");

        // If native code reports the home menu, or handles the back press itself and returns true,
        // the task moves to the background instead of finishing; when both return false, nothing
        // happens, because super.onBackPressed is never called.
        if (NativeAreWeInHomeMenu()) {
            System.out.println("MaddenMainActivity.onBackPressed: NativeAreWeInHomeMenu true: moving task to back." );
            instance.moveTaskToBack(true);
        }else if (NativeOnBackPressedMadden()) {
            System.out.println("MaddenMainActivity.onBackPressed: NativeOnBackPressedMadden true: moving task to back." );
            instance.moveTaskToBack(true);
        }
        return; 
    }  

    @Deprecated
    public Object onRetainNonConfigurationInstance() {
        // Returning null means nothing is carried over across configuration changes.
        return null;
    }

    //Administrate Expansion Files
    @Override
    public void onServiceConnected(Messenger m) {
        // Wraps the service Messenger in a proxy and gives it the stub's Messenger, so the service
        // sends state and progress callbacks back to this activity.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        // On completion, the downloading screen is swapped for the splash screen and the same
        // initialization that onCreate skipped runs.
        if(newState == IDownloaderClient.STATE_COMPLETED) {
            DownloadingScreen.HideDownloadingScreen();
            SplashScreen.ShowSplashScreen();
            initializeApp();
        }
        else
        {
            // Any other state is turned into its downloader string resource and stored, so the
            // progress updates that follow carry the same message.
            mCurrentDownloadMessage = getResources().getString(Helpers.getDownloaderStringResourceIDFromState(newState));
            DownloadingScreen.UpdateDownloadMessage(mCurrentDownloadMessage);
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Multiplying before dividing keeps the integer percentage exact enough, e.g. 250000000 of
        // 1000000000 bytes gives 25000000000 / 1000000000 = 25.
        int percentComplete = (int)(progress.mOverallProgress*100/progress.mOverallTotal);
        mDownloadProgress = percentComplete;
        DownloadingScreen.UpdateDownloadProgress(mCurrentDownloadMessage, percentComplete);
    }

    public static boolean IsExpansionFileAvailable() {
        return mIsExpansionFileAvailable;
    }

    public static void HideSplashScreen() {
        SplashScreen.HideSplashScreen();
    }

    private void CheckUserAudio()
    {
        AudioManager audioInstance = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
        // Tells native code whether music from another source is already playing when the app
        // starts or resumes.
        if (audioInstance.isMusicActive())
        {
            SetUserAudioOn();
        } else
        {
            SetUserAudioOff();
        }
    }

    private void PauseAudio()
    {
        if(!mAudioPaused) {
            mAudioPaused = true;
        }
    }

    private void ResumeAudio() 
    {
        // Only a resume that follows a recorded pause re-checks the user's audio state, and the
        // flag is then cleared.
        if(mAudioPaused) {
            // check the user audio state
            CheckUserAudio();

            // go ahead and set this now
            mAudioPaused = false;
        }
    }

    public void UpdateApplicationBrightness()
    {
        try {
            // Only manual brightness mode is handled; in automatic mode the window's brightness is
            // left as it is.
            if (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) != Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                int curBrightnessValue = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                // Low settings are raised to the threshold before scaling: a setting of 30 becomes
                // 50/255, about 0.196, while 200 gives 200/255, about 0.784.
                if (curBrightnessValue < mBrightnessThreshold) {
                    curBrightnessValue = mBrightnessThreshold;
                }

                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.screenBrightness = curBrightnessValue / mMaxAndroidBrightness;
                getWindow().setAttributes(lp);
            }

        } catch (Settings.SettingNotFoundException e) {
            // If a setting cannot be read, the window keeps its current brightness.
            Log.e(LOG_TAG, "Exception: " + e.toString());
            e.printStackTrace();
        }
    }

    private void initExpansionFileSupport() {
        final String clsName = "com.ea.CoreFileSystemObbZip.CoreFileSystemObbZip";
        // Startup is looked up as a static method taking (Activity, int, int); reflection unboxes
        // the Integer values for the int parameters.
        final Class[] paramClassArray = { Activity.class, int.class, int.class };
        final Object[] paramValueArray = { this, mainVersion, patchVersion };

        this.CallMethod(clsName, "Startup", paramClassArray, paramValueArray);
    }

    private void shutdownExpansionFileSupport() {
        final String clsName = "com.ea.CoreFileSystemObbZip.CoreFileSystemObbZip";

        // Null parameter types and arguments select and call the no-argument Shutdown method.
        this.CallMethod(clsName, "Shutdown", null, null);
    }

    /**
     * Calls a static method by name, with a null receiver; any failure, whether a missing class, a
     * missing method or an exception thrown inside the method, is caught and logged as
     * unavailable.
     */
    private void CallMethod(String aClsName, String aFuncName, Class[] aParamClassArray, Object[] aParamValueArray) {
        try {
            Class<?> cls = Class.forName(aClsName);
            Method m = cls.getMethod(aFuncName, aParamClassArray);
            m.invoke(null, aParamValueArray);
        } catch (Exception e) {
            Log.e(LOG_TAG, LOG_TAG + aClsName + " is unavailable");
        }
    }
}
