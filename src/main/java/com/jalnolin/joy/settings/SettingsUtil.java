package com.jalnolin.joy.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.jalnolin.joy.log.Log;
import com.jalnolin.joy.model.SpotifyUserProfile;
import com.jalnolin.melody.R;

/**
 * Support mail from the settings drawer and the Spotify error dialogs.
 */
public class SettingsUtil {
    private static final String TAG = SettingsUtil.class.getName();
    public static final String SUPPORT_EMAIL = "support@joy.example";

    /**
     * Opens a mail app with the support address, a subject and a body holding the app version,
     * the device and, when given, the Spotify profile. A mail app that takes mailto: is preferred;
     * without one the message goes to any app that can send it.
     */
    public static void sendEmail(Activity activity, boolean isSpotifyError, SpotifyUserProfile spotifyUserProfile) {
        String subject = activity.getString(R.string.email_support) + (isSpotifyError ? " - Spotify" : "");
        StringBuilder body = new StringBuilder("\n\n\n----------\n")
                .append("App version: ").append(AndroidDeviceInfo.BUILD_VERSION).append('\n')
                .append("Device: ").append(AndroidDeviceInfo.getDeviceName()).append('\n')
                .append("Android: ").append(Build.VERSION.RELEASE).append('\n');
        if (spotifyUserProfile != null) {
            body.append("Spotify user: ").append(spotifyUserProfile.getUserId()).append('\n')
                    .append("Spotify name: ").append(spotifyUserProfile.getDisplayName()).append('\n')
                    .append("Spotify email: ").append(spotifyUserProfile.getEmail()).append('\n')
                    .append("Spotify product: ").append(spotifyUserProfile.getProductType()).append('\n');
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
        }
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{SUPPORT_EMAIL});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No app to send the support mail", e);
        }
    }
}
