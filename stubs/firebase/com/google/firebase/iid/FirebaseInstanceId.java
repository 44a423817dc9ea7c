/*
 * Stand-in for Firebase's client, which needs Google Play services and Google's push server,
 * neither of which can be had here.
 */
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

/**
 * This install's push token: made once and kept until deleteInstanceId.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();
    private String mToken;

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public synchronized String getToken() {
        if (mToken == null) {
            mToken = UUID.randomUUID().toString();
        }
        return mToken;
    }

    public synchronized void deleteInstanceId() throws IOException {
        mToken = null;
    }
}
