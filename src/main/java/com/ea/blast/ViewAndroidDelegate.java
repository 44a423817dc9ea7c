/*
 * Applies a position and size to a view from any thread: SetViewFrame checks that the object is a
 * View, captures the frame in a runnable and posts it with runOnUiThread, where the frame becomes
 * RelativeLayout parameters on MainActivity.instance.mRelativeLayout.
 */
package com.ea.blast;

import android.view.View;
import android.widget.RelativeLayout;

class ViewAndroidDelegate
{
	private static final boolean DEBUG_LOG_ENABLED = false;
	
	@SuppressWarnings("unused")
	private void Log(String string)
	{
		if (DEBUG_LOG_ENABLED)
		{
			android.util.Log.d("blast", string);
		}
	}

	public ViewAndroidDelegate()
	{
	}

	public void SetViewFrame(final Object view,
			final int x, final int y, final int width, final int height, boolean bForceBackgroundToParentFrame)
	{		
		Log("Set View Frame - App Thread: " + Thread.currentThread().toString() + "...");
		
		if(view != null && view instanceof View)
		{
			Runnable r = new Runnable()
			{
				public void run()
				{			
					Log("Set View Frame - UI Thread: " + Thread.currentThread().toString() + "...");

					View newView = (View)view;
					
					RelativeLayout.LayoutParams layoutParams = null;
					if (newView.getParent() != null)
					{
						View parentView = (View) newView.getParent();
						// A parent of exactly the requested size, or the force flag, gives
						// MATCH_PARENT in both directions and drops x and y; e.g. a 1280x720 frame
						// in a 1280x720 parent keeps filling that parent if it later resizes.
						if ( bForceBackgroundToParentFrame ||
						   ( width == parentView.getWidth() &&
							 height == parentView.getHeight() ) )
						{
						    layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
						}
						else
						{
						    layoutParams = new RelativeLayout.LayoutParams(width, height);
							layoutParams.leftMargin = x;
							layoutParams.topMargin = y;
						}
					}
					else
					{
					    // With no parent there is nothing to compare against, so the absolute
					    // frame is used.
					    layoutParams = new RelativeLayout.LayoutParams(width, height);
						layoutParams.leftMargin = x;
						layoutParams.topMargin = y;
					}
					MainActivity.instance.mRelativeLayout.updateViewLayout(newView, layoutParams);
					Log("...Set View Frame - UI Thread: " + Thread.currentThread().toString());
				}
			};
			MainActivity.instance.runOnUiThread(r);
		}
		Log("...Set View Frame - App Thread: " + Thread.currentThread().toString());
	}
}
