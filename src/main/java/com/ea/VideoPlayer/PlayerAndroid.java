/*
 * Plays a video with MediaPlayer into a SurfaceView added to a shared RelativeLayout, fitting it
 * to a frame given in layout pixels. Startup must run once first, because it sets the static
 * activity, layout and audio manager that every instance uses. init and destroy do their work on
 * the UI thread and block the calling thread on mLock until the posted runnable notifies. play,
 * pause and stop take or release audio focus and report start and stop to the optional static
 * VideoListener. Completion and errors are reported to native code with the instance's
 * mInstanceID.
 */
package com.ea.VideoPlayer;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.io.IOException;

public class PlayerAndroid implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback
{
	/**
	 * These statics are shared by every instance and are set by Startup.
	 */
	public static Activity mActivity;
	public static AudioManager mAudioManager;
	public static RelativeLayout mRelativeLayout;
	private static VideoListener mVideoListener;
	private AudioManager.OnAudioFocusChangeListener mAFChangeListener;

	/**
	 * runOnUiThreadAndWait holds this monitor from posting until wait() releases it, so the
	 * runnable's notifyAll cannot run before the caller is waiting.
	 */
	private Object mLock = new Object(); // lock/notify for UI thread operations from App Thread
	private boolean mIsPlaying = false;
	private boolean mIsPaused = false;
	private boolean mIsInitialized = false;

	public MediaPlayer mMediaPlayer;
	public SurfaceView mSurfaceView;
	public int mViewWidth;
	public int mViewHeight;
	public int mViewX;
	public int mViewY;
	public int mInstanceID = 0;
	/**
	 * Each init takes the next value, so instances get ids 0, 1, 2 and so on in init order.
	 */
	public static int gInstanceCount = 0;
    private static final boolean DEBUG_LOG_ENABLED = true;

	public interface VideoListener
	{
		void onStart();
		void onStop();
	}

	public static void setVideoListener(VideoListener videoListener)
	{
	  mVideoListener = videoListener;
	}

    /**
     * Must run before any init, because init uses mActivity and mRelativeLayout, and play uses
     * mAudioManager.
     */
    public static void Startup(Activity activity, RelativeLayout relativeLayout)
    {
        PlayerAndroid.Log("Startup: " + Thread.currentThread().toString());

        mActivity = activity;
        mRelativeLayout = relativeLayout;

        StartupNativeImpl();

        mAudioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
    }

	/////////////////////////////////////////////////////////////////
	/// Constructor / Helper
	/////////////////////////////////////////////////////////////////
	public void PlayerAndroid()
	{
		Log("Constructor");
	}

    private static void Log(String msg) {
        if (DEBUG_LOG_ENABLED) {
            Log.d("[EAMVideoPlayer][PlayerAndroid]", msg + ": " + Thread.currentThread().toString());
        }
    }

	private static void LogError(String msg)
	{
        if (DEBUG_LOG_ENABLED) {
            Log.e("[EAMVideoPlayer][PlayerAndroid]", msg + ": " + Thread.currentThread().toString());
        }
	}

	public void notifyUiThreadOperationCompleted()
	{
		synchronized(mLock)
		{
			Log("notify");
			mLock.notifyAll();
		}
	}

	/**
	 * From a non-UI thread the runnable is queued and the caller blocks until that runnable calls
	 * notifyUiThreadOperationCompleted, so every runnable passed here must do so. On the UI thread
	 * runOnUiThread runs it at once and no wait happens.
	 */
	public void runOnUiThreadAndWait(Runnable runnable)
	{
		synchronized(mLock)
		{
			mActivity.runOnUiThread(runnable);
			try
			{
				if (Thread.currentThread() != Looper.getMainLooper().getThread())
                {
					Log("wait...");
					mLock.wait();
					Log("...wait");
				}
			}
			catch (Exception ex)
			{
				LogError(ex.getMessage());
			}
		}
	}

	/////////////////////////////////////////////////////////////////
	/// Video Playback Methods
	/////////////////////////////////////////////////////////////////
	public void init(final int nativePlayerAndroid, final String path, final int x, final int y, final int width,
                     final int height, int uiVisibility)
	{
		Log("Init - App Thread...");
		// mIsInitialized stays false until the UI-thread work completes without an exception.
		mInstanceID = gInstanceCount++;
		mIsInitialized = false;

		final PlayerAndroid player = this;
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				Log("Init - UI Thread... Loading: " + path);

				mViewX = x;
				mViewY = y;
				mViewWidth = width;
				mViewHeight = height;

				// Try to open the video path
				try
				{
					mMediaPlayer = new MediaPlayer();
					mMediaPlayer.setOnVideoSizeChangedListener(player);
					mMediaPlayer.setOnCompletionListener(player);
					mMediaPlayer.setOnErrorListener(player);

					mSurfaceView = new SurfaceView(mActivity);
					mSurfaceView.getHolder().addCallback(player);
					mRelativeLayout.addView(mSurfaceView);
					mSurfaceView.setZOrderOnTop(true);

					// Runs before the data source is set, when the video size is not known yet;
					// onVideoSizeChanged calls ResizeSurface again once it is.
					ResizeSurface();

					if (path.startsWith("appbundle:/"))
					{
						// "appbundle:/" is 11 characters, so "appbundle:/movies/intro.mp4" opens
						// the asset "movies/intro.mp4".
						String assetPath = path.substring(11, path.length());
						AssetManager asset_manager = mActivity.getAssets();
						AssetFileDescriptor afd = asset_manager.openFd(assetPath);
						mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						afd.close();
					}
					else
					{
                        // Encode the path, leaving '/', '+' and ':' unescaped
                        String encodedPath = Uri.encode(path, "/+:");
                        Log("Encoded path: " + encodedPath);
						mMediaPlayer.setDataSource(mActivity, Uri.parse(encodedPath));
					}

					// prepare is synchronous and runs on the UI thread while the app thread waits.
					mMediaPlayer.prepare();

					 // Prepare listener for Audio Focus changes
					mAFChangeListener = new AudioManager.OnAudioFocusChangeListener()
					{
						@Override
						public void onAudioFocusChange(int focusChange)
						{
							// Other focus values, such as a transient loss that allows ducking,
							// are ignored.
							if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
							{
								// Pause playback
								pause();
							}
							else if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
							{
								// Resume full playback
								play();
							}
							else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
							{
								// Stop playback
								stop();
							}
						}

					};

					mIsInitialized = true;
				}
				catch (Exception ex)
				{
					LogError("Failed to open video: " + path + " - Exception: " + ex);
				}

				Log("...Init - UI Thread");
				// Called after the try/catch, so the waiting thread is released when opening fails
				// as well.
				notifyUiThreadOperationCompleted();
			}
		};

		runOnUiThreadAndWait(runnable);
		Log("...Init - App Thread");
	}

	public void play()
	{
		if (!mIsInitialized)
		{
			Log("Play: Uninitialized; quitting.");
		}
		else
		{
			// Request audio focus for the music stream
			int result = mAudioManager.requestAudioFocus(mAFChangeListener, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);
			// When focus is refused nothing starts and the state flags are unchanged.
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			{
				Log("Play");
				mMediaPlayer.start();
				mIsPlaying = true;
				mIsPaused = false;
				if(mVideoListener != null)
				{
					mVideoListener.onStart();
				}
			}
		}
	}

	public void stop()
	{
		Log("Stop...");
		mIsPlaying = false;
		// A stopped MediaPlayer has to be prepared again before start, so the player is
		// re-prepared and rewound here, and play() then restarts from the beginning.
		mMediaPlayer.stop();
		if(mVideoListener != null)
		{
			mVideoListener.onStop();
		}

		// Reset the media player state to be ready to play again
		try
		{
			mMediaPlayer.prepare();
			mMediaPlayer.seekTo(0);
		}
		catch (IOException ex)
		{
			LogError("Failed to reset media player state - Exception: " + ex);
		}

		Log("...Stop");
		mAudioManager.abandonAudioFocus(mAFChangeListener);
	}

	public void pause()
	{
		Log("Pause");
		// mIsPlaying stays true, so surfaceCreated uses mIsPaused to keep a paused video paused;
		// the next play() requests focus again.
		mMediaPlayer.pause();
		mIsPaused = true;
		if(mVideoListener != null)
		{
			mVideoListener.onStop();
		}

		mAudioManager.abandonAudioFocus(mAFChangeListener);
	}

	public boolean isPlaying()
	{
		Log("Is Playing");
		return mMediaPlayer.isPlaying();
	}

	public void destroy()
	{
		Log("Destroy - App Thread...");
		// The listener hears onStop on the calling thread before the UI-thread teardown. No other
		// method may use this player after destroy, since mMediaPlayer and mSurfaceView become
		// null.
		if(mVideoListener != null)
		{
			mVideoListener.onStop();
		}
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				Log("Destroy - UI Thread...");

				mMediaPlayer.reset();
				mMediaPlayer.release();
				// Nulled before the view is removed, so surfaceDestroyed, if the removal triggers
				// it, skips the released player.
				mMediaPlayer = null;

				mRelativeLayout.removeView(mSurfaceView);
				mSurfaceView = null;

				Log("...Destroy - UI Thread");
				notifyUiThreadOperationCompleted();
			}
		};

		runOnUiThreadAndWait(runnable);
		Log("...Destroy - App Thread");
	}

	/////////////////////////////////////////////////////////////////
	/// Implements MediaPlayer.OnCompletionListener
	/////////////////////////////////////////////////////////////////
	@Override
	public void onCompletion(MediaPlayer mediaplayer)
	{
        Log("On Completion");
		mIsPlaying = false;
		// Native code gets this instance's id, so it can tell which of several players finished.
		OnCompletionNativeImpl(mInstanceID);
		if(mVideoListener != null)
		{
			mVideoListener.onStop();
		}
	}

	/////////////////////////////////////////////////////////////////
	/// Implements MediaPlayer.OnVideoSizeChangedListener
	/////////////////////////////////////////////////////////////////
	@Override
	public void onVideoSizeChanged(MediaPlayer mediaplayer, int width, int height)
	{
		Log("On Video Size Changed( " + width + ", " + height + ")");
		ResizeSurface();
	}

	/////////////////////////////////////////////////////////////////
	/// Implements MediaPlayer.OnErrorListener
	/////////////////////////////////////////////////////////////////
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		LogError(what + " : " + extra);
		mp.reset();
		// play() then does nothing until init runs again.
		mIsInitialized = false;

		// Returning true tells MediaPlayer the error was handled, so it does not invoke onCompletion
		// for it; onCompletion is called here to tell native code that playback ended. Focus is
		// released as stop() does, so a focus change cannot reach the reset player.
		onCompletion(mp);
		mAudioManager.abandonAudioFocus(mAFChangeListener);
		return true; // True = error handled!
	}

	/////////////////////////////////////////////////////////////////
	/// Implements SurfaceHolder.Callback
	/////////////////////////////////////////////////////////////////
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
        Log("Surface Created");


		// The surface can be recreated while playback is under way; the player is attached to the
		// new holder and resumed when it was playing and not paused.
		mMediaPlayer.setDisplay(holder);

		if (mIsPlaying && !mIsPaused) {
			play();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Log("Surface Changed( " + format + ", " + width + ", " + height + ")");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log("Surface Destroyed");

		if (mMediaPlayer != null)
		{
			// Pauses the player directly, leaving mIsPlaying and mIsPaused untouched, so
			// surfaceCreated resumes it. Otherwise an initialized player is stopped and rewound.
			if (mIsPlaying) {
				mMediaPlayer.pause();
			}
			else if (mIsInitialized) {
				stop();
			}
		}
	}

	/////////////////////////////////////////////////////////////////
	/// Misc.
	/////////////////////////////////////////////////////////////////
	public void onSetFrame(int x, int y, int width, int height)
	{
		Log("On Set Frame...");

		mViewX = x;
		mViewY = y;
		mViewWidth = width;
		mViewHeight = height;
		ResizeSurface();

		Log("...On Set Frame");
	}

	/**
	 * Letterboxes the video inside the stored frame and centres it. Frame 0,0,1920x1080 (ratio
	 * 1.78) with a 1440x1080 video (1.33) gives width 1440 and x = 960 - 720 = 240. A 1920x800
	 * video (2.4) gives height 800 and y = 540 - 400 = 140. Equal ratios keep the frame unchanged.
	 */
	private void ResizeSurface()
	{
		Log("Resize Surface - App Thread...");
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				Log("Resize Surface - UI Thread...");

				// Fields are read when the runnable runs, not when it is posted, so the latest
				// frame set by onSetFrame applies.
				int width = mViewWidth;
				int height = mViewHeight;
				int viewX = mViewX;
				int viewY = mViewY;

				try
				{
					// A zero width means the video size is not known; the player is marked
					// uninitialized and the layout is left unchanged.
					if (mMediaPlayer.getVideoWidth() == 0)
					{
						LogError("Failed getting video size (possibly non-existant)");
						mIsInitialized = false;
						return;
					}
					else
					{
						// Maintain aspect ratio of the video
						float vw = mMediaPlayer.getVideoWidth();
						float vh = mMediaPlayer.getVideoHeight();
						float vr = vw / vh;
						float vwr = mViewWidth;
						float vhr = mViewHeight;
						float vrr = vwr / vhr;

						if (vr > vrr)
						{
							height = (int) (mViewWidth / vr);
							viewY = mViewY + (mViewHeight / 2) - (height / 2);
						}
						else if (vr < vrr)
						{
							width = (int) (mViewHeight * vr);
							viewX = mViewX + (mViewWidth / 2) - (width / 2);
						}

						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
						lp.leftMargin = viewX;
						lp.topMargin = viewY;

						mRelativeLayout.updateViewLayout(mSurfaceView, lp);
					}
				}
				catch (Exception ex)
				{
					LogError("Exception resizing video: " + ex);
				}

				Log("...Resize Surface - UI Thread(" + viewX + ", " + viewY + ", " + width + ", " + height + ")");
			}
		};

		// Unlike init and destroy this does not wait; on the UI thread it runs immediately.
		mActivity.runOnUiThread(runnable);
		Log("...Resize Surface - App Thread");
	}

	/////////////////////////////////////////////////////////////////
	/// Native Implementations
	/////////////////////////////////////////////////////////////////
	public native void OnCompletionNativeImpl(int instance_id);
	private static native void StartupNativeImpl();
}
