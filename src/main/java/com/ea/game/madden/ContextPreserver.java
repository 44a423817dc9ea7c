package com.ea.game.madden;

import android.opengl.GLSurfaceView;

/**
 * Keeps the GL context while the game is paused. Loaded by name from enableContextRestoration.
 */
public class ContextPreserver implements ContextPreserverInterface
{
    public void preserve(GLSurfaceView view)
    {
        view.setPreserveEGLContextOnPause(true);
    }
}
