package com.jalnolin.joy.devices;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnolin.joy.activity.MainActivity;
import com.jalnolin.joy.com.jalnolin.joy.ui.OnBoardDialogFragment;
import com.jalnolin.joy.configrations.Urls;
import com.jalnolin.joy.intro.ViewIntroActivity;
import com.jalnolin.joy.player.MediaPlayerService;
import com.jalnolin.joy.player.PlayerManager;
import com.jalnolin.joy.prefs.AppSharedPrefs;
import com.jalnolin.joy.rest.Api;
import com.jalnolin.joy.settings.AndroidDeviceInfo;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings drawer, Bluetooth output, and media buttons and SCO, from
 * MainActivity as after login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class DeviceSettingsJobsTest {
    /**
     * One server is shared by every test in the run, and its request list keeps growing, which is
     * why seen exists.
     */
    private StandInServer server;
    private Application app;
    private AppSharedPrefs prefs;
    private ActivityController<MainActivity> controller;
    /**
     * Size of the server's request list at setUp; requests below this index belong to earlier
     * tests. For example, with 12 requests already logged, seen is 12 and only index 12 onward
     * count.
     */
    private int seen;

    @Before
    public void setUp() {
        // Frames are paused, so frame callbacks run only as the looper clock is moved forward.
        ShadowChoreographer.setPaused(true);
        server = Host.server();
        seen = server.requests().size();
        app = RuntimeEnvironment.getApplication();
        // Granted up front so the voice requests in these tests do not stop at a permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        prefs = new AppSharedPrefs(app);
        // The intro-seen and login-screen flags are the pair that laterRunsRouteByTheStoredFlags
        // shows routes the splash to the main screen.
        prefs.setViewIntroGotIt();
        prefs.setAppLaunchLoginScreen(true);
        // The host plays any stream or raw file (the silent audio kept up for Bluetooth output).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        // Clears the static instance so the next access builds a fresh manager, and no headset
        // state from an earlier test carries over.
        ReflectionHelpers.setStaticField(AudioDeviceManager.class, "instance", null);
        // PlayerManager is a process-wide singleton, so its playing and initialised flags are
        // reset. mediaButtonsAndScoSpeech relies on starting with nothing playing.
        PlayerManager.getInstance().setMusicPlaying(false);
        PlayerManager.getInstance().setPlayerInit(false);
    }

    @After
    public void tearDown() {
        // controller is set only by launch(), so tearDown needs every test to call launch() first;
        // all three tests do.
        controller.pause().stop().destroy();
    }

    private MainActivity launch() {
        // Binds the player service through Host before setup() creates, starts and resumes the
        // activity. The 500 ms run then lets work posted during startup execute.
        Host.bindPlayerService();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.run(500);
        return controller.get();
    }

    /** Bluetooth on, with one headset connected under the given name. */
    private static void connectHeadset(String name) {
        // Enabling the shadow adapter and registering a HEADSET profile proxy with one connected
        // device makes code that queries that profile find this device under the given name.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(headset).addConnectedDevice(device);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
    }

    /** The last request of this test whose path holds the part; earlier tests' requests don't count. */
    private StandInServer.Received sent(String pathPart) {
        // server.last returns the newest match across the whole run, and it is dropped when its
        // index is below seen. For example, with seen at 5 and the newest match at index 3, the
        // result is null. It does not wait, so callers poll it inside Host.until.
        StandInServer.Received last = server.last(pathPart);
        return last != null && server.requests().indexOf(last) >= seen ? last : null;
    }

    private static String lastSpoken() {
        // Reads the last utterance of the most recently created TextToSpeech. A later utterance
        // replaces the one a step expects, so each check has to come before the next thing is
        // spoken.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    private static String text(View view, int id) {
        // Fails with ClassCastException if the id names a view that is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Runs the main looper (advancing its clock, so pending layout passes let other messages
     * through) until the condition holds, at most about ten seconds of its time.
     */
    @Test
    public void settingsDrawerRows() throws Exception {
        MainActivity activity = launch();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer opens without animation, and 200 ms of looper time lets the menu lay out so
        // findViewHolderForAdapterPosition returns bound rows. The positions used below are fixed
        // indices into the menu adapter.
        Host.run(200);
        RecyclerView menu = (RecyclerView) activity.findViewById(R.id.menu_view);

        // User row: the name prompt is spoken and shown; OK posts the name, then greets with it.
        menu.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(app.getString(R.string.what_name_want), lastSpoken());
        // The name prompt is the support-library AlertDialog, unlike the framework AlertDialog
        // used for the Bluetooth warning.
        android.support.v7.app.AlertDialog nameDialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.username_edit)).setText("Ada");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
        // Polls until the stored name reads Ada. The post's path then embeds the device's random
        // id, and the name travels as query parameter name.
        assertTrue(Host.until(() -> "Ada".equals(prefs.getMelodyUserName())));
        StandInServer.Received post = sent("preferred_name");
        assertEquals("/device/" + prefs.getRandomDeviceId() + "/preferred_name", post.path);
        assertEquals("Ada", post.query.get("name"));
        // lastSpoken() is also the assertion message, so a failure shows what was actually said.
        assertTrue(lastSpoken(), lastSpoken().contains("Ada"));
        Host.run(100);
        // The extra 100 ms lets the user row rebind with the new name.
        assertEquals("Ada", text(menu.findViewHolderForAdapterPosition(0).itemView, R.id.username));

        // With the server out of reach a new name is not kept, and the user is told.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(Urls.SERVER_SETTING, "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        // The static client is cleared after the server setting changes. The test depends on this
        // reset for the next request to go to the closed port.
        ReflectionHelpers.setStaticField(Api.class, "joyClient", null);
        menu.findViewHolderForAdapterPosition(0).itemView.performClick();
        nameDialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.username_edit)).setText("Bea");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.until(() -> app.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast())));
        // The assertions expect the stored name to stay Ada when the post fails, even though Bea
        // was typed.
        assertEquals("Ada", prefs.getMelodyUserName());
        // Called again after the setting pointed at the closed port. The voice request later in
        // this test expects to find its query among this server's requests.
        Host.server();

        // Linked accounts: each row opens its login popup.
        int[][] accounts = {{2, R.string.iheart_label}, {3, R.string.spotify_premium_label}};
        for (int[] account : accounts) {
            menu.findViewHolderForAdapterPosition(account[0]).itemView.performClick();
            Host.run(100);
            // The popup is found by OnBoardDialogFragment's class name used as its fragment tag.
            // Dismissing it and running the looper removes it, so the next row's lookup finds the
            // new popup.
            DialogFragment popup = (DialogFragment) activity.getFragmentManager()
                    .findFragmentByTag(OnBoardDialogFragment.class.getName());
            Dialog dialog = popup.getDialog();
            assertTrue(dialog.isShowing());
            assertEquals(app.getString(account[1]), text(dialog.getWindow().getDecorView(), R.id.brand_name));
            popup.dismiss();
            Host.run(100);
        }

        // Email support, user guide, introduction, rate and share start their activities.
        menu.findViewHolderForAdapterPosition(5).itemView.performClick();
        // For the email row, the first recipient, the subject and a body containing the build
        // version are checked.
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals("support@joy.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(app.getString(R.string.email_support), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(AndroidDeviceInfo.BUILD_VERSION));
        menu.findViewHolderForAdapterPosition(6).itemView.performClick();
        // The guide row opens a view intent on the guide's address. The introduction row launches
        // ViewIntroActivity with is_from_settings set true.
        assertEquals("https://userguide.example/", shadowOf(app).getNextStartedActivity().getDataString());
        menu.findViewHolderForAdapterPosition(7).itemView.performClick();
        Intent intro = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewIntroActivity.class.getName(), intro.getComponent().getClassName());
        assertTrue(intro.getBooleanExtra("is_from_settings", false));
        // The intro only speaks: once it closes, a voice request on the main screen still goes out.
        ActivityController<ViewIntroActivity> introScreen = Robolectric.buildActivity(ViewIntroActivity.class, intro).setup();
        introScreen.get().findViewById(R.id.got_it).performClick();
        assertTrue(introScreen.get().isFinishing());
        introScreen.pause().stop().destroy();
        activity.findViewById(R.id.microphone).performClick();
        Host.run(100);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList("who sings harbor lights")));
        // The shadow recognizer delivers the phrase as if speech had ended. It should reach the
        // s.json request as query parameter q, and then the fallback answer is spoken.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        assertTrue(Host.until(() -> sent("s.json") != null));
        assertEquals("who sings harbor lights", sent("s.json").query.get("q"));
        assertTrue(Host.until(() -> "I can't answer that yet, but I can play music for you.".equals(lastSpoken())));
        menu.findViewHolderForAdapterPosition(9).itemView.performClick();
        // The rate row opens the store page through a market URI built from the package id.
        assertEquals("market://details?id=com.jalnolin.melody", shadowOf(app).getNextStartedActivity().getDataString());
        menu.findViewHolderForAdapterPosition(10).itemView.performClick();
        // The share row starts a chooser, so the real send intent sits inside its EXTRA_INTENT
        // extra.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.share_message), share.getStringExtra(Intent.EXTRA_TEXT));

        // Version row.
        assertEquals(app.getString(R.string.version_label, AndroidDeviceInfo.BUILD_VERSION),
                text(menu.findViewHolderForAdapterPosition(11).itemView, R.id.version_code));
    }

    @Test
    public void bluetoothHeadsetConnects() {
        connectHeadset("Trailblazer BT-200");
        // The headset is connected before launch so the activity finds it at startup, and
        // Host.until waits for the tip dialog to exist.
        MainActivity activity = launch();
        assertTrue(Host.until(() -> ShadowDialog.getLatestDialog() != null));

        // The configuration fetched for the headset names it and brings its tip page and welcome.
        assertEquals("Trailblazer BT-200", sent("bluetooth_config").query.get("bn"));
        // The configuration response swaps the raw device name for a display name, which is shown
        // here, and makes the slide-up icon visible.
        assertEquals("Trailblazer Speaker", text(activity.getWindow().getDecorView(), R.id.audio_output_device_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.slide_up_icon).getVisibility());
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        // The tip page URL carries the raw device name URL-encoded (the space becomes %20) plus
        // image_only=false.
        assertEquals(Urls.JOY.getUrl() + "devices/bluetooth?display=Trailblazer%20BT-200&image_only=false",
                shadowOf((WebView) tip.findViewById(R.id.speaker_webview)).getLastLoadedUrl());
        // 2500 ms lets the welcome be spoken. The greeting word depends on the time of day, so the
        // pattern accepts all three.
        Host.run(2500);
        assertTrue(lastSpoken(), lastSpoken().matches("Good (Morning|Afternoon|Evening)! Press play twice quickly, then speak\\."));

        // A second headset: warning, then its own name and sponsor logo (no configuration for it).
        AudioDeviceManager.sendBroadcast(app, "JBL Flip 4");
        // After the broadcast for a second device and 500 ms, the tip is gone, a framework
        // AlertDialog warning is showing, and a new configuration request carries the second name.
        Host.run(500);
        assertFalse(tip.isShowing());
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(app.getString(R.string.multiple_bluetooth_title), shadowOf(warning).getTitle());
        assertEquals("JBL Flip 4", sent("bluetooth_config").query.get("bn"));
        assertEquals("JBL Flip 4", text(activity.getWindow().getDecorView(), R.id.audio_output_device_name));
        // With no configuration for this device, the label keeps its raw name and the sponsor logo
        // shows a drawable created from the logo resource.
        ImageView logo = (ImageView) activity.findViewById(R.id.sponsor_logo_imageView);
        assertEquals(View.VISIBLE, logo.getVisibility());
        assertEquals(R.drawable.jbl_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void mediaButtonsAndScoSpeech() {
        connectHeadset("Trailblazer BT-200");
        MainActivity activity = launch();
        // 3000 ms lets startup, the configuration fetch and the welcome finish before any button
        // is pressed.
        Host.run(3000);
        // The service is only created, never bound. press() calls onStartCommand on it directly.
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        // Play/pause with nothing playing asks for a voice request: SCO is started, and once the
        // system reports it connected (after the device's switch delay) the app listens.
        press(service, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        Host.run(100);
        // With nothing playing, one press turns SCO on and sets the in-communication mode, before
        // any recognizer starts.
        assertTrue(audio.isBluetoothScoOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        // The recognizer is recorded before the connected report. After 1000 ms it is still the
        // latest, and after another 700 ms a new one exists, so listening starts between 1000 and
        // 1700 ms after the report.
        SpeechRecognizer before = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        Host.run(1000);
        assertTrue(before == ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Host.run(700);
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotSame(before, recognizer);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList("play jazz radio")));
        shadowOf(recognizer).triggerOnResults(results);
        assertTrue(Host.until(() -> sent("s.json") != null));
        // Query parameter i carries the headset's name. SCO is already off once results arrive,
        // and 3000 ms later music is playing.
        assertEquals("Trailblazer BT-200", sent("s.json").query.get("i"));
        assertFalse(audio.isBluetoothScoOn());
        Host.run(3000);
        assertTrue(PlayerManager.getInstance().isMusicPlaying());

        // While playing, play/pause pauses; pressed again at once it is a new voice request.
        press(service, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // The first press while playing pauses and leaves SCO off. The second press right after it
        // finds nothing playing, so it turns SCO on for a new voice request.
        Host.run(300);
        assertFalse(PlayerManager.getInstance().isMusicPlaying());
        assertFalse(audio.isBluetoothScoOn());
        press(service, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        Host.run(300);
        assertFalse(PlayerManager.getInstance().isMusicPlaying());
        assertTrue(audio.isBluetoothScoOn());
    }

    private static void press(MediaPlayerService service, int key) {
        // Sends only an ACTION_DOWN event, with flags 0 and start id 1.
        service.onStartCommand(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)), 0, 1);
    }
}
