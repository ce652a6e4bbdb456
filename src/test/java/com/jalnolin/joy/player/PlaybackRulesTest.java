package com.jalnolin.joy.player;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;

import com.google.gson.Gson;
import com.jalnolin.joy.activity.MainActivity;
import com.jalnolin.joy.listeners.PlayerStatusListener;
import com.jalnolin.joy.listeners.StateManagerListener;
import com.jalnolin.joy.model.JoyApiResponse;
import com.jalnolin.joy.prefs.AppSharedPrefs;
import com.jalnolin.joy.utils.AlbumArtCache;
import com.jalnolin.start.Host;
import com.jalnolin.stubs.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules playback rests on: CurrentTrack's texts and skip rules, ArtistRadioTimer's reports,
 * PlayerService's 15-second count, the values AppSharedPrefs gives back, and how the players, the
 * notification and the media session bear failures, late album art and repeated starts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    private StandInServer server;
    private Application app;
    /**
     * Request count at setUp; the server is shared over the whole run, so only later requests
     * belong to this test.
     */
    private int since;

    @Before
    public void setUp() {
        server = Host.server();
        since = server.requests().size();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void currentTrackTextsFollowPlayAndPauseAndSkipsFollowTheSource() {
        String playlist = ",'playlist':[{'name':'Clocks','artist':'Coldplay'},{'name':'Fix You','artist':'Coldplay'}]";
        JoyApiResponse spotify = answer("'intent':'spotify','name':'Yellow','artist':'Coldplay'" + playlist);
        // Index -1 with false builds the answer's own track, whose text after play is "Enjoying".
        // A playlist index with true gives "Playing" after play and "Enjoying" after pause.
        CurrentTrack first = CurrentTrack.getObjectFromIntent(spotify, -1, false, null);
        first.play();
        assertEquals("Enjoying 'Yellow' by Coldplay", first.getPlaying());
        // Index 1 picks Fix You, the second playlist entry.
        CurrentTrack second = CurrentTrack.getObjectFromIntent(spotify, 1, true, null);
        second.play();
        assertEquals("Playing 'Fix You' by Coldplay", second.getPlaying());
        second.pause();
        assertEquals("Enjoying 'Fix You' by Coldplay", second.getPlaying());
        // The app's own (shuffled) order replaces the answer's; an index past the end names nothing.
        assertEquals("Sparks", CurrentTrack.getObjectFromIntent(spotify, 0, true, "[{'name':'Sparks'}]").getTitle());
        // Index 2 is past the two-entry playlist, so the title is null and nothing throws.
        assertNull(CurrentTrack.getObjectFromIntent(spotify, 2, true, null).getTitle());
        assertTrue(first.skipToNextTrackAllowed() && first.skipToPreviousTrackAllowed());

        CurrentTrack iheartPlaylist = CurrentTrack.getObjectFromIntent(answer("'intent':'iheart','match':'iheart.playlist'" + playlist), 0, true, null);
        // An iHeart playlist may only skip forward.
        assertTrue(iheartPlaylist.skipToNextTrackAllowed() && !iheartPlaylist.skipToPreviousTrackAllowed());
        JoyApiResponse station = answer("'intent':'iheart','match':'iheart.livestation'" + playlist);
        // A live station's own answer (-1, false) cannot go back, but an entry of its playlist
        // can; the news and api answers below cannot go back.
        assertFalse(CurrentTrack.getObjectFromIntent(station, -1, false, null).skipToPreviousTrackAllowed());
        assertTrue(CurrentTrack.getObjectFromIntent(station, 0, true, null).skipToPreviousTrackAllowed());
        assertFalse(CurrentTrack.getObjectFromIntent(answer("'intent':'news'" + playlist), 0, true, null).skipToPreviousTrackAllowed());
        assertFalse(CurrentTrack.getObjectFromIntent(answer("'intent':'api'" + playlist), 0, true, null).skipToPreviousTrackAllowed());
        CurrentTrack single = CurrentTrack.getObjectFromIntent(answer("'intent':'spotify','name':'Yellow'"), -1, false, null);
        // Without a playlist, neither direction is allowed.
        assertFalse(single.skipToNextTrackAllowed() || single.skipToPreviousTrackAllowed());
        // An answer without a playlist names the track itself, whatever the index.
        assertEquals("Yellow", CurrentTrack.getObjectFromIntent(answer("'intent':'spotify','name':'Yellow'"), 0, true, null).getTitle());
    }

    @Test
    public void artistRadioTimerReportsNewAndStartFirstThenCountsUnpausedSecondsAndEndsOnce() {
        // Report answers update the main screen's skip counter, so the screen is there.
        Host.bindPlayerService();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ArtistRadioTimer timer = new ArtistRadioTimer(app, "device", "pk-a", "st-a", true);
        // The first run() is the first tick, which reports new and start with 0 seconds played.
        timer.run();
        assertTrue(Host.waitFor(() -> reports("pk-a").size() == 2));
        // Compared as sets because the two reports may arrive in either order.
        assertEquals(new HashSet<>(Arrays.asList("new 0", "start 0")), new HashSet<>(reports("pk-a")));
        // Ticks 1 to 14 bring the count to 14, and nothing is reported before 15.
        for (int tick = 1; tick < 15; tick++) {
            timer.run();
        }
        timer.pause();
        // The five paused ticks add nothing, so after resume the next tick is the 15th counted
        // second.
        for (int tick = 0; tick < 5; tick++) {
            timer.run();
        }
        timer.resume();
        Host.run(200);
        assertEquals(2, reports("pk-a").size()); // paused seconds do not count
        timer.run();
        assertTrue(Host.waitFor(() -> reports("pk-a").size() == 3));
        assertEquals("report_15 15", reports("pk-a").get(2));
        // Ticks 16 to 60 count 45 more, and at 60 a ping goes out with 60.
        for (int tick = 16; tick <= 60; tick++) {
            timer.run();
        }
        assertTrue(Host.waitFor(() -> reports("pk-a").size() == 4));
        assertEquals("ping 60", reports("pk-a").get(3));
        // Retiring cancels the timer's schedule, so it is scheduled; paused, it counts nothing.
        timer.pause();
        // start() schedules the timer again while it is paused. Completion and a skip are then
        // requested, yet only one done, with 61, is expected, and the skip after it sends nothing.
        timer.start();
        timer.reportCompleted();
        timer.reportSkip();
        timer.run();
        assertTrue(Host.waitFor(() -> reports("pk-a").size() == 5));
        Host.run(200);
        assertEquals("done 61", reports("pk-a").get(4));
        assertEquals(5, reports("pk-a").size());

        // A skip before the start was reported sends the start first, and the skip once.
        ArtistRadioTimer early = new ArtistRadioTimer(app, "device", "pk-b", "st-b", false);
        // Paused and started without a tick, so no start report has gone out before the skips.
        early.pause();
        early.start();
        early.reportSkip();
        early.reportSkip();
        assertTrue(Host.waitFor(() -> reports("pk-b").size() == 2));
        Host.run(200);
        // Order matters here: start must arrive before skip, and the second skip sends nothing.
        assertEquals(Arrays.asList("start 0", "skip 0"), reports("pk-b"));
        main.destroy();
    }

    @Test
    public void playerServiceReportsTheAskOnceAfter15SecondsOfPlayCountedAcrossPauses() {
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        // The ask id is the path segment of the played report that played() counts.
        service.setAskId("rules-1");
        service.onPlayerPlayed();
        // Worked count: 6.5 s played, then 30 s paused that do not count, then 8 s make 14.5 s, so
        // nothing yet. 1.5 s more reaches 16 s, past 15, and one report goes out.
        idleFor(6500);
        service.onPlayerPaused();
        idleFor(30000);
        service.onPlayerPlayed();
        idleFor(8000);
        Host.run(200);
        assertEquals(0, played());
        idleFor(1500);
        assertTrue(Host.waitFor(() -> played() == 1));
        // Reported once per play: more play counts nothing until the next track plays.
        service.onPlayerPlayed();
        idleFor(16000);
        service.play("spotify:track:next");
        service.onPlayerPlayed();
        idleFor(15500);
        assertTrue(Host.waitFor(() -> played() == 2));
        // After release, neither a play event nor 16 s more sends anything.
        service.release();
        service.onPlayerPlayed();
        idleFor(16000);
        Host.run(200);
        assertEquals(2, played());
    }

    @Test
    public void prefsGiveBackWhatPlaybackStored() {
        AppSharedPrefs prefs = new AppSharedPrefs(app);
        // No hourly skips until a count is stored: the iHeart limit holds.
        assertEquals(0, prefs.getHourlyRemainingSkips());
        // An empty player key is removed, so no radio report goes out for it.
        prefs.setPlayerKey("pk-1");
        prefs.setPlayerKey("");
        assertNull(prefs.getPlayerKey());
        // The token's life is stored as an absolute time.
        long before = System.currentTimeMillis();
        // Worked: the stored expiry lies between before + 3,600,000 ms and now + 3,600,000 ms, so
        // the seconds are multiplied by 1000 and added to the clock at storage.
        prefs.setSpotifyAccessToken("premium-access-1", 3600);
        assertTrue(prefs.getSpotifyTokenExpireTime() >= before + 3600000
                && prefs.getSpotifyTokenExpireTime() <= System.currentTimeMillis() + 3600000);
        // Cleared, no token is left to refresh.
        prefs.setSpotifyLoggedIn(true);
        prefs.clearSpotifyValues();
        assertFalse(prefs.isSpotifyLoggedIn());
        assertNull(prefs.getSpotifyAccessToken());
        assertEquals(0, prefs.getSpotifyTokenExpireTime());
    }

    @Test
    public void playersTellAFailedStreamRestartAfterAnErrorAndPauseWithNoListener() {
        List<String> heard = new ArrayList<>();
        IHeartPlayer radio = new IHeartPlayer(app, null);
        radio.setPlayerStatusListener(new PlayerStatusListener() {
            public void onPlayerPlayed() { heard.add("played"); }
            public void onPlayerPaused() { heard.add("paused"); }
        });
        // A stream that fails to open is told as a pause and the next still plays; after an error
        // the stream restarts on a fresh player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        // The shadow throws this IOException when this data source is set, so the first stream
        // fails to open.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://radio/gone"), new IOException("gone"));
        radio.play("http://radio/gone");
        radio.play("http://radio/jazz");
        // idleFor(0) runs the work already queued on the main looper without moving time.
        idleFor(0);
        // The live MediaPlayer is read from the private field so an error can be fired on it.
        MediaPlayer failed = ReflectionHelpers.getField(radio, "mediaPlayer");
        shadowOf(failed).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        idleFor(0);
        radio.pause(); // tells "paused" only while a player plays
        // Worked order: the failed open gives paused, jazz gives played, the restart after the
        // error gives played again, and the pause gives paused.
        assertEquals(Arrays.asList("paused", "played", "played", "paused"), heard);
        // The player that errored ends in END, so a fresh player took over.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(failed).getState());
        radio.release();

        // Spotify's pause event, with no status listener set, throws nothing.
        AppSharedPrefs prefs = new AppSharedPrefs(app);
        // A valid token and the login flag let the wrapper log in and play.
        prefs.setSpotifyAccessToken("premium-access-0", 3600);
        prefs.setSpotifyLoggedIn(true);
        // The proxy answers every StateManagerListener call with null, which is enough for void
        // methods; the wrapper gets no status listener.
        SpotifyPlayerWrapper spotify = new SpotifyPlayerWrapper(app, (StateManagerListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{StateManagerListener.class}, (proxy, method, args) -> null));
        spotify.play("spotify:track:yellow");
        idleFor(0);
        spotify.pause();
        idleFor(0);
        spotify.release();
    }

    @Test
    public void lateAlbumArtAndRepeatedStartsLeaveNoStaleNotificationOrSession() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // nanoTime makes the URL new in each run, so the art cache cannot already hold it.
        String art = server.url() + "img/late-" + System.nanoTime();
        // Runs twice: once where a pause posts a newer notification, and once where the
        // notifications are cancelled.
        for (boolean cancel : new boolean[]{false, true}) {
            String url = art + cancel + ".png";
            // The play notification asks for art at url, and the track then switches to Clocks,
            // which has no image, before that art arrives.
            PlayerManager.getInstance().setCurrentTrack(CurrentTrack.getObjectFromIntent(answer("'name':'Yellow','artist':'Coldplay','image':'" + url + "'"), -1, false, null));
            NotificationHandler.getInstance().notifyPlayAction(app);
            PlayerManager.getInstance().setCurrentTrack(CurrentTrack.getObjectFromIntent(answer("'name':'Clocks','artist':'Coldplay'"), -1, false, null));
            if (cancel) {
                NotificationHandler.getInstance().cancelNotifications(app);
            } else {
                NotificationHandler.getInstance().notifyPauseAction(app);
            }
            // The cache holding the big image means the late fetch finished, and 100 ms more lets
            // its follow-up run.
            assertTrue(Host.waitFor(() -> AlbumArtCache.getInstance().getBigImage(url) != null));
            Host.run(100);
            // The art arriving late neither replaces the newer notification nor brings back a cancelled one.
            Notification shown = shadowOf(manager).getNotification(1);
            // Expected null after the cancel, and otherwise the pause notification for Clocks.
            assertEquals(cancel ? null : "Enjoying 'Clocks' by Coldplay", shown == null ? null : shown.extras.getString(Notification.EXTRA_TITLE));
        }
        // Clears the singleton's track so that later tests start without one.
        PlayerManager.getInstance().setCurrentTrack(null);

        // Each start command makes a new session and releases the one before.
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
        service.onStartCommand(new Intent(), 0, 1);
        // onStartCommand replaces the static mSession each time. After the second start the first
        // session's callback field is null, so it was released, while the new session has a
        // callback.
        MediaSessionCompat first = MediaPlayerService.mSession;
        service.onStartCommand(new Intent(), 0, 2);
        assertNull(ReflectionHelpers.getField(first.getMediaSession(), "mCallback"));
        assertNotNull(ReflectionHelpers.getField(MediaPlayerService.mSession.getMediaSession(), "mCallback"));
        service.onDestroy();
    }

    private static JoyApiResponse answer(String fields) {
        // Wraps the fields in braces. Gson's fromJson parses leniently, so the single-quoted names
        // and strings are accepted.
        return new Gson().fromJson("{" + fields + "}", JoyApiResponse.class);
    }

    private static void idleFor(long millis) {
        // Moves the main looper's clock forward and runs whatever falls due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The radio reports made for a player key, as "status seconds_played", in arrival order. */
    private List<String> reports(String playerKey) {
        List<String> reports = new ArrayList<>();
        for (StandInServer.Received r : server.requests().subList(since, server.requests().size())) {
            // Keeps only iHeart playlist reports for this key. The status is the last path
            // segment, so /joy/report/iheart.playlist/start with seconds_played 0 becomes "start
            // 0".
            if (r.path.startsWith("/joy/report/iheart.playlist/") && playerKey.equals(r.query.get("player_key"))) {
                reports.add(r.path.substring(r.path.lastIndexOf('/') + 1) + " " + r.query.get("seconds_played"));
            }
        }
        return reports;
    }

    private long played() {
        // Counts exact matches of the played path for ask rules-1 since setUp.
        return server.requests().subList(since, server.requests().size()).stream()
                .filter(r -> r.path.equals("/joy/ask/rules-1/played")).count();
    }
}
