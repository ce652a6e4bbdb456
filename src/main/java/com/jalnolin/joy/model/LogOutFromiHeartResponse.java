/*
 * Gson model of the body returned by an iHeart logout call: a list of error entries, a duration, a
 * removed-token count and the first error. Its getters and setters read and write the fields
 * directly.
 */
package com.jalnolin.joy.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LogOutFromiHeartResponse {

    @SerializedName("errors")
    private List<LogoutApiResponse> errors = null;
    @SerializedName("duration")
    private Integer duration;
    /**
     * Typed as Object, so Gson stores whatever JSON shape arrives, for example a Double for a
     * number or a map for an object.
     */
    @SerializedName("tokenRemovedCount")
    private Object tokenRemovedCount;
    @SerializedName("firstError")
    private FirstError firstError;

    public List<LogoutApiResponse> getErrors() {
        return errors;
    }

    public void setErrors(List<LogoutApiResponse> errors) {
        this.errors = errors;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public Object getTokenRemovedCount() {
        return tokenRemovedCount;
    }

    public void setTokenRemovedCount(Object tokenRemovedCount) {
        this.tokenRemovedCount = tokenRemovedCount;
    }

    public FirstError getFirstError() {
        return firstError;
    }

    public void setFirstError(FirstError firstError) {
        this.firstError = firstError;
    }
}
