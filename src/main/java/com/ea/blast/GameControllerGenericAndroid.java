/*
 * Turns standard Android controller input into calls to two native callbacks. Both analog sticks
 * go to NativeOnJoystickEvent under fixed joystick ids, and whitelisted buttons go to
 * NativeOnKeyEvent. The analog triggers become L2/R2 press and release events through a dead zone.
 * The constructor hands the instance to MainActivity through SetGenericGameController. The query
 * methods scan InputDevice ids and keep devices whose sources include the joystick or gamepad
 * bits. The last trigger pressures are held in two fields shared by every device id, so events
 * from different controllers feed the same edge detection.
 */
package com.ea.blast;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;

public class GameControllerGenericAndroid
{

    private static final boolean DEBUG_LOG_ENABLED      = false;
    private static final String  DEBUG_LOG_TAG          = "EAMCore/GameControllerGenericAndroid";
    /**
     * These two values are sent as the joystickID argument of NativeOnJoystickEvent, never as key
     * codes, so native code can tell the left stick from the right.
     */
    private static final int     KEYCODE_LEFT_JOYSTICK  = 188;
    private static final int     KEYCODE_RIGHT_JOYSTICK = 189;

    /**
     * Whitelist read by isControllerKey; onKeyDown and onKeyUp ignore any key not listed here and
     * return false for it.
     */
    private static final int[]   mControllerKeys = {
        KeyEvent.KEYCODE_DPAD_UP,            // DPad events
        KeyEvent.KEYCODE_DPAD_DOWN,
        KeyEvent.KEYCODE_DPAD_LEFT,
        KeyEvent.KEYCODE_DPAD_RIGHT,

        KeyEvent.KEYCODE_BUTTON_A,           // Standard Buttons
        KeyEvent.KEYCODE_BUTTON_B,
        KeyEvent.KEYCODE_BUTTON_X,
        KeyEvent.KEYCODE_BUTTON_Y,

        KeyEvent.KEYCODE_BUTTON_L1,          // Shoulder Buttons
        KeyEvent.KEYCODE_BUTTON_R1,
        KeyEvent.KEYCODE_BUTTON_L2,
        KeyEvent.KEYCODE_BUTTON_R2,

        KeyEvent.KEYCODE_BUTTON_THUMBL,      // Joystick clicks
        KeyEvent.KEYCODE_BUTTON_THUMBR,

        KeyEvent.KEYCODE_BUTTON_START,       // Menu Buttons
        KeyEvent.KEYCODE_BUTTON_SELECT,
   };

    // Last trigger pressures read from motion events, used to turn the analog
    // trigger values into key down/up events around a dead zone.
    private float mLTriggerPressure = 0;
    /**
     * Both start at 0, so the first reading above the dead zone on a fresh instance is reported as
     * a press.
     */
    private float mRTriggerPressure = 0;


    /**
     * MainActivity.instance must already be set when this runs, or the registration call throws a
     * NullPointerException.
     */
    GameControllerGenericAndroid()
    {
        Log("GameControlerGenericAndroid()");
        MainActivity.instance.SetGenericGameController(getInstance());
    }

    /**
     * Both stick positions are sent on every call, X/Y as the left stick and Z/RZ as the right,
     * before any trigger handling.
     */
    public void onGenericMotionEvent(MotionEvent event)
    {
        // Left Joystick
        NativeOnJoystickEvent(event.getDeviceId(), KEYCODE_LEFT_JOYSTICK, event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y));

        // Right Joystick
        NativeOnJoystickEvent(event.getDeviceId(), KEYCODE_RIGHT_JOYSTICK, event.getAxisValue(MotionEvent.AXIS_Z), event.getAxisValue(MotionEvent.AXIS_RZ));

        // BRAKE is read as the left trigger and GAS as the right trigger.
        float fLTriggerPressure = event.getAxisValue(MotionEvent.AXIS_BRAKE);
        float fRTriggerPressure = event.getAxisValue(MotionEvent.AXIS_GAS);
        // Example with the left trigger: stored 0.1, new 0.5 sends an L2 press; stored 0.5, new
        // 0.2 sends an L2 release; stored 0.5, new 0.6 sends nothing.
        float triggerDeadzone   = 0.3f;

        // Simplify pressure to a down/up event.
        if (fLTriggerPressure > triggerDeadzone && mLTriggerPressure <= triggerDeadzone)
        {
            // Button pressed.
            NativeOnKeyEvent(event.getDeviceId(), KeyEvent.KEYCODE_BUTTON_L2, true, 1.0f);
        }
        else if (mLTriggerPressure > triggerDeadzone && fLTriggerPressure < triggerDeadzone)
        {
            // Button released.
            NativeOnKeyEvent(event.getDeviceId(), KeyEvent.KEYCODE_BUTTON_L2, false, 0.0f);
        }

        // Same edge detection for the right trigger, reported as R2.
        if (fRTriggerPressure > triggerDeadzone && mRTriggerPressure <= triggerDeadzone)
        {
            // Button pressed.
            NativeOnKeyEvent(event.getDeviceId(), KeyEvent.KEYCODE_BUTTON_R2, true, 1.0f);
        }
        else if (mRTriggerPressure > triggerDeadzone && fRTriggerPressure < triggerDeadzone)
        {
            // Button released.
            NativeOnKeyEvent(event.getDeviceId(), KeyEvent.KEYCODE_BUTTON_R2, false, 0.0f);
        }

        // The stored values must be updated after the comparisons; storing them first would make
        // old and new equal, and no press or release would ever be sent.
        mLTriggerPressure = fLTriggerPressure;
        mRTriggerPressure = fRTriggerPressure;

        Log("onMotionEvent:  event.getAxisValue(MotionEvent.AXIS_X) " + event.getAxisValue(MotionEvent.AXIS_X));
        Log("onMotionEvent:  event.getAxisValue(MotionEvent.AXIS_Y) " + event.getAxisValue(MotionEvent.AXIS_Y));
        Log("onMotionEvent:  event.getAxisValue(MotionEvent.AXIS_Z) " + event.getAxisValue(MotionEvent.AXIS_Z));
        Log("onMotionEvent:  event.getAxisValue(MotionEvent.AXIS_RZ) " + event.getAxisValue(MotionEvent.AXIS_RZ));
        Log("onMotionEvent:  event.getAxisValue(MotionEvent.AXIS_BRAKE) " + event.getAxisValue(MotionEvent.AXIS_BRAKE));
        Log("onMotionEvent:  event.getAxisValue(MotionEvent.AXIS_GAS) " + event.getAxisValue(MotionEvent.AXIS_GAS));
    }

    /**
     * Starts as handled and clears the flag only for keys outside the whitelist; those return
     * false without reaching native code.
     */
    public boolean onKeyDown(int button, KeyEvent event)
    {
        boolean bHandled = true;

        if (isControllerKey(button))
        {
            NativeOnKeyEvent(event.getDeviceId(), button, true, 1);
            Log("onKeyDown: " + button);
        }
        else
        {
            bHandled = false;
        }

        return bHandled;
    }

    /**
     * Same whitelist filter as onKeyDown, reported with isDown false.
     */
    public boolean onKeyUp(int button,  KeyEvent event)
    {
        boolean bHandled = false;

        if (isControllerKey(button))
        {
            NativeOnKeyEvent(event.getDeviceId(), button, false, 1);
            bHandled = true;
            Log("onKeyUp: " + button);
        }

        return bHandled;
    }

    /**
     * The masked comparison needs every bit of SOURCE_JOYSTICK or of SOURCE_GAMEPAD, not just a
     * shared source-class bit. The loop returns at the first matching device.
     */
    public boolean isControllerConnected()
    {
        // Are any controllers connected?
        int[] nDeviceIDs = InputDevice.getDeviceIds();

        for (int i = 0; i < nDeviceIDs.length; i++)
        {
            if ((InputDevice.getDevice(nDeviceIDs[i]).getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK ||
                (InputDevice.getDevice(nDeviceIDs[i]).getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
            {
                return true;
            }
        }

        return false;
    }

    // Returns the number of connected controllers.
    public int getConnectedControllerCount()
    {
        // Uses the same filter as isControllerConnected and listConnectedControllers.
        int nConnectedControllerCount = 0;

        // Are any controllers connected?
        int[] nDeviceIDs = InputDevice.getDeviceIds();

        // Same source test as isControllerConnected, but the loop counts every matching device
        // instead of stopping at the first one.
        for (int i = 0; i < nDeviceIDs.length; i++)
        {
            if ((InputDevice.getDevice(nDeviceIDs[i]).getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK ||
                (InputDevice.getDevice(nDeviceIDs[i]).getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
            {
                nConnectedControllerCount++;
            }
        }

        return nConnectedControllerCount;
    }

    // Returns the DeviceID's of all the attached game controllers.
    public int[] listConnectedControllers()
    {
        // One scan fills the array, which is then cut to the controllers found; a device
        // removed during the scan is skipped.
        int nCurrentID = 0;

        // Are any controllers connected?
        int[] nDeviceIDs = InputDevice.getDeviceIds();
        // Sized to the full device list as an upper bound; for example, 5 devices of which 2 are
        // gamepads gives a 5-slot array that copyOf trims to length 2.
        int[] deviceIDs = new int[nDeviceIDs.length];

        for (int i = 0; i < nDeviceIDs.length; i++)
        {
            InputDevice device = InputDevice.getDevice(nDeviceIDs[i]);
            if (device != null &&
                ((device.getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK ||
                 (device.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD))
            {
                deviceIDs[nCurrentID++] = nDeviceIDs[i];
            }
        }

        return Arrays.copyOf(deviceIDs, nCurrentID);
    }

    /**
     * Returns InputDevice.getName() for the matching device, or an empty string when the id is
     * absent or the device is neither a joystick nor a gamepad.
     */
    public String getControllerVendor(int deviceID)
    {
        String vendorName = "";

        // Are any controllers connected?
        int[] nDeviceIDs = InputDevice.getDeviceIds();

        for (int i = 0; i < nDeviceIDs.length; i++)
        {
            if (deviceID == nDeviceIDs[i])
            {
                if ((InputDevice.getDevice(nDeviceIDs[i]).getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK ||
                    (InputDevice.getDevice(nDeviceIDs[i]).getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
                {
                    vendorName = InputDevice.getDevice(nDeviceIDs[i]).getName();
                    break;
                }
            }
        }

        return vendorName;
    }

    /**
     * Both lifecycle hooks have empty bodies; this input path does no work on pause or resume.
     */
    public void onPause()
    {
    }

    public void onResume()
    {
    }

    /**
     * Linear scan over the 16 whitelisted codes; the loop stops at the first match.
     */
    private boolean isControllerKey(int key)
    {
        boolean ret = false;

        for (int i = 0; i < mControllerKeys.length; i++)
        {
            if (mControllerKeys[i] == key)
            {
                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * Returns this; the constructor uses it to register the instance with MainActivity.
     */
    private GameControllerGenericAndroid getInstance()
    {
        return this;
    }

    /**
     * The body is empty, so every Log call here discards its message.
     */
    private void Log(String message)
    {
    }

    /**
     * Static native entry points; joystickID is always one of the two joystick constants above.
     */
    public static native void NativeOnJoystickEvent(int deviceID, int joystickID, float x, float y);
    public static native void NativeOnKeyEvent(int deviceID, int keyCode, boolean isDown, float pressure);
}
