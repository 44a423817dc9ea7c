/*
 * Answers display queries from native code, namely size, DPI, rotation and the system
 * rotation-lock setting, and adds, removes or raises views in MainActivity's layout. Orientation
 * constants are fetched from native code at class load, so results come back in the native side's
 * own values. View changes are posted to the UI thread; the caller then waits on mLock, with a
 * timeout, until the posted runnable notifies it. MainActivity.instance must be set before
 * construction and whenever a method is called.
 */
package com.ea.blast;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;

import javax.microedition.khronos.egl.EGLContext;

/**
 * Display queries and view management on behalf of native code.
 */
class DisplayAndroidDelegate {
    /**
     * DPI is read once in the constructor and never refreshed.
     */
    private final float mDpiX;
    private final float mDpiY;
    private final boolean mPortraitByDefault;
    private Display mDisplay;
    private Object mLock;

    private static final boolean DEBUG_LOG_ENABLED = false;
    private static final long WAIT_DURATION_MS = 150l;
    private static final boolean WAIT_FOR_UI_THREAD_COMPLETION = true;

    /**
     * These static initializers call native methods, so the native library must be loaded before
     * this class is first used, or class initialization fails.
     */
    private final static int kOrientationNormal = NativeGetOrientationNormal();
    private final static int kOrientationUpsideDown = NativeGetOrientationUpsideDown();
    private final static int kOrientationRotatedLeft = NativeGetOrientationRotatedLeft();
    private final static int kOrientationRotatedRight = NativeGetOrientationRotatedRight();
    private final static int kOrientationUnknown = NativeGetOrientationUnknown();

    private final static int kDisplayOrientationLockUnknown = NativeGetDisplayOrientationLockUnknown();
    private final static int kDisplayOrientationLocked = NativeGetDisplayOrientationLocked();
    private final static int kDisplayOrientationUnlocked = NativeGetDisplayOrientationUnlocked();



    DisplayAndroidDelegate() {
        mLock = new Object();
        // The Display is captured once; GetStdOrientation later reads its rotation live.
        mDisplay = MainActivity.instance.getWindowManager().getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();
        mDisplay.getMetrics(outMetrics);
        mDpiX = outMetrics.xdpi;
        mDpiY = outMetrics.ydpi;

        mPortraitByDefault = (MainActivity.instance.getNaturalOrientation() == Configuration.ORIENTATION_PORTRAIT);
        Log("mPortraitByDefault = " + mPortraitByDefault);
    }

    private void Log(String s) {
    }

    /**
     * Called by each posted runnable at the end of its UI work to release a caller waiting in
     * runOnUiThreadAndWait.
     */
    public void notifyUiThreadOperationCompleted() {
        synchronized (mLock) {
            Log("DisplayAndroidDelegate.notify()");
            mLock.notifyAll();
        }
    }

    /**
     * Posting happens while mLock is held, and wait releases it; the runnable must take mLock to
     * notify, so it cannot notify before the caller is waiting. After the 150 ms timeout the
     * caller resumes without knowing whether the UI work has finished.
     */
    public void runOnUiThreadAndWait(Runnable uiThreadRunnable) {

        synchronized (mLock) {
            MainActivity.instance.runOnUiThread(uiThreadRunnable);

            if (WAIT_FOR_UI_THREAD_COMPLETION) {
                try {
                    // Don't wait when already on the UI thread
                    if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                        Log("DisplayAndroidDelegate.wait()...");
                        mLock.wait(WAIT_DURATION_MS);
                        Log("...DisplayAndroidDelegate.wait()");
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    public void SetStdOrientation (int stdOrientation)
    {
        // Orientation requests from the game are ignored
    }

    public Object GetGLView()
    {
        return MainActivity.instance.mGLView;
    }
    public Object CreateSharedGLContext ()
    {
        return MainActivity.instance.mContextFactory.createSharedContext();
    }
    public void DestorySharedGLContext (EGLContext context)
    {
        MainActivity.instance.mContextFactory.destroySharedContext(context);
    }

    public int GetCurrentWidth ()
    {
        return MainActivity.instance.getDisplayWidth();
    }
    public int GetCurrentHeight ()
    {
        return MainActivity.instance.getDisplayHeight();
    }
    public float GetDpiX ()
    {
        return mDpiX;
    }
    public float GetDpiY ()
    {
        return mDpiY;
    }

    /**
     * When the natural orientation is not portrait, each rotation is shifted by 180 degrees (0 to
     * 180, 90 to 270, 180 to 0, 270 to 90) and any other value maps to ROTATION_0.
     * Portrait-natural devices get the value back unchanged.
     */
    private int AdjustRotation(int rotation) {

        if (MainActivity.instance.getNaturalOrientation() != Configuration.ORIENTATION_PORTRAIT) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    rotation = Surface.ROTATION_180;
                    break;
                case Surface.ROTATION_90:
                    rotation = Surface.ROTATION_270;
                    break;
                case Surface.ROTATION_180:
                    rotation = Surface.ROTATION_0;
                    break;
                case Surface.ROTATION_270:
                    rotation = Surface.ROTATION_90;
                    break;
                default:
                    rotation = Surface.ROTATION_0;
                    break;
            }
        }

        return rotation;
    }

    /**
     * Maps the adjusted rotation to native constants: 0 is normal, 90 rotated right, 180 upside
     * down, 270 rotated left. Example: a landscape-natural device reporting ROTATION_90 is
     * adjusted to ROTATION_270 and reported as rotated left.
     */
    public int GetStdOrientation()
    {
        // Stays unknown only if the adjusted rotation matches none of the four cases.
        int stdOrientation = kOrientationUnknown;

        int rotation = AdjustRotation(mDisplay.getRotation());

        switch (rotation) {
            case Surface.ROTATION_0:
                stdOrientation = kOrientationNormal;
                break;
            case Surface.ROTATION_90:
                stdOrientation = kOrientationRotatedRight;
                break;
            case Surface.ROTATION_180:
                stdOrientation = kOrientationUpsideDown;
                break;
            case Surface.ROTATION_270:
                stdOrientation = kOrientationRotatedLeft;
                break;
        }

        return stdOrientation;
    }

    /**
     * ACCELEROMETER_ROTATION is 1 when auto-rotate is on, so 0 is reported as locked and 1 as
     * unlocked; a missing setting or any other value maps to unknown.
     */
    public int GetDisplayOrientationLock() {

        int displayOrientationLock;

        try {
            displayOrientationLock = Settings.System.getInt(MainActivity.instance.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        } catch (Exception e) {
            return kDisplayOrientationLockUnknown;
        }

        switch (displayOrientationLock) {
            case 0:
                displayOrientationLock = kDisplayOrientationLocked;
                break;
            case 1:
                displayOrientationLock = kDisplayOrientationUnlocked;
                break;
            default:
                displayOrientationLock = kDisplayOrientationLockUnknown;
        }

        return displayOrientationLock;
    }

    public void AttachView (final View view, final int z)
    {

        Log("DisplayAndroidDelegate.AttachView()");
        // A null view does nothing, and no waiting happens.
        if (view != null)
        {
            Runnable uiThreadRunnable = new Runnable() {
                @Override
                public void run() {
                    Log("DisplayAndroidDelegate.AttachView().run()");
                    // Adding at index getChildCount appends the view as the last child, so it
                    // draws above its siblings.
                    MainActivity.instance.mRelativeLayout.addView(view, MainActivity.instance.mRelativeLayout.getChildCount());
                    notifyUiThreadOperationCompleted();
                }
            };

            runOnUiThreadAndWait(uiThreadRunnable);
        }
    }

    public void DetachView (final View view)
    {
        Log("DisplayAndroidDelegate.DetachView()");
        if (view != null)
        {
            Runnable uiThreadRunnable = new Runnable() {
                @Override
                public void run() {
                    Log("DisplayAndroidDelegate.DetachView().run()");
                    MainActivity.instance.mRelativeLayout.removeView(view);
                    notifyUiThreadOperationCompleted();
                }
            };

            runOnUiThreadAndWait(uiThreadRunnable);
        }
    }

    public void BringToFront (final View view)
    {
        Log("DisplayAndroidDelegate.BringToFront()");
        if (view != null)
        {
            Runnable uiThreadRunnable = new Runnable() {
                @Override
                public void run() {
                    Log("DisplayAndroidDelegate.BringToFront().run()");
                    // bringChildToFront moves the view to the end of the child list, so it draws
                    // on top.
                    MainActivity.instance.mRelativeLayout.bringChildToFront(view);
                    notifyUiThreadOperationCompleted();
                }
            };

            runOnUiThreadAndWait(uiThreadRunnable);
        }
    }

    /**
     * Returns true only when the manufacturer string matches and the model equals one of the
     * listed codes, both compared ignoring case.
     */
    private boolean isLandscapeConventionInverted ()
    {
        if (!Build.MANUFACTURER.equalsIgnoreCase("Amazon"))
        {
            return false;
        }

        if (Build.MODEL.equalsIgnoreCase("KFAPWA") ||
                Build.MODEL.equalsIgnoreCase("KFAPWI") ||
                Build.MODEL.equalsIgnoreCase("KFTHWA") ||
                Build.MODEL.equalsIgnoreCase("KFTHWI") ||
                Build.MODEL.equalsIgnoreCase("KFSOWI") ||
                Build.MODEL.equalsIgnoreCase("KFJWA") ||
                Build.MODEL.equalsIgnoreCase("KFJWI"))
            return true;
        return false;
    }

    // Native methods returning the orientation and orientation lock values
    public static native  int  NativeGetOrientationNormal();
    public static native  int  NativeGetOrientationUpsideDown();
    public static native  int  NativeGetOrientationRotatedLeft();
    public static native  int  NativeGetOrientationRotatedRight();
    public static native  int  NativeGetOrientationUnknown();

    public static native  int  NativeGetDisplayOrientationLockUnknown();
    public static native  int  NativeGetDisplayOrientationLocked();
    public static native  int  NativeGetDisplayOrientationUnlocked();
}
