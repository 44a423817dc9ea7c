package com.ea.rwfilesystem;

import android.app.Activity;

/**
 * Holds the activity for the engine's file access between Startup and Shutdown.
 */
public class rwfilesystem
{
    public static Activity mActivity = null;

    public static void Startup(Activity activity)
    {
        mActivity = activity;
    }

    public static void Shutdown()
    {
        mActivity = null;
    }
}
