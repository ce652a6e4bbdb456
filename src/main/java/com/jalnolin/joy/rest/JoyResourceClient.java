/*
 * Wraps the API at Urls.JOY. Each public method gathers the user id and access token from
 * AppSharedPrefs and returns an unexecuted Retrofit Call for the caller to run. PATH_INTERCEPTOR
 * adds the device id, OS, device name and audio output to every request's query string. The prefs
 * and the audio manager are static fields set by the constructor because the static interceptor
 * reads them, and each new instance replaces them.
 */
package com.jalnolin.joy.rest;

import android.content.Context;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.jalnolin.joy.IHeartReporting.IHeartReportingResponse;
import com.jalnolin.joy.configrations.ClientConfig;
import com.jalnolin.joy.configrations.Urls;
import com.jalnolin.joy.devices.AudioDevice;
import com.jalnolin.joy.devices.AudioDeviceManager;
import com.jalnolin.joy.devices.BluetoothDeviceResponse;
import com.jalnolin.joy.model.FirebaseHelper;
import com.jalnolin.joy.model.JoyApiResponse;
import com.jalnolin.joy.model.LoginIHeartResponse;
import com.jalnolin.joy.model.RecommendResponse;
import com.jalnolin.joy.model.SpotifyUserProfile;
import com.jalnolin.joy.prefs.AppSharedPrefs;
import com.jalnolin.joy.settings.AndroidDeviceInfo;
import com.jalnolin.melody.BuildConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class JoyResourceClient {
    private JoyResource joyResource;
    private Context context;
    private static AudioDeviceManager audioDeviceManager;
    private static AppSharedPrefs appSharedPrefs;

    public JoyResourceClient(ClientConfig clientConfig, Context context) {
        this.context = context;
        appSharedPrefs = new AppSharedPrefs(context);
        audioDeviceManager = AudioDeviceManager.sharedManager();
        // PATH_INTERCEPTOR reads the static fields assigned above each time a request runs, not at
        // build time.
        joyResource = Api.buildAdapter(clientConfig.getOkHttpClient(), clientConfig.getGson(), JoyResource.class, Urls.JOY.getUrl(), PATH_INTERCEPTOR);
    }

    public Call<JoyApiResponse> processVoiceCommand(String query, String stationId, String contentId,
                                                    String service, boolean isLocalFile, String recommendationId) {
        // Non-empty station and content ids are appended to the spoken query. For example, query
        // "play jazz", station "123" and an empty content id give "play jazz 123 ", which trim
        // turns into "play jazz 123".
        StringBuilder queryInfo = new StringBuilder(query);

        if (!TextUtils.isEmpty(stationId) || !TextUtils.isEmpty(contentId)) {
            queryInfo.append(" ");
            if (!TextUtils.isEmpty(stationId)) {
                queryInfo.append(stationId).append(" ");
            }
            if (!TextUtils.isEmpty(contentId)) {
                queryInfo.append(contentId);
            }
        }
        // Sets the label recorded as a user property: a partner name wins, a device named
        // "speaker" in any letter case becomes "Phone", and anything else, including no connected
        // device, stays "Other".
        String musicOuput = "Other";
        AudioDevice audioDevice = AudioDeviceManager.sharedManager().connectedDevice();
        if (audioDevice != null) {
            if (!TextUtils.isEmpty(audioDevice.getPartnerName())) {
                musicOuput = audioDevice.getPartnerName();
            } else if (!TextUtils.isEmpty(audioDevice.name) && audioDevice.name.equalsIgnoreCase("Speaker")) {
                musicOuput = "Phone";
            }
        }
        Map<String, String> properties = new HashMap<>();
        properties.put("output_device", musicOuput);
        FirebaseHelper.updateUserProperties(context, properties);
        // A null profile sends a null user id, and Retrofit leaves null query parameters out. When
        // isLocalFile is true, the connected device's name is sent as the input port instead of
        // "microphone".
        SpotifyUserProfile spotifyProfile = appSharedPrefs.getSpotifyProfile();
        return joyResource.processVoiceCommand(
                spotifyProfile == null ? null : spotifyProfile.getUserId(),
                queryInfo.toString().trim(),
                appSharedPrefs.getSpotifyAccessToken(),
                service,
                isLocalFile ? audioDeviceManager.connectedDevice().name : "microphone",  // the value set for audio port
                recommendationId);
    }

    public Call<JoyApiResponse> teachVoiceCommand(String term, String action) {
        // The Crashlytics key is set only in builds with enableCrashlytics, marking that a teach
        // request happened.
        if (BuildConfig.enableCrashlytics)
            Crashlytics.setBool("teach", true);
        SpotifyUserProfile spotifyProfile = appSharedPrefs.getSpotifyProfile();
        return joyResource.teachVoiceCommand(spotifyProfile == null ? null : spotifyProfile.getUserId(), appSharedPrefs.getSpotifyAccessToken(), term, action);
    }

    public Call<ResponseBody> authenticateToJoyServer() {
        // Gives the remaining token lifetime in whole seconds, clamped at 0. An expiry 90,500 ms
        // ahead gives 90, while a past or unset expiry (stored as 0) gives a negative value that
        // is sent as 0.
        int expiresInSec = (int) ((appSharedPrefs.getSpotifyTokenExpireTime() - System.currentTimeMillis()) / 1000);
        SpotifyUserProfile spotifyProfile = appSharedPrefs.getSpotifyProfile();
        return joyResource.authenticateToJoyServer(spotifyProfile == null ? null : spotifyProfile.getUserId(), appSharedPrefs.getSpotifyAccessToken(), expiresInSec > 0 ? expiresInSec : 0);
    }

    public Call<BluetoothDeviceResponse> getBluetoothDeviceConfiguration(String bluetoothName) {
        SpotifyUserProfile spotifyProfile = appSharedPrefs.getSpotifyProfile();
        return joyResource.getBluetoothDeviceConfiguration(spotifyProfile == null ? null : spotifyProfile.getUserId(), bluetoothName);
    }

    public Call<LoginIHeartResponse> getiHeartApiResponse() {
        return joyResource.getiHeartApiResponse();
    }

    public Call<IHeartReportingResponse> postIheartReportingResponse(String requestType, String activity, String playerKey, String played, String stationId, String contentId) {
        return joyResource.postIheartReportingResponse(requestType, activity, playerKey, played, stationId, contentId);
    }

    public Call<ResponseBody> reportPlayedStatus(String askId) {
        return joyResource.reportPlayedStatus(askId);
    }

    public Call<RecommendResponse> getRecommendation() {
        SpotifyUserProfile spotifyProfile = appSharedPrefs.getSpotifyProfile();
        return joyResource.getRecommendation(spotifyProfile == null ? null : spotifyProfile.getUserId(), appSharedPrefs.getSpotifyAccessToken());
    }

    public Call<ResponseBody> postUserName(String udid, String preferredName) {
        return joyResource.postPreferredName(udid, preferredName);
    }

    public Call<ResponseBody> logoutService(String service) {
        // The device id in the path comes from getRandomDeviceId, which creates one if none is
        // stored.
        return joyResource.logoutService(service, appSharedPrefs.getRandomDeviceId());
    }

    private interface JoyResource {
        @POST("s.json")
        Call<JoyApiResponse> processVoiceCommand(
                @Query("n") String spotifyUserId,
                @Query("q") String query,
                @Query("at") String authToken,
                @Query("s") String musicService,
                @Query("i") String audioInputPort,
                @Query("r") String recommendationID);

        @POST("t.json")
        Call<JoyApiResponse> teachVoiceCommand(
                @Query("n") String spotifyUserId,
                @Query("at") String authToken,
                @Query("b") String term,
                @Query("a") String action);

        @POST("at.json")
        Call<ResponseBody> authenticateToJoyServer(
                @Query("n") String spotifyUserId,
                @Query("at") String authToken,
                @Query("x") int tokenExpire);

        @POST("bluetooth_config")
        Call<BluetoothDeviceResponse> getBluetoothDeviceConfiguration(
                @Query("n") String spotifyUserId,
                @Query("bn") String bluetoothDeviceName);

        @POST("iheart/auth")
        Call<LoginIHeartResponse> getiHeartApiResponse();

        /**
         * postIheartReportingResponse passes its requestType and activity into these two path
         * segments, in that order.
         */
        @POST("report/{stationType}/{status}")
        Call<IHeartReportingResponse> postIheartReportingResponse(
                @Path("stationType") String stationType,
                @Path("status") String status,
                @Query("player_key") String playerKey,
                @Query("seconds_played") String secondsPlayed,
                @Query("station_id") String stationId,
                @Query("content_id") String contentId);

        /**
         * The leading slash makes Retrofit resolve this path from the host root, dropping any path
         * in the base URL; preferred_name below works the same way.
         */
        @POST("/{service}/{udid}/logout")
        Call<ResponseBody> logoutService(@Path("service")String service, @Path("udid") String udid);

        @POST("ask/{askId}/played")
        Call<ResponseBody> reportPlayedStatus(@Path("askId") String askId);

        @POST("recommend")
        Call<RecommendResponse> getRecommendation(@Query("n") String spotifyUserId,
                @Query("at") String accessToken);

        @POST("/device/{udid}/preferred_name")
        Call<ResponseBody> postPreferredName(@Path("udid") String udid, @Query("name") String preferredName);
    }

    /**
     * Runs for every call on this client: it rebuilds the URL with the common parameters appended
     * after the method's own, so "s.json?q=..." gains u, v, bv, w, os, d and o. The "o" value is
     * "Speaker" when the manager reports speaker output and otherwise the connected device's name,
     * which differs from the output_device rule in processVoiceCommand.
     */
    private static final Interceptor PATH_INTERCEPTOR = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request original = chain.request();
            HttpUrl originalHttpUrl = original.url();
            HttpUrl.Builder builder = originalHttpUrl.newBuilder()
                    .addQueryParameter("u", appSharedPrefs.getRandomDeviceId())
                    .addQueryParameter("v", "10")
                    .addQueryParameter("bv", AndroidDeviceInfo.BUILD_VERSION)
                    .addQueryParameter("w", "0")
                    .addQueryParameter("os", "android")
                    .addQueryParameter("d", AndroidDeviceInfo.getDeviceName())
                    .addQueryParameter("o", audioDeviceManager.isSpeakerOutput()? "Speaker" : audioDeviceManager.connectedDevice().name);

            original = original.newBuilder().url(builder.build()).build();
            return chain.proceed(original);
        }
    };
}
