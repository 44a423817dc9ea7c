/*
 * Stand-in for Google Play's APK-expansion Downloader library, which no registry here serves.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

public class DownloaderClientMarshaller {
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    public static final int MSG_ONDOWNLOADPROGRESS = 11;
    public static final String PARAM_OVERALL_TOTAL = "overallTotal";
    public static final String PARAM_OVERALL_PROGRESS = "overallProgress";
    public static final String EXTRA_PENDING_INTENT = "EPI";

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;
    public static final int DOWNLOAD_REQUIRED = 2;

    /**
     * NO_DOWNLOAD_REQUIRED when a main expansion file of the app is in its OBB folder; otherwise
     * the service is started, and it must first ask the licence server.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        String packageName = context.getPackageName();
        context.getPackageManager().getPackageInfo(packageName, 0);
        File[] files = new File(Helpers.getSaveFilePath(context)).listFiles();
        if (files != null) {
            for (File file : files) {
                // Only the name is checked here, so any main.<version>.<package>.obb file counts
                // whatever its version; the real library instead consults its own record of
                // finished downloads.
                if (file.getName().startsWith("main.") && file.getName().endsWith("." + packageName + ".obb")) {
                    return NO_DOWNLOAD_REQUIRED;
                }
            }
        }
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
        context.startService(intent);
        // The real library returns DOWNLOAD_REQUIRED once the licence check has been done and
        // expansion files are still missing, but this stub never does: whenever it starts the
        // service, it returns LVL_CHECK_REQUIRED.
        return LVL_CHECK_REQUIRED;
    }

    public static IStub CreateStub(IDownloaderClient client, Class<?> downloaderService) {
        return new Stub(client, downloaderService);
    }

    private static class Stub implements IStub {
        private final IDownloaderClient mClient;
        private final Class<?> mDownloaderServiceClass;
        private boolean mBound;

        private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_ONDOWNLOADSTATE_CHANGED:
                        mClient.onDownloadStateChanged(msg.arg1);
                        break;
                    case MSG_ONDOWNLOADPROGRESS:
                        mClient.onDownloadProgress(new DownloadProgressInfo(
                                msg.getData().getLong(PARAM_OVERALL_TOTAL),
                                msg.getData().getLong(PARAM_OVERALL_PROGRESS)));
                        break;
                }
            }
        });

        private final ServiceConnection mConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                mClient.onServiceConnected(new Messenger(service));
            }

            public void onServiceDisconnected(ComponentName className) {
            }
        };

        Stub(IDownloaderClient client, Class<?> downloaderService) {
            mClient = client;
            mDownloaderServiceClass = downloaderService;
        }

        public Messenger getMessenger() {
            return mMessenger;
        }

        public void connect(Context c) {
            mBound = c.bindService(new Intent(c, mDownloaderServiceClass), mConnection, Context.BIND_AUTO_CREATE);
        }

        public void disconnect(Context c) {
            if (mBound) {
                c.unbindService(mConnection);
                mBound = false;
            }
        }
    }
}
