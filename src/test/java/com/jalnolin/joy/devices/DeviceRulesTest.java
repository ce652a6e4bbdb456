package com.jalnolin.joy.devices;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalnolin.joy.activity.MainActivity;
import com.jalnolin.joy.configrations.Urls;
import com.jalnolin.joy.model.FirebaseHelper;
import com.jalnolin.joy.player.MediaPlayerService;
import com.jalnolin.joy.player.PlayerManager;
import com.jalnolin.joy.prefs.AppSharedPrefs;
import com.jalnolin.melody.R;
import com.jalnolin.start.Host;
import com.jalnolin.stubs.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules under Bluetooth output and media buttons: AudioDevice from a server configuration, its welcome and
 * silent-audio rules, AudioDeviceManager's route changes and MediaPlayerService's key mapping.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {
    private static final String SPEECH = MediaPlayerService.ACTION_SPEECH_MODE;
    private static final int PLAY_PAUSE = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, PLAY = KeyEvent.KEYCODE_MEDIA_PLAY,
            PAUSE = KeyEvent.KEYCODE_MEDIA_PAUSE, NEXT = KeyEvent.KEYCODE_MEDIA_NEXT,
            PREVIOUS = KeyEvent.KEYCODE_MEDIA_PREVIOUS, FORWARD = KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
    private Application app;

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
        Host.server();
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(AudioDeviceManager.class, "instance", null);
        PlayerManager.getInstance().setMusicPlaying(false);
        PlayerManager.getInstance().setPlayerInit(false);
    }

    /** A configuration as the Joy API's bluetooth_config sends it, through Gson as Retrofit reads it. */
    private static AudioDevice configured(String json) {
        return new AudioDevice(new Gson().fromJson(json, DeviceResponse.class));
    }

    /**
     * Runs the main looper (advancing its clock, so pending layout passes let other messages
     * through) until the condition holds, at most about ten seconds of its time.
     */
    @Test
    public void audioDeviceFromServerConfiguration() {
        AudioDevice aurora = configured("{\"bluetooth_name\":\"Aurora Headset\",\"friendly_name\":\"Aurora\","
                + "\"avrcp_voice_trigger\":\"NEXT\",\"voice_tip\":\"Press next.\",\"tip_image_url\":\"http://tips/a.png\","
                + "\"logo_image_url\":\"http://logo\",\"resume_on_play_trigger\":true,\"profile_switch_delay\":1.5,"
                + "\"order\":2,\"partner_name\":\"Aurora Audio\"}");
        assertEquals("Aurora Headset", aurora.name);
        assertEquals("Aurora", aurora.friendlyName);
        assertEquals(AudioDevice.AVRCPVoiceTrigger.NEXT, aurora.getAvrcpVoiceTrigger());
        assertEquals(1500, aurora.getProfileSwitchDelay(), 0);
        assertTrue(aurora.isSupported() && aurora.resumeMusicOnPlayTrigger() && aurora.displayDeviceTip());
        assertFalse(aurora.isGenericAudioDevice());
        assertEquals("Aurora Audio", aurora.getPartnerName());
        assertEquals("http://logo", aurora.getLogoImageURL());
        // The tip page and image come from the Joy API by the encoded name, whatever image URL was sent.
        String tip = Urls.JOY.getUrl() + "devices/bluetooth?display=Aurora%20Headset&image_only=";
        assertEquals(tip + "false", aurora.getHtmlContentURL());
        assertEquals(tip + "true", aurora.getTipImageURL());

        // Absent keys: supported unless not_supported, no tip, default delay; an unknown trigger
        // falls back to play/pause but is kept as sent.
        AudioDevice legacy = configured("{\"bluetooth_name\":\"Legacy\",\"not_supported\":true,\"avrcp_voice_trigger\":\"wave\"}");
        assertFalse(legacy.isSupported() || legacy.displayDeviceTip() || legacy.resumeMusicOnPlayTrigger());
        assertEquals(AudioDevice.AVRCPVoiceTrigger.PLAY_PAUSE, legacy.getAvrcpVoiceTrigger());
        assertEquals("wave", legacy.getVoiceTrigger());
        assertEquals(1650, legacy.getProfileSwitchDelay(), 0);
        assertNull(legacy.getWelcomeMessage());
        assertEquals(AudioDevice.AVRCPVoiceTrigger.PLAY_PAUSE, configured("{\"bluetooth_name\":\"X\"}").getAvrcpVoiceTrigger());
        for (AudioDevice.AVRCPVoiceTrigger trigger : AudioDevice.AVRCPVoiceTrigger.values()) {
            String sent = trigger.name().toLowerCase();
            assertEquals(sent, trigger, configured("{\"avrcp_voice_trigger\":\"" + sent + "\"}").getAvrcpVoiceTrigger());
        }

        // A device without configuration.
        AudioDevice generic = new AudioDevice("Car 12");
        assertTrue(generic.isGenericAudioDevice() && generic.isSupported() && !generic.displayDeviceTip());
        assertEquals(AudioDevice.AVRCPVoiceTrigger.PLAY_PAUSE, generic.getAvrcpVoiceTrigger());
        assertEquals(1650, generic.getProfileSwitchDelay(), 0);
    }

    @Test
    public void deviceParcelsWithoutDescriptorsAndTipReachesServerByName() throws Exception {
        // describeContents() must not claim file descriptors, whatever the device's hash.
        AudioDevice odd = new AudioDevice("Car 12");
        for (int i = 0; (odd.hashCode() & Parcelable.CONTENTS_FILE_DESCRIPTOR) == 0 && i < 100; i++) {
            odd = new AudioDevice("Car 12");
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("device", odd);
        assertFalse(bundle.hasFileDescriptors());

        // A name with a space and '&' reaches the tip page's display parameter whole.
        StandInServer server = Host.server();
        int before = server.requests().size();
        AudioDevice device = configured("{\"bluetooth_name\":\"Tom & Jerry Speaker\"}");
        ((HttpURLConnection) new URL(device.getHtmlContentURL()).openConnection()).getResponseCode();
        assertEquals(before + 1, server.requests().size());
        assertEquals("Tom & Jerry Speaker", server.last("devices/bluetooth").query.get("display"));
    }

    @Test
    public void firstPlayLoggedOnceAsFirstPlay() {
        ReflectionHelpers.setStaticField(FirebaseHelper.class, "mFirebaseHelper", null);
        FirebaseHelper.getInstance().logPlay(app, "Album", "Track", "Artist", "id-1");
        FirebaseHelper.getInstance().logPlay(app, "Album", "Track", "Artist", "id-1");
        String events = ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(l -> l.msg.split(" ")[1])
                .collect(Collectors.joining(","));
        assertEquals("select_content,first_play,select_content", events);
    }

    @Test
    public void welcomeByTimeOfDayAndSilentAudioDevices() {
        AudioDevice device = new AudioDevice("Car 12");
        TimeZone zone = TimeZone.getDefault();
        try {
            int[] hours = {0, 11, 12, 16, 17, 23};
            String[] greetings = {"Morning", "Morning", "Afternoon", "Afternoon", "Evening", "Evening"};
            for (int i = 0; i < hours.length; i++) {
                // A zone in which it is now half past the given hour.
                long sinceMidnight = java.time.Instant.now().toEpochMilli() % 86400000L;
                TimeZone.setDefault(new SimpleTimeZone((int) ((hours[i] * 60 + 30) * 60000L - sinceMidnight), "test"));
                assertEquals("Good " + greetings[i] + "! Tap the play button on", device.getWelcomeMessage());
            }
        } finally {
            TimeZone.setDefault(zone);
        }

        for (String name : Arrays.asList("iHome iBT297", "IHOME IBT297", "PLT Voyager", "plt BackBeat")) {
            assertTrue(name, new AudioDevice(name).needSilentAudio());
        }
        for (String name : Arrays.asList("PLT", "PLTX 5", "iHome iBT29", "Speaker", "", null)) {
            assertFalse(name, new AudioDevice(name).needSilentAudio());
        }
    }

    @Test
    public void routeChangesBetweenSpeakerAndBluetooth() {
        StandInServer server = Host.server();
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        AppSharedPrefs prefs = new AppSharedPrefs(app);
        prefs.setViewIntroGotIt();
        prefs.setAppLaunchLoginScreen(true);
        Host.bindPlayerService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.run(500);
        AudioDeviceManager manager = AudioDeviceManager.sharedManager();
        TextView name = (TextView) activity.findViewById(R.id.audio_output_device_name);
        View tipIcon = activity.findViewById(R.id.slide_up_icon);
        assertTrue(manager.isSpeakerOutput());
        assertEquals("Speaker", name.getText().toString());

        // A Bluetooth device is used at once under its own name, then by its configuration; the
        // route change reaches the media session.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        manager.audioRouteChanged(activity, "Aurora Headset", prefs);
        assertFalse(manager.isSpeakerOutput());
        assertTrue(manager.connectedDevice().isGenericAudioDevice());
        assertEquals("Aurora Headset", name.getText().toString());
        assertTrue(Host.until(() -> !manager.connectedDevice().isGenericAudioDevice()));
        assertEquals("Aurora", name.getText().toString());
        assertEquals(View.VISIBLE, tipIcon.getVisibility());
        assertEquals("Aurora Headset", prefs.getConnectedBluetoothDeviceModel());
        assertEquals(MediaPlayerService.ACTION_ROUTE_CHANGE, shadowOf(app).getNextStartedService().getAction());

        // Back to the speaker: the generic entry, no tip, no request.
        long requests = configRequests(server);
        manager.audioRouteChanged(activity, "speaker", prefs);
        assertTrue(manager.isSpeakerOutput());
        assertTrue(manager.connectedDevice().isGenericAudioDevice());
        assertEquals("speaker", name.getText().toString());
        assertEquals(View.GONE, tipIcon.getVisibility());

        // Reconnecting uses the cached configuration without asking again.
        manager.audioRouteChanged(activity, "Aurora Headset", prefs);
        assertEquals("Aurora", manager.connectedDevice().friendlyName);
        Host.run(300);
        assertEquals(requests, configRequests(server));

        // A late configuration for a device no longer connected is only cached.
        manager.audioRouteChanged(activity, "Car Kit 300", prefs);
        manager.audioRouteChanged(activity, "JBL Go", prefs);
        assertTrue(Host.until(() -> configRequests(server) == requests + 2));
        Host.run(1000);
        assertEquals("JBL Go", manager.connectedDevice().name);
        assertTrue(manager.connectedDevice().isGenericAudioDevice());
        manager.audioRouteChanged(activity, "Car Kit 300", prefs);
        assertEquals("Car Kit", manager.connectedDevice().friendlyName);

        // A configuration arriving while on the speaker does not replace it.
        manager.audioRouteChanged(activity, "Speaker", prefs);
        manager.updateDeviceConfiguration(configured("{\"bluetooth_name\":\"Speaker\",\"friendly_name\":\"Phone\"}"));
        assertTrue(manager.isSpeakerOutput());
        assertEquals("Speaker", name.getText().toString());
    }

    private static long configRequests(StandInServer server) {
        return server.requests().stream().filter(r -> r.path.endsWith("/bluetooth_config")).count();
    }

    /** The actions MediaPlayerService broadcasts for one key event, comma-separated. */
    private String press(MediaPlayerService service, int action, int key) {
        shadowOf(app).clearBroadcastIntents();
        service.onStartCommand(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, key)), 0, 1);
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "melody-media-session-event".equals(i.getAction()))
                .map(i -> i.getStringExtra("action")).collect(Collectors.joining(","));
    }

    private String press(MediaPlayerService service, int key) {
        return press(service, KeyEvent.ACTION_DOWN, key);
    }

    private static void connect(String trigger, boolean supported) {
        AudioDeviceManager.sharedManager().setSpeakerOut(false);
        AudioDeviceManager.sharedManager().updateDeviceConfiguration(configured("{\"bluetooth_name\":\"" + trigger
                + "\",\"avrcp_voice_trigger\":\"" + trigger + "\",\"not_supported\":" + !supported + "}"));
        assertEquals(trigger, AudioDeviceManager.sharedManager().connectedDevice().getVoiceTrigger());
    }

    @Test
    public void mediaKeysMapToPlaybackOrVoiceRequests() {
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
        PlayerManager player = PlayerManager.getInstance();

        // Generic device, nothing selected yet: every key asks for a voice request; key-up is ignored.
        for (int key : new int[]{PLAY_PAUSE, PLAY, NEXT, PREVIOUS, FORWARD, KeyEvent.KEYCODE_MEDIA_REWIND}) {
            assertEquals("key " + key, SPEECH, press(service, key));
        }
        assertEquals("", press(service, KeyEvent.ACTION_UP, PLAY_PAUSE));

        // Playing: next/previous skip, play/pause pauses; a play right after that pause is a voice
        // request, 4 s later it resumes. Seeking does nothing.
        player.setPlayerInit(true);
        player.setMusicPlaying(true);
        assertEquals("action_next", press(service, NEXT));
        assertEquals("action_previous", press(service, PREVIOUS));
        assertEquals("", press(service, FORWARD));
        assertEquals("action_pause", press(service, PLAY_PAUSE));
        player.setMusicPlaying(false);
        assertEquals(SPEECH, press(service, PLAY_PAUSE));
        player.setMusicPlaying(true);
        assertEquals("action_pause", press(service, PAUSE));
        player.setMusicPlaying(false);
        // The pause was 4.5 s ago (the service times it by the wall clock).
        ReflectionHelpers.setField(service, "lastPause", System.currentTimeMillis() - 4500);
        assertEquals("action_play", press(service, PLAY));
        // With no pause pending (paused from the phone), play and pause keys while stopped resume.
        assertEquals("action_play", press(service, PLAY));
        assertEquals("action_play", press(service, PAUSE));

        // The device's trigger turns its key into a voice request, whatever is playing.
        player.setMusicPlaying(true);
        connect("play", true);
        assertEquals(SPEECH, press(service, PLAY_PAUSE));
        assertEquals(SPEECH, press(service, PAUSE));
        connect("next", true);
        assertEquals(SPEECH, press(service, NEXT));
        assertEquals("action_previous", press(service, PREVIOUS));

        // A seek trigger keeps play as play even with nothing selected, and seeking asks instead.
        player.setMusicPlaying(false);
        player.setPlayerInit(false);
        connect("begin_seek_forward", true);
        assertEquals("action_play", press(service, PLAY_PAUSE));
        assertEquals(SPEECH, press(service, FORWARD));

        // An unsupported device never asks for a voice request.
        connect("play_pause", false);
        assertEquals("", press(service, PLAY_PAUSE));
    }
}
