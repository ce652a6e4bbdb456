/*
 * Turns media-button presses from a connected audio device, and action intents from notification
 * buttons, into broadcasts of a "melody-media-session-event" intent whose "action" extra names
 * play, pause, previous, next or a voice request. Each start command rebuilds the static media
 * session and then dispatches the intent, so the session exists before any handler uses it. Button
 * handling reads the connected device and the shared PlayerManager flags. It also keeps the time
 * of the last pause in the service, so a quick pause followed by play can be read as a voice
 * request. Track and route changes push metadata and a playing state into the session.
 */
package com.jalnolin.joy.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.jalnolin.joy.devices.AudioDevice;
import com.jalnolin.joy.devices.AudioDeviceManager;
import com.jalnolin.joy.log.Log;

import java.util.EnumSet;

@TargetApi(value = Build.VERSION_CODES.JELLY_BEAN)
@SuppressLint("NewApi")
public class MediaPlayerService extends Service
{
    public static String TAG = MediaPlayerService.class.getName();

    /**
     * Static, so every instance and caller shares one session. initMediaSessions releases the
     * previous session before replacing it, and onTrackChanged and onRouteChanged assume it has
     * been set.
     */
    public static MediaSessionCompat mSession;
    /**
     * Refreshed from AudioDeviceManager on each button event and each route change.
     * triggerVoiceRequest reads it, so it must be non-null before that call.
     */
    private AudioDevice connectedDevice;

    /**
     * These names serve two roles: they are the intent actions sent by notification buttons,
     * matched case-insensitively in handleIntent, and they are the "action" extra in the
     * broadcasts this service sends.
     */
    static final public String ACTION_PLAY = "action_play";
    static final public String ACTION_PREVIOUS = "action_previous";
    static final public String ACTION_NEXT = "action_next";
    static final public String ACTION_PAUSE = "action_pause";
    static final public String ACTION_INIT = "action_init";
    static final public String ACTION_SPEECH_MODE = "action_speech_mode";
    static final public String ACTION_ROUTE_CHANGE = "action_route_change";

    //time of the last pause sent to the player, 0 when none is pending
    private long lastPause = 0;

    //maximum gap between a pause and a play for them to count as a fast pause/play
    private final long CLICK_DELAY = 4000;


    /**
     * Binding is not offered. Returning null means clients can start this service but cannot bind
     * to it.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }


    /**
     * Runs on each start request. The session is rebuilt before handleIntent, so onTrackChanged
     * and onRouteChanged, which handleIntent can reach, always find a live session.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        // permit all operations on the calling thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        initMediaSessions();
        handleIntent(intent);

        // If the process is killed, the system restarts the service and delivers the last intent
        // again, so that command is replayed.
        return START_REDELIVER_INTENT;
    }

    /**
     * Replaces the shared session with a new active one that takes media buttons and transport
     * controls. Each call releases the old session, so only the latest one receives button events.
     */
    public void initMediaSessions()
    {
        if (mSession != null) mSession.release();
        mSession = new MediaSessionCompat(this, TAG);
        mSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mSession.setActive(true);
        mSession.setCallback(new MediaSessionCompat.Callback()
        {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent)
            {
                handleMediaButton(mediaButtonEvent);

                // This service's own handling runs first, and then the default handler's result is
                // returned to the session.
                return super.onMediaButtonEvent(mediaButtonEvent);
            }
        });
    }

    /**
     * Decides for each key press between a player command and a voice request. Nothing happens
     * when no device is connected, when the action is not ACTION_MEDIA_BUTTON, or on key-up
     * events, so each physical press is acted on once.
     */
    private void handleMediaButton(Intent mediaButtonEvent)
    {
        connectedDevice = AudioDeviceManager.sharedManager().connectedDevice();
        if (connectedDevice == null)
            return;

        if (mediaButtonEvent.getAction().equals(
                Intent.ACTION_MEDIA_BUTTON))
        {
            // A media-button intent that carries no key event is ignored.
            KeyEvent event = (KeyEvent) mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            if (event == null) return;

            int action = event.getAction();

            if (action == KeyEvent.ACTION_DOWN)
            {
                int keycode = event.getKeyCode();

                Log.d(TAG, "mediaButtonEvent received " + keycode);

                boolean isPlayerInitialized = PlayerManager.getInstance().isPlayerInitialized();
                AudioDevice.AVRCPVoiceTrigger voiceTrigger = connectedDevice.getAvrcpVoiceTrigger();
                // isSkip is true when the device reports a begin or end seek trigger. Such presses
                // skip the voice requests that the uninitialized-player rule and the fast
                // pause/play rule would otherwise start.
                boolean isSkip = voiceTrigger == null ? false : EnumSet.of(
                        AudioDevice.AVRCPVoiceTrigger.BEGIN_SEEK_FORWARD,
                        AudioDevice.AVRCPVoiceTrigger.BEGIN_SEEK_BACKWARD,
                        AudioDevice.AVRCPVoiceTrigger.END_SEEK_FORWARD,
                        AudioDevice.AVRCPVoiceTrigger.END_SEEK_BACKWARD).contains(voiceTrigger);

                //play commands without an initialized player start a voice request instead
                if (keycode == KeyEvent.KEYCODE_MEDIA_PLAY || keycode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
                {
                    // With no track selected, a play press on a device whose trigger is, say, NEXT
                    // ends here with a voice request. With a seek trigger, the press falls through
                    // to the switch instead.
                    if (!isPlayerInitialized && !isSkip) //playback command only when a track is selected
                    {
                        Log.w(TAG, "Playback command but nothing playing, record new command");
                        triggerVoiceRequest();
                        return;
                    }
                }

                // Read once before the switch, and every case below uses this snapshot.
                boolean isMusicPlaying = PlayerManager.getInstance().isMusicPlaying();
                // Only a play soon after a pause counts as fast. With no pause pending (lastPause 0),
                // pressing play while stopped resumes.
                boolean fastPausePlay = false;

                //check if the last pause is within the click delay
                if (lastPause > 0)
                {
                    // Example: a pause at 10,000 ms and a play press at 12,500 ms give a gap of
                    // 2,500, which is under 4,000, so fastPausePlay becomes true. A press at
                    // 15,000 ms gives a gap of 5,000, and fastPausePlay stays false.
                    long playPauseGap = System.currentTimeMillis() - lastPause;
                    Log.i(TAG, "pausePlayGap: " + playPauseGap + " milliseconds");

                    if (playPauseGap < CLICK_DELAY)
                        fastPausePlay = true;
                }

                Log.d(TAG, "fastPausePlay " + fastPausePlay);

                // Read again from the device before the switch. Each case compares it with the
                // trigger that turns its key into a voice request.
                voiceTrigger = connectedDevice.getAvrcpVoiceTrigger();

                switch (keycode)
                {
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        Log.d(TAG, "Remote control event: NextTrack");
                        // A generic device with no initialized player, or a device that maps NEXT
                        // to voice, asks for speech instead of skipping. Because && binds tighter
                        // than ||, the trigger test on its own is enough to take this branch.
                        if (connectedDevice.isGenericAudioDevice() && !isPlayerInitialized ||
                                voiceTrigger == AudioDevice.AVRCPVoiceTrigger.NEXT) {
                            triggerVoiceRequest();
                            break;
                        }
                        nextAction();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        Log.d(TAG, "Remote control event: PreviousTrack");
                        // Same rule as for NEXT, using the PREVIOUS trigger.
                        if (connectedDevice.isGenericAudioDevice() && !isPlayerInitialized ||
                                voiceTrigger == AudioDevice.AVRCPVoiceTrigger.PREVIOUS) {
                            triggerVoiceRequest();
                            break;
                        }
                        previousAction();
                        break;
                    // A PLAY trigger wins over everything else. Otherwise a playing player is
                    // paused and the time is stored. A stopped player clears the stored pause,
                    // then either asks for speech (fast repeat without a seek trigger) or resumes.
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        Log.d(TAG, "Remote control event: TogglePlayPause");
                        if (voiceTrigger == AudioDevice.AVRCPVoiceTrigger.PLAY) {
                            triggerVoiceRequest();
                        } else if (isMusicPlaying) {
                            lastPause = System.currentTimeMillis();
                            pauseAction();
                        } else {
                            // Cleared before deciding, so one pause can turn at most one later
                            // play press into a voice request.
                            lastPause = 0;
                            if (fastPausePlay && !isSkip) {
                                triggerVoiceRequest();
                            } else {
                                playAction();
                            }
                        }
                        break;
                    // Unlike the toggle, a PLAY key pressed while music is already playing does
                    // nothing, unless the trigger is PLAY.
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        Log.d(TAG, "Remote control event: Play");
                        if (voiceTrigger == AudioDevice.AVRCPVoiceTrigger.PLAY) {
                            triggerVoiceRequest();
                        } else if (!isMusicPlaying) {
                            lastPause = 0;
                            if (fastPausePlay && !isSkip) {
                                triggerVoiceRequest();
                            } else {
                                playAction();
                            }
                        }
                        break;
                    // Checks the PLAY trigger first, then a fast repeat while stopped. If music is
                    // playing, it pauses and stamps the time. If nothing is playing, it resumes,
                    // so a pause key acts like play when the player is stopped.
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        Log.d(TAG, "Remote control event: Pause : " + connectedDevice.getAvrcpVoiceTrigger() + ", fastPausePlay : " + fastPausePlay);
                        if (voiceTrigger == AudioDevice.AVRCPVoiceTrigger.PLAY) {
                            triggerVoiceRequest();
                        } else if (fastPausePlay && !isMusicPlaying && !isSkip) {
                            triggerVoiceRequest();
                        } else if (isMusicPlaying) {
                            lastPause = System.currentTimeMillis();
                            pauseAction();
                        } else {
                            Log.d(TAG, "Performing Play action since no music is playing and user probably wants to resume music.");
                            playAction();
                        }
                        break;
                    // Fast forward and rewind can only start a voice request. No seek broadcast is
                    // ever sent, and otherwise the key is ignored.
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        Log.d(TAG, "Remote control event: FastForward");
                        if (connectedDevice.isGenericAudioDevice() && !isPlayerInitialized ||
                                voiceTrigger == AudioDevice.AVRCPVoiceTrigger.BEGIN_SEEK_FORWARD) {
                            triggerVoiceRequest();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        Log.d(TAG, "Remote control event: Rewind");
                        if (connectedDevice.isGenericAudioDevice() && !isPlayerInitialized ||
                                voiceTrigger == AudioDevice.AVRCPVoiceTrigger.BEGIN_SEEK_BACKWARD) {
                            triggerVoiceRequest();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Every action helper sends the same broadcast action with the matching ACTION_* constant in
     * the "action" extra, so listeners tell commands apart only by that extra.
     */
    private void playAction()
    {
        Log.d(TAG, "playAction");
        Intent playIntent = new Intent("melody-media-session-event");
        playIntent.putExtra("action", ACTION_PLAY);
        sendBroadcast(playIntent);
    }

    private void pauseAction()
    {
        Log.d(TAG, "pauseAction");

        Intent pauseIntent = new Intent("melody-media-session-event");
        pauseIntent.putExtra("action", ACTION_PAUSE);
        sendBroadcast(pauseIntent);
    }

    private void previousAction()
    {
        Log.d(TAG, "previousAction");

        Intent previousIntent = new Intent("melody-media-session-event");
        previousIntent.putExtra("action", ACTION_PREVIOUS);
        sendBroadcast(previousIntent);
    }

    private void nextAction()
    {
        Log.d(TAG, "nextAction");
        Intent nextIntent = new Intent("melody-media-session-event");
        nextIntent.putExtra("action", ACTION_NEXT);
        sendBroadcast(nextIntent);
    }

    /**
     * Sends ACTION_SPEECH_MODE only for a device that reports itself as supported; otherwise the
     * press is dropped without a log. connectedDevice must be non-null here, which
     * handleMediaButton checks first.
     */
    private void triggerVoiceRequest()
    {
        if (connectedDevice.isSupported()) {
            Log.d(TAG, "triggerVoiceRequest");

            Intent voiceRequestIntent = new Intent("melody-media-session-event");
            voiceRequestIntent.putExtra("action", ACTION_SPEECH_MODE);
            sendBroadcast(voiceRequestIntent);
        }

    }

    /**
     * Dispatches start intents. Media-button intents take the same path as session callbacks.
     * ACTION_* strings from notification buttons map to the helpers case-insensitively. Missing or
     * unknown actions are ignored.
     */
    private void handleIntent(Intent intent)
    {
        if (intent == null || intent.getAction() == null)
            return;

        Log.d(TAG, "onHandleIntent : " + intent.getAction());

        if (intent.getAction().equalsIgnoreCase(
                Intent.ACTION_MEDIA_BUTTON))
        {
            handleMediaButton(intent);
        } else
        {
            String action = intent.getAction();

            if (action.equalsIgnoreCase(ACTION_PLAY))
                playAction();
            else if (action.equalsIgnoreCase(ACTION_PAUSE))
                pauseAction();
            else if (action.equalsIgnoreCase(ACTION_PREVIOUS))
                previousAction();
            else if (action.equalsIgnoreCase(ACTION_NEXT))
                nextAction();
            else if (action.equalsIgnoreCase(ACTION_INIT))
            {
                Log.d(TAG, "ACTION_INIT action");
                // ACTION_INIT pushes the current track's metadata and a playing state into the
                // session.
                onTrackChanged();
            }
            else if (action.equalsIgnoreCase(ACTION_ROUTE_CHANGE))
                onRouteChanged();

        }
    }

    /**
     * Releases the session, stops the service and removes notification id 1, which
     * NotificationHandler posts.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.i(TAG, "onUnbind called for MediaPlayerService");
        if (mSession != null)
        {
            mSession.release();
        }

        stopSelf();
        NotificationHandler.getInstance().cancelNotifications(getApplicationContext());
        return super.onUnbind(intent);
    }

    /**
     * Stops the service and removes its notification when the app's task is removed. Releasing the
     * session is left to onDestroy.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        Log.i(TAG, "onTaskRemoved called for MediaPlayerService");
        super.onTaskRemoved(rootIntent);
        stopSelf();
        NotificationHandler.getInstance().cancelNotifications(getApplicationContext());
    }

    @Override
    public void onDestroy()
    {
        Log.i(TAG, "onDestroy called for MediaPlayerService");
        if (mSession != null)
        {
            mSession.release();
        }
        NotificationHandler.getInstance().cancelNotifications(getApplicationContext());
        super.onDestroy();
    }

    /**
     * Does nothing when no track is set. Otherwise the same bitmap fills both the album-art and
     * art keys, and the track number is the track's index in the playlist.
     */
    private void onTrackChanged()
    {
        CurrentTrack track = PlayerManager.getInstance().getCurrentTrack();
        if (track != null)
        {
            Bitmap image = track.getBitmapImage();
            // Update the current metadata
            MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE,
                            track.getTitle())
                    .putString(MediaMetadata.METADATA_KEY_ARTIST,
                            track.getArtist())
                    .putString(MediaMetadata.METADATA_KEY_ALBUM,
                            track.getAlbum())
                    .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, image)
                    .putBitmap(MediaMetadata.METADATA_KEY_ART, image)
                    .putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER,
                            track.getIndexInPlaylist())
                    .build();
            // mSession must exist at this point; onStartCommand creates it before handleIntent can
            // reach this method.
            mSession.setMetadata(metadata);

            // Update the current playback state
            PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                    .setActions(
                            PlaybackStateCompat.ACTION_PAUSE |
                                    PlaybackStateCompat.ACTION_PLAY |
                                    PlaybackStateCompat.ACTION_REWIND |
                                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                    PlaybackStateCompat.ACTION_FAST_FORWARD)
                    .setState(PlaybackStateCompat.STATE_PLAYING,
                            0, 1,
                            SystemClock.elapsedRealtime()).build();
            // The state is always reported as playing at position 0 with speed 1, stamped with
            // elapsedRealtime, and it offers all six transport actions whatever the player is
            // actually doing.
            mSession.setPlaybackState(playbackState);
        }
    }

    /**
     * Re-reads the connected device. When there is no device or output goes to the speaker, the
     * session state is left unchanged.
     */
    private void onRouteChanged() {
        connectedDevice = AudioDeviceManager.sharedManager().connectedDevice();
        if (connectedDevice == null || AudioDeviceManager.sharedManager().isSpeakerOutput())
            return;

        PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_PAUSE |
                                PlaybackStateCompat.ACTION_PLAY |
                                PlaybackStateCompat.ACTION_REWIND |
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                PlaybackStateCompat.ACTION_FAST_FORWARD)
                .setState(PlaybackStateCompat.STATE_PLAYING,
                        0, 1,
                        SystemClock.elapsedRealtime()).build();
        // Same actions and position 0 as onTrackChanged, but no metadata change.
        mSession.setPlaybackState(playbackState);
    }

}
