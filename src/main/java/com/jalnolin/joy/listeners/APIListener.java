/*
 * Receives a parsed API response, or a bare failure signal, from a backend call.
 */
package com.jalnolin.joy.listeners;

import com.jalnolin.joy.model.JoyApiResponse;

public interface APIListener {
  void onApiCalled(JoyApiResponse joyApiResponseObject);

  void onAPIFailed();
}
