// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics), which no registry here
// serves: the kit the app hands to Fabric.with and the custom keys it sets. Nothing is reported;
// the keys are kept in memory so a run or test can read them back.
package com.crashlytics.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class Crashlytics {
    private static final Map<String, String> keys = new LinkedHashMap<>();

    public static synchronized void setBool(String key, boolean value) {
        keys.put(key, String.valueOf(value));
    }

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    /** The custom keys set so far. */
    public static synchronized Map<String, String> getKeys() {
        return new LinkedHashMap<>(keys);
    }
}
