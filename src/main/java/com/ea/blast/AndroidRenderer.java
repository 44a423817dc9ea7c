/*
 * Drives a native renderer from a GLSurfaceView's render thread by forwarding each callback to a
 * native method, and caches the surface size from onSurfaceChanged. When requestScreenshot has set
 * a flag, onDrawFrame also reads back the frame just drawn. It flips that frame vertically, swaps
 * red and blue into Bitmap's ARGB order, and hands the resulting Bitmap to MainActivity on the UI
 * thread. On first surface creation it installs an uncaught-exception handler on the GL thread, so
 * any uncaught throwable there ends the process.
 */
package com.ea.blast;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class AndroidRenderer implements GLSurfaceView.Renderer {

    private static final String DEBUG_LOG_TAG = "EAMCore/AndroidRenderer";

    private static final boolean DEBUG_LOG_ENABLED = false;
    /**
     * Surface size cached by onSurfaceChanged; the screenshot pixel arrays and bitmap are sized
     * from these two values.
     */
    private int mWidth;
    private int mHeight;

    private MainActivity mActivity;
    private boolean mExceptionSet = false;
    /**
     * Consumed and cleared by the next onDrawFrame, so several requests made before one frame
     * produce a single screenshot.
     */
    private boolean mScreenshotRequested = false;

    public AndroidRenderer(MainActivity activity) {
        mActivity = activity;
    }

    public void requestScreenshot() {
        mScreenshotRequested = true;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The native frame is drawn first so that glReadPixels below captures this frame's output.
        NativeOnDrawFrame();

        if (mScreenshotRequested) {
            // Cleared before the capture, so one request yields exactly one bitmap even if the
            // read fails.
            mScreenshotRequested = false;

            int pixels[] = new int[mWidth*mHeight];
            int bitmapPixels[] = new int[mWidth*mHeight];
            IntBuffer buffer = IntBuffer.wrap(pixels);
            buffer.position(0);
            try
            {
                // The swap loop below treats each int as holding red in its low byte and blue in
                // bits 16 to 23, with rows ordered bottom-up.
                gl.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);

                // Flip pixels in opengl buffer so the bottom pixel row is on top, the top pixel row is at the bottom
                for(int i=0; i<mHeight/2; i++)
                {
                    // Example: for a height of 4, row 0 swaps with row 3 and row 1 with row 2;
                    // with an odd height the middle row stays where it is.
                    for(int j=0; j<mWidth; j++) {
                        int pix=pixels[i*mWidth+j];
                        pixels[i*mWidth+j]=pixels[(mHeight-i-1)*mWidth+j];
                        pixels[(mHeight-i-1)*mWidth+j]=pix;
                    }
                }

                // Swap red and blue (red is on the wrong end in ARGB8888 format)
                for (int i = 0; i < bitmapPixels.length; i++) {
                    // Example: 0xFF112233 keeps 0xFF002200, moves 0x33 up to 0x00330000 and 0x11
                    // down to 0x00000011, giving 0xFF332211.
                    int colour = pixels[i];
                    int pixelG = colour & 0xff00ff00;  // retain unaffected green and alpha
                    int pixelR = colour & 0x000000ff;
                    int pixelB = colour & 0x00ff0000;
                    pixelR <<= 16;
                    pixelG |= pixelR;
                    pixelB >>= 16;
                    bitmapPixels[i] = pixelG | pixelB;
                }
            }
            catch(GLException exception)
            {
                // Still send a bitmap back to the UI thread
                bitmapPixels = pixels;
            }

            final Bitmap bitmap = Bitmap.createBitmap(bitmapPixels, mWidth, mHeight, Bitmap.Config.ARGB_8888);
            // screenshotComplete is invoked on the UI thread rather than on this render thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.screenshotComplete(bitmap);
                }
            });
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mWidth = width;
        mHeight = height;
        Log("onSurfaceChanged(gl, " + width + ", " + height + ")");
        NativeOnSurfaceChanged(width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log("onSurfaceCreated(gl, config)");

        // The flag stops the handler from being reinstalled each time the surface is recreated;
        // the handler clears it before exiting.
        if (!mExceptionSet) {
            Thread.currentThread().setUncaughtExceptionHandler(new GLExceptionHandler());
            mExceptionSet = true;
        }

        NativeOnSurfaceCreated();
    }

    public class GLExceptionHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread th, Throwable e) {
            // Terminate the process on any uncaught exception in the GL thread
            mExceptionSet = false;
            // System.exit ends the whole process, not only the GL thread.
            System.exit(0);
        }
    }

    private void Log(String msg) {
    }

    public native void NativeOnDrawFrame();
    public native void NativeOnSurfaceChanged(int width, int height);
    public native void NativeOnSurfaceCreated();
}
