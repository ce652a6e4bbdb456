/*
 * Plays artist radio with Android's MediaPlayer and pairs each prepared playback with an
 * ArtistRadioTimer that reports listening progress. play reuses or creates the player, turns a
 * .pls link into a stream URL, prepares synchronously, starts, and then attaches listeners. The
 * prepared listener starts a fresh timer, completion reports "done", and an error releases the
 * player and replays the same URL. pause, resume, skipped and release forward to the player, the
 * timer and the PlayerStatusListener. The static newCustomRadioListener flag is passed to each new
 * timer so "new" is reported only until a playback is prepared; release sets it back to true.
 */
package com.jalnolin.joy.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.jalnolin.joy.activity.MainActivity;
import com.jalnolin.joy.listeners.Player;
import com.jalnolin.joy.listeners.PlayerStatusListener;
import com.jalnolin.joy.listeners.StateManagerListener;
import com.jalnolin.joy.log.Log;
import com.jalnolin.joy.prefs.AppSharedPrefs;

import java.io.IOException;

public class IHeartPlayer implements Player
{
    private static final String TAG = IHeartPlayer.class.getName();

    /**
     * Static, so it is shared by every IHeartPlayer instance.
     */
    public static boolean newCustomRadioListener = true;

    private Context context;
    private MediaPlayer mediaPlayer;

    private AppSharedPrefs appSharedPrefs;

    private ArtistRadioTimer artistRadioTimer;

    private StateManagerListener stateManagerListener;
    private PlayerStatusListener playerStatusListener;

    public IHeartPlayer(Context context, StateManagerListener stateManagerListener)
    {
        this.context = context;
        appSharedPrefs = new AppSharedPrefs(context);
        this.stateManagerListener = stateManagerListener;
    }

    // Play iHeart playlist
    @Override
    public void play(String stringUrl)
    {
        if (mediaPlayer != null)
        {
            // TODO: Probably should release mediaPlayer and create a new instance instead
            mediaPlayer.stop();
            // stop then reset returns an existing player to the Idle state, where setDataSource
            // may be called again.
            mediaPlayer.reset();
        }
        else
        {
            mediaPlayer = new MediaPlayer();
        }

        MainActivity.isSongPlayingfromRadio = true;

        // A substring test, so ".pls" anywhere in the URL makes it go through PlsExtractor.
        if (stringUrl.contains(".pls"))
        {
            stringUrl = PlsExtractor.getStreamUrl(stringUrl);
        }

        try
        {
            Log.i(TAG, "Playing iHeart playlist: " + stringUrl);

            mediaPlayer.setDataSource(stringUrl);
            // prepare blocks the calling thread until the stream is ready or throws IOException.
            mediaPlayer.prepare();
            mediaPlayer.start();

        } catch (IOException e)
        {
            Log.e(TAG, "playArtistRadio error", e);
            // After a failed prepare the player is reset to Idle and listeners are told it paused;
            // the listeners below are still attached.
            mediaPlayer.reset();
            if (playerStatusListener != null)
            {
                playerStatusListener.onPlayerPaused();
            }
        }

        // stringUrl is reassigned above, so the anonymous listeners need this final copy.
        final String finalUrl = stringUrl;

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // OnCompletion. Playback is restarted instead: a player in the Error state cannot
                // start again, so it is released and play() builds a fresh one.
                mp.release();
                mediaPlayer = null;
                play(finalUrl);
                return true;
            }
        });

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            public void onPrepared(MediaPlayer mediaPlayer)
            {
                Log.d(TAG, "Artist radio prepared to play " + mediaPlayer.toString());
                // Clearing the flag after the timer is built means only this playback's timer
                // reports "new"; later ones do not, until release.
                startArtistRadioTimer();
                newCustomRadioListener = false;

				if (playerStatusListener != null)
				{
					playerStatusListener.onPlayerPlayed();
				}
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Log.i(TAG, "Completed iHeart playlist track: " + finalUrl);

                if (stateManagerListener != null)
                {
                    stateManagerListener.onTrackEnd();
                }

                if (artistRadioTimer != null) {
                    // reportCompleted sends "done", then pauses and retires the timer so no more
                    // pings go out.
                    artistRadioTimer.reportCompleted();
                    artistRadioTimer.retire();
                }

				if (playerStatusListener != null)
				{
					playerStatusListener.onPlayerPaused();
				}

                // TODO: should we set back to original title, artist, and album art here?
            }
        });
    }

	@Override
	public void refreshPlayer()
	{

	}

    private void startArtistRadioTimer()
    {
        if (artistRadioTimer != null)
        {
            // Retiring the old timer keeps at most one timer ticking; with an empty player key no
            // new timer is made, and the retired one stays referenced.
            artistRadioTimer.retire();
        }

        if (!TextUtils.isEmpty(appSharedPrefs.getPlayerKey()))
        {
            artistRadioTimer = new ArtistRadioTimer(context, appSharedPrefs.getRandomDeviceId(), appSharedPrefs.getPlayerKey(), appSharedPrefs.getStationId(), newCustomRadioListener);
            artistRadioTimer.start();
        }
    }

    @Override
    public void pause()
    {
        // Does nothing, and sends no callback, unless the player is actually playing.
        if (mediaPlayer != null && mediaPlayer.isPlaying())
        {
            Log.d(TAG, "Pause playback for media player");
            mediaPlayer.pause();

            if (artistRadioTimer != null)
            {
                artistRadioTimer.pause();
            }

			if (playerStatusListener != null)
			{
				playerStatusListener.onPlayerPaused();
			}
        }
    }

    @Override
    public void resume()
    {
        // Returns at once if already playing; otherwise it resumes the timer and the player, and
        // tells the listener it played even when no player exists.
        if (mediaPlayer != null && mediaPlayer.isPlaying())
        {
            Log.d(TAG, "Already playing - no need to resume");
            return;
        }

        Log.d(TAG, "Resume playback for media player");

        if (artistRadioTimer != null)
        {
            artistRadioTimer.resume();
        }

        if (mediaPlayer != null)
        {
            mediaPlayer.start();
        }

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
    public void skipped()
    {
        // reportSkip itself ignores repeat skips and a retired timer.
        if (mediaPlayer != null && artistRadioTimer != null)
        {
            artistRadioTimer.reportSkip();
        }
    }

    @Override
    public void release()
    {
        if (artistRadioTimer != null)
        {
            // The timer is retired first, so no report is sent after the player is gone.
            artistRadioTimer.retire();
        }

        if (mediaPlayer != null)
        {
            Log.d(TAG, "Releasing media player");

            mediaPlayer.pause();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        MainActivity.isSongPlayingfromRadio = false;
        // The next playback after a release reports a new listener again.
        newCustomRadioListener = true;
    }

    @Override
    public PlayerManager.PlayerSource getMusicSource() {
        return PlayerManager.PlayerSource.IHEART_RADIO;
    }

    @Override
    public void setPlayerStatusListener(PlayerStatusListener statusListener) {
        this.playerStatusListener = statusListener;
    }
}
