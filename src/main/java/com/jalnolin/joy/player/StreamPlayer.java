package com.jalnolin.joy.player;

import android.media.MediaPlayer;

import com.jalnolin.joy.log.Log;

import java.io.IOException;

/**
 * Plays one live stream with Android's MediaPlayer. The builder sets the stream as the player's
 * data source; with playWhenReady set, playback starts as soon as preparation completes. pause and
 * start before that only change whether it will start.
 */
public class StreamPlayer {
    private static final String TAG = StreamPlayer.class.getName();

    /**
     * Sets the stream to play as the player's data source.
     */
    public interface RendererBuilder {
        void buildRenderers(MediaPlayer mediaPlayer) throws IOException;
    }

    private final RendererBuilder rendererBuilder;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private boolean playWhenReady;
    private boolean prepared;

    public StreamPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    /**
     * Prepares the stream asynchronously. A data source that can't be set or a playback error is
     * logged and the stream stays silent.
     */
    public void prepare() {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (playWhenReady) {
                    mp.start();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "Stream error: " + what + ", " + extra);
                return true;
            }
        });
        try {
            rendererBuilder.buildRenderers(mediaPlayer);
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            Log.e(TAG, "Could not prepare the stream", e);
        }
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public void pause() {
        playWhenReady = false;
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void start() {
        playWhenReady = true;
        if (prepared) {
            mediaPlayer.start();
        }
    }

    public void release() {
        prepared = false;
        mediaPlayer.release();
    }
}
