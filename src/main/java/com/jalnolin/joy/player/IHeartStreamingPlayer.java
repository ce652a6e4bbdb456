/*
 * Plays live iHeart streams through a StreamPlayer, choosing an HLS or extractor renderer from the
 * URL, and sends one live-radio "start" report for each play. Each play releases the previous
 * player first, so at most one StreamPlayer is held. Play and pause changes are passed on to the
 * PlayerStatusListener.
 */
package com.jalnolin.joy.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.util.Util;
import com.jalnolin.joy.IHeartReporting.iHeartReporting;
import com.jalnolin.joy.activity.MainActivity;
import com.jalnolin.joy.listeners.Player;
import com.jalnolin.joy.listeners.PlayerStatusListener;
import com.jalnolin.joy.log.Log;
import com.jalnolin.joy.prefs.AppSharedPrefs;

public class IHeartStreamingPlayer implements Player
{
    private static final String TAG = IHeartStreamingPlayer.class.getName();

    private Context context;
    private StreamPlayer streamPlayer;
    private iHeartReporting reporting;
	private AppSharedPrefs appSharedPrefs;

    private PlayerStatusListener playerStatusListener;

    public IHeartStreamingPlayer(Context context)
    {
        this.context = context;
        reporting = new iHeartReporting(context);
		appSharedPrefs = new AppSharedPrefs(context);
    }

    @Override
    public void play(String uri)
    {
        // release also clears isSongPlayingfromRadio, which is set true again right after.
        release();

        MainActivity.isSongPlayingfromRadio = true;

        if (uri.contains(".pls"))
        {
            uri = PlsExtractor.getStreamUrl(uri);
        }
        // URLs containing "ihrhls.com" are treated as HLS; any other URL goes through the
        // extractor builder.
        if (uri.contains("ihrhls.com")) {
            Log.i(TAG, "Playing HLS stream: " + uri);
            HlsRendererBuilder rendererBuilder = new HlsRendererBuilder(context, Util.getUserAgent(context, "Melody"), uri);
            streamPlayer = new StreamPlayer(rendererBuilder);
        }
        else
        {
            Log.i(TAG, "Playing non-HLS live stream: " + uri);
            ExtractorRendererBuilder rendererBuilder = new ExtractorRendererBuilder(context, Util.getUserAgent(context, "Melody"), Uri.parse(uri));
            streamPlayer = new StreamPlayer(rendererBuilder);
        }

        // setPlayWhenReady(true) makes playback begin once preparation finishes, with no further
        // call.
        streamPlayer.setPlayWhenReady(true);
        streamPlayer.prepare();

        // The report goes out as soon as preparation is requested, not when audio starts, with the
        // station from prefs and 0 elapsed.
        reportIHeartLiveRadio();

		if (playerStatusListener != null)
		{
			playerStatusListener.onPlayerPlayed();
		}
    }

    @Override
    public void refreshPlayer()
    {

    }

    @Override
    public void pause() {
        if (streamPlayer != null && streamPlayer.isPlaying())
        {
            Log.d(TAG, "Pause playback for stream player");
            streamPlayer.pause();

			if (playerStatusListener != null)
			{
				playerStatusListener.onPlayerPaused();
			}
        }
    }

    @Override
    public void resume() {
        if (streamPlayer != null)
        {
            streamPlayer.start();
        }

		// The listener is told the player played even when no stream player exists.
		if (playerStatusListener != null)
		{
			playerStatusListener.onPlayerPlayed();
		}
    }

    @Override
    public void setRepeat(boolean setRepeat)
    {

    }

	@Override
	public void login(String accessToken)
	{

	}

    @Override
    public void skipped() {
        // No-op
    }

    @Override
    public void release()
    {
        // The null check makes repeated release calls do nothing beyond resetting the radio flag.
        if (streamPlayer != null)
        {
            Log.d(TAG, "Releasing stream player");

            streamPlayer.pause();
            streamPlayer.release();
            streamPlayer = null;
        }
        MainActivity.isSongPlayingfromRadio = false;
    }

    @Override
    public PlayerManager.PlayerSource getMusicSource() {
        return PlayerManager.PlayerSource.IHEART_STREAMING;
    }

    @Override
    public void setPlayerStatusListener(PlayerStatusListener statusListener) {
        this.playerStatusListener = statusListener;
    }

    //iHeart Live Radio Reporting
    private void reportIHeartLiveRadio()
    {
        reporting.reportLiveRadio(appSharedPrefs.getStationId(), "start", null, 0);
    }
}
