/*
 * Adapts the Spotify SDK player to the app's Player interface. The SDK player is created lazily on
 * the first play, and only if preferences say a Spotify login exists. Its initialization observer
 * attaches the connection and notification callbacks. onLoggedIn then starts the stored url at the
 * stored position, so the first playback waits for login. SDK playback events become
 * StateManagerListener track start and end calls and PlayerStatusListener play and pause calls,
 * which drive the service's countdown.
 */
package com.jalnolin.joy.player;

import android.content.Context;

import com.jalnolin.joy.activity.MainActivity;
import com.jalnolin.joy.listeners.Player;
import com.jalnolin.joy.listeners.PlayerStatusListener;
import com.jalnolin.joy.listeners.StateManagerListener;
import com.jalnolin.joy.log.Log;
import com.jalnolin.joy.model.FirebaseHelper;
import com.jalnolin.joy.prefs.AppSharedPrefs;
import com.spotify.sdk.android.player.Config;
import com.spotify.sdk.android.player.ConnectionStateCallback;
import com.spotify.sdk.android.player.PlayerEvent;
import com.spotify.sdk.android.player.Spotify;
import com.spotify.sdk.android.player.SpotifyPlayer;

public class SpotifyPlayerWrapper implements Player {
    private static final String TAG = SpotifyPlayerWrapper.class.getName();
    private SpotifyPlayer spotifyPlayer;
    private Context context;
    private AppSharedPrefs appSharedPrefs;
    /**
     * Position in milliseconds used when onLoggedIn starts playback; refreshPlayer saves it, and
     * play resets it.
     */
    private int currentPlayPosition;
    private String url;
    private StateManagerListener stateManagerListener;
    private PlayerStatusListener playerStatusListener;
    /**
     * Set on track change and cleared on pause, so a Play event after a pause notifies the status
     * listener again but one right after a track change does not.
     */
    private boolean playStarted = false;

    public SpotifyPlayerWrapper(Context context, StateManagerListener stateManagerListener){
        this.context = context;
        appSharedPrefs = new AppSharedPrefs(context);
        this.stateManagerListener = stateManagerListener;
    }

    public void play(String url){
        Log.d(TAG, "Play:Uri: "+ url+", spotifyPlayer : "+spotifyPlayer);

        // Stored before the player exists, because the login callback plays this url later.
        this.url = url;
        this.currentPlayPosition = 0;
        this.playStarted = false;

        if (spotifyPlayer != null){
            // Existing player: playback starts at once from the beginning, since
            // currentPlayPosition was just set to 0.
            spotifyPlayer.playUri(url, 0, currentPlayPosition);

        } else {
            try {
                // If preferences report no Spotify login, nothing is created and the call silently
                // plays nothing.
                createSpotifyPlayer();

            }catch (Exception e){
                Log.e(TAG,"play exception",e);
                FirebaseHelper.getInstance().logError(context, e.toString());
            }

        }

    }

    private void createSpotifyPlayer(){
        if (appSharedPrefs.isSpotifyLoggedIn()){
            String token = appSharedPrefs.getSpotifyAccessToken();
            Config playerConfig = new Config(context, token, "YOUR_SPOTIFY_CLIENT_ID");
           spotifyPlayer = Spotify.getPlayer(playerConfig, context, new SpotifyPlayer.InitializationObserver() {
               @Override
               public void onInitialized(SpotifyPlayer player) {

                   // The callbacks attach only after initialization; login and playback events are
                   // handled from then on.
                   spotifyPlayer.addConnectionStateCallback(connectionStateCallback);
                   spotifyPlayer.addNotificationCallback(notificationCallback);
               }

               @Override
               public void onError(Throwable throwable) {
                   Log.e(TAG, "Could not initialize player: " + throwable.getMessage());
               }
           });

        }
    }



    public void refreshPlayer(){
        // Saves the current position so the next onLoggedIn resumes there; the position is cast
        // from long to int.
        if (spotifyPlayer != null  && spotifyPlayer.isLoggedIn()){
            currentPlayPosition = (int)spotifyPlayer.getPlaybackState().positionMs;
            Log.d(TAG, "currentPlayPosition: " + (int)spotifyPlayer.getPlaybackState().positionMs);
            spotifyPlayer.refreshCache();
        }
    }
    public void pause(){
        Log.d(TAG, "Pause playback for Spotify player");
        if (spotifyPlayer != null){
            spotifyPlayer.pause();
        }
    }

    public void resume(){
        if (spotifyPlayer != null){
            spotifyPlayer.resume();
        }
    }

    public void setRepeat(boolean isRepeat){
        if (spotifyPlayer != null){
            spotifyPlayer.setRepeat(isRepeat);
        }
        // The repeat choice is saved to preferences even when no player exists yet.
        appSharedPrefs.setRepeatSong(isRepeat);
    }

    public void login(String token){
        if (spotifyPlayer != null){
            spotifyPlayer.login(token);
        }
    }

    public void skipped(){

    }

    public void release(){
        if (spotifyPlayer != null){
            Log.d(TAG, "Releasing spotify player");
            // Paused before destroying, and the field is nulled so the next play builds a new
            // player.
            spotifyPlayer.pause();
            Spotify.destroyPlayer(context);
            spotifyPlayer = null;
        }
    }

    @Override
    public PlayerManager.PlayerSource getMusicSource() {
        return PlayerManager.PlayerSource.SPOTIFY;
    }

    @Override
    public void setPlayerStatusListener(PlayerStatusListener statusListener) {
        this.playerStatusListener = statusListener;
    }

    private final ConnectionStateCallback connectionStateCallback = new ConnectionStateCallback() {
        @Override
        public void onLoggedIn() {
            Log.d(TAG, "LogIN");
            // Runs on every login, so after refreshPlayer the saved url resumes at the saved
            // position.
            spotifyPlayer.playUri(url, 0, currentPlayPosition);
        }

        @Override
        public void onLoggedOut() {
            Log.d(TAG, "Logout");
        }

        @Override
        public void onLoginFailed(int i) {
            Log.d(TAG, "Login Failed");
        }

        @Override
        public void onTemporaryError() {
            Log.d(TAG, "Temporary connectivity error");
            // Connectivity drops are passed to the state manager; the other connection events are
            // only logged.
            stateManagerListener.onPermissionLostOrInternetDrop();
        }

        @Override
        public void onConnectionMessage(String s) {
            Log.d(TAG, "Connection Message");

        }
    };


    private com.spotify.sdk.android.player.Player.NotificationCallback notificationCallback = new com.spotify.sdk.android.player.Player.NotificationCallback() {
        @Override
        public void onPlaybackEvent(PlayerEvent playerEvent) {
            Log.d(TAG, "Playback event received: " + playerEvent.name());
            // Delivered means a track finished. Repeat is re-applied from
            // MainActivity.isSetRepeat, and a track end is reported only when not repeating, since
            // a repeating track plays again.
            if (playerEvent == PlayerEvent.kSpPlaybackNotifyTrackDelivered) {
                if (spotifyPlayer != null)
                    spotifyPlayer.setRepeat(MainActivity.isSetRepeat);
                if (!MainActivity.isSetRepeat){
                    stateManagerListener.onTrackEnd();
                }

            } else if (playerEvent == PlayerEvent.kSpPlaybackNotifyTrackChanged) {
                // Marks playback as started so the Play event that follows does not call
                // onPlayerPlayed a second time.
                playStarted = true;
                if (MainActivity.isSetRepeat && spotifyPlayer != null)
                    spotifyPlayer.setRepeat(true);
                stateManagerListener.onTrackStart();
                if (playerStatusListener != null){
                    playerStatusListener.onPlayerPlayed();
                }

            } else if (playerEvent == PlayerEvent.kSpPlaybackNotifyLostPermission) {
                Log.d(TAG, "Spotify playback event: kSpPlaybackNotifyLostPermission");

            }  else if (playerEvent == PlayerEvent.kSpPlaybackNotifyPause) {
                // Cleared so the Play event on resume calls onPlayerPlayed and the service
                // restarts its countdown.
                playStarted = false;
                if (playerStatusListener != null)
                    playerStatusListener.onPlayerPaused();
            } else if (playerEvent == PlayerEvent.kSpPlaybackNotifyPlay) {
                if (playerStatusListener != null && !playStarted) {
                    playerStatusListener.onPlayerPlayed();
                }
            }

        }

        @Override
        public void onPlaybackError(com.spotify.sdk.android.player.Error error) {
            Log.d(TAG, "Playback Error");
          try {
              // A playback error rebuilds the player, which plays again after login; if that
              // throws, refreshPlayer saves the position instead.
              createSpotifyPlayer();
          }catch (Exception e){
              refreshPlayer();
          }

        }
    };

}
