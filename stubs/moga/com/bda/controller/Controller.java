/*
 * Stand-in for the Moga controller SDK, which no registry here serves. No controller is attached
 * here: it reports disconnected, no key down and axes at rest until events say otherwise. The
 * controller service delivers events through onKeyEvent, onMotionEvent and onStateEvent; each one
 * updates the state and goes on to the listener.
 */
package com.bda.controller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public final class Controller {
    private final Context mContext;
    private boolean mIsBound = false;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private final Map<Integer, Integer> mStates = new HashMap<Integer, Integer>();
    private final Map<Integer, Integer> mKeys = new HashMap<Integer, Integer>();
    private MotionEvent mLastMotion = new MotionEvent(0, 0, 0, 0, 0, 0, 0);
    private ControllerListener mListener;
    private Handler mHandler;
    private boolean mResumed = false;

    private Controller(Context context) {
        mContext = context;
    }

    public static Controller getInstance(Context context) {
        return new Controller(context);
    }

    public boolean init() {
        if (!mIsBound) {
            mIsBound = mContext.bindService(new Intent(IControllerService.class.getName()), mServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        return mIsBound;
    }

    public void exit() {
        if (mIsBound) {
            mContext.unbindService(mServiceConnection);
            mIsBound = false;
        }
        mListener = null;
    }

    public void onPause() {
        mResumed = false;
    }

    public void onResume() {
        mResumed = true;
    }

    public void setListener(ControllerListener listener, Handler handler) {
        mListener = listener;
        mHandler = handler;
    }

    public int getState(int state) {
        Integer value = mStates.get(state);
        return value == null ? 0 : value;
    }

    /**
     * KeyEvent.ACTION_DOWN while the key is down, else ACTION_UP.
     */
    public int getKeyCode(int keyCode) {
        Integer action = mKeys.get(keyCode);
        return action == null ? KeyEvent.ACTION_UP : action;
    }

    public float getAxisValue(int axis) {
        return mLastMotion.getAxisValue(axis);
    }

    public void onKeyEvent(final KeyEvent event) {
        mKeys.put(event.getKeyCode(), event.getAction());
        deliver(new Runnable() { public void run() { mListener.onKeyEvent(event); } });
    }

    public void onMotionEvent(final MotionEvent event) {
        mLastMotion = event;
        deliver(new Runnable() { public void run() { mListener.onMotionEvent(event); } });
    }

    public void onStateEvent(final StateEvent event) {
        mStates.put(event.getState(), event.getAction());
        deliver(new Runnable() { public void run() { mListener.onStateEvent(event); } });
    }

    // Events reach the listener only while the game is resumed.
    private void deliver(Runnable toListener) {
        if (mListener == null || !mResumed) {
            return;
        }
        if (mHandler != null) {
            mHandler.post(toListener);
        } else {
            toListener.run();
        }
    }
}
