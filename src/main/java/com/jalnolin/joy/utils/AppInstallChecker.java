/*
 * Reports whether a package, given by name, is installed and enabled on the device.
 */
package com.jalnolin.joy.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.jalnolin.joy.log.Log;

public class AppInstallChecker {
    private static final String TAG = AppInstallChecker.class.getName();

    /**
     * Returns true only when both lookups find the package and its application is enabled; a
     * missing package is logged and yields false.
     */
    public static boolean isAppInstalled(Context context, String uri) {
        boolean appInstalled = false;
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            appInstalled = pm.getApplicationInfo(uri, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, uri + " doesn't exist");
        }

        return appInstalled;
    }
}
