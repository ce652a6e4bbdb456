/*
 * Holds what the player screen shows about the current track, built from a JoyApiResponse and an
 * optional saved playlist. The SerializedName keys let Gson write and read it as JSON.
 * getObjectFromIntent takes title, artist and image either from the chosen playlist entry or from
 * the response itself, and builds the display string kept in playing. play and pause rewrite that
 * string only during playlist playback. The two skip checks read the playlist together with the
 * stored intent and match strings.
 */
package com.jalnolin.joy.player;

import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.jalnolin.joy.log.Log;
import com.jalnolin.joy.model.JoyApiResponse;
import com.jalnolin.joy.model.Playlist;
import com.jalnolin.joy.utils.AlbumArtCache;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

public class CurrentTrack implements Serializable {
  @SerializedName("playlist") private List<Playlist> playlist;
  @SerializedName("playing") private String playing;
  @SerializedName("imageUrl") private String imageUrl;
  @SerializedName("title") private String title;
  @SerializedName("artist") private String artist;
  @SerializedName("album") private String album;
  @SerializedName("isSongPlayingFromPlaylist") private boolean isSongPlayingFromPlaylist;
  @SerializedName("indexInPlaylist") private int indexInPlaylist;
  @SerializedName("joyApiResponseIntent") private String joyApiResponseIntent;
  @SerializedName("joyApiResponseMatch") private String joyApiResponseMatch;

public List<Playlist> getPlaylist() {
	return playlist;
}

public void setPlaylist(List<Playlist> playlist) {
	this.playlist = playlist;
}

public String getPlaying() {
	return playing;
}

public void setPlaying(String playing) {
	this.playing = playing;
}

public String getImageUrl() {
	return imageUrl;
}

public void setImageUrl(String imageUrl) {
	this.imageUrl = imageUrl;
}

public String getTitle() {
	return title;
}

public void setTitle(String title) {
	this.title = title;
}

public String getArtist() {
	return artist;
}

public void setArtist(String artist) {
	this.artist = artist;
}

public String getAlbum() {
	return album;
}

public void setAlbum(String album) {
	this.album = album;
}

public boolean isSongPlayingFromPlaylist() {
	return isSongPlayingFromPlaylist;
}

public void setSongPlayingFromPlaylist(boolean isSongPlayingFromPlaylist) {
	this.isSongPlayingFromPlaylist = isSongPlayingFromPlaylist;
}

public int getIndexInPlaylist() {
	return indexInPlaylist;
}

public void setIndexInPlaylist(int indexInPlaylist) {
	this.indexInPlaylist = indexInPlaylist;
}

public String getJoyApiResponseIntent() {
	return joyApiResponseIntent;
}

public void setJoyApiResponseIntent(String joyApiResponseIntent) {
	this.joyApiResponseIntent = joyApiResponseIntent;
}

public String getJoyApiResponseMatch() {
	return joyApiResponseMatch;
}

public void setJoyApiResponseMatch(String joyApiResponseMatch) {
	this.joyApiResponseMatch = joyApiResponseMatch;
}

public static CurrentTrack getObjectFromIntent(JoyApiResponse response, int songIndexInPlaylist, boolean isSongPlayingFromPlaylist, String playlistInString)
{
    //New object fo storing the current playing song from Joy intent and playlist
    CurrentTrack currentTrack = new CurrentTrack();

    currentTrack.indexInPlaylist = songIndexInPlaylist;
    currentTrack.isSongPlayingFromPlaylist = isSongPlayingFromPlaylist;

    // Without a playlist in the response, playlist stays null even when playlistInString is given,
    // so the else branch below is taken.
    if (response.getPlayList() != null)
    {
        currentTrack.playlist = response.getPlayList();
        Gson gson = new Gson();

        if (playlistInString != null)
        {
            // A saved playlist given as JSON replaces the one from the response
            Type type = new TypeToken<List<Playlist>>(){}.getType();
            currentTrack.playlist = gson.fromJson(playlistInString, type);
        }
    }

    // A negative index or a missing playlist takes the else branch and uses the response. An index
    // at or past the end leaves title, artist, playing and imageUrl null.
    if (currentTrack.isSongPlayingFromPlaylist && currentTrack.indexInPlaylist >= 0 && currentTrack.playlist != null)
    {
        if (currentTrack.indexInPlaylist < currentTrack.playlist.size())
        {
            Playlist playlist = currentTrack.playlist.get(currentTrack.indexInPlaylist);
            currentTrack.title = playlist.getName();
            currentTrack.artist = playlist.getArtist();
            // For a title "Song" and artist "Band" this gives "Enjoying 'Song' by Band"; a null
            // title or artist shows as the text "null".
            currentTrack.playing = "Enjoying '" + currentTrack.title + "' by " + currentTrack.artist;
            currentTrack.imageUrl = playlist.getImage();
        }
    }
    else
    {
        currentTrack.title = response.getName();
        currentTrack.artist = response.getArtist();
        currentTrack.playing = "Enjoying '" + currentTrack.title + "' by " + currentTrack.artist;
        currentTrack.imageUrl = response.getImage();
    }

    // Keeps only the intent's string, or null when the response carries no intent.
    currentTrack.joyApiResponseIntent = (response.getIntent() == null) ? null :  response.getIntent().intent;
    currentTrack.joyApiResponseMatch = response.getMatch();

    return currentTrack;
}

    public void play()
    {
        // Outside playlist playback the display string is left as it was.
        if (isSongPlayingFromPlaylist)
        {
            this.playing = "Playing '" + title + "' by " + artist;
        }
    }

    public void pause()
    {
        if (isSongPlayingFromPlaylist)
        {
            this.playing = "Enjoying '" + title + "' by " + artist;
        }
    }

	/**
	 * Only checks that a playlist with at least one entry exists.
	 */
	public boolean skipToNextTrackAllowed()
	{
		if (this.playlist == null || this.playlist.size() == 0)
		{
			Log.d(CurrentTrack.class.getName(), "No playlist found, skip to next track is not allowed.");
			return false;
		}

		return true;
	}

	/**
	 * Previous is refused when the playlist is missing or empty, for an iheart intent with match
	 * "iheart.playlist", for "api" or "news" intents, and for an iheart intent not playing from
	 * the playlist. Literal-first equals lets a null intent or match simply fail each comparison.
	 */
	public boolean skipToPreviousTrackAllowed()
	{
		if (this.playlist == null || this.playlist.size() == 0 ||
				("iheart".equals(this.joyApiResponseIntent) && "iheart.playlist".equals(this.joyApiResponseMatch)) ||
				"api".equals(this.joyApiResponseIntent) || "news".equals(this.joyApiResponseIntent) ||
				("iheart".equals(this.joyApiResponseIntent) && isSongPlayingFromPlaylist == false))
		{
			return false;
		}

		return true;
	}

    /**
     * Returns null when there is no image URL; otherwise returns whatever the AlbumArtCache gives
     * for that URL.
     */
    public Bitmap getBitmapImage()
    {
        Bitmap image;
        AlbumArtCache albumArtCache = AlbumArtCache.getInstance();

        if (this.imageUrl != null)
        {
            image = albumArtCache.getBigImage(this.imageUrl);
        }
        else
        {
            return null;
        }

        return image;
    }

    /**
     * Copies one playlist entry into the fields, including album, which getObjectFromIntent does
     * not set.
     */
    private void parsePlaylistItem(Playlist playlistItem)
    {
        this.title = playlistItem.getName();
        this.imageUrl = playlistItem.getImage();
        this.artist = playlistItem.getArtist();
        this.album = playlistItem.getAlbum();
        this.playing = "Enjoying '" + title + "' by " + artist;
    }
}
