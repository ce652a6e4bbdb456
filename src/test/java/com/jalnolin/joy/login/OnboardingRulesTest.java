package com.jalnolin.joy.login;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.jalnolin.joy.activity.MainActivity;
import com.jalnolin.joy.activity.SplashPageActivity;
import com.jalnolin.joy.intro.ViewIntroActivity;
import com.jalnolin.joy.prefs.AppSharedPrefs;
import com.jalnolin.melody.R;
import com.jalnolin.start.Host;
import com.jalnolin.stubs.StandInServer;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the onboarding jobs rest on: the routing flags, the iHeart request codes, the Spotify
 * premium check and where the user name comes from.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingRulesTest {
    /**
     * Comes from Host.server() and is shared by every test in the run, so its request list keeps
     * growing across tests.
     */
    private StandInServer server;
    private Application app;
    /**
     * Index into server.requests() taken at setUp; sent() starts here so that requests from
     * earlier tests never count.
     */
    private int seen;

    @Before
    public void setUp() {
        server = Host.server();
        app = RuntimeEnvironment.getApplication();
        seen = server.requests().size();
    }

    @Test
    public void routingFlags() {
        // From settings the intro says nothing and "got it" only closes it.
        ViewIntroActivity intro = Robolectric.buildActivity(ViewIntroActivity.class,
                new Intent(app, ViewIntroActivity.class).putExtra(ViewIntroActivity.IS_FROM_SETTINGS, true)).setup().get();
        ((ViewPager) intro.findViewById(R.id.viewpager)).setCurrentItem(3, false);
        // The pager jumps to page 3 without animation so that got_it is reachable. Launched with
        // IS_FROM_SETTINGS, the asserts below expect the click to finish the activity with no
        // speech, no permission request and no activity started.
        intro.findViewById(R.id.got_it).performClick();
        assertTrue(intro.isFinishing());
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertNull(shadowOf(intro).getLastRequestedPermission());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Having seen the login screen, a later run goes to main, with iHeart as the service when
        // Spotify is not linked.
        AppSharedPrefs prefs = new AppSharedPrefs(app);
        // The default starts as SPOTIFY, so the final IHEART assert shows that routing replaced it
        // rather than finding it already set.
        prefs.setDefaultMusicService(AppSharedPrefs.MusicService.SPOTIFY);
        // Setting up LoginActivity is what counts as having seen it; nothing on it is clicked.
        Robolectric.buildActivity(LoginActivity.class).setup();
        Robolectric.buildActivity(SplashPageActivity.class).setup();
        // Advances 2100 ms so the splash can start its next activity before getNextStartedActivity
        // reads it.
        Host.run(2100);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(AppSharedPrefs.MusicService.IHEART, prefs.getDefaultMusicService());
    }

    @Test
    public void iHeartAuthRunsAgainOnlyOnReturnFromTheActivationPage() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.iheart_layout).performClick();
        // 100 ms lets the dialog opened by the iHeart row appear before its sign-in button is
        // looked up.
        Host.run(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.sign_in_btn).performClick();
        assertTrue(Host.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null));
        // Kept so its intent can later be handed back as a result for the original request code,
        // which marks a return from the activation page.
        ShadowActivity.IntentForResult browser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, sent("iheart/auth").size());

        // Another request's result does not ask again.
        shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, null);
        // 300 ms gives a wrongly triggered auth request time to go out; the count staying at 1
        // shows that request code 7 is ignored.
        Host.run(300);
        assertEquals(1, sent("iheart/auth").size());

        // Back from the browser without signing in: asked again, but no second page and nothing stored.
        shadowOf(activity).receiveResult(browser.intent, Activity.RESULT_CANCELED, null);
        // receiveResult matches the stored browser intent to its request code, so this cancelled
        // result is routed as the activation-page return.
        assertTrue(Host.waitFor(() -> sent("iheart/auth").size() == 2));
        Host.run(200);
        // The browser intent was consumed by getNextStartedActivityForResult above, so null here
        // means no second page was opened.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("", new AppSharedPrefs(app).getIheartSessionID());
        // The check mark stays hidden, skip stays offered and the iHeart row stays clickable,
        // leaving the user free to try again.
        assertEquals(View.GONE, activity.findViewById(R.id.iheart_check).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.skip_now).getVisibility());
        assertTrue(activity.findViewById(R.id.iheart_layout).isEnabled());
    }

    @Test
    public void spotifyLinkIsUndoneForAFreeAccountAndReportedWhenCancelled() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppSharedPrefs prefs = new AppSharedPrefs(app);
        // Hands the activity a successful Spotify result directly, with the code built by
        // spotifyResponse, so the SDK login screen is never involved.
        activity.onActivityResult(SpotifyAuthentication.REQUEST_CODE, Activity.RESULT_OK, spotifyResponse("free-1"));
        // Waits for the first request on a /spotify/ path, then gives the outcome 200 ms to reach
        // the UI.
        assertTrue(Host.waitFor(() -> !sent("/spotify/").isEmpty()));
        Host.run(200);
        assertEquals(activity.getString(R.string.spotify_premium_required), message(ShadowDialog.getLatestDialog()));
        // Once the premium check fails, the asserts expect the login flag, token and profile
        // cleared and the default service moved back to IHEART.
        assertFalse(prefs.isSpotifyLoggedIn());
        assertNull(prefs.getSpotifyAccessToken());
        assertNull(prefs.getSpotifyProfile());
        assertEquals(AppSharedPrefs.MusicService.IHEART, prefs.getDefaultMusicService());
        assertEquals(View.GONE, activity.findViewById(R.id.spotify_check).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.skip_now).getVisibility());
        // Dismissed so that the next getLatestDialog returns the cancel's dialog and not this one.
        ShadowDialog.getLatestDialog().dismiss();

        // A cancelled result carries no data, hence null. It is expected to both toast and show
        // the error dialog, and to leave the Spotify row enabled for a retry.
        activity.onActivityResult(SpotifyAuthentication.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        Host.run(100);
        assertEquals("Spotify login cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.spotify_error_dialog_message), message(ShadowDialog.getLatestDialog()));
        assertTrue(activity.findViewById(R.id.spotify_layout).isEnabled());
    }

    @Test
    public void userNameComesFromSpotifyOrThePrompt() {
        // Done with Spotify linked: its display name is posted without asking.
        AppSharedPrefs prefs = new AppSharedPrefs(app);
        // Spotify is marked linked through prefs alone, with a stored profile whose display_name
        // the post should carry.
        prefs.setSpotifyLoggedIn(true);
        prefs.saveSpotifyInformation("{\"id\":\"premium-listener\",\"display_name\":\"Premium Listener\",\"product\":\"premium\"}");
        LoginActivity linked = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With Spotify linked, no prompt is expected, so finishing is awaited instead of a dialog.
        linked.findViewById(R.id.done).performClick();
        assertTrue(Host.waitFor(linked::isFinishing));
        // get(0) is the first preferred_name request since setUp; its name query parameter holds
        // the display name.
        assertEquals("Premium Listener", sent("/preferred_name").get(0).query.get("name"));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(AppSharedPrefs.MusicService.SPOTIFY, prefs.getDefaultMusicService());

        // Done with only iHeart linked: the prompt asks, with the stored name that OK may keep;
        // Cancel goes on to main without posting a name.
        prefs.setSpotifyLoggedIn(false);
        // Clearing the profile removes the Spotify display name, leaving the prompt as the only
        // source of a name.
        prefs.saveSpotifyInformation(null);
        prefs.setIheartSessionID("session");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.done).performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // OK enabled before any typing shows that the field was filled in advance.
        assertTrue(prompt.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.waitFor(activity::isFinishing));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Still 1, because the count includes the post from the linked run above, so Cancel added
        // none.
        assertEquals(1, sent("/preferred_name").size());
        assertEquals(AppSharedPrefs.MusicService.IHEART, prefs.getDefaultMusicService());
    }

    /** The requests the stand-in server received during this test whose path holds pathPart. */
    private List<StandInServer.Received> sent(String pathPart) {
        List<StandInServer.Received> found = new ArrayList<>();
        List<StandInServer.Received> all = server.requests();
        // Starts at seen so that earlier tests' requests are skipped. The match is a plain
        // substring test, so "/spotify/" also matches any longer path containing it.
        for (int i = seen; i < all.size(); i++) {
            if (all.get(i).path.contains(pathPart)) {
                found.add(all.get(i));
            }
        }
        return found;
    }

    private static String message(Dialog dialog) {
        // Reads the framework message TextView that AlertDialog fills from its message; a dialog
        // without one makes getText throw a NullPointerException.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Builds the Intent the Spotify auth flow hands back: the redirect URI with a code query is
     * parsed into an AuthorizationResponse and stored under "response", inside a bundle under
     * "EXTRA_AUTH_RESPONSE".
     */
    private static Intent spotifyResponse(String code) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("response", AuthorizationResponse.fromUri(Uri.parse(SpotifyAuthentication.REDIRECT_URI + "?code=" + code)));
        return new Intent().putExtra("EXTRA_AUTH_RESPONSE", bundle);
    }
}
