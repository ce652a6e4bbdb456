package com.jalnolin.joy.rest;

import com.jalnolin.joy.configrations.ClientConfig;
import com.jalnolin.joy.configrations.Urls;
import com.jalnolin.joy.model.SpotifyUserProfile;
import com.jalnolin.joy.prefs.AppSharedPrefs;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;

/**
 * Spotify Web API, authorized with the access token stored in the preferences at call time.
 */
public class SpotifyResourceClient {
    private SpotifyResource spotifyResource;
    private AppSharedPrefs appSharedPrefs;

    public SpotifyResourceClient(ClientConfig clientConfig, AppSharedPrefs appSharedPrefs) {
        this.appSharedPrefs = appSharedPrefs;
        spotifyResource = Api.buildAdapter(clientConfig.getOkHttpClient(), clientConfig.getGson(), SpotifyResource.class, Urls.SPOTIFY_API.getUrl());
    }

    public Call<SpotifyUserProfile> getUserProfile() {
        return spotifyResource.getUserProfile("Bearer " + appSharedPrefs.getSpotifyAccessToken());
    }

    private interface SpotifyResource {
        @GET("me")
        Call<SpotifyUserProfile> getUserProfile(@Header("Authorization") String authorization);
    }
}
