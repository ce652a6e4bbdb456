/*
 * Spotify authentication success and failure callbacks, plus three shared string constants.
 */
package com.jalnolin.joy.listeners;

public interface SpotifyAuthenticationListener {
  String UNLIMITED = "unlimited";
  String PREMIUM = "premium";
  String NEED_PREMIUM = "need_premium";
  void onSuccess();
  void onFailure(String errorMessage);
}
