/*
 * A GLSurfaceView that MainActivity uses as its rendering surface. Construction installs an EGL
 * context factory for the chosen GL API, a config chooser and an AndroidRenderer bound to the
 * activity. The constructors cast the context to MainActivity and store the context factory in its
 * mContextFactory field, so the context must be a MainActivity. Touch events are passed back to
 * MainActivity.onTouchEvent.
 */
package com.ea.blast;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class MainView extends GLSurfaceView
{

	private static final boolean DEBUG_LOG_ENABLED = false;
	private static final String  DEBUG_LOG_TAG     = "EAMCore/MainView";	
	
	
	private MainActivity mActivity;
	private AndroidRenderer mRenderer;
	
	
	public MainView( Context context )
	{
		super(context);
		
		mActivity = (MainActivity)context;
		
		// Opaque surface, 24-bit depth, 8-bit stencil, GL API 2.
		init( false, 24, 8, 2 );
	}
	

	public MainView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		mActivity = (MainActivity)context;
		
		init( false, 24, 8, 2 );
	}
	
	public void onDestroy()
	{
	    Log("onDestroy()");
	}
	
	@Override
	public boolean onTouchEvent( MotionEvent nativeEvent ) 
	{	
		mActivity.onTouchEvent( nativeEvent );
		
		return true;
	} 

    public AndroidRenderer getRenderer()
    {
		return mRenderer;
	}    
	
	/**
	 * A context factory is installed only for glapi 2 or 3; other values keep GLSurfaceView's
	 * default. setRenderer comes last because GLSurfaceView rejects factory and chooser setters
	 * once a renderer is set.
	 */
	private void init(boolean translucent, int depth, int stencil, int glapi) 
	{
        Log("init(" + translucent + ", " + depth + ", " + stencil + ", " + glapi + ")...");
        
		if (translucent) 
		{
			this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}

		// Set the context factory.
		if (glapi == 2) 
		{
			mActivity.mContextFactory = new ContextFactory(2);
			setEGLContextFactory( mActivity.mContextFactory );
		}
		if (glapi == 3) 
		{
			mActivity.mContextFactory = new ContextFactory(3);
			setEGLContextFactory( mActivity.mContextFactory );
		}
		
		// Requests 8 bits per colour channel including alpha; ConfigChooser relaxes only depth and
		// stencil when nothing matches.
		setEGLConfigChooser( new ConfigChooser(8, 8, 8, 8, depth, stencil, glapi) );

		mRenderer = new AndroidRenderer( mActivity );
        setRenderer( mRenderer );

        Log("...init([..])");
    }

    // Debug logging hook; produces no output
    private void Log( String p_logMessage )
    {
    }	
    
	/**
	 * Picks an EGL config in two stages: a broad query by renderable type, depth and stencil, then
	 * a scan for exact minimum sizes that lowers the depth requirement when nothing qualifies.
	 */
	private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser 
	{

		public ConfigChooser(int r, int g, int b, int a, int depth, int stencil, int glapi) 
		{
			mRedSize     = r;
			mGreenSize   = g;
			mBlueSize    = b;
			mAlphaSize   = a;
			mDepthSize   = depth;
			mStencilSize = stencil; 
			mGlApi       = glapi;
		}

		public EGLConfig chooseConfig( EGL10 egl, EGLDisplay display ) 
		{
			// Local constants for attributes that EGL10 does not define.
			final int EGL_RENDERABLE_TYPE = 0x3040;
			final int EGLCONTEXT_OPENGLES_BIT = 0x0001;
			final int EGLCONTEXT_OPENGLES2_BIT = 0x0004;

			// The 5/6/5 colour sizes are minimums for the query only; slots 1, 9 and 11 are
			// overwritten below with renderable type, depth and stencil.
			int[] configAttribs = 
				{
					EGL_RENDERABLE_TYPE, 		0,
					EGL10.EGL_RED_SIZE,		   	5,
					EGL10.EGL_GREEN_SIZE,      	6,
					EGL10.EGL_BLUE_SIZE,       	5,
					EGL10.EGL_DEPTH_SIZE,	   	0,
					EGL10.EGL_STENCIL_SIZE,    	0,
					EGL10.EGL_NONE };

			if (mGlApi == 1)
			{
				configAttribs[1] = EGLCONTEXT_OPENGLES_BIT;
			}

			if (mGlApi == 2 || mGlApi == 3)
			{
				configAttribs[1] = EGLCONTEXT_OPENGLES2_BIT;
			}

			configAttribs[9]  = mDepthSize;
			configAttribs[11] = mStencilSize;

			EGLConfig[] configs    = null;
			int[]  	num_config = new int[1];

			// First, figure out how many configurations we got.
			egl.eglChooseConfig( display, configAttribs, null, 0, num_config );
			int numConfigs = num_config[ 0 ];

			// With no match, depth above 16 drops to 16 with stencil 0, and the query recurses.
			// For example, 24/8 retries as 16/0, and a second failure throws.
			if ( numConfigs <= 0 ) 
			{       	
				if (mDepthSize > 16)
				{
					mDepthSize = 16;
					mStencilSize = 0;
				    return chooseConfig( egl, display );
			    }
				else
				{
				    Log.e(DEBUG_LOG_TAG, "No EGL configs available!"); 

					throw new IllegalArgumentException( "No EGL configs available!" );
				}
			}

			configs = new EGLConfig[numConfigs];
			egl.eglChooseConfig( display, configAttribs, configs, numConfigs, num_config );
			return chooseConfig( egl, display, configs );
		}

		/**
		 * Returns the first config meeting the depth, stencil and RGBA minimums. If none
		 * qualifies, the depth minimum falls by 8 and the scan repeats: 24 tries 24, 16, 8 and 0,
		 * then returns null. mDepthSize stays lowered afterwards.
		 */
		public EGLConfig chooseConfig( EGL10 egl, EGLDisplay display, EGLConfig[] configs ) 
		{
			EGLConfig result = null;
						
			while (result == null) 
			{
				for ( EGLConfig config : configs ) 
				{
					int d = findConfigAttrib( egl, display, config, EGL10.EGL_DEPTH_SIZE, 0 );
					int s = findConfigAttrib( egl, display, config, EGL10.EGL_STENCIL_SIZE, 0 );

					if ( (d < mDepthSize) || (s < mStencilSize) )
					{
						continue;
					}

					int r 		  = findConfigAttrib( egl, display, config, EGL10.EGL_RED_SIZE, 0 );
					int g 		  = findConfigAttrib( egl, display, config, EGL10.EGL_GREEN_SIZE, 0 );
					int b         = findConfigAttrib( egl, display, config, EGL10.EGL_BLUE_SIZE, 0 );
					int a 	      = findConfigAttrib( egl, display, config, EGL10.EGL_ALPHA_SIZE, 0 );

					if ( (r >= mRedSize) && (g >= mGreenSize) && (b >= mBlueSize) && (a >= mAlphaSize) ) 
					{
						result = config;
						break;
					}
				}
				if (result == null) 
				{
					if (mDepthSize > 0) 
					{
						mDepthSize -= 8;
					} 
					else 
					{
						break;
					}
				}
			}
			return result;
		}

		/**
		 * Reads one attribute into the reused mValue buffer and returns defaultValue when the
		 * query fails.
		 */
		private int findConfigAttrib( EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue ) 
		{
			if ( egl.eglGetConfigAttrib(display, config, attribute, mValue) ) 
			{
				return mValue[0];
			}

			return defaultValue;
		}

		protected int mRedSize;
		protected int mGreenSize;
		protected int mBlueSize;
		protected int mAlphaSize;
		protected int mDepthSize;
		protected int mStencilSize;
		protected int mGlApi;
		private int[]  mValue = new int[1];
	}
}
