/*
 * Stand-in for the Moga controller SDK, which no registry here serves.
 */
package com.bda.controller;

/**
 * The sticks and triggers of a controller. Axis ids are Android's.
 */
public final class MotionEvent {
    public static final int AXIS_X = android.view.MotionEvent.AXIS_X;
    public static final int AXIS_Y = android.view.MotionEvent.AXIS_Y;
    public static final int AXIS_Z = android.view.MotionEvent.AXIS_Z;
    public static final int AXIS_RZ = android.view.MotionEvent.AXIS_RZ;
    public static final int AXIS_LTRIGGER = android.view.MotionEvent.AXIS_LTRIGGER;
    public static final int AXIS_RTRIGGER = android.view.MotionEvent.AXIS_RTRIGGER;

    private final float[] mAxes;
    private final int mControllerId;

    public MotionEvent(float x, float y, float z, float rz, float lTrigger, float rTrigger, int controllerId) {
        mAxes = new float[] { x, y, z, rz, lTrigger, rTrigger };
        mControllerId = controllerId;
    }

    public float getAxisValue(int axis) {
        switch (axis) {
            case AXIS_X: return mAxes[0];
            case AXIS_Y: return mAxes[1];
            case AXIS_Z: return mAxes[2];
            case AXIS_RZ: return mAxes[3];
            case AXIS_LTRIGGER: return mAxes[4];
            case AXIS_RTRIGGER: return mAxes[5];
            default: return 0;
        }
    }

    public int getControllerId() { return mControllerId; }
}
