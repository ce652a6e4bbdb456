// Stand-in for the Spotify Android player SDK (com.spotify.sdk:spotify-player), which no registry
// here serves. A plain player that plays no audio: it initializes, logs in with the token it is
// given, and for the URI it is told to play reports track changed, play, pause and (when the
// track's time has run on the main looper's clock) track delivered, all on the main looper.
package com.spotify.sdk.android.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class SpotifyPlayer implements Player {
    /** Every track lasts this long here. */
    static final long TRACK_MS = 30_000;

    public interface InitializationObserver {
        void onInitialized(SpotifyPlayer player);

        void onError(Throwable error);
    }

    private final Config config;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ConnectionStateCallback> connectionStateCallbacks = new ArrayList<>();
    private final List<NotificationCallback> notificationCallbacks = new ArrayList<>();
    private final Runnable trackEnd = this::trackDelivered;
    private boolean loggedIn;
    private boolean playing;
    private boolean repeat;
    private String uri;
    private long positionMs;
    private long startedAt;

    SpotifyPlayer(Config config) {
        this.config = config;
    }

    void initialize(final InitializationObserver observer) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                observer.onInitialized(SpotifyPlayer.this);
                login(config.oauthToken);
            }
        });
    }

    /** Stops everything: nothing more is reported. */
    void shutdown() {
        handler.removeCallbacksAndMessages(null);
        connectionStateCallbacks.clear();
        notificationCallbacks.clear();
        playing = false;
        loggedIn = false;
    }

    public void addConnectionStateCallback(ConnectionStateCallback callback) {
        connectionStateCallbacks.add(callback);
    }

    public void addNotificationCallback(NotificationCallback callback) {
        notificationCallbacks.add(callback);
    }

    public void login(final String token) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loggedIn = !TextUtils.isEmpty(token);
                for (ConnectionStateCallback callback : new ArrayList<>(connectionStateCallbacks)) {
                    if (loggedIn) {
                        callback.onLoggedIn();
                    } else {
                        callback.onLoginFailed(Error.kSpErrorLoginBadCredentials.ordinal());
                    }
                }
            }
        });
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /** Starts uri at positionMs; the index into a context is not used here. */
    public void playUri(String uri, int index, int positionMs) {
        this.uri = uri;
        this.positionMs = positionMs;
        start();
        report(PlayerEvent.kSpPlaybackNotifyTrackChanged);
        report(PlayerEvent.kSpPlaybackNotifyPlay);
    }

    public void pause() {
        if (playing) {
            positionMs = position();
            playing = false;
            handler.removeCallbacks(trackEnd);
            report(PlayerEvent.kSpPlaybackNotifyPause);
        }
    }

    public void resume() {
        if (!playing && uri != null) {
            start();
            report(PlayerEvent.kSpPlaybackNotifyPlay);
        }
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    /** Nothing is cached here. */
    public void refreshCache() {
    }

    public PlaybackState getPlaybackState() {
        return new PlaybackState(playing, repeat, position());
    }

    private void start() {
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        handler.removeCallbacks(trackEnd);
        handler.postDelayed(trackEnd, Math.max(0, TRACK_MS - positionMs));
    }

    private long position() {
        return playing ? Math.min(TRACK_MS, positionMs + SystemClock.uptimeMillis() - startedAt) : positionMs;
    }

    /** The track has played to its end; with repeat on it starts again. */
    private void trackDelivered() {
        playing = false;
        positionMs = TRACK_MS;
        report(PlayerEvent.kSpPlaybackNotifyTrackDelivered);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (repeat) {
                    playUri(uri, 0, 0);
                }
            }
        });
    }

    private void report(final PlayerEvent event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (NotificationCallback callback : new ArrayList<>(notificationCallbacks)) {
                    callback.onPlaybackEvent(event);
                }
            }
        });
    }
}
