/*
 * Holds process-wide playback state that the media service and the notification code read: the
 * playing flag, the initialized flag and the current track. It also offers static helpers for the
 * music-stream volume and a mapping from intent source to player source. Finally, it plays a
 * looping or one-shot silent raw resource on its own handler thread. Play and stop both post their
 * work to that thread, so player changes run in order.
 */
package com.jalnolin.joy.player;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.jalnolin.joy.log.Log;
import com.jalnolin.melody.R;

import java.io.IOException;

public class PlayerManager {

    private static final String TAG = PlayerManager.class.getName();

    private boolean musicPlaying = false;

    private boolean playerInit = false;

    private CurrentTrack currentTrack;

    private MediaPlayer silentPlayer;
    private HandlerThread handlerThread;
    private Handler handler;

    /**
     * Holder-class singleton: the instance is created when getInstance first touches this class,
     * and JVM class initialisation makes sure that happens only once.
     */
    private static class PlayerLoader {
        static final PlayerManager INSTANCE = new PlayerManager();
    }

    public static PlayerManager getInstance() {
        return PlayerLoader.INSTANCE;
    }

    /**
     * Set by callers through setMusicPlaying. MediaPlayerService reads it to choose between pause
     * and play.
     */
    public boolean isMusicPlaying() {
        return musicPlaying;
    }

    /**
     * Read by the media-button logic. When false, play presses (and skip keys on generic devices)
     * become voice requests.
     */
    public boolean isPlayerInitialized() {
        return playerInit;
    }

    public void setCurrentTrack(CurrentTrack currentTrack) {
        this.currentTrack = currentTrack;
    }

    public CurrentTrack getCurrentTrack() {
        return currentTrack;
    }

    public void setMusicPlaying(boolean musicPlaying) {
        this.musicPlaying = musicPlaying;
    }

    public void setPlayerInit(boolean playerInit) {
        this.playerInit = playerInit;
    }

    /**
     * Raises the music stream three steps, showing the system volume UI each time; mediaVolumeDown
     * lowers it the same way.
     */
    public static void mediaVolumeUp(Context context) {
        AudioManager audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        for (int i = 0; i < 3; i++)
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);

    }

    public static void mediaVolumeDown(Context context) {
        AudioManager audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        for (int i = 0; i < 3; i++)
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * Jumps to the stream's maximum volume without showing the volume UI.
     */
    public static void mediaVolumeMaximum(Context context) {
        AudioManager audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
    }

    /**
     * Sets the music stream to the given index without showing UI. The value is passed straight to
     * AudioManager.
     */
    public static void mediaVolumeMinimumOrStatic(Context context, int volume) {
        AudioManager audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    public enum PlayerSource
    {
        IHEART_RADIO, IHEART_STREAMING, SPOTIFY, YOUTUBE;
    }

    /**
     * Maps a request source to a player. Null gives null, and YOUTUBE gives YOUTUBE. IHEART, API
     * or NEWS give IHEART_STREAMING when the playlist id is empty or is anything other than
     * "iheart.playlist" (case ignored). Those three sources with "iheart.playlist", and PODCAST
     * with any id, give IHEART_RADIO. Every other source gives SPOTIFY.
     */
    public static PlayerSource getMusicSource(IntentSource source, String playlistId)
    {
        if (source == null)
            return null;
        if (source == IntentSource.YOUTUBE)
            return PlayerSource.YOUTUBE;
        if ((source == IntentSource.IHEART || source == IntentSource.API || source == IntentSource.NEWS || source == IntentSource.PODCAST)
                && source != IntentSource.PODCAST
                && (TextUtils.isEmpty(playlistId) || !playlistId
                .equalsIgnoreCase("iheart.playlist"))) {
            return PlayerSource.IHEART_STREAMING;
        }

        if (source == IntentSource.IHEART || source == IntentSource.API || source == IntentSource.NEWS || source == IntentSource.PODCAST)
        {
            return PlayerSource.IHEART_RADIO;
        }

        return PlayerSource.SPOTIFY;
    }

    /**
     * Creates the worker thread and its handler on first use, and later calls reuse them, so all
     * silent-player work runs in order on one thread.
     */
    public void playSilentAudio(final Context context, final boolean loop) {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("job-thread");
            handlerThread.start();
            Looper looper = handlerThread.getLooper();
            handler = new Handler(looper);
        }

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Any earlier silent player is stopped if it is playing, then reset and
                    // released before a new one is made.
                    if (silentPlayer != null && silentPlayer.isPlaying())
                    {
                        silentPlayer.stop();
                    }

                    if (silentPlayer != null)
                    {
                        silentPlayer.reset();
                        silentPlayer.release();
                    }

                    AssetFileDescriptor afd = null;

                    try {
                        Resources res = context.getResources();
                        afd = res.openRawResourceFd(R.raw.silent);
                        if (afd != null) {
                            silentPlayer = new MediaPlayer();
                            silentPlayer.setDataSource(afd.getFileDescriptor(),
                                    afd.getStartOffset(), afd.getLength());
                            // The descriptor is closed once setDataSource has been given it;
                            // MediaPlayer does not need it open after that call returns.
                            afd.close();
                            silentPlayer.setLooping(loop);
                            // prepare is synchronous, but it runs on the worker thread, so the
                            // caller of playSilentAudio is not blocked.
                            silentPlayer.prepare();
                            silentPlayer.start();
                        }
                    } catch (IOException e) {
                        // Only IOException is caught. When loading fails, the player is not
                        // started and the log is the only trace.
                        Log.e(TAG, "silent player has an issue");
                    }
                }
            });
        }
    }

    /**
     * Does nothing if playSilentAudio was never called, because the handler only exists after that
     * first call.
     */
    public void stopSilentAudio() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (silentPlayer != null) {
                        // stop can throw on a player that never started. The catch keeps the
                        // handler thread alive, and finally releases the player and clears the
                        // reference so the next play builds a new player.
                        try {
                            silentPlayer.stop();
                        } catch (Exception e) {
                            Log.e(TAG, "fail to stop silent audio");
                        } finally {
                            silentPlayer.release();
                            silentPlayer = null;
                        }
                    }
                }
            });
        }
    }

}
