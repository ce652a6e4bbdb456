package com.jalnolin.joy.login;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.jalnolin.joy.activity.MainActivity;
import com.jalnolin.joy.activity.SplashPageActivity;
import com.jalnolin.joy.intro.ViewIntroActivity;
import com.jalnolin.joy.prefs.AppSharedPrefs;
import com.jalnolin.start.Host;
import com.jalnolin.stubs.StandInServer;
import com.jalnolin.melody.R;
import com.spotify.sdk.android.auth.AuthorizationResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.net.URL;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * First run, later runs, linking iHeartRadio and Spotify, and leaving the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingJobsTest {
    private StandInServer server;
    private Application app;
    private int seen;

    @Before
    public void setUp() {
        server = Host.server();
        app = RuntimeEnvironment.getApplication();
        // Marks where this test's requests begin in the server's shared log.
        seen = server.requests().size();
    }

    @Test
    public void firstRunGoesFromSplashThroughIntroAndMicrophoneToLogin() {
        // Nothing is stored yet, so the splash routes to the intro.
        Intent intro = splashRoute();
        assertEquals(ViewIntroActivity.class.getName(), intro.getComponent().getClassName());
        ViewIntroActivity activity = Robolectric.buildActivity(ViewIntroActivity.class, intro).setup().get();
        Host.run(200);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("Hi there, I am Melody, your personal music assistant.", shadowOf(tts).getLastSpokenText());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        // There are four pages, and got_it becomes visible only on the last one, index 3, which is
        // reached here without scrolling.
        assertEquals(4, pager.getAdapter().getCount());
        View gotIt = activity.findViewById(R.id.got_it);
        assertEquals(View.GONE, gotIt.getVisibility());
        pager.setCurrentItem(3, false);
        assertEquals(View.VISIBLE, gotIt.getVisibility());
        gotIt.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // The grant is set on the shadow app before the callback, so any permission check inside
        // the callback sees it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterRunsRouteByTheStoredFlags() {
        AppSharedPrefs prefs = new AppSharedPrefs(app);
        prefs.setViewIntroGotIt();
        // With only the intro flag stored, the splash routes to login. After the login-screen and
        // Spotify flags are added, it routes to main.
        assertEquals(LoginActivity.class.getName(), splashRoute().getComponent().getClassName());
        prefs.setAppLaunchLoginScreen(true);
        prefs.setSpotifyLoggedIn(true);
        prefs.setRepeatSong(true);
        assertEquals(MainActivity.class.getName(), splashRoute().getComponent().getClassName());
        // After the splash pass, the default service reads Spotify and repeat reads false,
        // although repeat was set true just before.
        assertEquals(AppSharedPrefs.MusicService.SPOTIFY, prefs.getDefaultMusicService());
        assertFalse(prefs.isSongRepeatEnabled());
    }

    @Test
    public void linksAndUnlinksIHeartRadioFromTheLoginScreen() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppSharedPrefs prefs = new AppSharedPrefs(app);
        chooseInPopup(activity, R.id.iheart_layout, R.id.sign_in_btn);
        // Polls until the browser intent is queued, then checks its request code and a data URL
        // under the server's activate/ path.
        assertTrue(Host.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult browser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(IHeartAuth.IHEART_AUTH_CODE_REQUEST, browser.requestCode);
        assertEquals(Intent.ACTION_VIEW, browser.intent.getAction());
        assertTrue(browser.intent.getDataString().startsWith(server.url() + "activate/"));
        new URL(browser.intent.getDataString()).openStream().close(); // the user signs in in the browser
        // The result arrives as cancelled, as when the user returns from the browser, and the test
        // then waits for a session id to be stored.
        shadowOf(activity).receiveResult(browser.intent, Activity.RESULT_CANCELED, null);
        assertTrue(Host.waitFor(() -> !prefs.getIheartSessionID().isEmpty()));
        String profileId = prefs.getIheartProfileID();
        // The stored email is expected to begin with listener followed by the profile id.
        assertTrue(prefs.getIheartUserEmail().startsWith("listener" + profileId));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iheart_check).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.done).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.skip_now).getVisibility());

        // The session is captured before sign-out, because sign-out clears it from the
        // preferences.
        String session = prefs.getIheartSessionID();
        chooseInPopup(activity, R.id.iheart_layout, R.id.sign_out_btn);
        assertTrue(Host.waitFor(() -> prefs.getIheartSessionID().isEmpty()));
        // removeLoginToken gets the profile and session ids as form fields. The logout path embeds
        // the u query value.
        StandInServer.Received removed = sent("account/removeLoginToken");
        assertEquals(profileId, removed.form.get("profileid"));
        assertEquals(session, removed.form.get("sessionid"));
        StandInServer.Received logout = sent("/logout");
        assertEquals("/iheart/" + logout.query.get("u") + "/logout", logout.path);
        assertEquals("", prefs.getIheartProfileID());
        assertEquals(View.GONE, activity.findViewById(R.id.iheart_check).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.skip_now).getVisibility());
    }

    @Test
    public void linksAndUnlinksSpotifyFromTheLoginScreen() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppSharedPrefs prefs = new AppSharedPrefs(app);
        chooseInPopup(activity, R.id.spotify_layout, R.id.sign_in_btn);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SpotifyAuthentication.REQUEST_CODE, login.requestCode);
        // The code premium-1 is delivered as RESULT_OK. The at.json request then carries the
        // stored access token as at and the user id as n.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, spotifyResponse("premium-1"));
        StandInServer.Received joy = sent("at.json");
        assertTrue(prefs.isSpotifyLoggedIn());
        assertEquals("premium-listener", prefs.getSpotifyProfile().getUserId());
        assertEquals(prefs.getSpotifyAccessToken(), joy.query.get("at"));
        assertEquals("premium-listener", joy.query.get("n"));
        assertEquals(AppSharedPrefs.MusicService.SPOTIFY, prefs.getDefaultMusicService());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spotify_check).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.done).getVisibility());

        chooseInPopup(activity, R.id.spotify_layout, R.id.sign_out_btn);
        // After Spotify sign-out, the flag, token and profile all read back cleared.
        StandInServer.Received logout = sent("/logout");
        assertEquals("/spotify/" + logout.query.get("u") + "/logout", logout.path);
        assertFalse(prefs.isSpotifyLoggedIn());
        assertNull(prefs.getSpotifyAccessToken());
        assertNull(prefs.getSpotifyProfile());
        assertEquals(View.GONE, activity.findViewById(R.id.spotify_check).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.skip_now).getVisibility());
    }

    @Test
    public void skipAsksForTheUserNameThenOpensTheMainScreen() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Skip opens a confirmation first, and its positive button leads to the spoken name
        // prompt.
        activity.findViewById(R.id.skip_now).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.what_name_want),
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        ((EditText) prompt.findViewById(R.id.username_edit)).setText("Robin");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        AppSharedPrefs prefs = new AppSharedPrefs(app);
        StandInServer.Received named = sent("/preferred_name");
        // The path embeds the u value. A skipped login leaves iHeart as the default service.
        assertEquals("/device/" + named.query.get("u") + "/preferred_name", named.path);
        assertEquals("Robin", named.query.get("name"));
        assertEquals("Robin", prefs.getMelodyUserName());
        assertEquals(AppSharedPrefs.MusicService.IHEART, prefs.getDefaultMusicService());
        assertTrue(activity.isFinishing());
    }

    /** Waits for the stand-in server to receive, during this test, a request whose path holds pathPart. */
    private StandInServer.Received sent(String pathPart) {
        // A one-element array lets the lambda hand its match out. If waitFor gives up, the slot
        // stays null and null is returned.
        StandInServer.Received[] found = new StandInServer.Received[1];
        Host.waitFor(() -> {
            List<StandInServer.Received> all = server.requests();
            // Scans from the newest request down to seen and stops at the first match. For
            // example, with seen 3 and six requests, index 5 is checked first; if index 4 matches,
            // index 3 is never read.
            for (int i = all.size() - 1; i >= seen && found[0] == null; i--) {
                found[0] = all.get(i).path.contains(pathPart) ? all.get(i) : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Taps a service row on the login screen, then a button of the popup it opens. */
    private static void chooseInPopup(Activity activity, int row, int button) {
        // 100 ms after each tap lets the popup show and the click be handled. The latest dialog is
        // taken to be that popup.
        activity.findViewById(row).performClick();
        Host.run(100);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        Host.run(100);
    }

    /** The result the Spotify auth library's login activity hands back for an authorization code. */
    private static Intent spotifyResponse(String code) {
        Bundle bundle = new Bundle();
        // Packs the response the way the auth library's login activity does: an
        // AuthorizationResponse under response, in a bundle under EXTRA_AUTH_RESPONSE. Code
        // premium-1 gives REDIRECT_URI?code=premium-1.
        bundle.putParcelable("response", AuthorizationResponse.fromUri(Uri.parse(SpotifyAuthentication.REDIRECT_URI + "?code=" + code)));
        return new Intent().putExtra("EXTRA_AUTH_RESPONSE", bundle);
    }

    /** Launches the splash as the launcher would and returns the activity it starts after its timer. */
    private Intent splashRoute() {
        Robolectric.buildActivity(SplashPageActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // 2100 ms covers the splash timer. getNextStartedActivity returns null if nothing was
        // started.
        Host.run(2100);
        return shadowOf(app).getNextStartedActivity();
    }
}
