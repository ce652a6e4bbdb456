/*
 * Handles iHeart login and logout, reporting results to a listener obtained by casting the
 * constructor's context, so that context must implement IHeartAuthListener. auth asks the Joy
 * backend for login data and returns it with the caller's request code. logout fires two requests
 * at once. The Joy backend call's outcome is ignored. The iHeart call decides which callback runs,
 * and on a response it clears the stored profile ID, session ID and email.
 */
package com.jalnolin.joy.login;

import android.content.Context;

import com.jalnolin.joy.listeners.IHeartAuthListener;
import com.jalnolin.joy.log.Log;
import com.jalnolin.joy.model.FirebaseHelper;
import com.jalnolin.joy.model.LogOutFromiHeartResponse;
import com.jalnolin.joy.model.LoginIHeartResponse;
import com.jalnolin.joy.prefs.AppSharedPrefs;
import com.jalnolin.joy.rest.Api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IHeartAuth {
  /**
   * Request codes handed back in oniHeartLoginCalled. Only IHEART_AUTH_URL_REQUEST also logs a
   * login-start analytics event.
   */
  public static final int IHEART_AUTH_CODE_REQUEST = 101;
  public static final int IHEART_AUTH_URL_REQUEST = 102;
  private static final String TAG = IHeartAuth.class.getName();

  IHeartAuthListener iHeartAuthListener;
  AppSharedPrefs appSharedPrefs;
  private Context context;
  private boolean isOnBoarding;

  public IHeartAuth(Context context, boolean isOnBoarding) {
    this.iHeartAuthListener = (IHeartAuthListener) context;
    appSharedPrefs = new AppSharedPrefs(context);
    this.context = context;
    this.isOnBoarding = isOnBoarding;
  }

  public void auth(final Context context, final int requestCode) {
    if (requestCode == IHEART_AUTH_URL_REQUEST) {
      // The event name is onboard_login_start when the flag is set and pref_login_start otherwise.
      FirebaseHelper.getInstance().loggedInWithiHeart(context,null,isOnBoarding ? "onboard_login_start" : "pref_login_start");
    }
    Api.getJoyClient(context).getiHeartApiResponse().enqueue(new Callback<LoginIHeartResponse>() {
      @Override
      public void onResponse(Call<LoginIHeartResponse> call, Response<LoginIHeartResponse> response) {
        // An HTTP error or an empty body is reported the same way as a network failure, through
        // onIheartloginFailed.
        if(response.isSuccessful() && response.body() != null) {
          iHeartAuthListener.oniHeartLoginCalled(response.body(), requestCode);
        } else {
          Log.d(TAG, "iHeart login failure: response.body() is 'null'");
          iHeartAuthListener.onIheartloginFailed();
        }
      }

      @Override
      public void onFailure(Call<LoginIHeartResponse> call, Throwable t) {
        Log.d(TAG, "iHeart login failure: response.body() is 'null'");
        iHeartAuthListener.onIheartloginFailed();
      }
    });
  }

  public void logout() {
    Api.getJoyClient(context).logoutService("iheart").enqueue(new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
      }

      @Override
      public void onFailure(Call<ResponseBody> call, Throwable t) {
      }
    });
    try {
      // The stored session ID is URL-encoded as UTF-8 before sending, and the profile ID is passed
      // as stored.
      Api.getIHeartClientResource().postJoyApiResponseForLogout(appSharedPrefs.getIheartProfileID(), URLEncoder.encode(appSharedPrefs.getIheartSessionID(), "UTF-8")).enqueue(new Callback<LogOutFromiHeartResponse>() {
        @Override
        public void onResponse(Call<LogOutFromiHeartResponse> call, Response<LogOutFromiHeartResponse> response) {
          // Retrofit calls onResponse for any HTTP status, so even an error status reports success
          // and blanks the stored credentials. The listener is told before the prefs are cleared.
          iHeartAuthListener.logoutSuccess();
          appSharedPrefs.setIheartProfileID("");
          appSharedPrefs.setIheartSessionID("");
          appSharedPrefs.setIheartUserEmail("");
          Log.d(TAG, "iHeart logout result: " + response.body());
        }

        @Override
        public void onFailure(Call<LogOutFromiHeartResponse> call, Throwable t) {
          Log.d(TAG, "iHeart logout failure: " + t.getMessage());
          iHeartAuthListener.logoutFailed();
        }
      });
    }
    catch (UnsupportedEncodingException e) {
      // If encoding throws, the iHeart request is never sent and neither logout callback fires.
      Log.e(TAG, "Iheart logout exception", e);
    }
  }
}
