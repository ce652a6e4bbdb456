/*
 * Builds and shows three Spotify-related alert dialogs on an activity: a premium upsell, a login
 * error and a premium error. Each dialog is kept in its own field so a second request while it is
 * showing is ignored. The matching dismiss method closes that dialog and clears the field. Button
 * choices go back through the optional OnComplete callback, with success or failure fixed per
 * button.
 */
package com.jalnolin.joy.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.jalnolin.joy.listeners.OnComplete;
import com.jalnolin.joy.login.SpotifyAuthentication;
import com.jalnolin.joy.settings.SettingsUtil;
import com.jalnolin.melody.R;

public class DialogUtil {

    /**
     * Each field holds the last dialog shown of its kind, or null after its dismiss method runs;
     * the show methods test it with isShowing so duplicates do not stack.
     */
    private AlertDialog premiumDialog;
    private AlertDialog errorDialog;
    private AlertDialog premiumExistDialog;

    public void premiumMessagePopUp(final Activity context, final OnComplete<Boolean> onComplete) {

        // Returns without showing anything for a null or finishing activity, or while a premium
        // dialog is already visible, so repeated calls do not open a second copy.
        if (context == null || context.isFinishing() || (premiumDialog != null && premiumDialog.isShowing())) {return;}

        premiumDialog = new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setTitle(R.string.spotify_premium)
                .setMessage(R.string.spotify_premium_required)
                .setPositiveButton(R.string.get_premium, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the premium page in whatever app handles web links, then reports
                        // true to signal that the user chose to get premium.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://spotify.com/premium"));
                        context.startActivity(browserIntent);
                        if(onComplete != null){
                            onComplete.success(true);
                        }
                        dismissPremiumDialog(context);
                    }
                })
                .setNeutralButton(R.string.i_have_premium, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The neutral choice reports false, which lets the caller tell this answer
                        // apart from getting premium (true) and from cancelling (failure).
                        dismissPremiumDialog(context);
                        if(onComplete != null){
                            onComplete.success(false);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(onComplete != null){
                            onComplete.failure(null);
                        }
                        dismissPremiumDialog(context);
                    }
                }).show();

    }

    /**
     * Dismiss the premium dialog from the user for get premium
     */
    public void dismissPremiumDialog(Activity context){
        if (context != null && !context.isFinishing() && premiumDialog != null && premiumDialog.isShowing()) {
            premiumDialog.dismiss();
        }
        // The field is cleared even when nothing was dismissed, so a later premiumMessagePopUp is
        // never blocked by a stale reference.
        premiumDialog = null;
    }

    /**
     * Dismiss the error dialog from the user for spotify login error;
     * it is only dismissed while the activity is finishing
     */
    public void dismissErrorDialog(Activity context){
        if (context != null && context.isFinishing() && errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        // Cleared unconditionally. The error dialog's own buttons call dialog.dismiss() and leave
        // this field set, which still permits a new dialog because the show guard also checks
        // isShowing.
        errorDialog = null;
    }

    /**
     * Dismiss premium exist error dialog from the user;
     * it is only dismissed while the activity is finishing
     */
    public void dismissPremiumExistErrorDialog(Activity context){
        if (context != null && context.isFinishing() && premiumExistDialog != null && premiumExistDialog.isShowing()) {
            premiumExistDialog.dismiss();
        }
        premiumExistDialog = null;
    }

    /**
     * Login Error display for spotify
     */
    public void displaySpotifyErrorPopUp(final Activity context, final OnComplete<Void> onComplete){
        if (context == null || context.isFinishing() || (errorDialog != null && errorDialog.isShowing())) {return;}

        // The auth singleton is fetched once before the dialog is built, and the button handlers
        // capture it.
        final SpotifyAuthentication spotifyAuthentication = SpotifyAuthentication.getInstance();
        errorDialog = new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setMessage(R.string.spotify_error_dialog_message)
                .setNeutralButton(R.string.report_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens an email report, attaching the Spotify user profile when an auth
                        // instance exists and passing null otherwise.
                        SettingsUtil.sendEmail(context, true, spotifyAuthentication == null ? null : spotifyAuthentication.getSpotifyUserProfile());
                        // Every button of this dialog ends in failure, including report and direct
                        // login, so the caller treats the original operation as not completed
                        // whichever choice is made.
                        if(onComplete != null) {
                            onComplete.failure(null);
                        }
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.login_directly, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Starts the Spotify login again from this activity before reporting
                        // failure to the caller.
                        spotifyAuthentication.login(context, true);
                        if(onComplete != null) {
                            onComplete.failure(null);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(onComplete != null) {
                            onComplete.failure(null);
                        }
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Premium error Display for the user
     */
    public void displayPremiumErrorDialog(final Activity context, final OnComplete<Void> onComplete) {
        // Uses the same guard as the other dialogs: a missing or finishing activity, or a
        // premium-error dialog that is already visible, means nothing is shown.
        if (context == null || context.isFinishing() || (premiumExistDialog != null && premiumExistDialog.isShowing())) {return;}

        final SpotifyAuthentication spotifyAuthentication = SpotifyAuthentication.getInstance();
        premiumExistDialog = new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setMessage(R.string.spotify_premium_error_message)
                .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming sends an email report with the user profile, as in the login
                        // error dialog, and is the only choice here that reports success.
                        SettingsUtil.sendEmail(context, true, spotifyAuthentication == null ? null : spotifyAuthentication.getSpotifyUserProfile());
                        if(onComplete != null) {
                            onComplete.success(null);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(onComplete != null) {
                            onComplete.failure(null);
                        }
                        dialog.dismiss();
                    }
                }).show();
    }


}
