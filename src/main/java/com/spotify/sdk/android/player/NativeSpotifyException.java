/*
 * Unchecked exception whose message-only constructor is marked as invoked from native code.
 */
package com.spotify.sdk.android.player;

import com.spotify.jni.annotations.UsedByNativeCode;

class NativeSpotifyException extends RuntimeException {

    @UsedByNativeCode
    public NativeSpotifyException(String detailMessage) {
        super(detailMessage);
    }
}
