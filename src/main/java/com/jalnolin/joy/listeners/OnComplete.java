package com.jalnolin.joy.listeners;

/**
 * Callback interface for returning the success or failure results
 */
public interface OnComplete<T> {
  /**
   * When T is Void, the only value passed is null.
   */
  void success(T object);

  void failure(Throwable error);
}
