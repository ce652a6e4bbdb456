/*
 * Notified when a player starts playing or pauses.
 */
package com.jalnolin.joy.listeners;

public interface PlayerStatusListener {
  void onPlayerPlayed();

  void onPlayerPaused();
}
