package com.jalnolin.joy.player;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnolin.joy.activity.MainActivity;
import com.jalnolin.joy.prefs.AppSharedPrefs;
import com.jalnolin.melody.R;
import com.jalnolin.start.Host;
import com.jalnolin.stubs.StandInServer;
import com.spotify.sdk.android.player.Spotify;
import com.spotify.sdk.android.player.SpotifyPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback controls, reporting, the now-playing notification,
 * connectivity and the Spotify token refresh, from MainActivity with PlayerService bound.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackJobsTest.SessionMetadata.class)
public class PlaybackJobsTest {
    /** The system's media session service: keeps the metadata the app's session publishes. */
    @Implements(MediaSession.class)
    public static class SessionMetadata extends ShadowMediaSession {
        /**
         * Static, so it holds the last metadata set by any media session in the run; tests read it
         * after the service publishes.
         */
        static MediaMetadata metadata;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            // Only records the value, so assertions read SessionMetadata.metadata instead of the
            // session itself.
            SessionMetadata.metadata = metadata;
        }
    }

    /**
     * The playlist entries expected after the answer's own track YELLOW, in the answer's order;
     * next after the last of them wraps back to YELLOW.
     */
    private static final List<String> TRACKS = Arrays.asList(
            "YELLOW (ACOUSTIC)", "YELLOW (LIVE)", "YELLOW (REMASTERED)", "YELLOW (RADIO EDIT)");
    private StandInServer server;
    private Application app;
    private AppSharedPrefs prefs;
    private ActivityController<MainActivity> controller;
    private int since;

    @Before
    public void setUp() {
        server = Host.server();
        since = server.requests().size();
        app = RuntimeEnvironment.getApplication();
        // Granted up front so the microphone can be used without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        prefs = new AppSharedPrefs(app);
        // Set before any launch, so the activity starts as it would for a user who is past login
        // and the intro.
        prefs.setAppLaunchLoginScreen(true);
        prefs.setViewIntroGotIt();
        // Every stream the stand-in serves plays for 20 seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
    }

    @After
    public void tearDown() {
        // controller is set only by launch(), so every test must launch MainActivity, or this line
        // throws a NullPointerException.
        controller.pause().stop().destroy();
    }

    @Test
    public void controlsAndVoiceActionsDriveThePlaylist() {
        MainActivity activity = spotifyUser();
        request(activity, "play Yellow by Coldplay");
        assertEquals("YELLOW", track(activity));
        assertTrue(spotify().getPlaybackState().isPlaying);
        View album = activity.findViewById(R.id.album_image);
        tap(activity, R.id.next);
        assertEquals("YELLOW (ACOUSTIC)", track(activity));
        // A leftward swipe of 300 px acts as next and a rightward one, below, acts as previous.
        swipe(album, -300);
        assertEquals("YELLOW (LIVE)", track(activity));
        tap(activity, R.id.previous);
        assertEquals("YELLOW (ACOUSTIC)", track(activity));
        swipe(album, 300);
        assertEquals("YELLOW", track(activity));
        tap(activity, R.id.play);
        assertFalse(spotify().getPlaybackState().isPlaying);
        // A double tap on the album art resumes after the play button paused.
        doubleTap(album);
        assertTrue(spotify().getPlaybackState().isPlaying);

        // Voice actions (typed here; a request pauses the music first).
        request(activity, "next");
        assertEquals("YELLOW (ACOUSTIC)", track(activity));
        request(activity, "previous");
        assertEquals("YELLOW", track(activity));
        request(activity, "pause");
        assertFalse(spotify().getPlaybackState().isPlaying);
        request(activity, "resume");
        assertTrue(spotify().getPlaybackState().isPlaying);
        request(activity, "repeat");
        assertTrue(spotify().getPlaybackState().isRepeating && prefs.isSongRepeatEnabled());
        request(activity, "no repeat");
        assertFalse(spotify().getPlaybackState().isRepeating || prefs.isSongRepeatEnabled());
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Each pair is the word spoken after "volume" and the stream volume expected afterwards: 5
        // sets 5, up raises it to 8, down brings it back to 5, and 10 gives 15.
        for (String[] volume : new String[][]{{"5", "5"}, {"up", "8"}, {"down", "5"}, {"10", "15"}}) {
            request(activity, "volume " + volume[0]);
            assertEquals(volume[1], String.valueOf(audio.getStreamVolume(AudioManager.STREAM_MUSIC)));
        }
        request(activity, "play");
        assertTrue(spotify().getPlaybackState().isPlaying);

        // Shuffled, next follows the shuffled order; unshuffled, the answer's order from the track playing.
        request(activity, "next");
        request(activity, "shuffle");
        assertEquals("Shuffle is on", spoken());
        request(activity, "next");
        // indexOf returns -1 when shuffle landed on the answer's own YELLOW, which TRACKS does not
        // hold.
        int at = TRACKS.indexOf(track(activity));
        request(activity, "no shuffle");
        request(activity, "next");
        if (at >= 0) { // not wrapped round to the answer's own track
            // Worked case: at 1 (LIVE) expects REMASTERED, and at 3 (RADIO EDIT) expects YELLOW
            // because the order wraps.
            assertEquals(at == TRACKS.size() - 1 ? "YELLOW" : TRACKS.get(at + 1), track(activity));
        }
        // The shuffle button turns shuffle back on after "no shuffle" turned it off.
        tap(activity, R.id.shuffle);
        assertTrue(prefs.isShuffleEnabled());
    }

    @Test
    public void iHeartPlaylistReportsSkipsRatingsMoreTracksAndPlayed() throws Exception {
        MainActivity activity = iHeartUser();
        request(activity, "play jazz playlist");
        // A player key is "pk-", the station id, "-" and a counter. The counter is 0 for the first
        // track and rises by one per skip, so key + 6 names the seventh track.
        String key = "pk-" + prefs.getStationId() + "-";
        assertEquals("JAZZ PLAYLIST", track(activity));
        // The radio timer's first tick reports the new listener and the start.
        assertTrue(Host.waitFor(() -> reported("playlist/new", key + 0) && reported("playlist/start", key + 0)));
        TextView skips = (TextView) activity.findViewById(R.id.skip_counter);
        // A fresh hour begins with 6 skips.
        assertEquals("6", skips.getText().toString());

        // Six skips an hour, each reported and counted down; the fifth fetches more tracks.
        for (int i = 0; i < 6; i++) {
            tap(activity, R.id.next);
            // Skip i reports the key of the track being left, key + i, and the label moves to JAZZ
            // TRACK i + 2. For example, the first tap reports key + 0 and shows JAZZ TRACK 2 with
            // 5 skips left.
            String skipped = key + i;
            assertTrue(Host.waitFor(() -> reported("playlist/skip", skipped)));
            assertEquals("JAZZ TRACK " + (i + 2), track(activity));
            assertEquals(String.valueOf(5 - i), skips.getText().toString());
        }
        // last() gives the newest search request, whose q query holds the radio-tracks call with
        // the station id and 1.
        assertEquals("API.getRadioTracks " + prefs.getStationId() + " 1", last("/joy/s.json").query.get("q"));
        // With no skips left the button is disabled, yet performClick still reaches the handler,
        // which refuses with a toast and leaves the track unchanged.
        assertFalse(activity.findViewById(R.id.next).isEnabled());
        tap(activity, R.id.next);
        assertEquals("Maximum skips reached for iHeartRadio", ShadowToast.getTextOfLatestToast());
        assertEquals("JAZZ TRACK 7", track(activity));

        // Both ratings apply to key + 6, the track playing after the six skips.
        request(activity, "like");
        assertTrue(Host.waitFor(() -> reported("playlist/thumbs_up", key + 6)));
        request(activity, "dislike");
        assertTrue(Host.waitFor(() -> reported("playlist/thumbs_down", key + 6)));
        // spoken() holds only the latest utterance, here the one after the dislike.
        assertEquals("Rating Recorded", spoken());

        // 15 s of play report the ask played; the track's end is reported and the fetched tracks follow.
        Host.run(16000);
        assertEquals(1, sent("/joy/ask/\\d+/played").size());
        // 5 s more makes 21 s, past the 20-second length set in setUp, so the track ends by
        // itself.
        Host.run(5000);
        assertTrue(Host.waitFor(() -> reported("playlist/done", key + 6)));
        assertEquals("JAZZ TRACK 8", track(activity));
        // A track that ends by itself uses no skip.
        activity.onTrackEnd();
        assertEquals(0, prefs.getHourlyRemainingSkips());

        request(activity, "play jazz radio");
        assertEquals("JAZZ RADIO", track(activity));
        // A live station is reported with a null key, so reported() accepts any player key, and
        // its station_id must match prefs.
        assertTrue(Host.waitFor(() -> reported("live/start", null)));
        assertEquals(prefs.getStationId(), last("/joy/report/iheart.live/start").query.get("station_id"));
    }

    @Test
    public void notificationActionsGoThroughMediaPlayerServiceBackToTheApp() throws Exception {
        MainActivity activity = spotifyUser();
        // Built by hand because press and deliver hand it the service intents that Robolectric
        // only records.
        MediaPlayerService mediaService = Robolectric.buildService(MediaPlayerService.class).create().get();
        request(activity, "play Yellow by Coldplay");
        tap(activity, R.id.next);
        deliver(mediaService);
        // The notification uses the track's own casing, while the on-screen label is upper case.
        assertEquals("Playing 'Yellow (Acoustic)' by Coldplay", notification().extras.getString(Notification.EXTRA_TITLE));
        // actions() joins the titles with spaces, so this fixes both count and order: 0 is
        // Previous, 1 is play/pause and 2 is Next.
        assertEquals("Previous Pause Next", actions());
        assertEquals("Yellow (Acoustic)", SessionMetadata.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Coldplay", SessionMetadata.metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));

        press(mediaService, 2);
        assertEquals("YELLOW (LIVE)", track(activity));
        assertEquals("Yellow (Live)", SessionMetadata.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Playing 'Yellow (Live)' by Coldplay", notification().extras.getString(Notification.EXTRA_TITLE));
        // Action 1 toggles: the first press pauses and retitles the button Play, and the second
        // press plays again.
        press(mediaService, 1);
        assertFalse(spotify().getPlaybackState().isPlaying);
        assertEquals("Previous Play Next", actions());
        press(mediaService, 1);
        assertTrue(spotify().getPlaybackState().isPlaying);
        press(mediaService, 0);
        assertEquals("YELLOW (ACOUSTIC)", track(activity));
    }

    @Test
    public void noInternetToastsAndThePlayerRefreshesOnReconnect() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Saved before being cleared so network() can restore the same connection later.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // No active network before launch, so the launch itself shows the no-internet toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = spotifyUser();
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        // type() and not request(), since request() would wait for a search that is never sent.
        type(activity, "play Yellow by Coldplay");
        Host.run(1000);
        assertEquals(0, sent("/joy/s.json").size());

        network(connectivity, online);
        request(activity, "play Yellow by Coldplay");
        // 5 s of play before going offline.
        Host.run(5000);
        network(connectivity, null);
        // While offline, next changes nothing: the label stays YELLOW and the player keeps
        // playing.
        tap(activity, R.id.next);
        assertEquals("YELLOW", track(activity));
        assertTrue(spotify().getPlaybackState().isPlaying);

        // Back online the player is refreshed: when it next logs in (here with a token refreshed as
        // the app comes back to the front) it goes on from where it was.
        prefs.setSpotifyAccessToken("premium-access-0", -1);
        network(connectivity, online);
        long position = spotify().getPlaybackState().positionMs;
        // Pausing and resuming the controller brings the app back to the front, which is when the
        // expired token gets refreshed.
        controller.pause().resume();
        assertTrue(Host.waitFor(() -> !prefs.getSpotifyAccessToken().equals("premium-access-0")));
        Host.run(300);
        // A position no earlier than the saved one shows that playback went on rather than
        // restarting.
        assertTrue(spotify().getPlaybackState().positionMs >= position);
        tap(activity, R.id.next);
        assertEquals("YELLOW (ACOUSTIC)", track(activity));
    }

    @Test
    public void spotifyTokenIsRefreshedBeforeARequestAndHandedToThePlayer() {
        MainActivity activity = spotifyUser();
        request(activity, "play Yellow by Coldplay");
        prefs.setSpotifyAccessToken("premium-access-0", -1);
        // Starting to listen with an expired token makes the app refresh it.
        activity.findViewById(R.id.microphone).performClick();
        // While listening the screen animates without end, so the looper runs for bounded times.
        assertTrue(Host.until(() -> !prefs.getSpotifyAccessToken().equals("premium-access-0")));
        StandInServer.Received refresh = last("/spotify-accounts/api/token");
        assertEquals("refresh_token", refresh.form.get("grant_type"));
        assertEquals("premium-refresh-0", refresh.form.get("refresh_token"));
        Host.run(300);
        // The player logs in with the new token and picks the track up again.
        assertTrue(spotify().isLoggedIn() && spotify().getPlaybackState().isPlaying);

        // The next request (typed; the keyboard ends the listening) carries the new token.
        request(activity, "play Clocks by Coldplay");
        // The at query parameter of the newest search request carries the refreshed token.
        assertEquals(prefs.getSpotifyAccessToken(), last("/joy/s.json").query.get("at"));
    }

    private MainActivity spotifyUser() {
        // A 3600 s life keeps the token valid for the rest of the test.
        prefs.setSpotifyAccessToken("premium-access-0", 3600);
        prefs.setSpotifyRefreshToken("premium-refresh-0");
        prefs.saveSpotifyInformation("{\"id\":\"premium-listener\",\"product\":\"premium\"}");
        prefs.setSpotifyLoggedIn(true);
        prefs.setDefaultMusicService(AppSharedPrefs.MusicService.SPOTIFY);
        return launch();
    }

    /** An iHeartRadio user whose account the stand-in has linked (the browser visited the activation URL). */
    private MainActivity iHeartUser() throws Exception {
        // The auth answer is fetched twice: first for the activation code, which is then fetched
        // as a URL the way a browser would visit it, and then again for the profile id that visit
        // linked. If a pattern does not match, replaceAll returns the whole body unchanged.
        String auth = server.url() + "joy/iheart/auth?u=" + prefs.getRandomDeviceId();
        get(get(auth).replaceAll(".*\"activation_code\":\"([^\"]+)\".*", "$1"));
        prefs.setIheartProfileID(get(auth).replaceAll(".*\"profile_id\":(\\d+).*", "$1"));
        prefs.setDefaultMusicService(AppSharedPrefs.MusicService.IHEART);
        return launch();
    }

    private static String get(String url) throws Exception {
        // The stream is closed by try-with-resources; readAllBytes needs Java 9 or later.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private MainActivity launch() {
        // PlayerService is bound before MainActivity is set up, so the service is there when the
        // activity starts.
        Host.bindPlayerService();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // 500 ms lets the launch's posted work run before the test acts.
        Host.run(500);
        return controller.get();
    }

    /** Types a request as the user would: keyboard icon, text, Enter; then lets the answer play out. */
    private void request(MainActivity activity, String text) {
        // Counts searches first so that the wait ends on this request's own search. If none is
        // sent, the wait's result is ignored and only the 500 ms follow.
        int before = sent("/joy/s.json").size();
        type(activity, text);
        Host.waitFor(() -> sent("/joy/s.json").size() > before);
        Host.run(500);
    }

    private static void type(MainActivity activity, String text) {
        // The keyboard icon opens the text field, and IME_ACTION_DONE stands in for pressing
        // Enter.
        activity.findViewById(R.id.keyboard).performClick();
        EditText field = (EditText) activity.findViewById(R.id.editCommandTextField);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static void tap(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        Host.run(300);
    }

    private static void swipe(View view, int dx) {
        // Sends down at x 400, a move halfway, then up at 400 + dx, all sharing one down time and
        // 100 ms long; a negative dx swipes left.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 400 + dx / 2, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 400 + dx, 300, 0));
        Host.run(300);
    }

    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        // Two down/up pairs 150 ms apart, each lasting 50 ms, close enough to count as a double
        // tap.
        for (int tap = 0; tap < 2; tap++, t += 150) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        Host.run(300);
    }

    private void network(ConnectivityManager connectivity, NetworkInfo info) {
        // Swaps the shadowed network, then broadcasts CONNECTIVITY_ACTION so the app's receivers
        // hear of the change.
        shadowOf(connectivity).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.run(300);
    }

    private Notification notification() {
        // Id 1 is read as the now-playing notification; the shadow returns null when none is
        // shown.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    private String actions() {
        StringBuilder titles = new StringBuilder();
        // Throws if no notification is shown, because notification() is then null.
        for (Notification.Action action : notification().actions) {
            titles.append(titles.length() > 0 ? " " : "").append(action.title);
        }
        return titles.toString();
    }

    /** Presses a notification button: its intent starts MediaPlayerService. */
    private void press(MediaPlayerService service, int action) throws Exception {
        // Sending the PendingIntent only records a started-service intent, so deliver() must hand
        // it on to the service.
        notification().actions[action].actionIntent.send();
        deliver(service);
    }

    /** Does the system's part for the services the app started: MediaPlayerService runs each command. */
    private void deliver(MediaPlayerService service) {
        Host.run(300);
        // Keeps going until no started service is queued, running 300 ms after each so that
        // follow-up starts are caught too; intents for other services are dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; Host.run(300)) {
            if (intent.getComponent().getClassName().equals(MediaPlayerService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** The requests this test sent to a path, a regular expression (the stand-in serves the whole run). */
    private List<StandInServer.Received> sent(String path) {
        // subList from since skips earlier tests, and matches() needs the whole path to fit the
        // regex.
        return server.requests().subList(since, server.requests().size()).stream()
                .filter(r -> r.path.matches(path)).collect(Collectors.toList());
    }

    private StandInServer.Received last(String path) {
        List<StandInServer.Received> sent = sent(path);
        // Returns null when nothing matched, so callers that then read .query throw.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    /** Whether this test sent the iHeart report (for the player key, if one is given). */
    private boolean reported(String report, String playerKey) {
        // A null playerKey accepts every report on that path.
        return sent("/joy/report/iheart." + report).stream()
                .anyMatch(r -> playerKey == null || playerKey.equals(r.query.get("player_key")));
    }

    private static String track(MainActivity activity) {
        // The label holds more lines after the title; only the first line is compared.
        return ((TextView) activity.findViewById(R.id.song_name_tts)).getText().toString().split("\n")[0];
    }

    private static String spoken() {
        // Only the last utterance of the most recent TextToSpeech instance is kept.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    /** The Spotify player stand-in the app plays through: what the user hears. */
    @SuppressWarnings("unchecked")
    private SpotifyPlayer spotify() {
        try {
            // Reads the SDK's static players map by reflection and returns the player kept for
            // this Application; a reflection failure becomes an AssertionError so the test fails
            // plainly.
            Field players = Spotify.class.getDeclaredField("players");
            players.setAccessible(true);
            return ((Map<?, SpotifyPlayer>) players.get(null)).get(app);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
