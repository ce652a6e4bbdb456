package com.jalnolin.joy.youtube;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalnolin.joy.utils.AppInstallChecker;

/**
 * Opens a video link in the YouTube app when it is installed, otherwise in the browser.
 */
public class YouTubeHandler {
    private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";
    private final Context context;

    public YouTubeHandler(Context context) {
        this.context = context;
    }

    /**
     * The context may be the application context, so the activity starts in a new task.
     */
    public void redirectToYoutube(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (AppInstallChecker.isAppInstalled(context, YOUTUBE_PACKAGE)) {
            intent.setPackage(YOUTUBE_PACKAGE);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
