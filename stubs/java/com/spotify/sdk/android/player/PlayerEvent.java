// Stand-in for the Spotify Android player SDK (com.spotify.sdk:spotify-player), which no registry
// here serves: the playback events the app handles.
package com.spotify.sdk.android.player;

public enum PlayerEvent {
    kSpPlaybackNotifyPlay,
    kSpPlaybackNotifyPause,
    kSpPlaybackNotifyTrackChanged,
    kSpPlaybackNotifyTrackDelivered,
    kSpPlaybackNotifyLostPermission
}
