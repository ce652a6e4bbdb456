// Stand-in for the Spotify Android player SDK (com.spotify.sdk:spotify-player), which no registry
// here serves: its error codes; the stand-in only fails a login without a token.
package com.spotify.sdk.android.player;

public enum Error {
    kSpErrorLoginBadCredentials
}
