// Stand-in for the Spotify Android player SDK (com.spotify.sdk:spotify-player), which no registry
// here serves: a snapshot of the player's state.
package com.spotify.sdk.android.player;

public class PlaybackState {
    public final boolean isPlaying;
    public final boolean isRepeating;
    public final long positionMs;

    PlaybackState(boolean isPlaying, boolean isRepeating, long positionMs) {
        this.isPlaying = isPlaying;
        this.isRepeating = isRepeating;
        this.positionMs = positionMs;
    }
}
