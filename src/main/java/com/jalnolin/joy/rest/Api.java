/*
 * Builds and caches the HTTP stack. One OkHttpClient and one ClientConfig are created lazily and
 * shared by the service clients, and each client is also created once, on first request.
 * buildAdapter turns a service interface into a Retrofit proxy with Gson conversion, optionally on
 * a derived client that carries extra interceptors. The getters keep whatever instance they built
 * first, so context arguments on later calls have no effect.
 */
package com.jalnolin.joy.rest;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalnolin.joy.configrations.ClientConfig;
import com.jalnolin.joy.configrations.Urls;
import com.jalnolin.joy.prefs.AppSharedPrefs;

import java.util.Iterator;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Api {
    private final static String TAG = Api.class.getName();
    private static OkHttpClient client = null;
    private static ClientConfig config = null;
    private static JoyResourceClient joyClient = null;
    private static SpotifyResourceClient spotifyResourceClient = null;
    private static SpotifyAuthResourceClient spotifyAuthResourceClient = null;
    private static IHeartResource iHeartResource = null;

    /**
     * Retrofit requires a base URL that has a path to end with "/", and it throws on an invalid
     * one.
     */
    public static <T> T buildAdapter(OkHttpClient client, Gson gson, Class<T> serviceClass, String baseUrl) {
        Retrofit adapter = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        return adapter.create(serviceClass);
    }

    /**
     * Takes out only the first HttpLoggingInterceptor among the builder's application interceptors
     * and returns it, or null if there is none.
     */
    private static HttpLoggingInterceptor removeLoggingInterceptor(OkHttpClient.Builder builder) {
        Iterator<Interceptor> interceptorIterator = builder.interceptors().iterator();
        while (interceptorIterator.hasNext()) {
            Interceptor interceptor = interceptorIterator.next();
            if (interceptor instanceof HttpLoggingInterceptor) {
                interceptorIterator.remove();
                return (HttpLoggingInterceptor) interceptor;
            }
        }
        return null;
    }

    /**
     * The logging interceptor is removed and re-added after the extra ones so that it runs last
     * and logs the request as they leave it; null entries are skipped. With no extra interceptors
     * the shared client is used unchanged; otherwise a client derived from it is built for this
     * adapter alone.
     */
    public static <T> T buildAdapter(OkHttpClient okClient, Gson gson, Class<T> serviceClass, String baseUrl, Interceptor... interceptors) {
        if (interceptors != null && interceptors.length > 0) {
            OkHttpClient.Builder adapterClient = okClient.newBuilder();
            HttpLoggingInterceptor loggingInterceptor = removeLoggingInterceptor(adapterClient);
            for (Interceptor interceptor : interceptors) {
                if (interceptor != null) {
                    adapterClient.addInterceptor(interceptor);
                }
            }
            if (loggingInterceptor != null) {
                adapterClient.addInterceptor(loggingInterceptor);
            }
            okClient = adapterClient.build();
        }
        return buildAdapter(okClient, gson, serviceClass, baseUrl);
    }

    public static OkHttpClient getOkHttpClient() {
        if (client == null) {
            client = ClientConfig.createOkHttpClient();
        }
        return client;
    }

    /**
     * The Gson held here pretty-prints and is shared by every client built from this config.
     */
    public static ClientConfig getClientConfig() {
        if (config == null) {
            Gson gson = new GsonBuilder()
                    .setPrettyPrinting()
                    .create();
            config = new ClientConfig(gson, getOkHttpClient());
        }
        return config;
    }

    public static JoyResourceClient getJoyClient(Context context) {
        if (joyClient == null)
            joyClient = new JoyResourceClient(getClientConfig(), context);
        return joyClient;
    }

    /**
     * The AppSharedPrefs is bound to the context given on the first call only.
     */
    public static SpotifyResourceClient getSpotifyClient(Context context) {
        if (spotifyResourceClient == null) {
            AppSharedPrefs appSharedPrefs = new AppSharedPrefs(context);
            spotifyResourceClient = new SpotifyResourceClient(getClientConfig(), appSharedPrefs);
        }
        return spotifyResourceClient;
    }

    public static SpotifyAuthResourceClient getSpotifyAuthClient() {
        if (spotifyAuthResourceClient == null) {
            spotifyAuthResourceClient = new SpotifyAuthResourceClient(getClientConfig());
        }
        return spotifyAuthResourceClient;
    }

    /**
     * Unlike the other clients, this one is built directly with a fresh Gson and no extra
     * interceptors.
     */
    public static IHeartResource getIHeartClientResource() {
        if (iHeartResource == null) {
            iHeartResource = buildAdapter(getOkHttpClient(), new GsonBuilder().setPrettyPrinting().create(), IHeartResource.class, Urls.IHEART.getUrl());
        }
        return iHeartResource;
    }
}
