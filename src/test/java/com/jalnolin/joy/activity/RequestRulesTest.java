package com.jalnolin.joy.activity;

import android.Manifest;
import android.app.Application;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;

import com.jalnolin.joy.devices.AudioDeviceManager;
import com.google.gson.Gson;
import com.jalnolin.joy.model.JoyApiResponse;
import com.jalnolin.joy.model.RecommendResponse;
import com.jalnolin.joy.model.Recommendation;
import com.jalnolin.joy.player.IntentSource;
import com.jalnolin.joy.player.PlayerManager;
import com.jalnolin.joy.player.PlayerManager.PlayerSource;
import com.jalnolin.joy.prefs.AppSharedPrefs;
import com.jalnolin.joy.rest.Api;
import com.jalnolin.joy.rest.JoyResourceClient;
import com.jalnolin.joy.settings.AndroidDeviceInfo;
import com.jalnolin.joy.utils.RecommendationHelper;
import com.jalnolin.melody.R;
import com.jalnolin.start.Host;
import com.jalnolin.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the request jobs rest on: which player an answer's intent picks, the requests the
 * client answers itself, the Joy API query, and the recommendation id a request carries.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestRulesTest {
    /**
     * Tests record server.requests().size() before an action and compare against it afterwards, so
     * the count shows only what that action sent.
     */
    private StandInServer server;
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Frame callbacks stay paused, and the tests move the main looper forward explicitly
        // through Host.run and Host.until.
        ShadowChoreographer.setPaused(true);
        server = Host.server();
        app = RuntimeEnvironment.getApplication();
        // Streams and the silent audio held for a Bluetooth output play as long media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
    }

    @After
    public void tearDown() {
        // controller is only set by launch(), so tests that never launch skip the route reset and
        // the activity teardown.
        if (controller != null) {
            // AudioDeviceManager.sharedManager() is one shared object, so a Bluetooth route such
            // as "Car Kit 300" would otherwise stay connected into the next test.
            AudioDeviceManager.sharedManager().audioRouteChanged(activity, "Speaker", new AppSharedPrefs(app));
            controller.pause().stop().destroy();
        }
    }

    private void launch() {
        AppSharedPrefs prefs = new AppSharedPrefs(app);
        // The preferences, permission grant and service binding must be in place before setup()
        // runs the activity's lifecycle.
        prefs.setViewIntroGotIt();
        prefs.setAppLaunchLoginScreen(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Host.bindPlayerService();
        // The wait passes only when the newest "/joy/recommend" request sits at or after this
        // index. For example, with 5 earlier requests, before is 5, and a recommend request left
        // at index 2 by an earlier test does not count.
        int before = server.requests().size();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Host.until(() -> server.requests().lastIndexOf(server.last("/joy/recommend")) >= before);
    }

    /** Runs the main looper, clock included, until the condition holds (at most 10 s of its time). */
    private void say(String text) {
        // Taps the microphone, then runs 100 ms so a recognizer exists. It delivers text as the
        // single recognition result to the latest SpeechRecognizer and runs 300 ms more so the
        // activity can act on it.
        activity.findViewById(R.id.microphone).performClick();
        Host.run(100);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(text)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        Host.run(300);
    }

    private Map<String, String> query(retrofit2.Call<?> call) throws Exception {
        // Executes the call synchronously and ignores its response. It then returns the decoded
        // query of the last server request whose path matches the call's encoded path.
        call.execute();
        return server.last(call.request().url().encodedPath()).query;
    }

    @Test
    public void answerIntentPicksThePlayer() {
        // Names match regardless of case, and an unknown, empty or null name gives null.
        assertEquals(IntentSource.IHEART, IntentSource.getIntentSource("IHeart"));
        assertEquals(IntentSource.MESSAGE, IntentSource.getIntentSource("message"));
        assertNull(IntentSource.getIntentSource("radio"));
        assertNull(IntentSource.getIntentSource(""));
        assertNull(IntentSource.getIntentSource(null));

        // A null intent gives no player. YOUTUBE wins over any type. NEWS streams even with a null
        // type. The playlist type matches regardless of case, and PODCAST maps to IHEART_RADIO.
        assertNull(PlayerManager.getMusicSource(null, "iheart.playlist"));
        assertEquals(PlayerSource.YOUTUBE, PlayerManager.getMusicSource(IntentSource.YOUTUBE, "iheart.playlist"));
        assertEquals(PlayerSource.IHEART_STREAMING, PlayerManager.getMusicSource(IntentSource.IHEART, "iheart.livestation"));
        assertEquals(PlayerSource.IHEART_STREAMING, PlayerManager.getMusicSource(IntentSource.NEWS, null));
        assertEquals(PlayerSource.IHEART_RADIO, PlayerManager.getMusicSource(IntentSource.IHEART, "iheart.playlist"));
        assertEquals(PlayerSource.IHEART_RADIO, PlayerManager.getMusicSource(IntentSource.API, "IHEART.PLAYLIST"));
        assertEquals(PlayerSource.IHEART_RADIO, PlayerManager.getMusicSource(IntentSource.PODCAST, "podcast.episode"));
        // These intents pick Spotify even when the type is an iHeart playlist.
        for (IntentSource other : Arrays.asList(IntentSource.SPOTIFY, IntentSource.ACTION, IntentSource.MESSAGE, IntentSource.PREMIUM)) {
            assertEquals(PlayerSource.SPOTIFY, PlayerManager.getMusicSource(other, "iheart.playlist"));
        }
    }

    @Test
    public void cancelAndHelpAreAnsweredOnTheClient() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener collects the shadow of every MediaPlayer created from here on, so the test
        // can find the stream the jazz radio request started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity.isTipsEnabled = false;
        launch();
        say("play jazz radio");
        // Host.until reports whether the condition held, so a stream that never starts fails here.
        assertTrue(Host.until(() -> players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED)));
        ShadowMediaPlayer stream = players.stream().filter(p -> p.getState() == ShadowMediaPlayer.State.STARTED).findFirst().get();

        // Taken after the radio request, so the final assertion requires that none of the cancel
        // or help phrases sent anything.
        int sent = server.requests().size();
        // The three phrases differ in wording and letter case, and each must be recognized as a
        // cancel.
        for (String cancel : new String[]{"Never mind", "cancel that", "CANCEL"}) {
            say(cancel);
            // Listening paused the stream; cancelling resumes it.
            assertEquals(cancel, ShadowMediaPlayer.State.STARTED, stream.getState());
        }
        // The help layout starts hidden, and the phrase works both with and without its capital
        // and question mark.
        View help = activity.findViewById(R.id.more_help_layout);
        assertFalse(help.isShown());
        say("What can I say?");
        assertTrue(help.isShown() && activity.findViewById(R.id.activity_main_webview).isShown());
        say("what can I say");
        assertTrue(help.isShown());
        // Runs an extra 300 ms so a late request would still be counted. The assertion message
        // lists any stray requests.
        Host.run(300);
        assertEquals(server.requests().subList(sent, server.requests().size()).toString(), sent, server.requests().size());
    }

    @Test
    public void joyQueriesCarryTheRequestAndTheDevice() throws Exception {
        launch();
        AppSharedPrefs prefs = new AppSharedPrefs(app);
        JoyResourceClient joy = Api.getJoyClient(app);
        // With station, offset and recommendation id all null, only q, s and i come from the
        // request. n, at and r are left out, and the remaining keys describe this device and the
        // current speaker output.
        Map<String, String> q = query(joy.processVoiceCommand("play jazz", null, null, "ih", false, null));
        assertEquals("play jazz", q.get("q"));
        assertEquals("ih", q.get("s"));
        assertEquals("microphone", q.get("i"));
        assertFalse(q.containsKey("n") || q.containsKey("at") || q.containsKey("r"));
        assertEquals(prefs.getRandomDeviceId(), q.get("u"));
        assertEquals("10", q.get("v"));
        assertEquals(AndroidDeviceInfo.BUILD_VERSION, q.get("bv"));
        assertEquals("0", q.get("w"));
        assertEquals("android", q.get("os"));
        assertEquals(AndroidDeviceInfo.getDeviceName(), q.get("d"));
        assertEquals("Speaker", q.get("o"));

        // Station and offset follow the request; a recommendation sends its id.
        assertEquals("API.getRadioTracks 4346 2", query(joy.processVoiceCommand("API.getRadioTracks", "4346", "2", "ih", false, null)).get("q"));
        // An empty station is dropped rather than joined. "play more" with offset "3" becomes
        // "play more 3", while the request above joins all three parts as "API.getRadioTracks 4346
        // 2".
        assertEquals("play more 3", query(joy.processVoiceCommand("play more", "", "3", "ih", false, null)).get("q"));
        assertEquals("rec-5", query(joy.processVoiceCommand("play jazz radio", null, null, "ih", false, "rec-5")).get("r"));

        // A Spotify user is named with the token; the teach query carries phrase and name.
        prefs.setSpotifyAccessToken("premium-access-9", 3600);
        // The id from the saved Spotify JSON becomes n and the access token becomes at.
        // teachVoiceCommand sends the phrase as b and the command as a.
        prefs.saveSpotifyInformation("{\"id\":\"premium-listener\",\"product\":\"premium\"}");
        q = query(joy.teachVoiceCommand("my jam", "Play Yellow"));
        assertEquals(Arrays.asList("premium-listener", "premium-access-9", "my jam", "Play Yellow"),
                Arrays.asList(q.get("n"), q.get("at"), q.get("b"), q.get("a")));

        // Through a Bluetooth output the output and, over SCO, the input are that device.
        int since = server.requests().size();
        AudioDeviceManager.sharedManager().audioRouteChanged(activity, "Car Kit 300", prefs);
        // Waiting for the bluetooth_config request made after the route change ensures the next
        // query is built with the Car Kit route in place.
        Host.until(() -> server.requests().lastIndexOf(server.last("bluetooth_config")) >= since);
        q = query(joy.processVoiceCommand("play jazz", null, null, "sp", true, null));
        assertEquals(Arrays.asList("Car Kit 300", "Car Kit 300", "premium-listener"), Arrays.asList(q.get("o"), q.get("i"), q.get("n")));
    }

    @Test
    public void aSongAnswerWithoutAPlaylistThenShuffle() {
        launch();
        // A song answer may come with no tracks to follow it.
        activity.playingFirstSong(new Gson().fromJson("{\"intent\":\"spotify\",\"name\":\"Yellow\",\"shuffle\":true,"
                + "\"speak\":\"Playing Yellow\",\"app_link\":\"spotify:track:yellow\"}", JoyApiResponse.class));
        // The answer's speak text goes to text-to-speech as soon as the song answer is handled.
        assertEquals("Playing Yellow", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        Host.run(1000);
        AppSharedPrefs prefs = new AppSharedPrefs(app);
        // The current setting is read first, so the test holds whatever earlier runs left stored.
        // A click on shuffle during this answer must leave it unchanged.
        boolean shuffle = prefs.isShuffleEnabled();
        activity.findViewById(R.id.shuffle).performClick();
        assertEquals(shuffle, prefs.isShuffleEnabled());
    }

    @Test
    public void recommendationIdMatchesLabelOrCommand() {
        // RecommendationHelper is a singleton, and setRecommendResponse replaces whatever response
        // it held before.
        RecommendationHelper helper = RecommendationHelper.getInstance();
        helper.setRecommendResponse(new RecommendResponse("rec-7", Arrays.asList(
                new Recommendation("play jazz radio", null, "Jazz Radio", "iheart", null),
                new Recommendation("play yellow by coldplay", null, "Yellow by Coldplay", "spotify", null))));
        // A match on either the label or the command, in any letter case, returns the response's
        // single id "rec-7". A partial phrase, an empty string or null returns null.
        assertEquals("rec-7", helper.getRecommendationId("JAZZ RADIO"));
        assertEquals("rec-7", helper.getRecommendationId("Play Yellow by Coldplay"));
        assertNull(helper.getRecommendationId("play jazz"));
        assertNull(helper.getRecommendationId(""));
        assertNull(helper.getRecommendationId(null));
    }
}
