package com.jalnolin.joy.model;

import com.google.gson.annotations.SerializedName;

/**
 * Joy API reply to iheart/auth. Before the user has signed in only activation_code is set: the URL
 * the user opens to link the account. Once linked, profile_id, session_id and email are set.
 */
public class LoginIHeartResponse {
    @SerializedName("activation_code")
    private String activationCode;
    @SerializedName("profile_id")
    private Long profileId;
    @SerializedName("email")
    private String email;
    @SerializedName("session_id")
    private String sessionId;

    public String getActivationCode() {
        return activationCode;
    }

    public Long getProfileId() {
        return profileId;
    }

    public String getEmail() {
        return email;
    }

    public String getSessionId() {
        return sessionId;
    }
}
