/*
 * Gson-mapped response from the Joy API describing what to play or show: track or station details,
 * an action to take, an optional playlist, and skip counts. Fields are filled by Gson and read
 * through getters; only playerKey and radioStreamUrl can be changed after parsing. The raw intent
 * string is turned into an IntentSource on every getIntent call. It implements Serializable so
 * instances can be used where Java serialization is required.
 */
package com.jalnolin.joy.model;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.jalnolin.joy.player.IntentSource;

import java.io.Serializable;
import java.util.List;

public class JoyApiResponse implements Serializable {
    private String name;
    private String artist;
    private String album;
    private String image;
    @SerializedName("video_image")
    private String videoImage;
    private double duration;
    private String description;

    private String intent;
    @SerializedName("stream_player_key")
    private String playerKey;
    @Nullable
    private String action;

    @SerializedName("action_label")
    private String actionLabel;
    @SerializedName("action_value")
    private String actionValue;
    @SerializedName("content_id")
    private String contentId;
    @SerializedName("action_url")
    private String actionUrl;

    /**
     * Starts as an empty string, so getTeach returns "" rather than null when the JSON has no
     * teach key.
     */
    private String teach = "";
    private String taught;
    private String speak;
    /**
     * Shuffle and watch stay false when their keys are missing.
     */
    @SerializedName("shuffle")
    private boolean isShuffleOn = false;
    @SerializedName("watch")
    private boolean isWatch = false;
    @SerializedName("video_web_url")
    private String videoWebLink;
    @SerializedName("playlist")
    private List<Playlist> playList;
    @SerializedName("app_link")
    private String appLink;

    @SerializedName("stream_url")
    private String radioStreamUrl;
    @SerializedName("station_id")
    private String stationId;
    @SerializedName("artist_uri")
    private String artistUri;
    @SerializedName("album_uri")
    private String albumUri;

    private String match;
    /**
     * Skip counts come from hour_skips and day_skips and default to 0; the getters keep those
     * underscore names.
     */
    @SerializedName("hour_skips")
    private int hourSkips;
    @SerializedName("day_skips")
    private int daySkips;

    @SerializedName("watch_heading")
    private String watchHeading;

    private String ask;

    public String getPlayerKey() {
        return playerKey;
    }

    public void setPlayerKey(String playerKey) {
        this.playerKey = playerKey;
    }

    public int getHour_skips() {
        return hourSkips;
    }

    public int getDay_skips() {
        return daySkips;
    }

    public String getMatch() {
        return match;
    }

    public String getActionValue() {
        return actionValue;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public String getContentId() {
        return contentId;
    }

    public List<Playlist> getPlayList() {
        return playList;
    }

    public String getImage() {
        return image;
    }

    public String getVideoImage() {
        return videoImage;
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

    public String getAppLink() {
        return appLink;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Converts the stored string through IntentSource.getIntentSource on each call instead of
     * caching the result.
     */
    public IntentSource getIntent() {
        return IntentSource.getIntentSource(intent);
    }

    @Nullable
    public String getAction() {
        return action;
    }

    @Nullable
    public String getVideoWebLink() {
        return videoWebLink;
    }

    public String getAlbum() {
        return album;
    }

    public String getActionLabel() {
        return actionLabel;
    }

    public String getTeach() {
        return teach;
    }

    public String getTaught() {
        return taught;
    }

    public String getSpeak() {
        return speak;
    }

    public boolean isShuffleOn() {
        return isShuffleOn;
    }

    public boolean isWatch() {
        return isWatch;
    }

    public String getRadioStreamUrl() {
        return radioStreamUrl;
    }

    public void setRadioStreamUrl(String radioStreamUrl) {
        this.radioStreamUrl = radioStreamUrl;
    }

    public String getStationId() {
        return stationId;
    }

    /**
     * Returns the value of the JSON "ask" key.
     */
    public String getAskId() {
        return ask;
    }
}
