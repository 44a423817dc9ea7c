/*
 * Hosts a single full-screen OpenGL view and relays the Android activity lifecycle, focus, input,
 * NFC and screenshot events to native code through the declared native methods. onCreate starts
 * helper libraries by reflection, builds a MainView inside a RelativeLayout inside a FrameLayout,
 * and registers one receiver for media and locale broadcasts. onDestroy shuts these down in
 * roughly reverse order and then ends the whole process. Static fields (instance, activityExists,
 * activityState) are shared with other code through GetInstance and the state queries, and a
 * second onCreate while activityExists is set kills the process instead of building a new UI. Key
 * events go to the optional generic controller before the physical keyboard helper, and generic
 * motion events reach both the motion helper and the controller.
 */
package com.ea.blast;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity 
{

	private static final boolean DEBUG_LOG_ENABLED = false;
	private static final String  DEBUG_LOG_TAG     = "EAMCore/MainActivity";	
	
	/**
	 * Bridges into native code; the lifecycle, focus, back-key and screenshot paths below call
	 * these.
	 */
	public native void NativeOsExit();
	public native void NativeOnResume(boolean hasFocus);
	public native void NativeOnCreate();
	public native void NativeOnBackPressed();
	public native void NativeOnWindowFocusChanged(boolean hasFocus);
	public native int  NativeGetExitCode();	
	public native void NativeOnPause();
	public native void NativeOnStop();
	public native void NativeOnLowMemory();
	public native void NativeOnOrientationChanged();
	public native void NativeOnScreenshotComplete(Bitmap screenshot);

	
	/**
	 * Hook for subclasses: returning true makes onCreate and onResume return right after their
	 * super calls, so no view, native setup or receiver registration happens.
	 */
	protected boolean initToShowAnErrorOnly() { return false; }
	
	
	/**
	 * Assigned by the first onCreate that gets past the duplicate check and returned by
	 * GetInstance; this class never resets it.
	 */
	public static MainActivity instance;
	/**
	 * Static, so it outlives one activity object within the process; onCreate reads it to detect a
	 * second creation, and only process exit resets it.
	 */
	protected static boolean activityExists = false;
	private enum LifeCycleState
	{
		Running,
		Suspended,
		Stopped,
	}
	/**
	 * Written by onResume (Running), onPause (Suspended) and onStop (Stopped), and read by
	 * IsActivitySuspended and IsActivityStopped; it is Running before any callback has run.
	 */
	protected static LifeCycleState activityState = LifeCycleState.Running;
	
	public ContextFactory        mContextFactory;
	
    public  MainView        	 mGLView;
	public  RelativeLayout  	 mRelativeLayout;
	public  FrameLayout	    	 mFrameLayout;

    /**
     * Zero means no fixed resolution has been set. In that case getDisplayWidth/Height fall back
     * to the frame layout size, and onConfigurationChanged leaves the surface size alone.
     */
    int displayWidth = 0;
    int displayHeight = 0;
	
	// Coming/return back from other Activity
	private boolean 			 mToBeResumed = true;
	/**
	 * mToBeResumed is set only by activityHasFocus. When it is true, onResume passes !mHasFocus to
	 * NativeOnResume and then sets mHasFocus. onPause, onStop and onWindowFocusChanged clear
	 * mHasFocus.
	 */
	private boolean 			 mHasFocus    = true;
	
	// MessageBox that receives focus callbacks
	private MessageBoxDelegate   mMessageBox  = null;
	
    /**
     * Starts undefined, so the first configuration with a defined orientation counts as a change
     * in onConfigurationChanged.
     */
    public int 					mConfigurationOrientation = Configuration.ORIENTATION_UNDEFINED;
			
	// Game Controllers
    public GameControllerGenericAndroid mGenericGameController;
	public GameControllerMogaAndroid    mMogaGameController;
	
	// Physical Keyboard
	private PhysicalKeyboardAndroid 	mPhysicalKeyboard;
	// MotionEvent
	private MotionEventAndroid 			mMotionEvent;
	
	// Pending NFC messages
	public static List<Object> mPendingNFCList       = new ArrayList<Object>();
	
	/**
	 * Runs once at class load, before any onCreate; an UnsatisfiedLinkError is caught so class
	 * loading continues without the library.
	 */
	static 
	{
		try 
		{
	       Log("Loading the std library.");
		   System.loadLibrary(StdLibrary.NAME);
		} 
		catch( UnsatisfiedLinkError e )
		{
		   Log("The std library is not enabled in the build.");
		}
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		 
		Log("onCreate...");

		if ( initToShowAnErrorOnly() )
		{
			Log("MainActivity.onCreate initToShowAnErrorOnly");
			return;
		}
		
		// A second creation in the same process tells native code to exit and kills the process
		// instead of building another UI. activityExists is still true from the earlier instance
		// at that point.
		if (activityExists == true)
		{		
			NativeOsExit();
			Process.killProcess(Process.myPid());
			Log("...onCreate");
			return;
		}
		
		// Activity is created for the first time
		
		SetCommonPreferences();
		
		//Set Activity
		instance = this;
		
		// Only when no orientation has been requested is the activity locked to the natural
		// orientation that getNaturalOrientation derives.
		if ( getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED )
	    {
			setRequestedOrientation( getNaturalOrientation() );
		}
		
	    // Each init helper catches and prints reflection failures, so a missing helper class does
	    // not stop onCreate.
	    initEAThread(); // Initialize EAThread library first
	    initEAIO();
	    initEAMIO();
		
		NativeOnCreate();
		
		// Init and setup Graphical User Interface.
		mGLView        = new MainView(this);
		// Focusable in touch mode so the GL view can keep key focus after touch input.
		mGLView.setFocusable(true);
        mGLView.setFocusableInTouchMode(true);
       		
		mRelativeLayout = new RelativeLayout(this);
	    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	    mRelativeLayout.setLayoutParams(layoutParams);
	    mRelativeLayout.addView( mGLView );
	    
	    // The frame layout is the outer content view; getDisplayWidth/Height report its size when
	    // no fixed resolution is set.
	    mFrameLayout = new FrameLayout( this );
	    mFrameLayout.addView( mRelativeLayout );
	    
	    setContentView( mFrameLayout );
	    
	    // Register broadcast receiver to keep track of Application level messages
	    IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
	    // Media mount broadcasts carry file: data URIs, and an IntentFilter with no data scheme
	    // does not match intents that have data, so the scheme and a wildcard authority are
	    // required.
	    filter.addDataScheme("file");
	    filter.addDataAuthority("*", null);
	    filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
	    registerReceiver(mBroadcastReceiver, filter);
	    // Register receiver for language change too.
	    IntentFilter langChangedfilter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
	    // The same receiver object is registered under two filters; the single unregisterReceiver
	    // in onDestroy removes both registrations.
	    registerReceiver(mBroadcastReceiver, langChangedfilter);
	    
	    // Init 
	    mPhysicalKeyboard = new PhysicalKeyboardAndroid();
	    mMotionEvent      = new MotionEventAndroid();
	    
		// Set only after setup has finished, so a later onCreate treats only a fully built earlier
		// instance as a duplicate.
		activityExists = true;
		
		Log("...onCreate");
	}
	
	/**
	 * Scales the current display size and fixes the GL surface buffer to it. For example, a
	 * 1920x1080 frame with factor 0.5 gives 960x540. getDisplayWidth returns displayWidth once it
	 * is nonzero, so a second call compounds: 0.5 again gives 480x270. A factor of 0 is skipped,
	 * which keeps the fields from becoming zero.
	 */
	public void adjustResolution(float adjustmentFactor)
	{
        if (adjustmentFactor == 0)
        {
        	Log("Skipping Adjustment, factor == 0?");
        }
        else
        {
	        displayWidth = (int)(getDisplayWidth() * adjustmentFactor);
	        displayHeight = (int)(getDisplayHeight() * adjustmentFactor);
	        
	        if (mGLView != null) 
	        {
    	        // runOnUiThread runs the resize at once on the UI thread, or posts it there from
    	        // any other thread.
    	        runOnUiThread( new Runnable() { 
    	            public void run() 
    	            {
    	                Log("View already created, adjusting to fixed resolution.");
    	                mGLView.getHolder().setFixedSize(displayWidth, displayHeight);
    	            }} );
	        }
        }
    }

	/**
	 * queueEvent runs the renderer's screenshot request on the GL rendering thread instead of the
	 * caller's thread.
	 */
	public void requestScreenshot()
	{
		mGLView.queueEvent( new Runnable() {
			public void run() {
				mGLView.getRenderer().requestScreenshot();
			}} );
	}
	
	public void screenshotComplete(final Bitmap screenshot)
	{
		NativeOnScreenshotComplete( screenshot );
	}
	
	public boolean IsActivitySuspended() 
	{
		return activityState == LifeCycleState.Suspended;
	}
	
	public boolean IsActivityStopped() {
		return activityState == LifeCycleState.Stopped;
	}	
	
	public void SetGenericGameController( GameControllerGenericAndroid gameController ) 
	{
		mGenericGameController = gameController;
	}	
	
	public void SetMogaGameController( GameControllerMogaAndroid gameController ) 
	{
		mMogaGameController = gameController;
	}
	
	/**
	 * Ends the process with the exit code that native code supplies.
	 */
	public void KillTheApp() 
	{
	    Log("KillTheApp...");
		System.exit( NativeGetExitCode() );
		Log("...KillTheApp");
	}
	
	/**
	 * Only stores the intent; NFC content in it is read by ProcessNearFieldCommunicationIntent on
	 * the onResume that follows.
	 */
	@Override
	public void onNewIntent(Intent intent) 
	{
		setIntent( intent );
	}	
	
	/**
	 * Appends every NDEF message of an NDEF_DISCOVERED intent to the static mPendingNFCList, then
	 * clears the intent so a later onResume does not append the same messages again. The
	 * API-level, null and action checks skip older platforms and intents that are missing or carry
	 * another action.
	 */
	protected void ProcessNearFieldCommunicationIntent()
	{
		// Check if NFC (Because we are packaging a single APK for all devices so don't want to crash on unsupported devices)
		if( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) && (getIntent()!=null) && NfcAdapter.ACTION_NDEF_DISCOVERED.equals( getIntent().getAction() ) )
		{
			Parcelable[] rawMsgs = getIntent().getParcelableArrayExtra( NfcAdapter.EXTRA_NDEF_MESSAGES );
			if (rawMsgs != null)
			{
				NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
				
				for ( int i=0; i < rawMsgs.length; i++ )
				{
					msgs[i] = (NdefMessage) rawMsgs[i];
					
					mPendingNFCList.add( msgs[i] );
				}
				
				// Consume the intent so it is not processed again
                setIntent( null );
			}	
		}
	}
	
	@Override
	protected void onResume() 
	{
	    Log("onResume...");
		super.onResume();

		if ( initToShowAnErrorOnly() )
		{
			Log("MainActivity.onResume initToShowAnErrorOnly");
			return;
		}

		// Do all the Android\Eaamlinuxcommoninterface required stuff here
		ProcessNearFieldCommunicationIntent();
		
	    activityState = LifeCycleState.Running;
	    // After a plain pause, mToBeResumed is true and onPause has cleared mHasFocus, so
	    // NativeOnResume receives true. After activityHasFocus(box, false), it receives false.
	    if (mToBeResumed) 
	    {
	    	NativeOnResume( !mHasFocus );
	    	mHasFocus = true;
	    } 
	    else 
	    {
	    	NativeOnResume( false );
	    }

		// Do all the GLSurfaceView stuff here
	    mGLView.onResume();	    
	    
	    // Controller callbacks happen only if SetMogaGameController supplied one.
	    if ( mMogaGameController!=null ) 
	    {
	    	mMogaGameController.onResume();
	    }
	    
	    // MessageBox is displayed
	    if ( mMessageBox != null )
	    {
	    	// Send App the callback if user forcefully dismissed that.
	    	if ( mMessageBox.isDimissed() == true )
	    	{
	    		// It was forcefully dismissed by user
	    		mMessageBox.NativeOnClick( DialogInterface.BUTTON_POSITIVE, true );
	    	}
	    	
	    	// Dropped in every case, so a later onResume does not report the same box again.
	    	mMessageBox = null;
	    }
	    
	    Log("...onResume");
	}

	/**
	 * Mirrors onResume in reverse: clear focus, hide the keyboard, tell an open message box it was
	 * dismissed (second argument false), then pause native code and the GL view before
	 * super.onPause.
	 */
	@Override
	protected void onPause()
	{
		Log("onPause...");
		
	    mHasFocus = false;
		
		activityState = LifeCycleState.Suspended;
		
		// Force to Hide the Virtual Keyboard
		ForceHideVirtualKeyboard();
		
		// MessageBox is displayed
	    if ( mMessageBox != null )
	    {
	    	// Send App the callback that MessageBox is forcefully dismissed.
	    	mMessageBox.NativeOnClick( DialogInterface.BUTTON_POSITIVE, false );
	    }		
		
		//Do all the Android\Eaamlinuxcommoninterface required stuff here
		NativeOnPause();

		// GLSurfaceView.onPause pauses its rendering thread; onResume restarts it.
		mGLView.onPause();

		if ( mMogaGameController!=null ) 
	    {
	    	mMogaGameController.onPause();
	    }		
		
		super.onPause();
		Log("...onPause");
	}
	
	/**
	 * Unlike onPause, native code is notified after super.onStop.
	 */
	@Override
    public void onStop() 
    {
		Log("onStop...");
		
        mHasFocus = false;
        activityState = LifeCycleState.Stopped;

        super.onStop();
        NativeOnStop();
        Log("...onStop");
    }	
	
	/**
	 * Order: controller, receiver, native exit, EAMIO, EAIO, GL view, thread library, framework,
	 * and finally the process.
	 */
	@Override
	protected void onDestroy()  
	{
		Log("onDestroy...");
		
		if ( mMogaGameController!=null ) 
	    {
	    	mMogaGameController.onDestroy();
	    }

	    // Unregister broadcast receiver
	    unregisterReceiver(mBroadcastReceiver);
	    
	    NativeOsExit();
	    
        shutdownEAMIO();
        shutdownEAIO();

	    mGLView.onDestroy();
	    
		shutdownEAThread();
		
		super.onDestroy();
		Log("...onDestroy");

		// Exiting the process is what resets the static fields, including activityExists, before
		// the next launch.
		System.exit( NativeGetExitCode() ); 
	}
	
	/**
	 * Forwards the actual focus state to native code, but clears mHasFocus whatever hasFocus is.
	 * This affects the value the next onResume passes to NativeOnResume.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
		
	    Log("onWindowFocusChanged");
	    
		mHasFocus = false;
		
		NativeOnWindowFocusChanged( hasFocus );
	}
	
	/**
	 * Indicate that activity has focus or not
	 * 
	 * @param msgBox	the MessageBox that will receive call backs, if one is currently visible
	 * @param hasFocus	a boolean indicating whether the activity should hold focus
	 */
	public void activityHasFocus(MessageBoxDelegate msgBox, boolean hasFocus)
	{
		// A false value makes the next onResume pass false to NativeOnResume. The box is kept so
		// onPause and onResume can deliver its dismissal callbacks.
		mToBeResumed = hasFocus;
		mHasFocus = hasFocus;
		mMessageBox = msgBox;
    	NativeOnWindowFocusChanged( hasFocus );
	}
	
	@Override
	public void onLowMemory() 
	{
		Log("onLowMemory");
		
		NativeOnLowMemory();
	}
	
	/**
	 * Hides the soft keyboard from the focused view, if any, and always sets the window mode so
	 * the keyboard stays hidden.
	 */
	private void ForceHideVirtualKeyboard()
	{
		View view = getCurrentFocus();
		if (view != null) 
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	/**
	 * True when the package's ApplicationInfo has FLAG_EXTERNAL_STORAGE set; a failed lookup
	 * returns false.
	 */
	public boolean IsAppInstalledOnSdCard()
	{
		boolean        bResult     = false;
		PackageManager pkgManager  = getPackageManager();
		try
		{
			ApplicationInfo appInfo = pkgManager.getApplicationInfo( getPackageName(), 0 );
			if ( (appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) 
					== ApplicationInfo.FLAG_EXTERNAL_STORAGE ) 
			{
				bResult = true;
			}
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
			
		return bResult;
	}
	
	/**
	 * super.onKeyDown runs, but its result is discarded. The generic controller sees the key
	 * first, and the physical keyboard helper sees it only when there is no controller or the
	 * controller did not consume it.
	 */
	@Override
	public boolean onKeyDown(int keyCode,  KeyEvent event){
		super.onKeyDown( keyCode, event );
		
	       boolean consumed = false;
	       
	       if( mGenericGameController != null )
	    	   consumed = mGenericGameController.onKeyDown(keyCode, event);
	       
	       if ( !consumed )
	       {
	       	// Now process Physical Keyboard
	       	consumed = mPhysicalKeyboard.OnKeyDown( keyCode, event );
	       }
	       
	        return consumed;	
	}

	/**
	 * Same two-stage chain as onKeyDown, for key releases.
	 */
	@Override
	public boolean onKeyUp(int keyCode,  KeyEvent event){
		super.onKeyUp( keyCode, event );
		
	       boolean consumed = false;
	       
	       if( mGenericGameController != null )
	    	   consumed = mGenericGameController.onKeyUp(keyCode, event);

	       if ( !consumed )
	       {
	       	// Now process Physical Keyboard
	       	consumed = mPhysicalKeyboard.OnKeyUp( keyCode, event );
	       }	       
	       return consumed;   
	}
	
	/**
	 * super is not called, so the back key does not finish the activity; native code handles it.
	 */
	@Override
	public void onBackPressed(){		
	    NativeOnBackPressed();
	}	
	
	/**
	 * Always claims the event; MainView.onTouchEvent also forwards its touches here.
	 */
	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		mMotionEvent.onTouchEvent( event );
		return true;
	}
	
	/**
	 * Both handlers see every generic motion event, and the framework's default result is
	 * returned, so neither handler's outcome marks the event consumed.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override 
	public boolean onGenericMotionEvent(MotionEvent motionEvent) 
	{	    
	    mMotionEvent.onGenericMotionEvent( motionEvent );	
	    
	    if( mGenericGameController != null )
	    {
	    	mGenericGameController.onGenericMotionEvent(motionEvent);
	    }
	    
	    return super.onGenericMotionEvent( motionEvent );
	}
	
	/**
	 * super is not called, so no view state is saved into the bundle.
	 */
	@Override
	protected void onSaveInstanceState( Bundle savedInstanceState ){
		
		Log("onSaveInstanceState");
	}
	
	/**
	 * Work happens only when the orientation value changes. With a fixed resolution, portrait
	 * swaps the sizes: fixed 960x540 becomes a 540x960 surface in portrait and stays 960x540
	 * otherwise. Native code is told after the resize is posted.
	 */
	@Override
	public void onConfigurationChanged( Configuration newConfig ) 
	{
		super.onConfigurationChanged( newConfig );
		
		Log( "onConfigurationChanged" );
		
	    // Physical Keyboard
		mPhysicalKeyboard.onConfigurationChanged( newConfig );
		
	    // display changed
	    if ( mConfigurationOrientation != newConfig.orientation )
	    {
	        Log( "Orientation Changed - " + newConfig.orientation );
	        
	        mConfigurationOrientation = newConfig.orientation;
	        
	        // Adjust View if created 
	        if ( (displayWidth != 0) && (mGLView != null) ) 
	        {
    	        runOnUiThread( new Runnable() { 
    	            public void run() 
    	            {
    	                Log("View already created, adjusting view to deal with changed orientation.");  
    	                
    	                if ( mConfigurationOrientation == Configuration.ORIENTATION_PORTRAIT )
    	                {
    	                	mGLView.getHolder().setFixedSize(displayHeight, displayWidth);
    	                }
    	                else
    	                {
    	                	mGLView.getHolder().setFixedSize(displayWidth, displayHeight);
    	                }
    	            }} );
	        }
	        
	        NativeOnOrientationChanged();
	    }
	}	
	
	/**
	 * Prefers the fixed width from adjustResolution. Otherwise it uses the frame layout's width,
	 * which is 0 before layout or when there is no layout.
	 */
	public int getDisplayWidth()
	{
		int currentDisplayWidth = 0;
		
        if ( displayWidth != 0 )
        {
        	currentDisplayWidth = displayWidth;
        } 
        else if (mFrameLayout != null) 
        {
	        currentDisplayWidth = mFrameLayout.getWidth();
        }
        Log("Current display width = " + currentDisplayWidth);
        return currentDisplayWidth;
	}
	
	public int getDisplayHeight()
	{
		int currentDisplayHeight = 0;
		
        if ( displayHeight != 0 )
        {
        	currentDisplayHeight = displayHeight;
        }                
        else if (mFrameLayout != null) 
        {
	        currentDisplayHeight = mFrameLayout.getHeight();
        }
        Log("Current display height= " + currentDisplayHeight);
        return currentDisplayHeight;
	}
	
	/**
	 * Portrait is natural when the window is tall (height >= width) at rotation 0 or 180, or wide
	 * at 90 or 270. For example, 1080x1920 at ROTATION_0 and 1920x1080 at ROTATION_90 both give
	 * portrait, while 1920x1080 at ROTATION_0 gives landscape. A square window counts as tall.
	 */
	public int getNaturalOrientation()
	{
		boolean bOrientationIsPortrait = false;
		
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		int orientationRotation = display.getRotation();
	
		// If Rotation of the device is either 90 or 270 
		boolean bRot90or270 = (orientationRotation == Surface.ROTATION_90) || (orientationRotation == Surface.ROTATION_270); 
			
		// Is the current device's physical dimensions in terms of width and height is tall or wide
		boolean bIsDisplayWindowTall = dm.heightPixels >= dm.widthPixels;
		
		if (  (bIsDisplayWindowTall && (!bRot90or270))	|| 
			  (!bIsDisplayWindowTall && bRot90or270) )
		{
			bOrientationIsPortrait = true;
		}

		if ( bOrientationIsPortrait )
		{
			Log( "The device natural orientation is portrait." );			
			return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		else
		{
			Log( "The device natural orientation is landscape." );
			return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}

	}
	
	/**
	 * Must run before setContentView, because requestWindowFeature fails once content has been
	 * added; onCreate calls it first.
	 */
	public void SetCommonPreferences()
	{
		// Make application full screen
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN );
		
		// Set the audio stream to MUSIC
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		
		// By default the Virtual Keyboard will be hidden.
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
	}
	
	// Get the instance
	public static MainActivity GetInstance()
	{
		return instance;
	}
	
	// Debug logging hook; produces no output
	private static void Log( String p_logMessage )
	{
	}
	
    // Native EAThread initialize and shutdown definitions.
	private void initEAThread() 
	{
  		// Calls the static no-argument Init of the EAThread class by reflection; a missing class
  		// or method is printed and ignored.
  		try
    	{
  			final Class<?> eaThreadClass 		= Class.forName( "com.ea.EAThread.EAThread" );
	    	
  			final Method startupMethod 		   	 = eaThreadClass.getMethod( "Init" );
 	        
  			startupMethod.invoke( null );
    	}
    	catch( Exception e )
        {
    		Log( "Unable to initialize EAThread using reflexion." );
    		e.printStackTrace();
        } 		
	}

	private void shutdownEAThread()
	{

	}	

    // Native EAIO initialize and shutdown definitions.
	private void initEAIO() 
	{
	  	// Passes this activity to the static Startup(Activity) of the EAIO class; shutdownEAIO
	  	// calls the matching no-argument Shutdown.
	  	try 
	  	{
	    	final Class<?> eaioClass 	  = Class.forName( "com.ea.EAIO.EAIO" );	  			
	  	        
	 		final Method startupMethod 		= eaioClass.getMethod( "Startup", Activity.class );

	 		// Initialize EA::IO 
			startupMethod.invoke( null, this );
	 	} 
    	catch( Exception e ) 
    	{
            Log( "Unable to initialize EAIO using reflexion." );
            e.printStackTrace();
	 	}
	}
	
	private void shutdownEAIO()
	{
	 	try 
	 	{
           final Class<?> eaioClass 	   = Class.forName( "com.ea.EAIO.EAIO" );
	        
           final Method shutdownMethod = eaioClass.getMethod( "Shutdown" );
	        
           shutdownMethod.invoke( null );
	 	} 
	 	catch( Exception e ) 
	 	{
            Log( "Exception: Unable to shutdown EAIO using reflexion." );
            e.printStackTrace();
	 	}
	}
	
	private void initEAMIO() 
	{
	  	try 
	  	{
            // Same reflection pattern for StorageDirectory; onCreate starts it after EAIO, and
            // onDestroy shuts it down before EAIO.
            Class<?> storageDirectoryClass 			= Class.forName( "com.ea.EAMIO.StorageDirectory" );	  			
	  	        
	 		final Method startupMethod 		= storageDirectoryClass.getMethod( "Startup", Activity.class );

			startupMethod.invoke( null, this );
	 	} 
    	catch( Exception e ) 
    	{
            Log( "Exception: Unable to initialize EAMIO using reflexion." );
            e.printStackTrace();
	 	}
	}
	
	private void shutdownEAMIO()
	{
	 	try 
	 	{
            Class<?> storageDirectoryClass 	= Class.forName( "com.ea.EAMIO.StorageDirectory" );
	        
            final Method shutdownMethod = storageDirectoryClass.getMethod( "Shutdown" );
	        
            shutdownMethod.invoke( null );
	 	} 
	 	catch( Exception e ) 
	 	{
            Log( "Exception: Unable to shutdown EAMIO using reflexion." );
            e.printStackTrace();
	 	}
	}
	
    /**
     * -1 until a subclass sets an icon resource id through the setters below.
     */
    protected int largeNotificationIconId = -1;
	protected int smallNotificationIconId = -1;
	
	protected void setNotificationLargeIconId(int iconId)
	{
		largeNotificationIconId = iconId;
	}

	protected void setNotificationSmallIconId(int iconId)
	{
		smallNotificationIconId = iconId;
	}
	
	public int getNotificationLargeIconId()
	{
		return largeNotificationIconId;
	}

	public int getNotificationSmallIconId()
	{
		return smallNotificationIconId;
	}

    // Broadcast receiver to handle messages coming from OS
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	// An unmount ends the process only if the app is installed on external storage;
        	// otherwise it is ignored. A locale change finishes the activity, and onDestroy then
        	// ends the process.
        	if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)
        			&& IsAppInstalledOnSdCard() == true)
        	{
        		System.exit(1);
        	}
        	else if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED))
        	{
        		Log("Message has been received: ACTION_LOCALE_CHANGED");

        		// Finish the current instance of the activity.
        		finish();
        	}
        }
    };   
}
