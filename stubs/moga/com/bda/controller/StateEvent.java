/*
 * Stand-in for the Moga controller SDK, which no registry here serves.
 */
package com.bda.controller;

/**
 * A change of one controller state: state 1 is the connection (action 0 disconnected,
 * 1 connected), state 4 the product version (0 MOGA, 1 MOGA PRO).
 */
public final class StateEvent {
    private final int mState;
    private final int mAction;
    private final int mControllerId;

    public StateEvent(int state, int action, int controllerId) {
        mState = state;
        mAction = action;
        mControllerId = controllerId;
    }

    public int getState() { return mState; }
    public int getAction() { return mAction; }
    public int getControllerId() { return mControllerId; }
}
