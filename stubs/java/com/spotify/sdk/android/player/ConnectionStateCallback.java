// Stand-in for the Spotify Android player SDK (com.spotify.sdk:spotify-player), which no registry
// here serves: the login and connection callback.
package com.spotify.sdk.android.player;

public interface ConnectionStateCallback {
    void onLoggedIn();

    void onLoggedOut();

    void onLoginFailed(int error);

    void onTemporaryError();

    void onConnectionMessage(String message);
}
