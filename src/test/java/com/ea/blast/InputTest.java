/*
 * Robolectric tests that start the game, feed it key, touch, joystick, MOGA and soft-keyboard
 * input, and read from the engine's journal what each produced. Events enter through the
 * activity's dispatch and handler methods or through the controller and keyboard objects it holds,
 * so the routing between them is checked end to end. The numbers in expected text are Android's:
 * key 96 is BUTTON_A, 29 is A, 67 DEL, 66 ENTER, 104 and 105 the L2 and R2 triggers, and pointer
 * actions 0, 1, 2 and 3 are down, up, move and cancel.
 */
package com.ea.blast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.input.InputManager;
import android.text.InputType;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.bda.controller.Controller;
import com.bda.controller.StateEvent;

import engine.Engine;

import org.junit.Test;

public class InputTest extends GameTest {
    /**
     * A key event with no repeat, meta state or scan code; only the action, code and device id
     * vary.
     */
    private static KeyEvent key(int action, int code, int deviceId) {
        return new KeyEvent(0, 0, action, code, 0, 0, deviceId, 0);
    }

    /**
     * Down then up through dispatchKeyEvent, so the activity's own routing is exercised.
     */
    private void press(int code, int deviceId) {
        game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, code, deviceId));
        game.dispatchKeyEvent(key(KeyEvent.ACTION_UP, code, deviceId));
    }

    @Test
    public void keysGoToTheControllerThenTheKeyboard() throws Exception {
        start();
        press(KeyEvent.KEYCODE_BUTTON_A, 5);
        // A gamepad button goes the controller's way with its device id 5 and code 96, pressed
        // true then false, both at 1.0.
        assertEquals("[NativeOnKeyEvent(5, 96, true, 1.0), NativeOnKeyEvent(5, 96, false, 1.0)]", Engine.journal.toString());
        Engine.journal.clear();
        press(KeyEvent.KEYCODE_A, 7);
        // A letter goes the keyboard's way instead: key down, its character, then key up.
        assertEquals("[NativeOnKeyDown(29, false), NativeOnCharacter(a), NativeOnKeyUp(29, false)]", Engine.journal.toString());
        Engine.journal.clear();
        // back goes on to onBackPressed, which asks the engine and leaves from its home menu;
        // volume stays Android's
        press(KeyEvent.KEYCODE_BACK, 7);
        assertFalse(shadowOf(game).isTaskMovedToBack());
        assertEquals("[NativeAreWeInHomeMenu, NativeOnBackPressedMadden]", Engine.names().toString());
        Engine.inHomeMenu = true;
        press(KeyEvent.KEYCODE_BACK, 7);
        // While the engine is not in its home menu the game stays in front; once it is, back moves
        // the task to the back.
        assertTrue(shadowOf(game).isTaskMovedToBack());
        Engine.journal.clear();
        // Volume keys are left to Android: onKeyDown returns false and nothing reaches the engine.
        assertFalse(game.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 7)));
        assertEquals("[]", Engine.journal.toString());

        Configuration keyboardOut = new Configuration(game.getResources().getConfiguration());
        keyboardOut.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        game.onConfigurationChanged(keyboardOut);
        game.onConfigurationChanged(keyboardOut);
        keyboardOut.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
        game.onConfigurationChanged(keyboardOut);
        // Only real changes are reported: the repeated NO adds nothing, and YES reports false.
        assertEquals("[NativeOnKeyboardVisibilityChanged(true), NativeOnKeyboardVisibilityChanged(false)]",
                calls("NativeOnKeyboardVisibilityChanged"));
    }

    /**
     * A touchscreen event with one finger per x,y pair, the pointer ids counting up from 0.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void eachFingerReachesTheEngine() throws Exception {
        start();
        // Pointer index 1 placed in the action's index bits, so POINTER_DOWN and POINTER_UP name
        // the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        game.mGLView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        game.mGLView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 10, 20, 30, 40));
        game.mGLView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
        game.mGLView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 11, 21, 31, 41));
        game.onTouchEvent(touch(MotionEvent.ACTION_UP, 11, 21));
        game.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 1, 2));
        MotionEvent touchpad = touch(MotionEvent.ACTION_MOVE, 5, 6);
        touchpad.setSource(InputDevice.SOURCE_TOUCHPAD);
        game.onGenericMotionEvent(touchpad);
        // Down and pointer-down each send only the finger that changed, move sends every finger,
        // pointer-up sends finger 1 with action 1, cancel sends action 3, and the touchpad move
        // arrives through onGenericMotionEvent as a touch move.
        assertEquals("[NativeOnPointerEvent(0, 0, 10.0, 20.0), NativeOnPointerEvent(0, 1, 30.0, 40.0), "
                + "NativeOnPointerEvent(2, 0, 11.0, 21.0), NativeOnPointerEvent(2, 1, 31.0, 41.0), "
                + "NativeOnPointerEvent(1, 1, 31.0, 41.0), NativeOnPointerEvent(1, 0, 11.0, 21.0), "
                + "NativeOnPointerEvent(3, 0, 1.0, 2.0), NativeOnPointerEvent(2, 0, 5.0, 6.0)]", calls("NativeOnPointerEvent"));
    }

    /**
     * A joystick move from device 9 with both sticks and the brake axis set; other axes stay 0.
     */
    private static MotionEvent pad(float x, float y, float z, float rz, float brake) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        coords.setAxisValue(MotionEvent.AXIS_Y, y);
        coords.setAxisValue(MotionEvent.AXIS_Z, z);
        coords.setAxisValue(MotionEvent.AXIS_RZ, rz);
        coords.setAxisValue(MotionEvent.AXIS_BRAKE, brake);
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] { properties },
                new MotionEvent.PointerCoords[] { coords }, 0, 0, 1, 1, 9, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    @Test
    public void padSticksAndTriggersReachTheEngine() throws Exception {
        start();
        game.onGenericMotionEvent(pad(0.5f, -0.5f, 0.25f, -0.25f, 0.2f));
        // Stick pairs become joystick events, X with Y under 188 and Z with RZ under 189; brake
        // 0.2 sends no trigger key.
        assertEquals("[NativeOnJoystickEvent(9, 188, 0.5, -0.5), NativeOnJoystickEvent(9, 189, 0.25, -0.25)]", Engine.journal.toString());
        game.onGenericMotionEvent(pad(0, 0, 0, 0, 0.5f));
        game.onGenericMotionEvent(pad(0, 0, 0, 0, 0.9f));
        game.onGenericMotionEvent(pad(0, 0, 0, 0, 0.1f));
        // Brake 0.5 presses L2 at 1.0, 0.9 adds nothing while it is held, and 0.1 releases it at
        // 0.0.
        assertEquals("[NativeOnKeyEvent(9, 104, true, 1.0), NativeOnKeyEvent(9, 104, false, 0.0)]", calls("NativeOnKeyEvent"));

        InputManager input = (InputManager) game.getSystemService(Context.INPUT_SERVICE);
        GameControllerGenericAndroid generic = game.mGenericGameController;
        assertFalse(generic.isControllerConnected());
        shadowOf(input).addInputDevice(new InputDevice.Builder().setId(9).setName("Pad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        shadowOf(input).addInputDevice(new InputDevice.Builder().setId(3).setName("Keys")
                .setSources(InputDevice.SOURCE_KEYBOARD).build());
        assertTrue(generic.isControllerConnected());
        assertEquals(1, generic.getConnectedControllerCount());
        assertArrayEquals(new int[] { 9 }, generic.listConnectedControllers());
        assertEquals("Pad", generic.getControllerVendor(9));
        // Only gamepad or joystick devices count: device 3, a keyboard, is not listed and has an
        // empty vendor, while device 9's vendor is its name.
        assertEquals("", generic.getControllerVendor(3));
    }

    @Test
    public void mogaEventsReachTheEngine() throws Exception {
        start();
        GameControllerMogaAndroid moga = game.mMogaGameController;
        assertFalse(moga.isButtonPressed(KeyEvent.KEYCODE_BUTTON_A));
        assertArrayEquals(new float[4], moga.getJoystickAxis(), 0);
        // Before any event the state is empty: no button pressed, four zero axes, no controllers.
        assertEquals(0, moga.getConnectedControllerCount());

        Controller controller = moga.mController;
        controller.onKeyEvent(new com.bda.controller.KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 1));
        controller.onMotionEvent(new com.bda.controller.MotionEvent(0.5f, 0, 0, 0, 0.4f, 0, 1));
        // One motion event yields both stick pairs and both triggers, the triggers as L2 and R2
        // key events carrying their values.
        assertEquals("[NativeOnKeyEvent(1, 96, true, 1.0), NativeOnJoystickEvent(1, 188, 0.5, 0.0), NativeOnJoystickEvent(1, 189, 0.0, 0.0), "
                + "NativeOnKeyEvent(1, 104, true, 0.4), NativeOnKeyEvent(1, 105, true, 0.0)]", Engine.journal.toString());

        controller.onStateEvent(new StateEvent(1, 1, 3));
        // The same connection event twice still counts one controller.
        controller.onStateEvent(new StateEvent(1, 1, 3));
        assertArrayEquals(new int[] { 3 }, moga.listConnectedControllers());
        assertEquals(1, moga.getConnectedControllerCount());
        // After the earlier events the button reads pressed and the first axis 0.5.
        assertTrue(moga.isButtonPressed(KeyEvent.KEYCODE_BUTTON_A));
        assertEquals(0.5f, moga.getJoystickAxis()[0], 0);
        controller.onStateEvent(new StateEvent(2, 0, 3));
        // An event of another kind leaves the connection list unchanged; the next, with action 0,
        // empties it.
        assertArrayEquals(new int[] { 3 }, moga.listConnectedControllers());
        controller.onStateEvent(new StateEvent(1, 0, 3));
        assertArrayEquals(new int[0], moga.listConnectedControllers());

        controller.onStateEvent(new StateEvent(4, 1, 3));
        assertEquals("MOGA PRO", moga.getControllerVendor(3));
        controller.onStateEvent(new StateEvent(4, 0, 3));
        assertEquals("MOGA", moga.getControllerVendor(3));
        controller.onStateEvent(new StateEvent(4, 7, 3));
        // For events of kind 4, action 1 and 0 give the two vendor names asserted and any other
        // value an empty string.
        assertEquals("", moga.getControllerVendor(3));
    }

    @Test
    public void theVirtualKeyboardTypesIntoTheEngine() throws Exception {
        start();
        VirtualKeyboardAndroidDelegate keyboard = new VirtualKeyboardAndroidDelegate();
        Engine.journal.clear();
        keyboard.SetLayout(1);
        keyboard.SetEnterKeyLabel(1);
        keyboard.SetShiftEnabled(true);
        keyboard.UserSetVisible(true);
        // The field is the first child of the keyboard's own layout, which is attached to the
        // game's frame layout while shown.
        EditText field = (EditText) keyboard.mRelativeLayout.getChildAt(0);
        assertSame(game.mFrameLayout, keyboard.mRelativeLayout.getParent());
        // Layout 1 and shift give this combination of email, capitals, visible password and no
        // suggestions; enter label 1 gives the Go action.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, field.getInputType());
        assertEquals(EditorInfo.IME_ACTION_GO, field.getImeOptions() & EditorInfo.IME_MASK_ACTION);

        field.append("a");
        field.append("b");
        field.getText().delete(3, 4);
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        // Typed letters arrive as characters, the deletion as DEL down and up, and Go as ENTER
        // down and up.
        assertEquals("[NativeOnKeyboardVisibilityChanged(true), NativeOnCharacter(a), NativeOnCharacter(b), "
                + "NativeOnKeyDown(67, false), NativeOnKeyUp(67, false), NativeOnKeyDown(66, false), NativeOnKeyUp(66, false)]",
                Engine.journal.toString());

        keyboard.OnPhysicalKeyboardVisibilityChanged(true);
        assertNull(keyboard.mRelativeLayout.getParent());
        keyboard.OnPhysicalKeyboardVisibilityChanged(false);
        assertSame(game.mFrameLayout, keyboard.mRelativeLayout.getParent());
        keyboard.UserSetVisible(false);
        // A physical keyboard appearing detaches the soft keyboard's layout and its leaving brings
        // it back; those changes and the user's show and hide make four reports in all.
        assertNull(keyboard.mRelativeLayout.getParent());
        assertEquals("[NativeOnKeyboardVisibilityChanged(true), NativeOnKeyboardVisibilityChanged(false), "
                + "NativeOnKeyboardVisibilityChanged(true), NativeOnKeyboardVisibilityChanged(false)]",
                calls("NativeOnKeyboardVisibilityChanged"));

        // the game thread shuts the keyboard down while it is shown
        keyboard.UserSetVisible(true);
        RelativeLayout shown = keyboard.mRelativeLayout;
        Thread gameThread = new Thread(keyboard::Shutdown);
        gameThread.start();
        gameThread.join();
        // Shutdown runs on another thread, and the layout is checked only after idle() has run the
        // main looper's queued work.
        idle();
        assertNull(shown.getParent());
    }
}
