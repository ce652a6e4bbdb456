// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics), which no registry here
// serves: the kit the app hands to Fabric.with and the custom keys it sets. Nothing is reported;
// each key is only logged.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void setBool(String key, boolean value) {
        Log.d(TAG, key + "=" + value);
    }

    public static void setString(String key, String value) {
        Log.d(TAG, key + "=" + value);
    }
}
