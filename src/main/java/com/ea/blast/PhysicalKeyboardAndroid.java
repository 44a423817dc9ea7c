package com.ea.blast;

import android.content.res.Configuration;
import android.view.KeyEvent;

/**
 * Sends the keys of a physical keyboard to the engine. System keys (back, volume, home...) are
 * left to Android; the back key's down is consumed so that Android tracks it and its up reaches
 * onBackPressed.
 */
public class PhysicalKeyboardAndroid extends KeyboardAndroid
{
	private int mHardKeyboardHidden;

	public PhysicalKeyboardAndroid()
	{
		mHardKeyboardHidden = MainActivity.instance.getResources().getConfiguration().hardKeyboardHidden;
	}

	@Override
	int GetModuleId() { return ModuleCatalog.kModuleTypeIdPhysicalKeyboard; }

	public boolean OnKeyDown( int keyCode, KeyEvent event )
	{
		if ( event.isSystem() )
		{
			return keyCode == KeyEvent.KEYCODE_BACK;
		}
		NativeOnKeyDown( keyCode, event.isAltPressed() );
		int character = event.getUnicodeChar();
		if ( character != 0 )
		{
			NativeOnCharacter( (char)character );
		}
		return true;
	}

	public boolean OnKeyUp( int keyCode, KeyEvent event )
	{
		if ( event.isSystem() )
		{
			return false;
		}
		NativeOnKeyUp( keyCode, event.isAltPressed() );
		return true;
	}

	public void onConfigurationChanged( Configuration newConfig )
	{
		if ( newConfig.hardKeyboardHidden != mHardKeyboardHidden )
		{
			mHardKeyboardHidden = newConfig.hardKeyboardHidden;
			NativeOnKeyboardVisibilityChanged( mHardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO );
		}
	}
}
