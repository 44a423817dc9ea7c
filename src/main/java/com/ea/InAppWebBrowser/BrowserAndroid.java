package com.ea.InAppWebBrowser;

import android.app.Activity;
import android.widget.RelativeLayout;

/**
 * Keeps the activity and layout for the engine's browser calls between Startup and Shutdown.
 */
public class BrowserAndroid
{
    public static Activity mActivity = null;
    public static RelativeLayout mRelativeLayout = null;

    public static void Startup(Activity activity, RelativeLayout relativeLayout)
    {
        mActivity = activity;
        mRelativeLayout = relativeLayout;
    }

    public static void Shutdown()
    {
        mActivity = null;
        mRelativeLayout = null;
    }
}
