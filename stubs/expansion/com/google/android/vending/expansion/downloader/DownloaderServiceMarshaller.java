/*
 * Stand-in for Google Play's APK-expansion Downloader library, which no registry here serves.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
    public static final int MSG_CLIENT_UPDATED = 1;

    /**
     * An IDownloaderService that talks to the service behind the given Messenger.
     */
    public static IDownloaderService CreateProxy(final Messenger msg) {
        return new IDownloaderService() {
            public void onClientUpdated(Messenger clientMessenger) {
                Message message = Message.obtain(null, MSG_CLIENT_UPDATED);
                message.replyTo = clientMessenger;
                try {
                    msg.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
    }
}
