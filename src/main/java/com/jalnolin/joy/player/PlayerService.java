/*
 * Bound service that owns at most one active Player at a time, passes playback commands to it and
 * mirrors the playing flag into the PlayerManager singleton. It registers itself as the player's
 * status listener, so play and pause notifications start and stop a 15-second countdown. When the
 * countdown completes, the current ask id is reported as played through Api and then cleared.
 * Elapsed time survives a pause, so a resumed timer runs only for the remainder. setAskId is meant
 * to run before play, and release clears the ids, player and timer on unbind and on destroy.
 */
package com.jalnolin.joy.player;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.jalnolin.joy.listeners.Player;
import com.jalnolin.joy.listeners.PlayerStatusListener;
import com.jalnolin.joy.listeners.StateManagerListener;
import com.jalnolin.joy.rest.Api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PlayerService extends Service implements PlayerStatusListener {

    /**
     * Returned from every onBind call, so all bound clients reach this same service instance.
     */
    private final IBinder mBinder = new PlayerBinder();
    private Player mPlayer;
    private StateManagerListener stateManagerListener;
    private CountDownTimer countDownTimer;
    /**
     * Id reported when the countdown finishes; it is nulled after reporting so one playback
     * reports once.
     */
    private String askId;
    /**
     * Milliseconds of the 15-second window already counted, carried across pauses.
     */
    private long elapsedTime = 0;
    /**
     * Copy of the last id passed to setAskId, used by play to restore askId after a report has
     * cleared it.
     */
    private String parentAskId;

    @Override
    public void onPlayerPlayed() {
        // No timer without an ask id, so playback after a report starts nothing until play
        // restores the id.
        if (!TextUtils.isEmpty(askId)) {
            countDownTimer = initCountDownTimer();
            countDownTimer.start();
        }
    }

    @Override
    public void onPlayerPaused() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    public class PlayerBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    public static Intent getIntent(Context context) {
        return new Intent(context, PlayerService.class);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        release();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    public void setMusicPlayer(PlayerManager.PlayerSource source) {

        // A player for the same source is kept and reused; a different source releases the old one
        // first.
        if (mPlayer != null && source != mPlayer.getMusicSource()) {
            mPlayer.release();
            mPlayer = null;
        }

        if (mPlayer == null) {

            switch (source) {
                case IHEART_RADIO:
                    mPlayer = new IHeartPlayer(getApplicationContext(), stateManagerListener);
                    break;

                case IHEART_STREAMING:
                    mPlayer = new IHeartStreamingPlayer(getApplicationContext());
                    break;

                case SPOTIFY:
                    mPlayer = new SpotifyPlayerWrapper(getApplicationContext(), stateManagerListener);
                    break;

                // Sources without a case leave mPlayer null, so every later command is ignored.
                default:
                    break;
            }
        }

        // The listener is set on every call, including for a reused player.
        if (mPlayer != null) {
            mPlayer.setPlayerStatusListener(this);
        }
    }
    public void play(String url) {
        // A new play starts a full 15-second window, so time counted for the previous item is
        // dropped.
        elapsedTime = 0;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        if (TextUtils.isEmpty(askId)) {
            askId = parentAskId;
        }

        if (mPlayer != null) {
            mPlayer.play(url);
            PlayerManager.getInstance().setMusicPlaying(true);
        }
    }

    public void resume() {
        if (mPlayer != null) {
            mPlayer.resume();
            PlayerManager.getInstance().setMusicPlaying(true);
        }
    }

    public void release() {

        askId = null;
        parentAskId = null;
        elapsedTime = 0;

        // Cleared before the null check, so the flag is false even when no player exists.
        PlayerManager.getInstance().setMusicPlaying(false);
        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = null;

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public void pause() {
        if (mPlayer != null) {
            mPlayer.pause();
        }
        // Cleared even when no player exists.
        PlayerManager.getInstance().setMusicPlaying(false);
    }

    public void setRepeat(boolean isRepeat) {
        if (mPlayer != null){
            mPlayer.setRepeat(isRepeat);
        }
    }

    public void skipped() {
        if (mPlayer != null) {
            mPlayer.skipped();
        }
    }

    public void login(String token){
        if (mPlayer != null){
            mPlayer.login(token);
        }
    }

    public void refreshPlayer() {
        if (mPlayer != null) {
            mPlayer.refreshPlayer();
        }
    }

    public void setStateManagerListener(StateManagerListener stateManagerListener) {
        this.stateManagerListener = stateManagerListener;
    }

    /**
     * Builds a countdown for the time left in the window, ticking each second. Example: paused
     * after a tick at 6 seconds, elapsedTime is 6000, so the next timer runs 9000 ms.
     */
    private CountDownTimer initCountDownTimer() {
        return new CountDownTimer(15*1000-elapsedTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Only updated per tick, so a pause between ticks loses the part of a second since
                // the last tick.
                elapsedTime = (15*1000) - millisUntilFinished;
            }

            @Override
            public void onFinish() {
                // The report runs asynchronously, and both the success and the failure callback do
                // nothing.
                Api.getJoyClient(getApplicationContext()).reportPlayedStatus(askId).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                    }
                });
                // Reset so the next play or timer starts a fresh 15-second window.
                elapsedTime = 0;
                askId = null;
            }
        };
    }

    /**
     * Sets both fields so play can restore askId after the timer clears it.
     */
    public void setAskId(String askId) {
        this.askId = askId;
        this.parentAskId = askId;
    }
}
