package com.jalnolin.joy.settings;

import android.os.Build;

import com.jalnolin.melody.BuildConfig;

/**
 * The app version and the phone's name, as the Joy API query ("bv", "d"), the version row and the
 * support mail report them.
 */
public class AndroidDeviceInfo {
    /**
     * Version name and code, e.g. "2.3.176".
     */
    public static final String BUILD_VERSION = BuildConfig.VERSION_NAME + "." + BuildConfig.VERSION_CODE;

    /**
     * Manufacturer and model, e.g. "Samsung SM-G930F"; the model alone when it already starts with
     * the manufacturer.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
