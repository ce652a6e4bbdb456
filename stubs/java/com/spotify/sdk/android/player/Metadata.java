// Stand-in for the Spotify Android player SDK (com.spotify.sdk:spotify-player), which no registry
// here serves: what the player has loaded, here the current track's URI.
package com.spotify.sdk.android.player;

public class Metadata {
    public final Track currentTrack;

    Metadata(Track currentTrack) {
        this.currentTrack = currentTrack;
    }

    public static class Track {
        public final String uri;

        Track(String uri) {
            this.uri = uri;
        }
    }
}
