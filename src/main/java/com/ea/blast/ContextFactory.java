package com.ea.blast;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Creates the view's GL ES context for the version it is built with, and contexts that share
 * objects with it for the engine's loading thread.
 */
public class ContextFactory implements GLSurfaceView.EGLContextFactory
{
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

	private final int mGlApi;
	private EGL10 mEgl;
	private EGLDisplay mDisplay;
	private EGLConfig mConfig;
	private EGLContext mContext;

	public ContextFactory( int glapi )
	{
		mGlApi = glapi;
	}

	private int[] getAttribs()
	{
		return new int[] { EGL_CONTEXT_CLIENT_VERSION, mGlApi, EGL10.EGL_NONE };
	}

	public EGLContext createContext( EGL10 egl, EGLDisplay display, EGLConfig config )
	{
		mEgl     = egl;
		mDisplay = display;
		mConfig  = config;
		mContext = egl.eglCreateContext( display, config, EGL10.EGL_NO_CONTEXT, getAttribs() );
		return mContext;
	}

	public void destroyContext( EGL10 egl, EGLDisplay display, EGLContext context )
	{
		egl.eglDestroyContext( display, context );
		mContext = null;
	}

	// Only valid once the view's context exists.
	public EGLContext createSharedContext()
	{
		return mEgl.eglCreateContext( mDisplay, mConfig, mContext, getAttribs() );
	}

	public void destroySharedContext( EGLContext context )
	{
		mEgl.eglDestroyContext( mDisplay, context );
	}
}
