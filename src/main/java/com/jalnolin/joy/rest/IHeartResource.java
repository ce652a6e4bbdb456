/*
 * Declares a form-encoded POST that sends a profile id and a session id to remove a login token.
 */
package com.jalnolin.joy.rest;

import com.jalnolin.joy.model.LogOutFromiHeartResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface IHeartResource {

    @FormUrlEncoded
    @POST("account/removeLoginToken")
    Call<LogOutFromiHeartResponse> postJoyApiResponseForLogout(@Field("profileid") String profileId,@Field("sessionid") String sessionId);
}
