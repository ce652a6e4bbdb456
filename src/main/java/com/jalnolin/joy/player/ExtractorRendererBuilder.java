/*
 * Keeps a context, a user agent and a URI, and sets them as the MediaPlayer's data source when
 * StreamPlayer calls buildRenderers. It neither prepares nor starts the player.
 */
package com.jalnolin.joy.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.Collections;

/**
 * A plain audio stream (MP3, AAC and the like), requested with the app's user agent.
 */
public class ExtractorRendererBuilder implements StreamPlayer.RendererBuilder {
    private final Context context;
    private final String userAgent;
    private final Uri uri;

    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
    }

    @Override
    public void buildRenderers(MediaPlayer mediaPlayer) throws IOException {
        // The user agent travels as a request header through the headers map. An IOException is
        // left for StreamPlayer.prepare to catch and log.
        mediaPlayer.setDataSource(context, uri, Collections.singletonMap("User-Agent", userAgent));
    }
}
