package com.ea.blast;

import android.view.KeyEvent;

/**
 * Base of the keyboards. The callbacks are instance methods, so the engine can ask the sender
 * for its module id.
 */
public abstract class KeyboardAndroid
{
	abstract int GetModuleId();

	/**
	 * True for an event that a soft keyboard sent, false for a physical keyboard's.
	 */
	public boolean IsVirtualKeyboardEvent( KeyEvent event )
	{
		return (event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) != 0;
	}

	public native void NativeOnKeyDown( int keyCode, boolean alt );
	public native void NativeOnKeyUp( int keyCode, boolean alt );
	public native void NativeOnCharacter( char character );
	public native void NativeOnKeyboardVisibilityChanged( boolean visible );
}
