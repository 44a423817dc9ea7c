package com.ea.blast;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.InputDevice;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Reports device and app facts to the engine; yes/no answers come back as the strings "true" and
 * "false".
 */
public class SystemAndroidDelegate
{		
	SystemAndroidDelegate()
	{
		// Getting the package info is as simple as calling:
		try
		{
		// If this lookup throws, the exception is swallowed and mPackageInfo stays null.
		mPackageInfo = mPackageManager.getPackageInfo( mMainActivity.getPackageName(), 0 );
		}
		catch (Exception e)
		{}
		
		
		// Later versions of the SDK support handling of multiple
		// input devices with different capabilities.  We can only support
		// that when we've got an OS for which that code won't fail.  So
		// we'll check for their existance up front
		try
		{
			// Only the class lookup is tried here; when it fails kClass_InputDevice stays false
			// and the input-device counters return 0 without touching InputDevice.
			Class.forName( kInputDeviceStr );
			kClass_InputDevice = true;
		}
		catch (Exception e)
		{
			// Nothing to do, we'll not even try to invoke the methods.
		}	
	}
		
	public String GetPlatformVersion()
	{
		return Build.VERSION.RELEASE;
	}
	
	private static boolean commandExists(String command){
	    // A missing PATH counts as "not found".
	    String envPath = System.getenv("PATH");
	    if (envPath == null){
	        return false;
	    }
	    // split() takes a regex, so the separator is quoted to be matched literally.
	    String[] paths = envPath.split(Pattern.quote(File.pathSeparator));
	    for (String path : paths){
	        File file = new File(path, command);
	        if (file.exists()){
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * Checks run in order and stop at the first hit: test-keys build tags, a Superuser.apk file,
	 * then an su binary on PATH. Any Throwable leaves the result as it stood.
	 */
	public String  IsRooted()
	{
		String result = "false";
		try {
	        String buildTags = Build.TAGS;
	        if (buildTags != null && buildTags.contains("test-keys")) {
	            result = "true";
	        } else {
	        	if (new File ("/system/app/Superuser.apk").exists())
		        { 
		        	result = "true";
		        } else {
			        if (commandExists("su")) { 
			        	result = "true";
			        } else {
			        	result = "false";			        
			        }
		        }	
	        }		
		} catch (Throwable e) {}
		return result;
	}
	
	public String GetDeviceEmulator()
	{
		boolean isEmulator = false;
		try {
			
		    // Any single marker is enough; toLowerCase() uses the default locale.
		    isEmulator = Build.FINGERPRINT.startsWith("generic")
		        || Build.MODEL.contains("google_sdk")
		        || Build.MODEL.toLowerCase().contains("droid4x")
		        || Build.MODEL.contains("Emulator")
		        || Build.MODEL.contains("Android SDK built for x86")
		        || Build.MANUFACTURER.contains("Genymotion")
		        || Build.HARDWARE.equals("goldfish")
		        || Build.HARDWARE.equals("vbox86")
		        || Build.PRODUCT.equals("sdk")
		        || Build.PRODUCT.equals("google_sdk")
		        || Build.PRODUCT.equals("sdk_x86")
		        || Build.PRODUCT.equals("vbox86p")
		        || Build.BOARD.toLowerCase().contains("nox")
		        || Build.BOOTLOADER.toLowerCase().contains("nox")
		        || Build.HARDWARE.toLowerCase().contains("nox")
		        || Build.PRODUCT.toLowerCase().contains("nox")
		        || Build.SERIAL.toLowerCase().contains("nox");
		    if (isEmulator) return "true";
		    // Brand and device must both start with "generic"; either one alone does not count.
		    isEmulator = Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic");
		    if (isEmulator) return "true";	    
		} catch (Throwable e) {}
		return "false";
	}		
	
	public String GetApiLevel()
	{
		return Build.VERSION.SDK;
	}

	public String GetApplicationVersion()
	{
		return mPackageInfo.versionName;
	}	

	// Returns the version code of the installed package
	public int GetApplicationVersionCode()
	{
		return mPackageInfo.versionCode;
	}

	public String GetDeviceName()
	{
		return Build.DEVICE;
	}

	public String GetDeviceHardware()
	{
		return Build.HARDWARE;
	}

	public String GetDeviceModel()
	{
       return Build.MODEL;
	}

	public String GetFirmware()
	{
		return Build.ID; 
	}

	public String GetManufacturer()
	{
		return Build.MANUFACTURER;
	}

	// Returns a string representing the language and country for the device's current locale.
	public String GetLocale()
	{	
		return Locale.getDefault().toString();
	}

	// Returns the isocode of the current locale
	public String GetLanguage()
	{
		return Locale.getDefault().getLanguage();
	}

	// Returns the primary and secondary native ABIs, separated by a space.
	public String GetProcessorArchitecture()
	{
		// Example: "armeabi-v7a armeabi". The space is always present, even when the second ABI is
		// empty.
		return Build.CPU_ABI + " " +Build.CPU_ABI2;
	}
	
	public String GetHardwareFloatingPointSupport()
	{
		String result = "false";
		try
		{
		    // Reads 512 bytes at a time and tests each chunk on its own. Once a chunk matches, the
		    // result stays "true"; an open or read failure returns what was found so far.
		    InputStream inputStream = new BufferedInputStream(new FileInputStream("/proc/cpuinfo"));  
		    byte[] buffer = new byte[512];       
		    
		    while (inputStream.read(buffer) != -1) {
                 String str = new String(buffer);
                 // [\s\S]* spans newlines but the middle .* does not, so "Features" and "vfp" must
                 // sit on one line within one chunk. "vfpv3" also matches because only "vfp" is
                 // required.
                 if (str.matches("[\\s\\S]*Features.*vfp(v3)?[\\s\\S]*")) {
            		result = "true";
                 }
             }		
		    inputStream.close();
		}
		catch (Exception e)
		{}
		return result; 
	}	

	public String GetChipset()
	{
		return ""; 
	}

	// Only the presence of an accelerometer can be checked, not how many are available.
	public int GetAccelerometerCount()
	{
		return mPackageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER) ? 1 : 0;
	}

	// Only the presence of a compass can be checked, not how many are available.
	public int GetCompassCount()
	{
		return mPackageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS) ? 1 : 0;
	}

	// Only the presence of a gyroscope can be checked, not how many are available.
	public int GetGyroscopeCount()
	{
		return mPackageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE) ? 1 : 0;
	}

	public int GetVibratorCount()
	{
		Vibrator vibrator = (Vibrator) mMainActivity.getSystemService(Context.VIBRATOR_SERVICE);			
		// hasVibrator() is called by reflection because it exists only from Honeycomb on. A failed
		// lookup or call falls through to the final return of 1.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
		{
			// Later versions of the SDK support a check on whether the Vibrator is in fact present on the device.
			try
			{
			    Method hasVibrator = vibrator.getClass().getMethod("hasVibrator");
	            return ((Boolean) hasVibrator.invoke( vibrator )).booleanValue() ? 1 : 0;
			}
			catch ( Exception e)
			{}
		}
		else
		{
			// Pre Honeycomb devices offer no way to detect the vibrator.
			return 1; 
		}
				
		// Assume a vibrator is present when it can't be detected.
		return 1;
	}

	public int GetTouchPadCount()
	{
		int result = 0;
		if ( kClass_InputDevice )
		{
			// getDevice() returns null for an id whose device went away after getDeviceIds(), so
			// such ids are skipped.
			int[] inputDevices = InputDevice.getDeviceIds();
			for ( int deviceId : inputDevices )
			{
				InputDevice device = InputDevice.getDevice( deviceId );							
				if ( device != null )
				{
					// Every bit of the source constant must be set, not just any bit, since source
					// constants share class bits with other sources.
					if ( (device.getSources() & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD )
					{												
						++result;
					}
				}
			}
		}
		return result;		
	}

	public int GetTouchScreenCount()
	{
		int result = 0;
		if ( kClass_InputDevice )
		{
			int[] inputDevices = InputDevice.getDeviceIds();
			for ( int deviceId : inputDevices )
			{
				InputDevice device = InputDevice.getDevice( deviceId );							
				if ( device != null )
				{
					// SOURCE_TOUCHSCREEN already contains the SOURCE_CLASS_POINTER bit, so this
					// equals testing SOURCE_TOUCHSCREEN alone.
					if ( (device.getSources() & (InputDevice.SOURCE_CLASS_POINTER | InputDevice.SOURCE_TOUCHSCREEN)) == (InputDevice.SOURCE_CLASS_POINTER | InputDevice.SOURCE_TOUCHSCREEN) )
					{												
						++result;
					}
				}
			}			
		}
		return result;
	}

	public int GetTrackBallCount()
	{
		int result = 0;
		if ( kClass_InputDevice )
		{
			int[] inputDevices = InputDevice.getDeviceIds();
			for ( int deviceId : inputDevices )
			{
				InputDevice device = InputDevice.getDevice( deviceId );							
				if ( device != null )
				{
					// SOURCE_TRACKBALL already contains SOURCE_CLASS_TRACKBALL, so both bits are
					// tested together.
					if ( (device.getSources() & (InputDevice.SOURCE_CLASS_TRACKBALL | InputDevice.SOURCE_TRACKBALL)) == (InputDevice.SOURCE_CLASS_TRACKBALL | InputDevice.SOURCE_TRACKBALL) )
					{												
						++result;
					}
				}
			}
		}		
		return result;
	}
	
	public int GetCameraCount()
	{
		int result = 0;
        // Result ranges from 0 to 2: one for the rear-facing camera feature and one for the
        // front-facing one.
        if ( mPackageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) )
        {
        	++result;       	
        }
        if ( mPackageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT) )
        {
        	++result;        	
        }        
		return result;
	}
	
	public int GetMicrophoneCount()
	{
        return mPackageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE) ? 1 : 0;	    
	}
	
	public boolean IntentView(String url)
	{
	    boolean result = false;
		try
		{
			// Only ActivityNotFoundException is caught; true means startActivity() returned
			// without throwing.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			mMainActivity.startActivity(browserIntent);
			result = true;
		}
		catch (ActivityNotFoundException ex)
		{
			result = false;
		}
		return result;
	}
	
	private boolean							kClass_InputDevice = false;		
	private static final String 					kInputDeviceStr	= "android.view.InputDevice";	
	/**
	 * Field initialisers run in declaration order before the constructor body. mMainActivity must
	 * stay above the fields that use it, and MainActivity.instance must be set before this class
	 * is built.
	 */
	private final MainActivity						mMainActivity = MainActivity.instance;	
	private final PackageManager 					mPackageManager = mMainActivity.getPackageManager();	
	private final TelephonyManager 					mTelephonyManager = (TelephonyManager) mMainActivity.getSystemService(Context.TELEPHONY_SERVICE);
    private PackageInfo 							mPackageInfo;
}
