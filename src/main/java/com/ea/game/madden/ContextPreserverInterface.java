/*
 * One hook for preparing a GLSurfaceView; ContextPreserver keeps its context on pause.
 */
package com.ea.game.madden;

import android.opengl.GLSurfaceView;

public interface ContextPreserverInterface
{
    void preserve(GLSurfaceView view);
}
