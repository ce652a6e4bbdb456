/*
 * Gson-mapped, serializable entry of a JoyApiResponse playlist, carrying track details, a player
 * key and a stream URL. Fields are set by Gson, and only playerKey has a setter.
 */
package com.jalnolin.joy.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Playlist implements Serializable {
    private String name;
    private String artist;
    private String album;
    private String image;
    /**
     * Duration is a double and is 0 when the key is missing.
     */
    private double duration;
    private String popularity;
    @SerializedName("stream_player_key")
    private String playerKey;
    @SerializedName("stream_url")
    private String radioStreamUrl;
    @SerializedName("album_uri")
    private String albumUri;
    /**
     * The app_link key is stored here and read back through getAppLInk, which keeps the same
     * spelling.
     */
    @SerializedName("app_link")
    private String appLInk;
    @SerializedName("artist_id")
    private String artistId;

    public String getPlayerKey() {
        return playerKey;
    }

    public void setPlayerKey(String playerKey) {
        this.playerKey = playerKey;
    }

    public String getImage() {
        return image;
    }

    public double getDuration() {
        return duration;
    }

    public String getName() {
        return name;
    }

    public String getArtist() {
        return artist;
    }

    public String getAppLInk() {
        return appLInk;
    }

    public String getAlbum() {
        return album;
    }

    public String getRadioStreamUrl() {
        return radioStreamUrl;
    }
}
