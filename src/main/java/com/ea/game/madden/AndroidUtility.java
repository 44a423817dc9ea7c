package com.ea.game.madden;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public class AndroidUtility
{
    /**
     * 1 holds the game in landscape, turning with the device; any other value lets the sensor
     * choose freely.
     */
    public static void setScreenRotation(Activity activity, int rotation)
    {
        activity.setRequestedOrientation(rotation == 1 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
}
