package com.jalnolin.joy.model;

import com.google.gson.annotations.SerializedName;

/**
 * One image of the Spotify profile; the first one is the user's photo.
 */
public class SpotifyImages {
    @SerializedName("url")
    private String url;

    public String getUrl() {
        return url;
    }
}
