/*
 * Carries a Gson and an OkHttpClient given by the caller and returns them unchanged. The static
 * createOkHttpClient builds a client that callers may pass in.
 */
package com.jalnolin.joy.configrations;

import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * The Gson and OkHttpClient shared by every REST client.
 */
public class ClientConfig {
    private final Gson gson;
    private final OkHttpClient okHttpClient;

    public ClientConfig(Gson gson, OkHttpClient okHttpClient) {
        this.gson = gson;
        this.okHttpClient = okHttpClient;
    }

    public Gson getGson() {
        return gson;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public static OkHttpClient createOkHttpClient() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BASIC logs only the request and response lines, not headers or bodies.
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        // Connect and read each time out after 30 seconds; the write timeout keeps OkHttp's
        // default.
        return new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(logging)
                .build();
    }
}
