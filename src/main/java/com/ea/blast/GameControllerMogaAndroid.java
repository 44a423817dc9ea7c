/*
 * Connects the com.bda.controller SDK to the same native key and joystick callbacks as the generic
 * path. The constructor gets the SDK Controller for MainActivity.instance and binds its service
 * through hackinit. It then installs MogaControllerListener, registers with MainActivity and
 * resumes the controller. Lifecycle calls pass straight to the Controller. The listener forwards
 * key and motion events to native code and keeps controllerList up to date from state events, and
 * listConnectedControllers copies that list. The other queries poll the Controller's state
 * directly.
 */
package com.ea.blast;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.IControllerService;
import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class GameControllerMogaAndroid
{

    private static final boolean DEBUG_LOG_ENABLED  = false;
    private static final String  DEBUG_LOG_TAG      = "EAMCore/GameControllerMogaAndroid";

    /**
     * Same joystick ids as the generic controller, so native code sees one numbering for both
     * input paths.
     */
    private static final int KEYCODE_LEFT_JOYSTICK  = 188;
    private static final int KEYCODE_RIGHT_JOYSTICK = 189;

    /**
     * Set once in the constructor; every lifecycle and query method goes through it.
     */
    Controller                mController = null;
    /**
     * Created during field initialization, so it already exists when the constructor passes it to
     * setListener.
     */
    final MogaControllerListener mListener = new MogaControllerListener();
    /**
     * Each controller id appears at most once, because onStateEvent checks contains before adding.
     */
    private ArrayList<Integer> controllerList = new ArrayList<Integer>();

    /**
     * If hackinit, setListener or the registration throws, the exception goes to an empty Log, and
     * the steps after it (registration, onResume) are skipped.
     */
    public GameControllerMogaAndroid()
    {
        mController = Controller.getInstance(MainActivity.instance);

        try
        {
            // The service is bound before the listener is set.
            hackinit(mController, MainActivity.instance);
            // Tell the Moga SDK to use this listener
            mController.setListener(mListener, null);

            MainActivity.instance.SetMogaGameController(this);
            // Resumes the controller right away instead of waiting for the activity's next
            // lifecycle callback.
            onResume();
        }
        catch (Exception ex)
        {
            Log("Failed to initialize GameControllerMogaAndroid", ex);
        }
    }

    // On Lollipop and later the controller service is bound with an explicit intent,
    // setting the Moga controller's private binding fields through reflection.
    private void hackinit(Controller controller, Context ctx)
    {
        boolean isBound = false;
        Field fIsBound = null;
        ServiceConnection serviceConnection = null;
        
        // Before Lollipop, the SDK's own init() binds the service.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            try
            {
                Class<?> cMogaController = controller.getClass();
        
                fIsBound = cMogaController.getDeclaredField("mIsBound");
                fIsBound.setAccessible(true);
                isBound = fIsBound.getBoolean(controller);
        
                Field fServiceConnection = cMogaController.getDeclaredField("mServiceConnection");
                fServiceConnection.setAccessible(true);
                serviceConnection = (ServiceConnection)fServiceConnection.get(controller);
            }
            catch(NoSuchFieldException e)
            {
                Log("NoSuchFieldException (get)", e);
            }
            catch(IllegalAccessException e)
            {
                Log("IllegalAccessException (get)", e);
            }
            catch(IllegalArgumentException e)
            {
                Log("IllegalArgumentException (get)", e);
            }
                
            // If a field lookup failed, serviceConnection stays null and nothing is bound. A
            // controller the SDK already bound is left as is.
            if(isBound || serviceConnection == null)
                return;
    
            // The action is the service interface's class name; from Lollipop on, bindService
            // needs an explicit intent, which is built below.
            Intent intent = new Intent(IControllerService.class.getName());
    
            List<ResolveInfo> resolveInfos = ctx.getPackageManager().queryIntentServices(intent, 0);
    
            // A service is bound only when exactly one service answers the action; zero or several
            // matches bind nothing.
            if(resolveInfos!=null && resolveInfos.size() == 1)
            {
                ServiceInfo serviceInfo = resolveInfos.get(0).serviceInfo;
    
                String packageName = serviceInfo.packageName;
    
                String className = serviceInfo.name;
    
                // Setting the component to the single match's package and class turns the intent
                // into an explicit one.
                ComponentName component = new ComponentName(packageName, className);
    
                intent.setComponent(component);
    
                // The service is started and then bound with the SDK's own ServiceConnection, so
                // the SDK's connection callbacks receive the binding; BIND_AUTO_CREATE creates the
                // service if it is not running.
                ctx.startService(intent);
                ctx.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    
                try
                {
                    // Setting the SDK's flag makes a later run of this path return early at the
                    // isBound check.
                    fIsBound.setBoolean(controller, true);
                }
                catch(IllegalAccessException e)
                {
                    Log("IllegalAccessException (set)", e);
                }
                catch(IllegalArgumentException e)
                {
                    Log("IllegalArgumentException (set)", e);
                }
            }
            else
            {
                Log("Somebody is trying to intercept our intent." + resolveInfos.size());
            }
        } 
        else
        {
            controller.init();
        }
    }

    /**
     * Calls exit on the controller, which ends the SDK session; mController is not cleared
     * afterwards.
     */
    public void onDestroy()
    {
        Log("onDestroy()");
        mController.exit();
    }

    public void onPause()
    {
        Log("onPause()");
        mController.onPause();
    }

    public void onResume()
    {
        Log("onResume()");
        mController.onResume();
    }

    /**
     * Inner, non-static class, so its callbacks reach the enclosing instance's controllerList.
     */
    class MogaControllerListener implements ControllerListener
    {
        @Override
        public void onKeyEvent(KeyEvent event)
        {
            // Any action other than ACTION_UP counts as pressed, with pressure 1.0 when down and
            // 0.0 when up; key codes pass through unchanged.
            boolean bPressed = event.getAction() != KeyEvent.ACTION_UP;

            NativeOnKeyEvent(event.getControllerId(), event.getKeyCode(), bPressed, bPressed ? 1.0f : 0.0f);
            Log("onKeyEvent: " + event.getKeyCode() + " Down: " + bPressed);
        }

        /**
         * Unlike the generic path, the triggers are sent on every motion event as L2/R2 with
         * isDown true and the raw trigger axis as pressure; there is no dead zone and no separate
         * release event.
         */
        @Override
        public void onMotionEvent(MotionEvent event)
        {
            // Left Joystick
            NativeOnJoystickEvent(event.getControllerId(), KEYCODE_LEFT_JOYSTICK, event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y));

            // Right Joystick
            NativeOnJoystickEvent(event.getControllerId(), KEYCODE_RIGHT_JOYSTICK, event.getAxisValue(MotionEvent.AXIS_Z), event.getAxisValue(MotionEvent.AXIS_RZ));

            // Triggers
            NativeOnKeyEvent(event.getControllerId(), KeyEvent.KEYCODE_BUTTON_L2, true, event.getAxisValue(MotionEvent.AXIS_LTRIGGER));
            NativeOnKeyEvent(event.getControllerId(), KeyEvent.KEYCODE_BUTTON_R2, true, event.getAxisValue(MotionEvent.AXIS_RTRIGGER));

            Log("onMotionEvent:  event.getAxisValue(MotionEvent.AXIS_X) " + event.getAxisValue(MotionEvent.AXIS_X));
            Log("onMotionEvent:  event.getAxisValue(MotionEvent.AXIS_Y) " + event.getAxisValue(MotionEvent.AXIS_Y));
            Log("onMotionEvent:  event.getAxisValue(MotionEvent.AXIS_Z) " + event.getAxisValue(MotionEvent.AXIS_Z));
            Log("onMotionEvent:  event.getAxisValue(MotionEvent.AXIS_RZ) " + event.getAxisValue(MotionEvent.AXIS_RZ));
            Log("onMotionEvent:  event.getAxisValue(MotionEvent.AXIS_LTRIGGER) " + event.getAxisValue(MotionEvent.AXIS_LTRIGGER));
            Log("onMotionEvent:  event.getAxisValue(MotionEvent.AXIS_RTRIGGER) " + event.getAxisValue(MotionEvent.AXIS_RTRIGGER));
        }

        @Override
        public void onStateEvent(StateEvent event)
        {
            // Detect how the config changed
            Log("onStateEvent.getAction: " + event.getAction());
            Log("onStateEvent.getState: " + event.getState());
            Log("onStateEvent.getControllerId: " + event.getControllerId());

            // Action 1 adds the controller; action 0 removes it unless the event is for state 2.
            if (event.getAction() == 1)
            {
                // The id is boxed so that contains and add work on Integer values.
                Integer controllerId = new Integer(event.getControllerId());
                if (controllerList.contains(controllerId) == false)
                {
                    controllerList.add(controllerId);
                }
            }
            else if (event.getAction() == 0 &&
                     event.getState()  != 2)
            {
                // Boxing matters here: ArrayList.remove(Object) removes the id itself, while
                // remove(int) would remove by index, so an id of 1 would drop the second element
                // instead.
                controllerList.remove(new Integer(event.getControllerId()));
            }
        }

        /**
         * Returns true only for the four D-pad codes of the SDK's KeyEvent.
         */
        private boolean isDpadButton(int key)
        {
            switch (key)
            {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                {
                    return true;
                }
            default:
                return false;
            }
        }
    }

    public boolean isControllerConnected()
    {
        // Is a controller connected? (state 1 reports the connection, 1 meaning connected)
        int controllerState = mController.getState(1);
        return (controllerState == 1);
    }

    // Returns the deviceID's of all the attached Moga game controllers.
    public int[] listConnectedControllers()
    {
        // Ids are copied in insertion order and unboxed one by one; an empty list gives a
        // zero-length array.
        int[] deviceIDs = new int[controllerList.size()];
        if (controllerList.isEmpty() == false)
        {
            Object[] objects = controllerList.toArray();
            for (int i = 0; i < objects.length; ++i)
            {
                deviceIDs[i] = (Integer)objects[i];
            }
        }
        return deviceIDs;
    }

    public boolean isButtonPressed(int button)
    {
        // Is a controller connected?
        boolean bPressed = false;
        if (mController != null)
        {
            // Reports false unless a controller exists and is connected; the button argument is
            // passed to getKeyCode unchanged.
            int state = mController.getState(1);
            if (state == 1)
            {
                // A key state of 0 means the button is down.
                bPressed = (mController.getKeyCode(button) == 0);
            }
        }

        return bPressed;
    }

    public float[] getJoystickAxis()
    {
        // Is a controller connected?
        float[] axis = {0, 0, 0, 0};
        if (mController != null)
        {
            int state = mController.getState(1);
            if (state == 1)
            {
                // The order is left X, left Y, right X (Z), right Y (RZ), the same axis mapping as
                // onMotionEvent; all four stay 0 when no controller is connected.
                axis[0] = mController.getAxisValue(MotionEvent.AXIS_X);
                axis[1] = mController.getAxisValue(MotionEvent.AXIS_Y);
                axis[2] = mController.getAxisValue(MotionEvent.AXIS_Z);
                axis[3] = mController.getAxisValue(MotionEvent.AXIS_RZ);
            }
        }

        return axis;
    }

    public String getControllerVendor(int deviceID)
    {
        String vendorName = "";
        // State 4 reports the product version of the connected controller.
        int productVersion = mController.getState(4);

        // deviceID is not used; the name describes whichever controller the SDK reports, and
        // unknown versions give an empty string.
        switch (productVersion)
        {
            case 0: vendorName = "MOGA"; break;
            case 1: vendorName = "MOGA PRO"; break;
            default: vendorName = ""; break;
        }
        return vendorName;
    }

    public int getConnectedControllerCount()
    {
        // The result is at most 1 and comes from the connection state, not from the size of
        // controllerList.
        return (isControllerConnected()) ? 1 : 0;
    }

    private void Log(String message)
    {
    }

    /**
     * Both Log overloads have empty bodies, so exceptions passed here, such as setup failures,
     * leave no trace.
     */
    private void Log(String message, Exception ex)
    {
    }
    
    /**
     * Same parameter lists as the generic controller's native methods, so both input paths report
     * deviceID, key or joystick id, and values in the same way.
     */
    public static native void NativeOnKeyEvent(int deviceID, int keyCode, boolean isDown, float pressure);

    public static native void NativeOnJoystickEvent(int deviceID, int joystickID, float x, float y);
}
