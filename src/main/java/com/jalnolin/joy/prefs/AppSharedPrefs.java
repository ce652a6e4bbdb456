/*
 * Stores the app's settings, device identity and per-service login state in one private
 * SharedPreferences file, with a typed getter and setter for each key. Most setters go through
 * persist, which commits synchronously and accepts only boolean, string, int and long values,
 * while the clear and empty-value paths remove keys with an asynchronous apply. Each getter
 * supplies its own default, so a missing key reads as "", null, false or 0 depending on the
 * method. Reading the profile can call SpotifyAuthentication.refreshSpotifyInfo, which is why the
 * Context is kept.
 */
package com.jalnolin.joy.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.jalnolin.joy.log.Log;
import com.jalnolin.joy.login.SpotifyAuthentication;
import com.jalnolin.joy.model.SpotifyUserProfile;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class AppSharedPrefs {
    private static final String TAG = AppSharedPrefs.class.getSimpleName();

    private SharedPreferences sharedPreferences;
    private Context context;

    public AppSharedPrefs(Context context) {
        this.context = context;
        // Every method's keys live in this one file, opened in private mode, so instances built on
        // the same context read and write the same data.
        sharedPreferences = context.getSharedPreferences("view_intro", Context.MODE_PRIVATE);
    }

    /**
     * setDefaultMusicService stores these as the lowercase strings "spotify" and "iheart", not as
     * the enum names.
     */
    public enum MusicService {
        SPOTIFY, IHEART
    }

    private static final String MELODY_USER_NAME = "melody_user_name";
    private static final String MELODY_USER_IMAGE = "melody_image_url";
    private static final String SPOTIFY_ACCESS_TOKEN = "spotify_access_token";
    private static final String SPOTIFY_TOKEN_EXPIRE_TIME = "spotify_token_expire_time";
    private static final String SPOTIFY_REFRESH_TOKEN = "spotify_refresh_token";
    private static final String SPOTIFY_USER_INFO = "spotify_info";
    private static final String GOOGLE_SPEECH_FAILED = "google_speech_failed";
    private static final String RECOMMEND_FULL_VOICE = "recommend_full_voice";

    /**
     * Overwrites any existing "device_id" with a fresh random UUID; getRandomDeviceId calls this
     * only when none is stored, so a direct call changes the device identity sent with later
     * requests.
     */
    public String generateRandomDeviceId() {
        String udid = UUID.randomUUID().toString();
        persist("device_id", udid);
        return udid;
    }

    public String getStationId() {
        return sharedPreferences.getString("station_id", "");
    }

    /**
     * An empty or null id removes the key instead of storing "", so getStationId then falls back
     * to its "" default.
     */
    public void setStationId(String stationId) {
        if (TextUtils.isEmpty(stationId)) {
            sharedPreferences.edit().remove("station_id").apply();
        } else {
            persist("station_id", stationId);
        }
    }

    public String getDeviceModel() {
        return sharedPreferences.getString("deviceModel", "");
    }

    public void setDeviceModel(String deviceModel) {
        persist("deviceModel", deviceModel);
    }

    public String getDeviceName() {
        return sharedPreferences.getString("deviceName", "");
    }

    public void setDeviceName(String deviceName) {
        persist("deviceName", deviceName);
    }

    public String getIheartUserName() {
        return sharedPreferences.getString("iheart_user_name", "");
    }

    public void setFirstSearchDone() {
        persist("first_search", true);
    }

    public boolean isFirstSearchDone() {
        return sharedPreferences.getBoolean("first_search", false);
    }

    public void setFirstPlayDone() {
        persist("first_play", true);
    }

    public boolean isFirstPlayDone() {
        return sharedPreferences.getBoolean("first_play", false);
    }

    public void setIheartUserName(String iHeartUserName) {
        persist("iheart_user_name", iHeartUserName);
    }

    public String getIheartSessionID() {
        return sharedPreferences.getString("session_id", "");
    }

    public boolean setIheartSessionID(String sessionID) {
        return persist("session_id", sessionID);
    }

    public String getIheartProfileID() {
        return sharedPreferences.getString("profile_id", "");
    }

    public boolean setIheartProfileID(String profileID) {
        return persist("profile_id", profileID);
    }

    public String getIheartUserEmail() {
        return sharedPreferences.getString("email_id", "");
    }

    public boolean setIheartUserEmail(String emailID) {
        return persist("email_id", emailID);
    }

    /**
     * Creates the id lazily on first read: a missing or empty value triggers generation, and the
     * second read picks up the value persist just stored.
     */
    public String getRandomDeviceId() {
        if (TextUtils.isEmpty(sharedPreferences.getString("device_id", null))) {
            generateRandomDeviceId();
        }
        return sharedPreferences.getString("device_id", null);
    }

    public String getPlayerKey() {
        return sharedPreferences.getString("playerKey", null);
    }

    /**
     * Empty input removes the key, so getPlayerKey then returns null rather than "".
     */
    public void setPlayerKey(String playerKey) {
        if (TextUtils.isEmpty(playerKey)) {
            sharedPreferences.edit().remove("playerKey").apply();
        } else {
            persist("playerKey", playerKey);
        }
    }

    public boolean getAppLaunchLoginScreen() {
        return sharedPreferences.getBoolean("appLaunch", false);
    }

    public void setAppLaunchLoginScreen(boolean appLaunch) {
        persist("appLaunch", appLaunch);
    }

    /**
     * Returns 0 when no count has been stored yet.
     */
    public int getHourlyRemainingSkips() {
        return sharedPreferences.getInt("hourly_remaining_skips", 0);
    }

    public void setHourlyRemainingSkips(int hoursRemainingSkip) {
        persist("hourly_remaining_skips", hoursRemainingSkip);
    }

    public void setViewIntroGotIt() {
        persist("is_view_intro_got", true);
    }

    public boolean getIsViewIntroGot() {
        return sharedPreferences.getBoolean("is_view_intro_got", false);
    }

    public String getContentId() {
        return sharedPreferences.getString("contentId", "");
    }

    public void setContentId(String contentId) {
        persist("contentId", contentId);
    }

    public String getConnectedBluetoothDeviceModel() {
        return sharedPreferences.getString("connectedBluetoothDeviceModel", "");
    }


    public void setConnectedBluetoothDeviceModel(String connectedBluetoothDeviceModel) {
        persist("connectedBluetoothDeviceModel", connectedBluetoothDeviceModel);
    }

    public void setRepeatSong(boolean repeatSong) {
        persist("is_repeat_song", repeatSong);
    }

    public boolean isSongRepeatEnabled() {
        return sharedPreferences.getBoolean("is_repeat_song", false);
    }

    public boolean isShuffleEnabled() {
        return sharedPreferences.getBoolean("is_shuffle_enabled", false);
    }

    public void setShuffleEnabled(boolean isEnabled) {
        persist("is_shuffle_enabled", isEnabled);
    }

    public void setSpotifyAccessToken(String spotifyAccessToken, long tokenExpireTime) {
        Log.d(TAG, "Saving Spotify token that expires at " + String.valueOf(tokenExpireTime));
        // tokenExpireTime is in seconds; store the absolute expiry time in milliseconds
        long expiresAt = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(tokenExpireTime);

        // The token and its expiry are written by two separate commits, not one atomic edit.
        persist(SPOTIFY_ACCESS_TOKEN, spotifyAccessToken);
        persist(SPOTIFY_TOKEN_EXPIRE_TIME, expiresAt);
    }

    public String getSpotifyAccessToken() {
        return sharedPreferences.getString(SPOTIFY_ACCESS_TOKEN, null);
    }

    /**
     * Returns 0 when no token has been saved; callers compare this absolute millisecond time with
     * System.currentTimeMillis().
     */
    public long getSpotifyTokenExpireTime() {
        return sharedPreferences.getLong(SPOTIFY_TOKEN_EXPIRE_TIME, 0);
    }

    /**
     * Any stored value other than exactly "spotify", including an unset key, maps to IHEART.
     */
    public MusicService getDefaultMusicService() {
        String musicService = sharedPreferences.getString("default_music_service", "iheart");
        return musicService.equals("spotify") ? MusicService.SPOTIFY : MusicService.IHEART;
    }

    public void setDefaultMusicService(MusicService musicService) {
        String value = "iheart";
        if (musicService == MusicService.SPOTIFY)
            value = "spotify";
        persist("default_music_service", value);
    }

    public String getSpotifyRefreshToken() {
        return sharedPreferences.getString(SPOTIFY_REFRESH_TOKEN, null);
    }

    public void setSpotifyRefreshToken(String spotifyRefreshToken) {
        persist(SPOTIFY_REFRESH_TOKEN, spotifyRefreshToken);
    }

    public boolean isSpotifyLoggedIn() {
        return sharedPreferences.getBoolean("spotify_logged_in", false);
    }

    public void setSpotifyLoggedIn(boolean isSpotifyLoggedIn) {
        persist("spotify_logged_in", isSpotifyLoggedIn);
    }

    /**
     * The logged-out flag is committed first; then the token, expiry and refresh token are removed
     * together in one asynchronous apply.
     */
    public void clearSpotifyValues() {
        setSpotifyLoggedIn(false);
        sharedPreferences.edit().remove(SPOTIFY_ACCESS_TOKEN).remove(SPOTIFY_TOKEN_EXPIRE_TIME).remove(SPOTIFY_REFRESH_TOKEN).apply();
    }

    public void setRecordAudioPermissionExplained(boolean asked) {
        persist("record_audio_permission_explained", asked);
    }

    public boolean recordAudioPermissionExplained() {
        return sharedPreferences.getBoolean("record_audio_permission_explained", false);
    }

    /**
     * Empty or null JSON removes the key, which sends getSpotifyProfile to its logged-in fallback
     * branch.
     */
    public void saveSpotifyInformation(String jsonString) {
        if (!TextUtils.isEmpty(jsonString)) {
            persist(SPOTIFY_USER_INFO, jsonString);
        } else {
            sharedPreferences.edit().remove(SPOTIFY_USER_INFO).apply();
        }
    }

    /**
     * Stored JSON takes priority and is parsed with Gson. With no JSON but the logged-in flag set,
     * it calls refreshSpotifyInfo and then builds a profile from the separate "spotify_user_id",
     * "spotify_email" and "spotify_product_type" keys, any of which may be null. Otherwise it
     * returns null.
     */
    public SpotifyUserProfile getSpotifyProfile() {
        String userInfo = sharedPreferences.getString(SPOTIFY_USER_INFO, null);
        SpotifyUserProfile profile = null;
        if (!TextUtils.isEmpty(userInfo)) {
            profile = new Gson().fromJson(userInfo, SpotifyUserProfile.class);
        } else if (isSpotifyLoggedIn()) {
            SpotifyAuthentication.refreshSpotifyInfo(context, null);
            // Rebuild the profile from the individually stored fields
            profile = new SpotifyUserProfile(sharedPreferences.getString("spotify_user_id", null), null, sharedPreferences.getString("spotify_email", null), null, sharedPreferences.getString("spotify_product_type", null));
        }
        return profile;
    }

    public void saveMelodyUserName(String userName) {
        persist(MELODY_USER_NAME, userName);
    }

    public void saveMelodyImage(String imageUrl) {
        persist(MELODY_USER_IMAGE, imageUrl);
    }

    public String getMelodyUserName() {
        return sharedPreferences.getString(MELODY_USER_NAME, null);
    }

    public String getMelodyUserImage() {
        return sharedPreferences.getString(MELODY_USER_IMAGE, null);
    }

    /**
     * Picks the typed put from the runtime class of value, and null is stored as the empty string.
     * Any other class, such as Float or a Set, throws RuntimeException before anything is written.
     * The lock is this instance only, so it orders calls made through one AppSharedPrefs object,
     * and the result is commit's success flag.
     */
    @SuppressLint("ApplySharedPref")
    private synchronized boolean persist(String key, Object value) {
        Log.i(TAG, "Setting preference " + key);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (value == null) {
            value = "";
        }
        Class valType = value.getClass();
        if (valType == Boolean.class) {
            editor.putBoolean(key, (Boolean) value);
        } else if (valType == String.class) {
            editor.putString(key, (String) value);
        } else if (valType == Integer.class) {
            editor.putInt(key, (Integer) value);
        } else if (valType == Long.class) {
            editor.putLong(key, (Long) value);
        } else {
            throw new RuntimeException("Type " + valType + "not supported for preferences");
        }

        // commit writes synchronously, so the value is available to the calls that follow
       return editor.commit();
    }

    /**
     * Sets the GOOGLE_SPEECH_FAILED flag to true; nothing in this class sets it back to false.
     */
    public void saveSpeechMode() {
        persist(GOOGLE_SPEECH_FAILED, true);
    }

    public boolean isGoogleSpeechFailed() {
        return sharedPreferences.getBoolean(GOOGLE_SPEECH_FAILED, false);
    }
}
