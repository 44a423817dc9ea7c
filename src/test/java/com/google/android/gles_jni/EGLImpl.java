package com.google.android.gles_jni;

/**
 * In place of the GL driver's JNI class, which can't load on the JVM: the EGL classes create one
 * when they initialise. The tests' stand-in EGL10 plays the driver.
 */
public class EGLImpl {
}
