package com.jalnolin.joy.model;

import com.google.gson.annotations.SerializedName;

/**
 * The "firstError" object of the iHeart logout reply.
 */
public class FirstError {
    @SerializedName("code")
    private Integer code;
    @SerializedName("message")
    private String message;
}
