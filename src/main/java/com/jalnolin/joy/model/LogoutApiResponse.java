package com.jalnolin.joy.model;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the "errors" list in the iHeart logout reply.
 */
public class LogoutApiResponse {
    @SerializedName("code")
    private Integer code;
    @SerializedName("message")
    private String message;
}
