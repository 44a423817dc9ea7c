/*
 * Stand-in for the Moga controller SDK, which no registry here serves.
 */
package com.bda.controller;

/**
 * A controller button. Actions and key codes are Android's, as the game passes them on as such.
 */
public final class KeyEvent {
    public static final int ACTION_DOWN = android.view.KeyEvent.ACTION_DOWN;
    public static final int ACTION_UP = android.view.KeyEvent.ACTION_UP;

    public static final int KEYCODE_DPAD_UP = android.view.KeyEvent.KEYCODE_DPAD_UP;
    public static final int KEYCODE_DPAD_DOWN = android.view.KeyEvent.KEYCODE_DPAD_DOWN;
    public static final int KEYCODE_DPAD_LEFT = android.view.KeyEvent.KEYCODE_DPAD_LEFT;
    public static final int KEYCODE_DPAD_RIGHT = android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
    public static final int KEYCODE_BUTTON_L2 = android.view.KeyEvent.KEYCODE_BUTTON_L2;
    public static final int KEYCODE_BUTTON_R2 = android.view.KeyEvent.KEYCODE_BUTTON_R2;

    private final int mAction;
    private final int mKeyCode;
    private final int mControllerId;

    public KeyEvent(int action, int keyCode, int controllerId) {
        mAction = action;
        mKeyCode = keyCode;
        mControllerId = controllerId;
    }

    public int getAction() { return mAction; }
    public int getKeyCode() { return mKeyCode; }
    public int getControllerId() { return mControllerId; }
}
