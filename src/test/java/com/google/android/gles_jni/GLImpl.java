package com.google.android.gles_jni;

/**
 * In place of the GL driver's JNI class, which can't load on the JVM (see EGLImpl).
 */
public class GLImpl {
}
