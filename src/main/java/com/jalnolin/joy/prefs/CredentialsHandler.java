/*
 * Static helpers that map a true/false flag onto the default music service (true is IHEART, false
 * is SPOTIFY), creating a new AppSharedPrefs on each call.
 */
package com.jalnolin.joy.prefs;

import android.content.Context;

public class CredentialsHandler {

    public static void setDefaultServiceToIHeart(final Context context, boolean status) {
        if (status)
            new AppSharedPrefs(context).setDefaultMusicService(AppSharedPrefs.MusicService.IHEART);
        else
            new AppSharedPrefs(context).setDefaultMusicService(AppSharedPrefs.MusicService.SPOTIFY);
    }

    public static boolean isDefaultServiceIHeart(final Context context) {
        return new AppSharedPrefs(context).getDefaultMusicService() == AppSharedPrefs.MusicService.IHEART;
    }
}
