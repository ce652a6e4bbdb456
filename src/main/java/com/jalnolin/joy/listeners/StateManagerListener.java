/*
 * Callbacks for the recording lifecycle, recognized and partial commands, speech completion,
 * volume bar level, playback events, connection loss and seek progress as track and buffer
 * percentages.
 */
package com.jalnolin.joy.listeners;

public interface StateManagerListener{
  void onStartRecording();
  void onStopRecording();
  void onDoneRecording();
  void onErrorRecording(boolean isMusic);
  void onTextToSpeechCompletion();
  void onRecognized(String command);
  void onLogout();
  void onPartialRecognized(String command);
  void updateVolumeBarLevel(int number);
  void stopProgressVolumebarLevel();
  void setPlayerPause();
  void onTrackStart();
  void onTrackEnd();
  void onPermissionLostOrInternetDrop();
  void seekBarUpdater(double trackPercentage, double bufferPercentage);
}
