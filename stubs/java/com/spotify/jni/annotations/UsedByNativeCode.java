// Stand-in for the Spotify player SDK's com.spotify.jni.annotations.UsedByNativeCode, which no
// registry here serves: marks members that native code calls (NativeSpotifyException).
package com.spotify.jni.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface UsedByNativeCode {
}
