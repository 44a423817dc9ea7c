/*
 * Stand-in for the Moga controller SDK, which no registry here serves. Only what the game calls.
 */
package com.bda.controller;

public interface ControllerListener {
    void onKeyEvent(KeyEvent event);

    void onMotionEvent(MotionEvent event);

    void onStateEvent(StateEvent event);
}
