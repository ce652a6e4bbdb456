package com.jalnolin.joy.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnolin.joy.login.LoginActivity;
import com.jalnolin.joy.model.RecommendResponse;
import com.jalnolin.joy.model.Recommendation;
import com.jalnolin.joy.prefs.AppSharedPrefs;
import com.jalnolin.joy.prefs.CredentialsHandler;
import com.jalnolin.joy.utils.RecommendationHelper;
import com.jalnolin.melody.R;
import com.jalnolin.start.Host;
import com.jalnolin.stubs.StandInServer;
import com.jalnolin.stubs.StandInServer.Received;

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
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The requests from the main screen: voice, typed, teach, recommendations and tips, against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestJobsTest {
    /**
     * Started once per process by Host, which also drops Api's clients, so each test's app builds
     * new clients against the same server.
     */
    private StandInServer server;
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Shadows of every MediaPlayer created during the test, in creation order, filled by the
     * create listener and searched by assertStreamPlays.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // Endless progress animations would keep an auto-advancing frame clock busy forever.
        ShadowChoreographer.setPaused(true);
        server = Host.server();
        app = RuntimeEnvironment.getApplication();
        // Any stream URL plays as a long stream; the players made are kept to be read back.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // A static flag outlives the test's activity; a new process starts with the tips hidden.
        MainActivity.isTipsEnabled = false;
    }

    @After
    public void tearDown() {
        // The controller stays null when launch fails before building the activity, so there is
        // nothing to tear down.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Starts the main screen as the splash does once intro and login were seen. */
    private void launch(boolean spotifyPremium) {
        // Leaves the preferences as the splash would: intro seen, login screen passed, and a user
        // name that the greeting test later expects as "Hi Sam! ".
        AppSharedPrefs prefs = new AppSharedPrefs(app);
        prefs.setViewIntroGotIt();
        prefs.setAppLaunchLoginScreen(true);
        prefs.saveMelodyUserName("Sam");
        // The premium account's id and access token stored here come back later as the n and at
        // query parameters of a voice request.
        if (spotifyPremium) {
            prefs.setSpotifyAccessToken("premium-access-1", 3600);
            prefs.setSpotifyRefreshToken("premium-refresh-1");
            prefs.saveSpotifyInformation("{\"id\":\"premium-listener\",\"product\":\"premium\"}");
            prefs.setSpotifyLoggedIn(true);
        }
        // iHeart becomes the default service unless Spotify premium was set up, which decides the
        // s parameter: ih or sp.
        CredentialsHandler.setDefaultServiceToIHeart(app, !spotifyPremium);
        // With the permission already granted, the app's permission check passes and the
        // microphone can start listening.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Bound before the activity is built, so its bindService call connects at once.
        Host.bindPlayerService();
        // Counted before the activity starts, so sent accepts only the recommend request made by
        // this start.
        int before = server.requests().size();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        sent("/joy/recommend", before);
        Host.run(300);
    }

    /** The user starts listening through the given view and the recognizer hears text. */
    private int say(View trigger, boolean longPress, String text) {
        // The count is returned to the caller, so its sent call sees only requests caused by this
        // utterance.
        int before = server.requests().size();
        if (longPress) {
            trigger.performLongClick();
        } else {
            trigger.performClick();
        }
        // Gives the app time to create and start its recognizer; the results go to the latest
        // recognizer made.
        Host.run(100);
        Bundle results = new Bundle();
        // One candidate transcription, delivered the way a finished recognition reports it.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(text)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        return before;
    }

    private void type(String text) {
        EditText field = (EditText) activity.findViewById(R.id.editCommandTextField);
        field.setText(text);
        // Submits the field as the keyboard's Done key would.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Runs the main looper, clock included, until the condition holds (at most 10 s of its time). */
    /** The latest request to the path since the given request count, waited for. */
    private Received sent(String path, int since) {
        // Passes once a request to the path exists and its position in the log is at least since:
        // with since 5, a match at index 3 keeps the wait going and one at index 6 ends it. The
        // wait is Host.until's, at most 200 clock steps of 50 ms.
        assertTrue(path, Host.until(() -> server.last(path) != null && server.requests().lastIndexOf(server.last(path)) >= since));
        return server.last(path);
    }

    private List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    private void waitSpoken(String text) {
        assertTrue(text + " in " + spoken(), Host.until(() -> spoken().contains(text)));
    }

    /** The stream the .pls fetched since the given request count names plays on a MediaPlayer. */
    private String assertStreamPlays(int since) {
        String pls = sent("/pls/", since).path;
        // Cuts the five characters of "/pls/" and the four of the extension, so a path
        // /pls/abc.pls gives the key abc.
        String key = pls.substring(5, pls.length() - 4);
        // The stream URL expected for that key, built from the server URL, compared by equality
        // with each player's data source.
        DataSource stream = DataSource.toDataSource(server.url() + "stream/" + key + ".wav");
        // Requires a player that is started, not just one prepared with the right source.
        assertTrue(key, Host.until(() -> players.stream().anyMatch(p -> stream.equals(p.getDataSource())
                && p.getState() == ShadowMediaPlayer.State.STARTED)));
        return key;
    }

    /** The next activity the app starts, waited for. */
    private Intent started() {
        Intent next = shadowOf(app).getNextStartedActivity();
        // Up to 100 rounds of 50 ms on the main looper clock, about five seconds, before the
        // assertion fails.
        for (int i = 0; i < 100 && next == null; i++) {
            Host.run(50);
            next = shadowOf(app).getNextStartedActivity();
        }
        assertTrue(next != null);
        return next;
    }

    @Test
    public void voiceRequestPlaysTheSpotifyTrackTheAnswerNames() {
        launch(true);
        // Read before the request, so the device id sent as u can be compared.
        String device = new AppSharedPrefs(app).getRandomDeviceId();
        int since = say(activity.findViewById(R.id.microphone), false, "play yellow by coldplay");

        Received request = sent("/joy/s.json", since);
        assertEquals("play yellow by coldplay", request.query.get("q"));
        assertEquals("sp", request.query.get("s"));
        assertEquals("microphone", request.query.get("i"));
        assertEquals("premium-listener", request.query.get("n"));
        assertEquals("premium-access-1", request.query.get("at"));
        assertEquals(device, request.query.get("u"));
        waitSpoken("Playing Yellow by Coldplay");
        assertTrue(Host.texts(activity).toString(), Host.until(() -> Host.texts(activity).stream().anyMatch(t -> t.startsWith("YELLOW"))));

        // The Spotify player plays the track: after 15 s of play the ask is reported as played.
        for (int second = 0; second < 16; second++) {
            // Sixteen one-second clock steps carry the playback past the 15 seconds after which
            // the ask is reported as played.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        sent("/played", since);
    }

    @Test
    public void voiceAnswersPlayIHeartStationsAndPlaylists() throws Exception {
        launch(false);
        // A long press on the root layout starts listening as well as the microphone does.
        int since = say(activity.findViewById(R.id.root_layout), true, "play jazz radio");
        assertEquals("ih", sent("/joy/s.json", since).query.get("s"));
        waitSpoken("Playing Jazz Radio");
        assertTrue(assertStreamPlays(since).startsWith("live-"));
        assertEquals("/joy/report/iheart.live/start", sent("/joy/report/iheart.live/", since).path);

        // An iHeart playlist needs the linked account: the app's own link flow, the browser's visit.
        activity.onLoginSelected(LoginActivity.IHEART_SIGNIN);
        Intent browser = started();
        ((HttpURLConnection) new URL(browser.getDataString()).openConnection()).getInputStream().close();
        shadowOf(activity).receiveResult(browser, Activity.RESULT_OK, null);
        // Linking is done once a non-empty iHeart profile id has been saved.
        assertTrue(Host.until(() -> !new AppSharedPrefs(app).getIheartProfileID().isEmpty()));

        since = say(activity.findViewById(R.id.microphone), false, "play the workout playlist");
        waitSpoken("Playing the Workout playlist");
        // A playlist's stream key ends in "-0", unlike the live- keys of stations.
        assertTrue(assertStreamPlays(since).endsWith("-0"));
    }

    @Test
    public void voiceAnswersRedirectShowMessagesOrOfferTheKeyboard() {
        launch(false);
        View microphone = activity.findViewById(R.id.microphone);
        int since = say(microphone, false, "xyzzy plugh");
        sent("/joy/s.json", since);
        waitSpoken(activity.getString(R.string.cant_find_tts));
        // Lets the spoken answer and the follow-up screen change finish before the longer idle
        // below.
        Host.run(2500);
        // The keyboard is offered and stays, with the reason shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(activity.findViewById(R.id.keyboard).isShown());
        assertTrue(Host.texts(activity).contains(activity.getString(R.string.cant_find_tts)));

        since = say(microphone, false, "what is the weather");
        sent("/joy/s.json", since);
        waitSpoken("I can't answer that yet, but I can play music for you.");
        TextView action = (TextView) activity.findViewById(R.id.actionButton);
        assertTrue(Host.until(action::isShown));
        assertEquals("Get Help", action.getText().toString());
        action.performClick();
        // The action button opens the link that came with the answer.
        assertEquals("https://help.example/", started().getDataString());

        since = say(microphone, false, "watch blank space");
        sent("/joy/s.json", since);
        waitSpoken("Here is Blank Space on YouTube");
        Intent youtube = started();
        assertEquals(Intent.ACTION_VIEW, youtube.getAction());
        assertTrue(youtube.getDataString(), youtube.getDataString().startsWith("https://www.youtube.com/watch?v="));
    }

    @Test
    public void typedRequestTakesTheSamePath() {
        launch(false);
        // Opening the keyboard shows the text field and the missed-that prompt without any speech.
        activity.findViewById(R.id.keyboard).performClick();
        assertTrue(activity.findViewById(R.id.editCommandTextField).isShown());
        assertTrue(Host.texts(activity).contains(activity.getString(R.string.sorry_I_missed_that)));
        // Counted after the keyboard opened, so only the typed request can satisfy sent.
        int since = server.requests().size();
        type("play country radio");

        assertEquals("play country radio", sent("/joy/s.json", since).query.get("q"));
        waitSpoken("Playing Country Radio");
        assertStreamPlays(since);
    }

    @Test
    public void teachingSendsThePhraseAndTheTypedName() {
        launch(false);
        int since = say(activity.findViewById(R.id.microphone), false, "learn to play my jam");
        sent("/joy/s.json", since);
        // Gives the teach prompt time to appear with the field prefilled.
        Host.run(3500);
        EditText field = (EditText) activity.findViewById(R.id.editCommandTextField);
        assertTrue(field.isShown());
        // The prompt shows the learned phrase on a second line under the remember text.
        assertTrue(Host.texts(activity).toString(), Host.texts(activity).contains(activity.getString(R.string.i_will_remember) + "\nmy jam"));
        assertEquals("Play", field.getText().toString().trim());

        since = server.requests().size();
        type("Play Yellow by Coldplay");
        Received teach = sent("/joy/t.json", since);
        assertEquals("my jam", teach.query.get("b"));
        assertEquals("Play Yellow by Coldplay", teach.query.get("a"));
        waitSpoken(activity.getString(R.string.will_remember));
        // Between the typed name and the spoken confirmation the app sends only the teach request,
        // never a search.
        int end = server.requests().size();
        assertTrue(server.requests().subList(since, end).stream().noneMatch(r -> r.path.equals("/joy/s.json")));
    }

    @Test
    public void recommendationsFillTheTilesAndSendTheirCommand() {
        launch(false);
        // Waits for the last tile's label; the loop below checks all four.
        Host.until(() -> Host.texts(activity).contains("\"Top 40 Radio\""));
        List<String> texts = Host.texts(activity);
        for (String label : new String[]{"\"Jazz Radio\"", "\"Classic Rock Radio\"", "\"Country Radio\"", "\"Top 40 Radio\""}) {
            assertTrue(texts.toString(), texts.contains(label));
        }
        assertTrue(spoken().toString(), Host.until(() -> spoken().stream().anyMatch(t -> t.startsWith("Hi Sam! "))));

        int since = server.requests().size();
        // The second tile holds Classic Rock Radio, so its click sends that command.
        activity.findViewById(R.id.recommendation2).findViewById(R.id.album_container).performClick();
        Received tile = sent("/joy/s.json", since);
        assertEquals("play classic rock radio", tile.query.get("q"));
        assertTrue(tile.query.get("r"), tile.query.get("r").startsWith("rec-"));
        waitSpoken("Playing Classic Rock Radio");
        assertTrue(activity.findViewById(R.id.microphone).isEnabled());

        activity.findViewById(R.id.recommend).performClick();
        Intent myMusic = started();
        assertEquals(RecommendationActivity.class.getName(), myMusic.getComponent().getClassName());
        RecommendationActivity list = Robolectric.buildActivity(RecommendationActivity.class, myMusic).setup().get();
        ListView choices = (ListView) ((ViewGroup) list.findViewById(R.id.content)).getChildAt(0);
        assertEquals("Country Radio", choices.getAdapter().getItem(2));
        since = server.requests().size();
        // Position 2 in the list is Country Radio, as checked above; choosing it finishes the list
        // activity.
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        assertTrue(list.isFinishing());
        Received choice = sent("/joy/s.json", since);
        assertEquals("play country radio", choice.query.get("q"));
        // The tile and the list send the same recommendation id, taken from one recommend
        // response.
        assertEquals(tile.query.get("r"), choice.query.get("r"));

        // A shorter list refreshed into the tiles hides the tiles past its end; they send nothing.
        RecommendationHelper.getInstance().setRecommendResponse(new RecommendResponse("rec-9", Collections.singletonList(
                new Recommendation("play jazz radio", null, "Jazz Radio", "iheart", null))));
        RecommendationHelper.getInstance().updateMainRecommendation(activity.findViewById(R.id.recommend_container));
        View last = activity.findViewById(R.id.recommendation4).findViewById(R.id.album_container);
        // The click lands on the fourth tile, past the end of the one-item list.
        last.performClick();
        assertEquals(View.INVISIBLE, last.getVisibility());
    }

    @Test
    public void tipsIconTogglesTheHelpPage() {
        launch(false);
        View tips = activity.findViewById(R.id.tips);
        WebView page = (WebView) activity.findViewById(R.id.activity_main_webview);
        // The help page is loaded from the assets at startup, before the icon is ever tapped.
        assertEquals("file:///android_asset/index.html", shadowOf(page).getLastLoadedUrl());
        tips.performClick();
        assertTrue(page.isShown());
        tips.performClick();
        // Hiding is waited for with the clock running, and the more-help layout must be hidden
        // too.
        assertTrue(Host.until(() -> !page.isShown() && !activity.findViewById(R.id.more_help_layout).isShown()));

        tips.performClick();
        // More tips opens its page in the browser, not in the web view.
        activity.findViewById(R.id.more_tips).performClick();
        Intent more = started();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals("http://app.example/tips_and_help", more.getDataString());
    }
}
