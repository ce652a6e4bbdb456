// Stand-in for the Spotify Android player SDK (com.spotify.sdk:spotify-player), which no registry
// here serves: hands out the player, one per owner, and destroys it.
package com.spotify.sdk.android.player;

import java.util.HashMap;
import java.util.Map;

public final class Spotify {
    private static final Map<Object, SpotifyPlayer> players = new HashMap<>();

    private Spotify() {
    }

    /**
     * Creates the owner's player (shutting down one it had) and returns it at once; the observer
     * hears onInitialized on the main looper, and then the player logs in with the config's token.
     */
    public static synchronized SpotifyPlayer getPlayer(Config config, Object owner, SpotifyPlayer.InitializationObserver observer) {
        SpotifyPlayer old = players.get(owner);
        if (old != null) {
            old.shutdown();
        }
        SpotifyPlayer player = new SpotifyPlayer(config);
        players.put(owner, player);
        player.initialize(observer);
        return player;
    }

    public static synchronized void destroyPlayer(Object owner) {
        SpotifyPlayer player = players.remove(owner);
        if (player != null) {
            player.shutdown();
        }
    }
}
