/*
 * Operations a music player implements: playback control, repeat, refresh, status listener, skip
 * notice, source type and token login.
 */
package com.jalnolin.joy.listeners;

import com.jalnolin.joy.player.PlayerManager;

/**
 * Interface to be implemented by player
 */
public interface Player {

  void play(String URI);

  void pause();

  void release();

  void resume();

  void setRepeat(boolean toRepeat);

  void refreshPlayer();

  void setPlayerStatusListener(PlayerStatusListener playerStatusListener);

  void skipped();

  PlayerManager.PlayerSource getMusicSource();

  void login(String token);
}
