/*
 * Builds a Retrofit interface on the Spotify accounts base URL, using the shared OkHttpClient and
 * Gson, and wraps its two form-encoded POSTs. Each public method fixes grant_type, so callers pass
 * only the remaining fields. Calls come back unexecuted, and SpotifyAuthentication enqueues both.
 */
package com.jalnolin.joy.rest;

import com.google.gson.annotations.SerializedName;
import com.jalnolin.joy.configrations.ClientConfig;
import com.jalnolin.joy.configrations.Urls;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Spotify accounts service: swaps an authorization code for tokens and refreshes the access token.
 */
public class SpotifyAuthResourceClient {
    private SpotifyAuthResource spotifyAuthResource;

    public SpotifyAuthResourceClient(ClientConfig clientConfig) {
        // Urls.getUrl reads the server setting once, here, so changing it later does not move a
        // client that already exists.
        spotifyAuthResource = Api.buildAdapter(clientConfig.getOkHttpClient(), clientConfig.getGson(), SpotifyAuthResource.class, Urls.SPOTIFY_ACCOUNTS.getUrl());
    }

    public Call<SpotifyToken> getToken(String code, String redirectUri, String clientId, String clientSecret) {
        // The redirect URI must match the one used for the login request, which is why
        // SpotifyAuthentication passes REDIRECT_URI in both places.
        return spotifyAuthResource.getToken("authorization_code", code, redirectUri, clientId, clientSecret);
    }

    public Call<SpotifyToken> refreshToken(String refreshToken, String clientId, String clientSecret) {
        // The client credentials go in the form body, not in an Authorization header.
        return spotifyAuthResource.refreshToken("refresh_token", refreshToken, clientId, clientSecret);
    }

    /**
     * expires_in is in seconds. A refresh may leave refresh_token out, and the old one stays valid.
     */
    public static class SpotifyToken {
        @SerializedName("access_token")
        private String accessToken;
        /**
         * A primitive long, so a reply without expires_in leaves it at 0.
         */
        @SerializedName("expires_in")
        private long expiresIn;
        /**
         * This field is null when the reply omits it, which is why refreshTokenIfNeeded stores it
         * only when present.
         */
        @SerializedName("refresh_token")
        private String refreshToken;

        public String getAccessToken() {
            return accessToken;
        }

        public long getExpiresIn() {
            return expiresIn;
        }

        public String getRefreshToken() {
            return refreshToken;
        }
    }

    /**
     * Both methods post to the same path; only the form fields differ.
     */
    private interface SpotifyAuthResource {
        @FormUrlEncoded
        @POST("api/token")
        Call<SpotifyToken> getToken(
                @Field("grant_type") String grantType,
                @Field("code") String code,
                @Field("redirect_uri") String redirectUri,
                @Field("client_id") String clientId,
                @Field("client_secret") String clientSecret);

        @FormUrlEncoded
        @POST("api/token")
        Call<SpotifyToken> refreshToken(
                @Field("grant_type") String grantType,
                @Field("refresh_token") String refreshToken,
                @Field("client_id") String clientId,
                @Field("client_secret") String clientSecret);
    }
}
