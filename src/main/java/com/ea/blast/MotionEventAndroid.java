package com.ea.blast;

import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * Sends touches to the engine one pointer at a time, with the pointer's id and position. The
 * action passed on is MotionEvent's ACTION_DOWN, ACTION_UP, ACTION_MOVE or ACTION_CANCEL.
 */
public class MotionEventAndroid
{
	public void onTouchEvent( MotionEvent event )
	{
		switch ( event.getActionMasked() )
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				sendPointer( event, event.getActionIndex(), MotionEvent.ACTION_DOWN );
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				sendPointer( event, event.getActionIndex(), MotionEvent.ACTION_UP );
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_CANCEL:
				for ( int i = 0; i < event.getPointerCount(); i++ )
				{
					sendPointer( event, i, event.getActionMasked() );
				}
				break;
		}
	}

	/**
	 * Mouse and touchpad events go the way of touches; joystick events are the controllers'.
	 */
	public void onGenericMotionEvent( MotionEvent event )
	{
		if ( (event.getSource() & (InputDevice.SOURCE_CLASS_POINTER | InputDevice.SOURCE_CLASS_POSITION)) != 0 )
		{
			onTouchEvent( event );
		}
	}

	private void sendPointer( MotionEvent event, int index, int action )
	{
		NativeOnPointerEvent( action, event.getPointerId( index ), event.getX( index ), event.getY( index ) );
	}

	public static native void NativeOnPointerEvent( int action, int pointerId, float x, float y );
}
