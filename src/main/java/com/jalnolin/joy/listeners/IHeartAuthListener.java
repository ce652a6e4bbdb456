/*
 * IHeartAuth reports login results, tagged with the caller's request code, and logout outcomes
 * through these callbacks.
 */
package com.jalnolin.joy.listeners;

import com.jalnolin.joy.model.LoginIHeartResponse;

public interface IHeartAuthListener {
  void oniHeartLoginCalled(LoginIHeartResponse loginIHeartResponse, int requestCode);

  void onIheartloginFailed();

  void logoutSuccess();

  void logoutFailed();
}
