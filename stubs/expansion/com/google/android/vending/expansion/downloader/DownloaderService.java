/*
 * Stand-in for Google Play's APK-expansion Downloader library, which no registry here serves.
 * A download needs Google Play's licence server, which can't be had here: its stand-in below
 * refuses every check, so this service reports STATE_FAILED_UNLICENSED and downloads nothing.
 */
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderService extends Service {
    private Messenger mClientMessenger;

    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_CLIENT_UPDATED) {
                mClientMessenger = msg.replyTo;
                if (!isLicensed()) {
                    reportState(IDownloaderClient.STATE_FAILED_UNLICENSED);
                }
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    /**
     * Stand-in for Google Play's licence server: there is none here, so the answer is always no.
     */
    private boolean isLicensed() {
        return false;
    }

    private void reportState(int state) {
        try {
            mClientMessenger.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
