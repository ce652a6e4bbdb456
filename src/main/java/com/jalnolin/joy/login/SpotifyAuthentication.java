package com.jalnolin.joy.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.jalnolin.joy.listeners.OnComplete;
import com.jalnolin.joy.listeners.SpotifyAuthenticationListener;
import com.jalnolin.joy.log.Log;
import com.jalnolin.joy.model.FirebaseHelper;
import com.jalnolin.joy.model.SpotifyUserProfile;
import com.jalnolin.joy.prefs.AppSharedPrefs;
import com.jalnolin.joy.rest.Api;
import com.jalnolin.joy.rest.SpotifyAuthResourceClient.SpotifyToken;
import com.spotify.sdk.android.auth.AuthorizationClient;
import com.spotify.sdk.android.auth.AuthorizationRequest;
import com.spotify.sdk.android.auth.AuthorizationResponse;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Links the Spotify account: the authorization code from the Spotify login is swapped for access
 * and refresh tokens, the profile is fetched and stored, and the Joy API is given the token.
 * Results go to the listener set by setData. destroy drops the shared instance, so the next
 * getInstance starts a fresh one while holders of the old one can still finish with it.
 */
public class SpotifyAuthentication {
    private static final String TAG = SpotifyAuthentication.class.getName();
    public static final int REQUEST_CODE = 1337;
    public static final String CLIENT_ID = "YOUR_SPOTIFY_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_SPOTIFY_CLIENT_SECRET";
    public static final String REDIRECT_URI = "melody-login://callback";
    private static final String[] SCOPES = {"user-read-private", "user-read-email", "streaming"};

    private static SpotifyAuthentication instance;

    private SpotifyAuthenticationListener listener;
    private Context context;
    private AppSharedPrefs appSharedPrefs;
    private boolean isOnBoarding;
    // The last profile seen; it outlives logout so a support email can still name the account.
    private SpotifyUserProfile spotifyUserProfile;

    public static SpotifyAuthentication getInstance() {
        if (instance == null) {
            instance = new SpotifyAuthentication();
        }
        return instance;
    }

    /**
     * The activity must implement SpotifyAuthenticationListener.
     */
    public void setData(Activity activity, boolean isOnBoarding) {
        this.listener = (SpotifyAuthenticationListener) activity;
        this.isOnBoarding = isOnBoarding;
        setContext(activity);
        spotifyUserProfile = appSharedPrefs.getSpotifyProfile();
    }

    private void setContext(Context context) {
        this.context = context.getApplicationContext();
        appSharedPrefs = new AppSharedPrefs(this.context);
    }

    /**
     * Opens the Spotify login asking for an authorization code. loginDirectly shows the login
     * dialog even when Spotify would reuse the signed-in account.
     */
    public void login(Activity activity, boolean loginDirectly) {
        setContext(activity);
        FirebaseHelper.getInstance().loggedInWithSpotify(context, null,
                isOnBoarding ? FirebaseHelper.Event.ONBOARD_LOGIN_START : FirebaseHelper.Event.PREF_LOGIN_START);
        AuthorizationRequest request = new AuthorizationRequest.Builder(CLIENT_ID, AuthorizationResponse.Type.CODE, REDIRECT_URI)
                .setScopes(SCOPES)
                .setShowDialog(loginDirectly)
                .build();
        AuthorizationClient.openLoginActivity(activity, REQUEST_CODE, request);
    }

    /**
     * Results of other requests are ignored. A cancelled login comes back as an empty response.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        AuthorizationResponse response = AuthorizationClient.getResponse(resultCode, intent);
        switch (response.getType()) {
            case CODE:
                swapCode(response.getCode());
                break;
            case ERROR:
                Log.e(TAG, "Spotify authorization error: " + response.getError());
                listener.onFailure("Spotify login failed: " + response.getError());
                break;
            default:
                listener.onFailure("Spotify login cancelled");
        }
    }

    private void swapCode(String code) {
        Api.getSpotifyAuthClient().getToken(code, REDIRECT_URI, CLIENT_ID, CLIENT_SECRET).enqueue(new Callback<SpotifyToken>() {
            @Override
            public void onResponse(Call<SpotifyToken> call, Response<SpotifyToken> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    listener.onFailure("Spotify login failed (" + response.code() + ")");
                    return;
                }
                appSharedPrefs.setSpotifyAccessToken(response.body().getAccessToken(), response.body().getExpiresIn());
                appSharedPrefs.setSpotifyRefreshToken(response.body().getRefreshToken());
                fetchProfile();
            }

            @Override
            public void onFailure(Call<SpotifyToken> call, Throwable t) {
                listener.onFailure("Spotify login failed: " + t.getMessage());
            }
        });
    }

    /**
     * The login counts once the profile is stored; a free account is still marked and the
     * listener decides what to do with it (see userHasSupportedSpotifyProduct).
     */
    private void fetchProfile() {
        refreshSpotifyInfo(context, new OnComplete<SpotifyUserProfile>() {
            @Override
            public void success(SpotifyUserProfile profile) {
                spotifyUserProfile = profile;
                appSharedPrefs.setSpotifyLoggedIn(true);
                FirebaseHelper.getInstance().loggedInWithSpotify(context, profile.getUserId(),
                        isOnBoarding ? FirebaseHelper.Event.ONBOARD_LOGIN_COMPLETED : FirebaseHelper.Event.PREF_LOGIN_COMPLETED);
                Api.getJoyClient(context).authenticateToJoyServer().enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        Log.d(TAG, "Joy server authentication: " + response.code());
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.e(TAG, "Joy server authentication failed: " + t.getMessage());
                    }
                });
                listener.onSuccess();
            }

            @Override
            public void failure(Throwable error) {
                listener.onFailure("Spotify profile failed: " + error.getMessage());
            }
        });
    }

    /**
     * Reads the stored profile: true for the premium and unlimited products.
     */
    public boolean userHasSupportedSpotifyProduct() {
        SpotifyUserProfile profile = appSharedPrefs.getSpotifyProfile();
        return profile != null && (SpotifyAuthenticationListener.PREMIUM.equalsIgnoreCase(profile.getProductType())
                || SpotifyAuthenticationListener.UNLIMITED.equalsIgnoreCase(profile.getProductType()));
    }

    public SpotifyUserProfile getSpotifyUserProfile() {
        return spotifyUserProfile;
    }

    /**
     * Only when logged in and the stored token has expired: the refresh token buys a new access
     * token, which is stored and handed to onComplete.
     */
    public void refreshTokenIfNeeded(final OnComplete<String> onComplete) {
        if (!appSharedPrefs.isSpotifyLoggedIn() || appSharedPrefs.getSpotifyTokenExpireTime() > System.currentTimeMillis()) {
            return;
        }
        Api.getSpotifyAuthClient().refreshToken(appSharedPrefs.getSpotifyRefreshToken(), CLIENT_ID, CLIENT_SECRET).enqueue(new Callback<SpotifyToken>() {
            @Override
            public void onResponse(Call<SpotifyToken> call, Response<SpotifyToken> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    onComplete.failure(new IOException("Spotify token refresh failed (" + response.code() + ")"));
                    return;
                }
                SpotifyToken token = response.body();
                appSharedPrefs.setSpotifyAccessToken(token.getAccessToken(), token.getExpiresIn());
                if (token.getRefreshToken() != null) {
                    appSharedPrefs.setSpotifyRefreshToken(token.getRefreshToken());
                }
                onComplete.success(token.getAccessToken());
            }

            @Override
            public void onFailure(Call<SpotifyToken> call, Throwable t) {
                onComplete.failure(t);
            }
        });
    }

    /**
     * Fetches the profile with the stored token and saves it as JSON. onComplete may be null.
     */
    public static void refreshSpotifyInfo(final Context context, final OnComplete<SpotifyUserProfile> onComplete) {
        Api.getSpotifyClient(context).getUserProfile().enqueue(new Callback<SpotifyUserProfile>() {
            @Override
            public void onResponse(Call<SpotifyUserProfile> call, Response<SpotifyUserProfile> response) {
                if (response.isSuccessful() && response.body() != null) {
                    new AppSharedPrefs(context).saveSpotifyInformation(new Gson().toJson(response.body()));
                    if (onComplete != null) {
                        onComplete.success(response.body());
                    }
                } else if (onComplete != null) {
                    onComplete.failure(new IOException("Spotify profile request failed (" + response.code() + ")"));
                }
            }

            @Override
            public void onFailure(Call<SpotifyUserProfile> call, Throwable t) {
                Log.e(TAG, "Spotify profile request failed: " + t.getMessage());
                if (onComplete != null) {
                    onComplete.failure(t);
                }
            }
        });
    }

    /**
     * Clears the tokens and the stored profile, the login cookies and the Joy API session. The
     * logout event carries the user id read before clearing.
     */
    public void logout(Context context) {
        setContext(context);
        SpotifyUserProfile profile = appSharedPrefs.getSpotifyProfile();
        appSharedPrefs.clearSpotifyValues();
        appSharedPrefs.saveSpotifyInformation(null);
        AuthorizationClient.clearCookies(this.context);
        Api.getJoyClient(this.context).logoutService("spotify").enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
        FirebaseHelper.getInstance().loggedOutWithSpotify(this.context, profile == null ? null : profile.getUserId());
    }

    public void destroy() {
        if (instance == this) {
            instance = null;
        }
    }
}
