/*
 * Runs the onboarding login screen, where the user signs in or out of iHeart and Spotify before
 * continuing to MainActivity. A tap on a service row opens an OnBoardDialogFragment, and its
 * onLoginSelected choice starts IHeartAuth or SpotifyAuthentication. Their results come back
 * through the listener callbacks here, which write session data to AppSharedPrefs. Those prefs are
 * the shared state that every refresh reads: a non-empty iHeart session ID or a Spotify login
 * shows the check marks and swaps Skip for Done. Leaving goes through startMainActivity(false),
 * which settles a user name and posts it to the server, then startMainActivity(true) opens
 * MainActivity.
 */
package com.jalnolin.joy.login;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnolin.joy.activity.BaseActivity;
import com.jalnolin.joy.activity.MainActivity;
import com.jalnolin.joy.com.jalnolin.joy.ui.OnBoardDialogFragment;
import com.jalnolin.joy.listeners.IHeartAuthListener;
import com.jalnolin.joy.listeners.OnComplete;
import com.jalnolin.joy.listeners.SpotifyAuthenticationListener;
import com.jalnolin.joy.model.FirebaseHelper;
import com.jalnolin.joy.model.LoginIHeartResponse;
import com.jalnolin.joy.prefs.AppSharedPrefs;
import com.jalnolin.joy.prefs.CredentialsHandler;
import com.jalnolin.joy.receiver.InternetConnectivityReceiver;
import com.jalnolin.joy.rest.Api;
import com.jalnolin.joy.speech.Speech;
import com.jalnolin.joy.utils.AppInstallChecker;
import com.jalnolin.joy.utils.DialogUtil;
import com.jalnolin.melody.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the listener for connectivity changes, both auth flows, its own views and the dialog
 * fragment, so every result returns to this one instance.
 */
public class LoginActivity extends Activity implements InternetConnectivityReceiver.ConnectivityReceiverListener, SpotifyAuthenticationListener, IHeartAuthListener, View.OnClickListener,
        OnBoardDialogFragment.OnLoginSelectedListener {
    AppSharedPrefs appSharedPrefs;
    private View spotityView;
    private View doneView;
    private View iheartView;
    /**
     * Created lazily by the first Spotify success or failure callback; onStop dismisses its
     * dialogs only once it exists.
     */
    private DialogUtil dialogUtil;
    private ImageView iHeartCheck;
    private ImageView spotifyCheck;
    /**
     * Spinner shown while a Spotify login or logout runs; any call that re-enables the buttons
     * hides it.
     */
    private View spotifyProgressView;
    TextView skipNowView;
    /**
     * Request codes that OnBoardDialogFragment hands back to onLoginSelected; other values are
     * ignored there.
     */
    public static final int IHEART_SIGNIN = 1;
    public static final int SPOTIFY_SIGNIN = 3;
    public SpotifyAuthentication spotifyAuthentication;
    IHeartAuth iHeartAuth;
    private Speech speech;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        appSharedPrefs = new AppSharedPrefs(getApplicationContext());
        // Marks the intro as acknowledged in prefs each time this screen is created.
        appSharedPrefs.setViewIntroGotIt();
        spotifyAuthentication = SpotifyAuthentication.getInstance();
        // The shared instance is rebound to this activity; startLoginActivity and
        // startMainActivity(true) call destroy on it before moving on.
        spotifyAuthentication.setData(LoginActivity.this, true);
        skipNowView = (TextView) findViewById(R.id.skip_now);
        doneView = findViewById(R.id.done);
        iheartView = findViewById(R.id.iheart_layout);
        spotityView = findViewById(R.id.spotify_layout);
        iHeartCheck = (ImageView) findViewById(R.id.iheart_check);
        spotifyCheck = (ImageView) findViewById(R.id.spotify_check);
        spotifyProgressView = findViewById(R.id.spotify_login_indicator);
        iHeartAuth = new IHeartAuth(LoginActivity.this, true);
        iheartView.setOnClickListener(this);
        spotityView.setOnClickListener(this);

        // Only warns with a toast; the screen still builds when offline.
        checkInternetConnection();
        updateiHeartButtonStatus();
        updateSpotifyButtonStatus();
        appSharedPrefs.setAppLaunchLoginScreen(true);

        skipNowView.setOnClickListener(this);
        doneView.setOnClickListener(this);
        // Must follow the view lookups above, since it toggles those views from the saved login
        // state.
        updateDoneSkipButtons();
    }

    /**
     * Any source other than "iheart" (case-insensitive) targets the Spotify row, and source must
     * be non-null. Enabling always hides the Spotify spinner, even for the iHeart row. When
     * offline, the rows keep their current state, so a disabled row stays disabled until a later
     * call made while connected.
     */
    public void setEnabledLoginButtons(boolean enable, String source) {
        if (enable) {
            spotifyProgressView.setVisibility(View.GONE);
        }
        if (InternetConnectivityReceiver.isConnected(this)) {
            View view = iheartView;
            if (!source.equalsIgnoreCase("iheart")) {
                view = spotityView;
            }
            view.setEnabled(enable);
            // Disabled rows are dimmed to 70% opacity.
            view.setAlpha(enable ? 1f : 0.7f);
        }
    }

    private void updateDoneSkipButtons() {
        setEnabledLoginButtons(true, "iheart");
        setEnabledLoginButtons(true, "spotify");
        // Either service is enough: a non-empty iHeart session ID or a Spotify login shows Done,
        // and Skip shows only when both are absent.
        if (!TextUtils.isEmpty(appSharedPrefs.getIheartSessionID()) || appSharedPrefs.isSpotifyLoggedIn()) {
            skipNowView.setVisibility(View.GONE);
            doneView.setVisibility(View.VISIBLE);
        } else {
            skipNowView.setVisibility(View.VISIBLE);
            doneView.setVisibility(View.GONE);
        }

    }

    private void updateSpotifyButtonStatus() {
        // Hides the spinner only when logged in; otherwise it is left as it is until a re-enable
        // hides it.
        if(appSharedPrefs .isSpotifyLoggedIn()) {
            spotifyProgressView.setVisibility(View.GONE);
        }
        spotifyCheck.setVisibility(appSharedPrefs.isSpotifyLoggedIn() ? View.VISIBLE : View.GONE);
    }

    private void updateiHeartButtonStatus() {
        // TextUtils.isEmpty treats null and "" alike, so a cleared session hides the check mark.
        iHeartCheck.setVisibility(TextUtils.isEmpty(appSharedPrefs.getIheartSessionID())?View.GONE:View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result goes to Spotify auth first, whatever the request code, so it can pick out
        // its own.
        spotifyAuthentication.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == IHeartAuth.IHEART_AUTH_CODE_REQUEST) {
            // This is the return from the browser opened in oniHeartLoginCalled; only the request
            // code is passed on, not resultCode or the intent.
            iHeartAuth.auth(LoginActivity.this,requestCode);
        }
    }

    private void startLoginActivity() {
        updateSpotifyButtonStatus();
        spotifyAuthentication.destroy();
        Intent intent = new Intent(LoginActivity.this, LoginActivity.class);
        // REORDER_TO_FRONT brings an existing LoginActivity in the task to the front instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    private void startMainActivity(boolean spotifyLogin) {
        updateSpotifyButtonStatus();
        // false runs the name step. A Spotify display name is posted through updateUserName;
        // without one the user is asked in handleUserName. Both paths end in
        // startMainActivity(true), which leaves for MainActivity.
        if (!spotifyLogin) {
            if(appSharedPrefs.getSpotifyProfile() != null && !TextUtils.isEmpty(appSharedPrefs.getSpotifyProfile().getDisplayName())) {
                updateUserName(appSharedPrefs.getSpotifyProfile().getDisplayName());
            } else {
                handleUserName();
            }


        } else {
            // Releases Spotify auth before leaving; finish removes this screen from the back
            // stack.
            spotifyAuthentication.destroy();
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onSuccess() {
        // Without a supported product, the default service switches to iHeart, Spotify data is
        // cleared and logged out, and a premium prompt appears. The app cache and WebView cookies
        // are then wiped.
        if (spotifyAuthentication.userHasSupportedSpotifyProduct()) {
            appSharedPrefs.setDefaultMusicService(AppSharedPrefs.MusicService.SPOTIFY);
            startLoginActivity();
        } else {
            appSharedPrefs.setDefaultMusicService(AppSharedPrefs.MusicService.IHEART);
            appSharedPrefs.clearSpotifyValues();
            appSharedPrefs.setRepeatSong(false);
            spotifyAuthentication.logout(this);
            if (dialogUtil == null) {
                dialogUtil = new DialogUtil();
            }
            dialogUtil.premiumMessagePopUp(this, new OnComplete<Boolean>() {
                @Override
                public void success(Boolean isPremium) {
                    // The error dialog appears only when the prompt reports a non-premium result.
                    if (!isPremium) {
                        dialogUtil.displayPremiumErrorDialog(LoginActivity.this, null);
                    }
                }

                @Override
                public void failure(Throwable e) {

                }
            });
            BaseActivity.deleteCache(getApplicationContext());
            clearCookies();

        }
        // Runs for both branches to reset the check mark, spinner and Done/Skip.
        updateSpotifyButtonStatus();
        updateDoneSkipButtons();
    }

    @Override
    public void onFailure(String failure) {
        // Shows the failure text as given, re-enables the Spotify row and opens the error popup.
        Toast.makeText(LoginActivity.this, failure, Toast.LENGTH_SHORT).show();
        setEnabledLoginButtons(true, "spotify");
        if (dialogUtil == null) {
            dialogUtil = new DialogUtil();
        }
        dialogUtil.displaySpotifyErrorPopUp(this, null);
    }

    @Override
    public void oniHeartLoginCalled(LoginIHeartResponse loginIHeartResponse, int requestCode) {
        // Handles two stages. A URL request that returns an activation code opens it as a URL, in
        // Chrome when installed and otherwise in any ACTION_VIEW handler, and the result returns
        // under IHEART_AUTH_CODE_REQUEST. The response must be non-null.
        if (requestCode == IHeartAuth.IHEART_AUTH_URL_REQUEST && loginIHeartResponse.getActivationCode() != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(loginIHeartResponse.getActivationCode()));
            if (AppInstallChecker.isAppInstalled(getApplicationContext(), "com.android.chrome")) {
                intent.setPackage("com.android.chrome");
            }
            startActivityForResult(intent, IHeartAuth.IHEART_AUTH_CODE_REQUEST);
        }
        // A profile ID marks a completed login; the email is stored both as the user name and as
        // the email.
        if (loginIHeartResponse.getProfileId() != null) {
            String email = loginIHeartResponse.getEmail();
            String profileId = loginIHeartResponse.getProfileId().toString();
            String sessionId = loginIHeartResponse.getSessionId();
            appSharedPrefs.setIheartUserName(email);
            appSharedPrefs.setIheartProfileID(profileId);
            appSharedPrefs.setIheartUserEmail(email);
            appSharedPrefs.setIheartSessionID(sessionId);
            updateiHeartButtonStatus();
            FirebaseHelper.getInstance().loggedInWithiHeart(LoginActivity.this, profileId, "onboard_login_complete");
        }
        // Runs either way, re-enabling the iHeart row that onLoginSelected disabled.
        updateDoneSkipButtons();
    }

    @Override
    protected void onStop() {
        if (dialogUtil != null) {
            // Closes any dialogs DialogUtil may be showing before the activity stops.
            dialogUtil.dismissPremiumDialog(LoginActivity.this);
            dialogUtil.dismissErrorDialog(LoginActivity.this);
            dialogUtil.dismissPremiumExistErrorDialog(LoginActivity.this);
        }
        super.onStop();
    }

    @Override
    public void onIheartloginFailed() {
        updateDoneSkipButtons();
    }

    @Override
    public void logoutSuccess() {
        // Must read the profile ID before the lines below clear it.
        FirebaseHelper.getInstance().loggedOutWithiHeart(LoginActivity.this, appSharedPrefs.getIheartProfileID());
        // Empty strings read as logged out to the isEmpty checks, so the next tap starts a login;
        // the user name pref is left untouched.
        appSharedPrefs.setIheartProfileID("");
        appSharedPrefs.setIheartSessionID("");
        appSharedPrefs.setIheartUserEmail("");
        updateiHeartButtonStatus();
        updateDoneSkipButtons();
    }

    @Override
    public void logoutFailed() {
        // Only re-enables the row; prefs are unchanged, so the status stays logged in.
        updateDoneSkipButtons();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen name to analytics on every resume.
        FirebaseHelper.getInstance().setCurrentScreen(this, "Intro_login");
    }


    /**
     * Confirmation shown for Skip; Cancel just closes it.
     */
    public void premiumMeassagePopUp() {
        new AlertDialog.Builder(LoginActivity.this, R.style.AlertDialogTheme)
                .setTitle(R.string.login_recommend)
                .setMessage(R.string.start_pop_up)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(R.string.skip_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Skipping forces iHeart as default, and startMainActivity(false) still
                        // runs the name step.
                        CredentialsHandler.setDefaultServiceToIHeart(LoginActivity.this, true);
                        appSharedPrefs.setRepeatSong(false);
                        startMainActivity(false);
                    }
                })

                .show();
    }

    public void clearCookies() {
        // API 22 and above remove and flush directly; older versions wrap the removal in
        // CookieSyncManager so it is synced to storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(getApplicationContext());
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * getApplicationInfo throws NameNotFoundException when the package is absent, so this returns
     * true only when the app is installed and the toast was shown.
     */
    public boolean showsSpotifyAppLoginToast() {
        boolean toast = false;
        try {
            getPackageManager().getApplicationInfo("com.spotify.music", 0);
            Toast.makeText(LoginActivity.this, getString(R.string.logging_in_using_spotify_app), Toast.LENGTH_SHORT).show();
            toast = true;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return toast;
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Only losing the connection toasts; reconnecting is silent.
        if (!isConnected) {
            Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * checking internet connection.
     */
    private void checkInternetConnection() {
        boolean isConnected = InternetConnectivityReceiver.isConnected(this);
        if (!isConnected) {
            Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The iHeart row opens its popup even offline, while the Spotify row needs a
            // connection.
            case R.id.iheart_layout:
                openPopupWindow("iheart");
                break;
            case R.id.spotify_layout:
                if (InternetConnectivityReceiver.isConnected(LoginActivity.this)) {
                    openPopupWindow("spotify");
                }
                break;
            case R.id.done:
                // Done sets iHeart as default unless Spotify is logged in.
                CredentialsHandler.setDefaultServiceToIHeart(LoginActivity.this, !appSharedPrefs.isSpotifyLoggedIn());
                appSharedPrefs.setRepeatSong(false);
                startMainActivity(false);
                break;
            case R.id.skip_now:
                premiumMeassagePopUp();
                break;
        }
    }

    private void openPopupWindow(String type) {
        OnBoardDialogFragment fragment = OnBoardDialogFragment.newInstance(type);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The fragment is added without a container. commitAllowingStateLoss avoids an exception
        // if state was already saved, but the transaction may then be lost on restore.
        ft.add(fragment, null);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onLoginSelected(int requestCode) {
        switch (requestCode) {
            case IHEART_SIGNIN:
                setEnabledLoginButtons(false, "iheart");
                // The profile ID decides here, while the check mark and Done use the session ID.
                if (TextUtils.isEmpty(appSharedPrefs.getIheartProfileID())) {
                    // Results arrive in oniHeartLoginCalled or onIheartloginFailed; logout reports
                    // to logoutSuccess or logoutFailed, each of which re-enables the row.
                    iHeartAuth.auth(LoginActivity.this, IHeartAuth.IHEART_AUTH_URL_REQUEST);
                } else {
                    iHeartAuth.logout();
                }
                break;
            case SPOTIFY_SIGNIN:
                // The spinner shows and the check hides for both login and logout.
                spotifyProgressView.setVisibility(View.VISIBLE);
                spotifyCheck.setVisibility(View.GONE);
                setEnabledLoginButtons(false, "spotify");
                if (!appSharedPrefs.isSpotifyLoggedIn()) {
                    showsSpotifyAppLoginToast();
                    spotifyAuthentication.login(LoginActivity.this, false);
                } else {
                    spotifyAuthentication.logout(LoginActivity.this);
                    // Logout refreshes at once rather than waiting for a callback.
                    updateSpotifyButtonStatus();
                    updateDoneSkipButtons();
                }
                break;
        }
    }

    private void handleUserName() {
        speech = Speech.getInstance(this, null);
        final View customView = LayoutInflater.from(this).inflate(R.layout.edit_username, null);
        final EditText editText = (EditText) customView.findViewById(R.id.username_edit);
        // Prefills any saved name, which also sets OK's initial enabled state below.
        if (!TextUtils.isEmpty(appSharedPrefs.getMelodyUserName())) {
            editText.setText(appSharedPrefs.getMelodyUserName());
        }
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        final AlertDialog dialog = new AlertDialog.Builder(LoginActivity.this, R.style.AlertDialogTheme).setView(customView)
                .setTitle(R.string.what_name_want)
                .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        // OK is disabled for whitespace-only text, so this branch gets a name with
                        // a visible character, untrimmed: " Sam " is posted as is.
                        if(editText.getText() != null && editText.getText().length() > 0) {
                            final String nameValue = editText.getText().toString();
                            updateUserName(nameValue);
                        } else {
                            // Cancel and empty text both skip the post and go straight to
                            // MainActivity.
                            startMainActivity(true);
                        }

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        startMainActivity(true);

                    }
                })
                .setCancelable(false)
                .show();
        // Forces the soft keyboard open; both buttons hide it again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        // getButton returns a button only after show(), so this must follow it. OK stays disabled
        // until the text, prefilled or typed, holds a non-whitespace character.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(editText.getText().toString().trim()));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Applies the same non-whitespace rule after every edit.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setEnabled(editText.getText() != null && !TextUtils.isEmpty(editText.getText()) && !TextUtils.isEmpty(editText.getText().toString().trim()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Also reads the prompt aloud through Speech.
        speech.speakPlayingTrack(getApplicationContext().getString(R.string.what_name_want), false);
    }

    private void updateUserName(final String userName) {
        // The request is keyed by the random device ID and runs asynchronously; on Android,
        // Retrofit delivers the callbacks on the main thread, so they can start activities.
        Api.getJoyClient(getApplicationContext())
                .postUserName(appSharedPrefs.getRandomDeviceId(),
                        userName).enqueue(new Callback<ResponseBody>() {
            // Retrofit calls this for any HTTP response, error codes included, so the name is
            // saved locally only when the server accepted it. A failed request still moves on to
            // MainActivity.
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful())
                    appSharedPrefs.saveMelodyUserName(userName);
                startMainActivity(true);

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // On a network error the name is not saved, but the flow still continues.
                startMainActivity(true);
            }
        });

    }
}
