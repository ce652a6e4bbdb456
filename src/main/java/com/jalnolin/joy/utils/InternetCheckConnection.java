package com.jalnolin.joy.utils;

import android.content.Context;

import com.jalnolin.joy.receiver.InternetConnectivityReceiver;

/**
 * Answers whether the device has a connected network right now.
 */
public class InternetCheckConnection {
    private final Context context;

    public InternetCheckConnection(Context context) {
        this.context = context;
    }

    public boolean isConnectedToInternet() {
        return InternetConnectivityReceiver.isConnected(context);
    }
}
