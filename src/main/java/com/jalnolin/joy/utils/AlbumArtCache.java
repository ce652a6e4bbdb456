package com.jalnolin.joy.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.jalnolin.joy.log.Log;
import com.jalnolin.joy.rest.Api;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Album art for the notification and the media session, kept in memory by URL.
 */
public class AlbumArtCache {
    private static final String TAG = AlbumArtCache.class.getName();
    private static final int MAX_ART_SIZE = 800;
    private static final int MAX_CACHE_BYTES = 12 * 1024 * 1024;
    private static final AlbumArtCache instance = new AlbumArtCache();

    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(MAX_CACHE_BYTES) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static AlbumArtCache getInstance() {
        return instance;
    }

    /**
     * The cached art for the URL, or null when it has not been fetched.
     */
    public Bitmap getBigImage(String artUrl) {
        return cache.get(artUrl);
    }

    /**
     * Answers at once from the cache; otherwise downloads the image on a background thread, caches
     * it (scaled down to at most MAX_ART_SIZE a side) and calls the listener on the main thread. A
     * failed download is only logged.
     */
    public void fetch(final String artUrl, final FetchListener listener) {
        Bitmap cached = cache.get(artUrl);
        if (cached != null) {
            listener.onFetched(artUrl, cached);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Response response = Api.getOkHttpClient().newCall(new Request.Builder().url(artUrl).build()).execute()) {
                    Bitmap bitmap = response.isSuccessful() ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
                    if (bitmap == null) {
                        Log.w(TAG, "No album art at " + artUrl);
                        return;
                    }
                    float scale = Math.min(1f, (float) MAX_ART_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
                    if (scale < 1f) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
                    }
                    cache.put(artUrl, bitmap);
                    final Bitmap art = bitmap;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFetched(artUrl, art);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "Album art fetch failed: " + artUrl, e);
                }
            }
        }).start();
    }

    public interface FetchListener {
        void onFetched(String artUrl, Bitmap bitmap);
    }
}
