/*
 * Runs the main voice-driven music screen. A spoken or typed command goes to the joy server
 * through callJoyServerAPI, and onApiCalled routes the JoyApiResponse to playback, teaching,
 * volume, rating or message handling. Playback runs through a bound PlayerService and
 * PlayerManager, and sendNotificationForAction keeps MediaPlayerService and the notification in
 * step with each play or pause. Track navigation in forward, previous and the shuffle code shares
 * playLists, shuffledPlaylist, selectedSongIndex and the firstSong fields, which are set when a
 * new result arrives. Bluetooth routing, SCO speech mode and audio focus are driven by broadcast
 * receivers registered in onCreate and released in onDestroy, while many playback flags are public
 * static fields.
 */
package com.jalnolin.joy.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.jalnolin.joy.IHeartReporting.iHeartReporting;
import com.jalnolin.joy.com.jalnolin.joy.ui.OnBoardDialogFragment;
import com.jalnolin.joy.com.jalnolin.joy.ui.PreferenceAdapter;
import com.jalnolin.joy.devices.AudioDevice;
import com.jalnolin.joy.devices.AudioDeviceManager;
import com.jalnolin.joy.listeners.APIListener;
import com.jalnolin.joy.listeners.BluetoothProfileListener;
import com.jalnolin.joy.listeners.IHeartAuthListener;
import com.jalnolin.joy.listeners.OnComplete;
import com.jalnolin.joy.listeners.OnSwipeTouchListener;
import com.jalnolin.joy.listeners.SpotifyAuthenticationListener;
import com.jalnolin.joy.listeners.StateManagerListener;
import com.jalnolin.joy.log.Log;
import com.jalnolin.joy.login.IHeartAuth;
import com.jalnolin.joy.login.LoginActivity;
import com.jalnolin.joy.login.SpotifyAuthentication;
import com.jalnolin.joy.model.FirebaseHelper;
import com.jalnolin.joy.model.JoyApiResponse;
import com.jalnolin.joy.model.LoginIHeartResponse;
import com.jalnolin.joy.model.Playlist;
import com.jalnolin.joy.model.SettingsItem;
import com.jalnolin.joy.player.CurrentTrack;
import com.jalnolin.joy.player.IntentSource;
import com.jalnolin.joy.player.MediaPlayerService;
import com.jalnolin.joy.player.NotificationHandler;
import com.jalnolin.joy.player.PlayerManager;
import com.jalnolin.joy.player.PlayerService;
import com.jalnolin.joy.prefs.AppSharedPrefs;
import com.jalnolin.joy.prefs.CredentialsHandler;
import com.jalnolin.joy.receiver.InternetConnectivityReceiver;
import com.jalnolin.joy.rest.Api;
import com.jalnolin.joy.rest.JoyResourceClient;
import com.jalnolin.joy.speech.Speech;
import com.jalnolin.joy.utils.AppInstallChecker;
import com.jalnolin.joy.utils.DialogUtil;
import com.jalnolin.joy.utils.InternetCheckConnection;
import com.jalnolin.joy.utils.RecommendationHelper;
import com.jalnolin.joy.youtube.YouTubeHandler;
import com.jalnolin.melody.BuildConfig;
import com.jalnolin.melody.R;

import io.fabric.sdk.android.Fabric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Listens for connectivity, player state, server API, Spotify and iHeart sign-in, and onboarding
 * login choices; each callback below reads or updates the shared playback fields.
 */
public class MainActivity extends BaseActivity implements InternetConnectivityReceiver.ConnectivityReceiverListener, StateManagerListener
        , APIListener, SpotifyAuthenticationListener, IHeartAuthListener, OnBoardDialogFragment.OnLoginSelectedListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Name of the SharedPreferences file that onCreate opens into sharedpreferences.
     */
    public static final String MyPREFERENCES = "Logout";
    /**
     * Filled in onCreate from AppSharedPrefs.getRandomDeviceId; being static, it outlives this
     * instance.
     */
    public static String device_id;
    public static String songDescription = "";
    /**
     * Most recent spoken or typed command. Teach requests send it as the before query, so the
     * server can map it to the newly typed text.
     */
    public static String lastRequest = "";
    /**
     * Copied from JoyApiResponse.isWatch in playingFirstSong. While true, album gestures,
     * playOrPause, forward and previous do not control playback.
     */
    public static boolean isWatch = false;
    public static boolean isTipsEnabled = false;
    /**
     * True while an iHeart stream or station is the source. It makes forward and previous use
     * stream URLs instead of app links, and it gates skip, rating and volume commands.
     */
    public static boolean isSongPlayingfromRadio = false;
    public static boolean isSetRepeat = false;
    /**
     * Holds the response match of the current source, such as "iheart.playlist". forward uses it
     * to apply the hourly skip limit, and the swipe and previous paths use it to block going back.
     */
    public static String songPlay = "";
    public static boolean isSongSpotify = false;
    public static boolean hidePreviousForNews = false;
    /**
     * Static so that a single greeting dialog is tracked across calls;
     * dismissWelcomeGreetingDialog and onDestroy dismiss it and set it to null.
     */
    private static Dialog welcomeGreetingDialog;


    /**
     * The binding starts in onCreate. Until onServiceConnected runs, playerService is null, which
     * is why most playback paths check it first.
     */
    private final ServiceConnection mServiceConnections = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            PlayerService.PlayerBinder binder = (PlayerService.PlayerBinder) service;
            playerService = binder.getService();

            // Registers this activity as the service's StateManagerListener, so player events come
            // back to the callbacks below.
            playerService.setStateManagerListener(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so that later calls skip the service instead of using a dead binder.
            playerService = null;

        }
    };
    public static boolean isBluetoothEnableFromApp = false;

    /**
     * Runs the base class runnable: 20 seconds after launch when Spotify is signed in, and at once
     * after a Spotify login succeeds.
     */
    private final Handler durationHandler = new Handler();
    /**
     * Page counter for extra radio tracks. forward increments it before each API.getRadioTracks
     * request, so the first fetch sends "1".
     */
    int offset = 0;
    public static boolean isSongPlayingFromPlaylist = false;
    /**
     * Unshuffled copy of the playlist, taken in playingFirstSong; turning shuffle off restores
     * playLists from it.
     */
    List<Playlist> shuffledPlaylist = new ArrayList<>();
    AudioManager audioManager;
    Calendar calander;
    SimpleDateFormat simpledateformat;
    SharedPreferences sharedpreferences;
    iHeartReporting iHeartReporting;
    String match;
    boolean isTeach = false;
    boolean isShuffleOn = false;
    private EditText editCommandTextField;
    /**
     * Set when the user pauses on purpose; a spoken cancel command resumes music only while this
     * is false.
     */
    private boolean isMusicPausedByUser = false;
    private AppSharedPrefs appSharedPrefs;
    /**
     * Index into playLists of the playing track. -1 means the response's lead song, which sits
     * outside the playlist, is playing; -2 is a short-lived marker that forward sets when wrapping
     * past the last entry.
     */
    private int selectedSongIndex = -1;
    /**
     * These four fields describe the lead track that comes before index 0 of playLists; forward
     * and previous replay it whenever the index returns to -1.
     */
    private String firstSongAppLink;
    private String firstSongDescription;
    private String firstSongSpeak;
    private String firstSongImageUrl;
    /**
     * Becomes true after the first loadSpeech, so later voice requests only call asrState.
     */
    private boolean isSpeechLoaded = false;
    /**
     * True while a server teach suggestion is pending. The next typed entry is confirmed locally,
     * and spoken feedback from cantDoThatRightNow and several commands is muted.
     */
    private boolean isLearnMySongEnable = false;
    private String teachSuggestion = "";
    /**
     * Set once a radio, news or podcast result plays; from then on forward fetches more station
     * tracks at the playlist midpoint.
     */
    private boolean isStationId = false;
    private Toolbar toolbar;
    private String webLink = "";
    private DialogUtil dialogUtil;
    /**
     * Elapsed-realtime stamp of the last accepted shuffle tap, used to drop taps that come within
     * one second.
     */
    private long mLastClickTime = 0;
    /**
     * Upper-case name of the playing playlist entry; unShufflePlayList finds the track's new index
     * by matching this name case-insensitively.
     */
    private String playingSongName = "";
    private boolean hasAudioFocus = false;
    /**
     * Marks that a focus loss, not the user, paused playback, so regaining focus resumes it.
     */
    private boolean pausedMusicOnTransientAudioFocusLoss = false;
    private final Object hasAudioFocusLockObject = new Object();
    /**
     * voiceTimer arms the recommendation voice after ten minutes in the background;
     * iHomeAlarmTimer fires the alarm if listening lasts too long.
     */
    private Timer voiceTimer, iHomeAlarmTimer;
    private PlayerService playerService;
    private final Object speechModeCancelledLockObject = new Object();
    /**
     * Set when SCO disconnects and reset when speech mode is requested. The delayed SCO handler
     * reads it under speechModeCancelledLockObject to decide whether to skip opening the
     * microphone.
     */
    private boolean speechModeCancelled = false;
    /**
     * Records that a speech-mode button press paused the music, so the music can be resumed if SCO
     * drops before listening starts.
     */
    private boolean musicPausedByAVRCPSpeechModeTrigger = false;
    /**
     * True after a YouTube result. pauseMusic, resumeMusic, forward, previous and voice commands
     * do nothing until play() clears it.
     */
    private boolean isPlayingYoutubeContent = false;
    /**
     * Last server response whose content is playing. forward and previous refuse to move without
     * it, and sendNotificationForAction builds the current track from it.
     */
    private JoyApiResponse joyApiResponse;
    private MediaPlayer iHomeAlarmPlayer;
    /**
     * Captured in onMicroPhoneClicked and sent with the next server request, then reset to false
     * in callJoyServerAPI.
     */
    private boolean isScoEnabled = false;
    private PreferenceAdapter preferenceAdapter;
    /**
     * Set by voiceTimer after ten minutes stopped; onResume then reloads recommendations with
     * voice.
     */
    private boolean needTriggerVoice = false;
    private RecommendationHelper recommendationHelper;

    public Speech speech;
    private IHeartAuth iHeartAuth;
    private SpotifyAuthentication spotifyAuthentication;

    public TextView audioOutputDeviceName;

    public ImageView broadcastIcon;
    public StateManagerListener stateManagerListener;

    private InternetCheckConnection internetCheckConnection;
    /**
     * True between onResume and onPause; recording errors are ignored while the screen is hidden.
     */
    private boolean isVisible = false;
    /**
     * True while a welcome greeting is due, so the recommendation voice does not speak over it.
     */
    private boolean isGreeting = false;

    /**
     * Second half of SCO speech mode. mediaSessionEventReceiver starts SCO, and this receiver
     * opens the microphone once SCO connects, or turns SCO off on an error or a disconnect.
     */
    private BroadcastReceiver scoConnectivityStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, android.content.Intent intent) {

            if (intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                AudioDeviceManager audioDeviceManager =  AudioDeviceManager.sharedManager();
                // The extra defaults to -1 when absent, which matches no case below.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                // Delay in milliseconds taken from the connected device profile; for example, a
                // value of 1500 waits one and a half seconds before listening.
                long delay = (long) audioDeviceManager.connectedDevice().getProfileSwitchDelay();
                switch (state) {
                    case AudioManager.SCO_AUDIO_STATE_ERROR:
                        Log.i(TAG, "Bluetooth Audio SCO connection error");
                        turnBluetoothScoOn(false);
                        break;
                    case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                        Log.i(TAG, "Bluetooth Audio SCO disconnected");
                        // Tells a delayed start, posted on CONNECTED, not to open the microphone.
                        synchronized  (speechModeCancelledLockObject) {
                            speechModeCancelled = true;
                        }
                        turnBluetoothScoOn(false);
                        break;
                    case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                        Log.i(TAG, "Bluetooth Audio SCO connected");

                        // Wait for the device's profile switch delay before entering speech mode.
                        Handler handler = new Handler();
                        // If SCO disconnects within the delay, the runnable sees
                        // speechModeCancelled and resumes any music it paused instead of
                        // listening.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                synchronized  (speechModeCancelledLockObject) {
                                    if (speechModeCancelled) {
                                        // Do not activate speech mode if SCO was disconnected during the delay.
                                        if (musicPausedByAVRCPSpeechModeTrigger) {
                                            musicPausedByAVRCPSpeechModeTrigger = false;
                                            resumeMusic();
                                        }
                                        return;
                                    }
                                }
                                // Cleared before listening, so this pause is no longer tied to the
                                // SCO trigger.
                                musicPausedByAVRCPSpeechModeTrigger = false;
                                onMicroPhoneClicked(null);
                            }
                        }, delay);
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Switches audio between Bluetooth SCO for the mic and speech, and the normal route. Turning
     * it off also restores the speakerphone and MODE_NORMAL. Called when recording ends or fails,
     * on an SCO error and in onDestroy.
     */
    private void turnBluetoothScoOn(boolean on) {
        if(on){
            // When SCO is already on, only the routing flag is set again; the mode and the
            // connection are left as they are.
            if(audioManager.isBluetoothScoOn()){
                audioManager.setBluetoothScoOn(true);
            } else {
                Log.d(TAG, "Turning on Bluetooth SCO Connection");

                // Communication mode is set before startBluetoothSco; the outcome arrives later as
                // an ACTION_SCO_AUDIO_STATE_UPDATED broadcast handled above.
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setBluetoothScoOn(true);
                audioManager.startBluetoothSco();
                audioManager.setSpeakerphoneOn(false);
            }
        }else{
            Log.d(TAG, "Turning off Bluetooth SCO Connection");
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            audioManager.setSpeakerphoneOn(true);
        }
    }

    /**
     * Local receiver for "got_device_info" broadcasts; it is created in onCreate and unregistered
     * in onDestroy.
     */
    private BroadcastReceiver blutoothConnectionReceiver;


    /**
     * Handles a device name from the local Bluetooth broadcast; any name other than the speaker
     * label counts as a Bluetooth output. The route change is always passed on to
     * AudioDeviceManager, even when a warning is shown.
     */
    public void processBluetoothDeviceUpdate(String devicename) {
        boolean bluetoothOn = false;
        Log.d(TAG, devicename);
        if (!devicename.equals(getString(R.string.speaker))) {
            bluetoothOn = true;
        }

        if (broadcastIcon != null) {
            broadcastIcon.setBackgroundResource(R.drawable.wifi_icon);
        }

        if(bluetoothOn) {
            // Last connected device
            String lastConnectedDevice = audioOutputDeviceName.getText().toString();

            // The label still shows the previous output here, so a different Bluetooth name means
            // a second device. For example, label "Speaker A" with new name "Speaker B" shows the
            // warning, while the speaker label or the same name does not.
            if (!lastConnectedDevice.equals(getString(R.string.speaker)) && !lastConnectedDevice.equals(devicename)) {
                // We have already connected to different Bluetooth device. Display warning. Don't replace with devicename.
                displayMultipleDevicesDetectedDialog();
            }
        }

        AudioDeviceManager.sharedManager().audioRouteChanged(this, devicename, appSharedPrefs);
    }

    /**
     * Updates the screen for a new route. The slide-up tip icon shows only for a supported
     * Bluetooth device that has a tip; then the model, friendly name, logo and tip page are set
     * and audio focus is checked again.
     */
    public  void handleAudioRouteChange(AudioDevice audioDevice) {
        ImageView slideUpIcon = (ImageView) findViewById(R.id.slide_up_icon);

        if (AudioDeviceManager.sharedManager().isSpeakerOutput() || !audioDevice.displayDeviceTip() || !audioDevice.isSupported()) {
            slideUpIcon.setVisibility(View.GONE);
        } else {
            slideUpIcon.setVisibility(View.VISIBLE);
        }
        appSharedPrefs.setConnectedBluetoothDeviceModel(audioDevice.name);
        audioOutputDeviceName.setText(audioDevice.friendlyName);

        // Display the sponsor logo of the connected device
        showSponsorLogo(audioDevice.name);

        // webview
        WebView deviceTipWebview = (WebView) findViewById(R.id.device_tip_view);

        // An empty URL leaves the previously loaded tip page in place.
        if (!TextUtils.isEmpty(audioDevice.getHtmlContentURL())) {
            deviceTipWebview.loadUrl(audioDevice.getHtmlContentURL());
        }

        handleAudioFocus();
    }


    /**
     * On a Bluetooth output it takes audio focus, plays silent audio as the device requires and
     * tells MediaPlayerService the route changed. On the speaker, or with no device, it stops the
     * silent audio. Also called from onResume.
     */
    private void handleAudioFocus() {
        AudioDevice currentDevice = AudioDeviceManager.sharedManager().connectedDevice();

        if (currentDevice != null && !AudioDeviceManager.sharedManager().isSpeakerOutput()) {
            // Hold audio focus while a Bluetooth output is connected.
            requestAudioFocus();

            // The device profile's flag decides whether silence is actually played.
            PlayerManager.getInstance().playSilentAudio(MainActivity.this.getApplicationContext(), currentDevice.needSilentAudio());
            Intent mediaSessionActionIntent = new Intent(getApplicationContext(), MediaPlayerService.class);
            mediaSessionActionIntent.setAction("action_route_change");
            startService(mediaSessionActionIntent);
        } else {
            PlayerManager.getInstance().stopSilentAudio();
        }
    }

    /**
     * Dismisses the greeting if it is visible and always drops the reference, so the next call
     * starts fresh.
     */
    private void dismissWelcomeGreetingDialog(){

        if(welcomeGreetingDialog != null && welcomeGreetingDialog.isShowing()){
            welcomeGreetingDialog.dismiss();
        }
        welcomeGreetingDialog = null;

    }

    /**
     * Shows the connected device's tip page in a dialog. If nothing is playing, it also speaks the
     * device's welcome message two seconds later.
     */
    public void displayWelcomeGreetingForConnectedBluetoothDevice() {
        // Set before any check, so recommendations stay quiet while nothing is playing; only the
        // delayed welcome speech resets it.
        isGreeting = !PlayerManager.getInstance().isMusicPlaying();
        dismissWelcomeGreetingDialog();
        AudioDevice currentDevice = AudioDeviceManager.sharedManager().connectedDevice();

        if (currentDevice.isSupported() && currentDevice.displayDeviceTip()) {
            // This is a Bluetooth output. Show the speaker tip's html page.
            welcomeGreetingDialog = new Dialog(this);
            welcomeGreetingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            welcomeGreetingDialog.setContentView(R.layout.alert_for_speaker);
            WebView deviceTipWebview = (WebView) welcomeGreetingDialog.findViewById(R.id.speaker_webview);
            deviceTipWebview.loadUrl(currentDevice.getHtmlContentURL());

            welcomeGreetingDialog.getWindow().setBackgroundDrawableResource(R.drawable.main_layout_corner);

            //adjusting height width on screen size
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.95);
            int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.75);

            // Sizes the dialog from the screen: on a 1080 x 1920 display this gives 1026 x 1440
            // pixels (95% and 75%, truncated).
            welcomeGreetingDialog.getWindow().setLayout(width, height);

            TextView dismiss = (TextView) welcomeGreetingDialog.findViewById(R.id.dismiss);

            dismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    welcomeGreetingDialog.dismiss();
                }
            });
            welcomeGreetingDialog.show();


            final String welcomeMessage = currentDevice.getWelcomeMessage();
            // Skipped when music is playing at this point; the speech itself runs 2000 ms later.
            if (welcomeMessage != null && !PlayerManager.getInstance().isMusicPlaying()) {
                // delay welcome message playback
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        speech.speakPlayingTrack(welcomeMessage, false);
                        isGreeting = false;
                    }
                }, 2000);

            }
        }
    }

    /**
     * Runs after spotifyAuthentication.refreshTokenIfNeeded. It hands the new token to the player
     * unless iHeart is the default service, then refreshes the settings entry and reloads
     * recommendations without voice. Failures are ignored.
     */
    OnComplete<String> onRefreshComplete = new OnComplete<String>() {

        @Override
        public void success(String token) {
            if (playerService != null) {
                if (!CredentialsHandler.isDefaultServiceIHeart(getApplicationContext())) {
                    playerService.login(token);
                }
            }

            preferenceAdapter.updateLoginInformation("spotify");
            getRecommendation(false);
        }

        @Override
        public void failure(Throwable error) {
        }

    };

    /**
     * Builds the screen and wires all gestures and receivers. setupAudioOutput must run before the
     * PreferenceAdapter is created, because it assigns speech, which the adapter receives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (BuildConfig.enableCrashlytics) {
            Fabric.with(this, new Crashlytics());
        }

        // The recommendation build flag selects the layout that holds the recommendation views
        // used by getRecommendation.
        setContentView(BuildConfig.enableRecommendation ? R.layout.activity_main_recommend : R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Opening the drawer hides the tips and the keyboard icon and ends any recording in
        // progress.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                hideTips();
                hideKeyboardIcon();
                boolean stopped = speech.stopAudioRecording();
                if (stopped)
                    stopRecording();
            }
        };
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // Lifts all StrictMode thread checks for the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);


        calander = Calendar.getInstance();
        simpledateformat = new SimpleDateFormat("HH:mm:ss");


        spotifyAuthentication = SpotifyAuthentication.getInstance();
        spotifyAuthentication.setData(this, false);

        this.iHeartAuth = new IHeartAuth(this, false);

        isBluetoothEnableFromApp = true;
        MediaPlayer mediaPlayers = new MediaPlayer();
        mediaPlayers.release();
        skipCounter = (TextView) findViewById(R.id.skip_counter);
        audioOutputDeviceName = (TextView) findViewById(R.id.audio_output_device_name);
        // Static hook through which connectivity changes reach onNetworkConnectionChanged.
        InternetConnectivityReceiver.connectivityReceiverListener = this;


        super.fetchUI();
        processedText = (TextView) findViewById(R.id.processed_text);
        // Touching the recognized text opens the keyboard for editing and pauses music after two
        // seconds. Returning false lets the touch continue to other handlers.
        processedText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                resetTipView();
                onKeyboardClicked(null);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pauseMusic();
                    }
                }, 2000);
                return false;
            }
        });
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        internetCheckConnection = new InternetCheckConnection(getApplicationContext());
        appSharedPrefs = new AppSharedPrefs(getApplicationContext());
        // Kept as a field so onLoginSelected can call onLogout through the listener interface.
        stateManagerListener = MainActivity.this;

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        RecyclerView recyclerView = (RecyclerView) navigationView.findViewById(R.id.menu_view);
        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);


        MainActivity.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        albumImage = (ImageView) findViewById(R.id.album_image);
        previoustrack = (ImageView) findViewById(R.id.previous);
        // Restores the shuffle button state from the saved preference.
        isShuffleOn = appSharedPrefs.isShuffleEnabled();
        if (isShuffleOn) {
            setShuffleOn();
        }

        if (appSharedPrefs.isSpotifyLoggedIn()) {
            durationHandler.postDelayed(runnable, 20 * 1000);
        }

        ImageView tips = (ImageView) findViewById(R.id.tips);

        editCommandTextField = (EditText) findViewById(R.id.editCommandTextField);
        keyboardImageView = (ImageView) findViewById(R.id.keyboard);


        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        device_id = appSharedPrefs.getRandomDeviceId();

        // bind to Play Service
        bindService(PlayerService.getIntent(MainActivity.this), mServiceConnections, Context.BIND_AUTO_CREATE);
        // While the media controller is visible it consumes all touches, so they do not reach the
        // views behind it.
        musicMediaControllerLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (musicMediaControllerLayout.getVisibility() == View.VISIBLE) {
                    return true;
                }
                return false;
            }
        });

        checkInternetConnection();
        // Gestures on the album art: a tap toggles the media controller, a double tap plays or
        // pauses, swipes move between tracks and a long press starts listening.
        albumImage.setOnTouchListener(new OnSwipeTouchListener(MainActivity.this) {
            @Override
            public void onClick() {
                // show media controller
                super.onClick();
                if (!isWatch) {
                    synchronized (mediaPlayerLockObject) {
                        // A second tap hides an open controller; the lock guards the visibility
                        // flag it shares with the base class.
                        if (mediaPlayerVisible) {
                            hideMusicMediaController();
                            return;
                        }
                    }

                    // there is no next or previous for this.
                    if (isPlayingYoutubeContent) {
                        return;
                    }
                    // A non-iHeart default service always gets the controller; with iHeart it
                    // opens only for radio playback or an ACTION result.
                    if (!CredentialsHandler.isDefaultServiceIHeart(getApplicationContext())) {
                        showMediaControllerLayout();
                    }
                    if (CredentialsHandler.isDefaultServiceIHeart(getApplicationContext()) && intentSource != null) {
                        if (isSongPlayingfromRadio || intentSource == IntentSource.ACTION)
                            showMediaControllerLayout();
                    }
                }
            }

            @Override
            public void onDoubleClick() {
                //play or pause
                super.onDoubleClick();
                if (!isWatch) {
                    playOrPause(false);
                }
            }

            @Override
            public void onSwipeLeft() {
                // play next song
                super.onSwipeLeft();
                forward(albumImage);
            }

            @Override
            public void onSwipeRight() {
                // play  previous song

                super.onSwipeRight();
                // On radio, going back is allowed only inside a station playlist and never for
                // "iheart.playlist".
                if (isSongPlayingfromRadio) {
                    if (!songPlay.equals("iheart.playlist") && isSongPlayingFromPlaylist) {
                        previous(albumImage);
                    }
                } else {
                    previous(albumImage);
                }

            }

            @Override
            public void onLongClick() {
                super.onLongClick();
                onMicroPhoneClicked(null);
            }
        });


        // A long press anywhere starts listening; returning false does not consume the event.
        rootLayout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                onMicroPhoneClicked(null);

                hideTips();
                return false;
            }
        });
        // A tap while teaching cancels it by showing the cancel message and hiding the keyboard.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideTips();
                View view = MainActivity.this.getCurrentFocus();

                if (view != null) {
                    if (isTeach) {
                        setPlayingTrack(MainActivity.this.getString(R.string.cancel_request));
                        InputMethodManager imm = (InputMethodManager) MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            }
        });

        tips.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Recording is stopped before the tips are toggled, so the two are never shown
                // together.
                boolean stopped = speech.stopAudioRecording();
                if (stopped)
                    stopRecording();

                if (!isTipsEnabled) {
                    showTips();

                } else {
                    hideTips();
                }
            }
        });
        // Shuffle toggle, disabled for radio. The saved preference, not isShuffleOn, decides which
        // way it flips.
        shuffle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (!isSongPlayingfromRadio) {
                    // Ignores taps within 1000 ms of the last accepted one; for example, taps at
                    // 5000 and 5600 ms elapsed run only the first.
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    AppSharedPrefs appSharedPrefs = new AppSharedPrefs(getApplicationContext());
                    boolean isShuffleEnable = appSharedPrefs.isShuffleEnabled();

                    // Turning shuffle off restores the saved unshuffled order and then finds the
                    // playing track in it.
                    if (isShuffleEnable) {
                        setShuffleOff();
                        unShufflePlayList(false);
                        isShuffleOn = false;
                        if (playLists != null)
                            appSharedPrefs.setShuffleEnabled(false);

                    } else {

                        // Turning shuffle on shuffles playLists in place and then finds the
                        // playing track's new index, so next and previous continue from it.
                        setShuffleOn();
                        isShuffleOn = true;
                        if (playLists != null)
                            Collections.shuffle(playLists);
                        unShufflePlayList(true);
                        if (playLists != null)
                            appSharedPrefs.setShuffleEnabled(true);

                    }
                }
            }
        });
        // Handles Enter or Done in the command field. A pending teach suggestion is confirmed
        // locally, the text is sent to the server, and the teach flags are cleared. While offline
        // nothing is sent and the flags are kept.
        editCommandTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                hideTips();

                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                boolean handled = false;
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    if (internetCheckConnection.isConnectedToInternet()) {
                        // Answering a teach suggestion: lastRequest becomes the suggestion, so the
                        // request below pairs it with the typed song.
                        if (isLearnMySongEnable) {
                            String typedSong = editCommandTextField.getText().toString();

                            lastRequest = teachSuggestion;

                            hideTeachandLearnData();

                            String queryString = getString(R.string.will_remember) + " '" + typedSong + "' " + "for '" + teachSuggestion + "'.";
                            setPlayingTrack(queryString);
                            if (speech != null)
                                speech.speakPlayingTrack(getString(R.string.will_remember), false);
                        } else {

                            hideTeachandLearnData();
                            songEdited();
                        }

                        // Empty text sends nothing, but the teach flags are still cleared
                        // afterwards.
                        if (!editCommandTextField.getText().toString().isEmpty() && !editCommandTextField.getText().toString().equals("")) {
                            // In teach mode lastRequest keeps the original request, which is sent
                            // as the before query.
                            if (!isTeach) {
                                lastRequest = editCommandTextField.getText().toString();
                            }

                            String command = editCommandTextField.getText().toString();

                            if (recommendationHelper != null && recommendationHelper.getRecommendationId(command) != null) {
                                FirebaseHelper.getInstance().logEvent(getApplicationContext(), "recommendation_spoken");
                            }
                            // With isTeach, the server gets lastRequest as the before text and the
                            // typed text as the after text; otherwise the text is a normal command
                            // with an optional recommendation id.
                            callJoyServerAPI(command, isTeach, lastRequest,
                                    editCommandTextField.getText().toString(),
                                    null, null,
                                    recommendationHelper == null ? null : recommendationHelper.getRecommendationId(command)
                            );
                        }
                        isTeach = false;
                        isLearnMySongEnable = false;
                    }

                    imm.hideSoftInputFromWindow(editCommandTextField.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // Returning true marks the editor action as consumed.
                    handled = true;
                }
                return handled;
            }
        });

        // Starts teach mode: the box is prefilled with the last request, and the next Enter sends
        // a teach request.
        teach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideTeach();
                teachRequest(lastRequest);
                enableTeach();
                activateSearchedSongBox(lastRequest);
                isTeach = true;
            }
        });

        // Global receiver for media-session button events; it and the SCO receiver must stay
        // paired with the unregister calls in onDestroy.
        registerReceiver(mediaSessionEventReceiver, new IntentFilter("melody-media-session-event"));
        registerReceiver(scoConnectivityStateReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));

        blutoothConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, android.content.Intent intent) {
                Log.d(TAG, "Main blutooth : " + intent.toString());
                // Broadcasts without a device_name extra are ignored.
                String deviceName = intent.getExtras().getString("device_name");
                if (deviceName != null) {
                    processBluetoothDeviceUpdate(deviceName);
                }
            }
        };
        IntentFilter blutoothFilter = new IntentFilter();
        blutoothFilter.addAction("got_device_info");
        blutoothFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(blutoothConnectionReceiver, blutoothFilter);


        // Creates speech at its end, so it has to come before the PreferenceAdapter that takes
        // speech.
        setupAudioOutput();
        preferenceAdapter = new PreferenceAdapter(MainActivity.this, speech);
        recyclerView.setAdapter(preferenceAdapter);

        // The first load speaks the recommendation prompt only if nothing is playing and no
        // greeting is pending.
        getRecommendation(true);

        // A chosen recommendation arrives as a local broadcast and is handled by
        // recommendationReceiver.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(recommendationReceiver, new IntentFilter("recommendation_selected"));
    }

    /**
     * Speaks the recommendation prompt. A greeting with the stored user name is added when a name
     * exists; otherwise an empty greeting is formatted in.
     */
    private void triggerRecommendationVoice() {
        if (recommendationHelper != null) {
            String greetings = "";
            if (!TextUtils.isEmpty(appSharedPrefs.getMelodyUserName())) {

                greetings = getApplicationContext().getString(R.string.hi_voice, appSharedPrefs.getMelodyUserName());
            }
            String voiceCommand = getString(R.string.recommendation_voice, greetings, recommendationHelper.getVoicePrefix());
            speech.speakPlayingTrack(voiceCommand, false);
        }
    }

    /**
     * Loads recommendations only in builds with the recommendation flag, and on success shows them
     * only while nothing is playing. needVoice asks for the spoken prompt; failures are ignored.
     */
    private void getRecommendation(final boolean needVoice) {
        if (BuildConfig.enableRecommendation) {
            recommendationHelper = RecommendationHelper.getInstance();
            recommendationHelper.setContext(getApplicationContext());
            recommendationHelper.getRecommendation(true, new OnComplete<Void>() {
                @Override
                public void success(Void result) {
                    // Only show recommendations while nothing is playing
                    if (!PlayerManager.getInstance().isMusicPlaying()) {
                        flipPlayerView(false);
                        // isGreeting keeps the prompt from talking over the device welcome
                        // message.
                        if (needVoice && !isGreeting) {
                            triggerRecommendationVoice();
                        }
                        defaultWhatYouLikeLayout.setVisibility(View.VISIBLE);
                        recommendationHelper.updateMainRecommendation(recommendaionLayout);
                    }
                }

                @Override
                public void failure(Throwable error) {
                }
            });
        }
    }


    /**
     * Maps media-session actions to next, previous, pause, play and speech mode. A playing alarm
     * takes priority: the first event only stops it and is otherwise ignored.
     */
    private final BroadcastReceiver mediaSessionEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A playing alarm is only stopped; the event itself is ignored.
            if (stopiHomeAlarmPlayer()) {
                return;
            }

            String speechIntentAction = intent.getStringExtra("action");
            int speechIntentActionType = -1;
            // An unknown action leaves the type at -1, which matches no case below.
            switch (speechIntentAction) {
                case "action_next":
                    speechIntentActionType = 0;
                    break;
                case "action_previous":
                    speechIntentActionType = 1;
                    break;
                case "action_pause":
                    speechIntentActionType = 2;
                    break;
                case "action_play":
                    speechIntentActionType = 3;
                    break;
                case "action_speech_mode":
                    speechIntentActionType = 4;
                    break;
            }

            switch (speechIntentActionType) {
                case 0:
                    // play next song
                    forward(albumImage);
                    break;
                case 1:
                    // play  previous song

                    if (isSongPlayingfromRadio) {
                        if (!songPlay.equals("iheart.playlist")) {
                            previous(albumImage);
                        }
                    } else {
                        previous(albumImage);
                    }

                    break;
                case 2:
                    //pause
                    pauseMusic();
                    break;
                case 3:
                    // resume
                    resumeMusic();
                    break;
                case 4:
                    // speech mode (microphone button)
                    if (audioManager.isBluetoothScoOn()) {
                        // When SCO is already on, listening starts at once. Otherwise SCO is
                        // started, and scoConnectivityStateReceiver opens the microphone after the
                        // device delay.
                        onMicroPhoneClicked(null);
                        break;
                    }

                    // Clears any earlier cancellation, so the coming SCO connect is allowed to
                    // start listening.
                    synchronized  (speechModeCancelledLockObject) {
                        speechModeCancelled = false;
                    }

                    // Playing music is paused and marked, so it can be resumed if SCO drops before
                    // listening.
                    if (PlayerManager.getInstance().isMusicPlaying()) {
                        // Auto pause playback when triggered by AVRCP
                        musicPausedByAVRCPSpeechModeTrigger = true;
                        pauseMusic();
                    }

                    turnBluetoothScoOn(true);
                    break;
            }
        }
    };


    /**
     * Shows the current output and requests a headset profile proxy handled by
     * BluetoothProfileListener. It then wires the device-tip bottom sheet and the broadcast icon,
     * starts the media service and creates speech.
     */
    private void setupAudioOutput() {
        broadcastIcon = (ImageView) findViewById(R.id.broadcast_icon);
        if (!AudioDeviceManager.isBluetoothEnabled()) {
            audioOutputDeviceName.setText(getString(R.string.speaker));
        } else {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            BluetoothProfileListener bluetoothProfileListener = new BluetoothProfileListener(getApplicationContext());
            mBluetoothAdapter.getProfileProxy(getApplicationContext(), bluetoothProfileListener, BluetoothProfile.HEADSET);
        }

        final View outputNameLayout = findViewById(R.id.output_name_layout);
        final BottomSheetBehavior behavior = BottomSheetBehavior.from(outputNameLayout);
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                AudioDevice audioDevice = AudioDeviceManager.sharedManager().connectedDevice();

                // Dragging snaps the sheet back to collapsed unless a supported Bluetooth device
                // with a tip is connected, so the sheet opens only when there is a tip to show.
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    if (AudioDeviceManager.sharedManager().isSpeakerOutput() || !audioDevice.displayDeviceTip() || !audioDevice.isSupported()) {
                        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        View slideLayout = findViewById(R.id.slide_up_output_name_layout);
        slideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioDevice audioDevice = AudioDeviceManager.sharedManager().connectedDevice();

                // A tap toggles between expanded and collapsed under the same device rule; other
                // sheet states are left alone.
                if (! AudioDeviceManager.sharedManager().isSpeakerOutput() && audioDevice.displayDeviceTip() && audioDevice.isSupported()) {
                    if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    } else if (behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            }
        });

        // Touching the icon opens a non-cancelable info dialog that closes itself after 5000 ms
        // unless the activity is finishing; returning false lets the touch continue.
        broadcastIcon.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                // set title
                alertDialogBuilder.setTitle(R.string.bluetooth_audio);
                // set dialog message
                alertDialogBuilder.setMessage(R.string.bluetooth_audio_message).setCancelable(false)
                        .setNegativeButton(R.string.dismiss_label, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }

                        });
                // create alert dialog
                final AlertDialog alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();

                // Dismiss dialog after 5 seconds
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (!MainActivity.this.isFinishing()) {
                            alertDialog.dismiss();
                        }
                    }
                }, 5000);
                return false;
            }

        });

        startMusicService();
        // speech must exist before the PreferenceAdapter and any voice path use it.
        speech = Speech.getInstance(this, MainActivity.this);
    }

    public void onListeningCloseClicked(View view) {
        if (speech != null)
            speech.stopAudioRecording();
        resetTipView();

    }

    /**
     * The view's tag carries the URL that is opened in a browser.
     */
    public void onGetHelpClicked(View view) {
        hideServerActionLayout(false);

        String actionUrl = (String) view.getTag();

        android.content.Intent browserIntent = new android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(actionUrl));
        startActivity(browserIntent);
    }


    /**
     * Disables the microphone until the server answers (callJoyServerAPI re-enables it), pauses
     * music, and sends the command with the id matched from the recommendation label.
     */
    private final BroadcastReceiver recommendationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            enableMicrophoneButton(false);
            pauseMusic();
            String command = intent.getStringExtra("recommendation_command");
            callJoyServerAPI(
                    command,
                    false,
                    null,
                    null,
                    null, null,
                    recommendationHelper.getRecommendationId(intent.getStringExtra("recommendation_label")));
        }
    };

    /**
     * Works out selectedSongIndex again after a shuffle change. With updatePlayList false,
     * playLists is first restored from the unshuffled copy; with true, the current order is kept.
     * The index stays unchanged when the playing name is not found, and null or empty playlists
     * return at once.
     */
    public void unShufflePlayList(boolean updatePlayList) {

        if (playLists == null || playLists.size() == 0) {

            return;
        }

        if (!updatePlayList) {
            playLists = new ArrayList<>(shuffledPlaylist);
        }

        // For example, playing "SONG B" in the restored list [A, B, C] gives index 1; after a
        // shuffle to [C, A, B] it gives 2.
        for (int i = 0; i < playLists.size(); i++) {
            Playlist pl = playLists.get(i);
            if (playingSongName.equalsIgnoreCase(pl.getName())) {
                selectedSongIndex = i;
                break;

            }
        }
    }

    /**
     * Shows the teach prompt for 15 seconds. After that it restores the playing song's title, or
     * hides the prompt unless the user has started teaching.
     */
    public void showTeachData() {
        showTeach();
        Handler threadHandler = new Handler();
        threadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                appSharedPrefs = new AppSharedPrefs(getApplicationContext());
                if (!BaseActivity.getPlayingSong().equals("") && BaseActivity.getPlayingSong() != null) {
                    hideTeach();

                    setPlayingTrack(BaseActivity.getPlayingSong());
                } else if (!isTeach) {
                    hideTeach();
                }
            }
        }, 15 * 1000);

    }

    /**
     * Closes typed input and resumes music.
     */
    public void hideCommandEditLayout(View view) {
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        super.hideEditCommandLayout();

        resumeMusic();
    }

    /**
     * Builds the HTML track line: ("Song", "Artist", "Album") gives "<b>SONG</b><br></br>Artist -
     * Album". Null parts and their separators are left out, so an album alone gives " - Album".
     */
    private String getFormatedTrackInfo(String nameAsBold, String artist, String album) {
        StringBuilder buffer = new StringBuilder();
        if (nameAsBold != null) {
            buffer.append("<b>");
            buffer.append(nameAsBold.toUpperCase());
            buffer.append("</b>");
        }
        if (artist != null) {
            buffer.append("<br></br>");
            buffer.append(artist);
        }
        if (album != null) {
            buffer.append(" - ");
            buffer.append(album);
        }
        return buffer.toString();
    }

    /**
     * Play button; playOrPause(false) resumes when stopped and pauses when playing.
     */
    public void play(View view) {
        onSongResumed();
        playOrPause(false);
    }

    /**
     * Toggle used by buttons and voice commands, ignored in watch mode. With isPause false it
     * resumes only when nothing is playing; every other case pauses and records a user pause.
     */
    private void playOrPause(boolean isPause) {
        if (isWatch) {

            return;
        }

        if (!isPause && !PlayerManager.getInstance().isMusicPlaying()) {
            super.stopAudioRecording();
            speech.stopRecording();
            resumeMusic();
        } else {
            isMusicPausedByUser = true;
            pauseMusic();
        }
    }

    /**
     * Steps back one track. Without a response, a playlist or a connection, or in watch mode, it
     * just resumes. Index 0 moves to -1, the lead track; -1 stays -1, so going back from the lead
     * track replays it.
     */
    public void previous(View view) {
        if (isPlayingYoutubeContent) {
            // there is no next or previous for this.
            return;
        }
        if (joyApiResponse == null || joyApiResponse.getPlayList() == null || !InternetConnectivityReceiver.isConnected(this)) {

            resumeMusic();
            return;
        }
        if (isWatch) {
            resumeMusic();
            return;
        }
        speech.stopAudioRecording();
        hideSuggestionData();
        stopRecording();

        // A non-null but empty playlist resumes an initialized player, or reports an invalid
        // command.
        if ((playLists != null && playLists.size() == 0)) {
            if (PlayerManager.getInstance().isPlayerInitialized()) {
                resumeMusic();
            } else {
                inValidVoiceCommand();
            }
        } else {
            if (selectedSongIndex != -1) {
                selectedSongIndex = selectedSongIndex - 1;
            }

            if (selectedSongIndex == -1) {

                isSongPlayingFromPlaylist = false;

                // For radio, the lead track is described from the station name and artist instead
                // of the stored description.
                if (isSongPlayingfromRadio) {
                    String radioName = joyApiResponse.getName();
                    String radioArtistName = joyApiResponse.getArtist();
                    songDescription = getFormatedTrackInfo(radioName, radioArtistName, null);
                } else {
                    songDescription = firstSongDescription;
                }
                play(firstSongAppLink);

                songPlaying(firstSongImageUrl, songDescription, false, match);


            } else if (playLists != null) {
                // Marks that playback is inside the playlist rather than on the lead track; the
                // radio rules for going back check this flag.
                isSongPlayingFromPlaylist = true;
                Playlist pl = playLists.get(selectedSongIndex);
                String imageUrl = pl.getImage();
                String appLink = pl.getAppLInk();
                playingSongName = pl.getName().toUpperCase();
                String artist = pl.getArtist();
                String album = pl.getAlbum();
                songDescription = getFormatedTrackInfo(playingSongName, artist, album);
                // Radio entries play their stream URL; other entries play their app link.
                play(isSongPlayingfromRadio ? pl.getRadioStreamUrl() : appLink);
                songPlaying(imageUrl, songDescription, false, match);
            }
        }
    }

    /**
     * Next button: a user skip, which counts against the hourly iHeart allowance.
     */
    public void forward(View view) {
        forward(true);
    }

    /**
     * Advances one track. isPlayerSkip is true for user skips and false when a track ends; only
     * skips are reported to the service and use the hourly iHeart playlist allowance. With three
     * entries the order is: lead (-1), 0, 1, 2, then the lead track again.
     */
    private void forward(boolean isPlayerSkip) {
        if (isPlayingYoutubeContent) {
            // there is no next or previous for this.
            return;
        }
        if (joyApiResponse == null || joyApiResponse.getPlayList() == null || !InternetConnectivityReceiver.isConnected(this)) {

            resumeMusic();
            return;
        }
        final boolean isIHeartPlaylist = songPlay.equals("iheart.playlist");

        // With no skips left on an iHeart playlist, a user skip is refused and playback resumes;
        // automatic track ends still advance.
        if (appSharedPrefs.getHourlyRemainingSkips() < 1 && isIHeartPlaylist && isPlayerSkip) {
            Toast.makeText(getApplicationContext(), "Maximum skips reached for iHeartRadio", Toast.LENGTH_SHORT).show();
            resumeMusic();
            return;
        }

        if (isWatch) {
            resumeMusic();
            return;
        }
        if (isPlayerSkip) {
            playerService.skipped();
        }
        speech.stopAudioRecording();
        stopRecording();
        hideSuggestionData();
        if ((playLists != null && playLists.size() == 0)) {
            if (PlayerManager.getInstance().isPlayerInitialized()) {
                resumeMusic();
            } else {
                inValidVoiceCommand();
            }
        } else if (playLists != null && playLists.size() > 0) {
            // Past the last entry the index becomes -2, so the lead track plays next.
            if (selectedSongIndex == playLists.size() - 1) {
                selectedSongIndex = -2;
            }

            if (isStationId) {
                // Checked before the increment: with 10 entries, the fetch runs when leaving index
                // 5 and requests the next page for the saved station.
                if (playLists.size() / 2 == selectedSongIndex) {
                    offset = offset + 1;
                    String mOffset = String.valueOf(offset);
                    // fetch more radio tracks using API
                    callJoyServerAPI("API.getRadioTracks", false, null, null, mOffset, appSharedPrefs.getStationId(), null);
                }

            }

            if (selectedSongIndex == -2) {

                isSongPlayingFromPlaylist = false;
                songDescription = firstSongDescription;
                selectedSongIndex = -1;
                play(firstSongAppLink);

                songPlaying(firstSongImageUrl, songDescription, false, match);

            } else if (selectedSongIndex < playLists.size()) {
                selectedSongIndex = selectedSongIndex + 1;
                // Non-radio playlists wrap an index equal to the size back to 0.
                if (!isSongPlayingfromRadio) {
                    if (selectedSongIndex == playLists.size()) {
                        selectedSongIndex = 0;
                    }
                }
                isSongPlayingFromPlaylist = true;
                Playlist pl = playLists.get(selectedSongIndex);
                String appLink = pl.getAppLInk();
                playingSongName = pl.getName().toUpperCase();
                String imageUrl = pl.getImage();
                String artist = pl.getArtist();
                String album = pl.getAlbum();
                String playerKey = pl.getPlayerKey();
                // The player key is saved so that thumbs ratings are reported against this track.
                appSharedPrefs.setPlayerKey(playerKey);
                String ttsQuery = getFormatedTrackInfo(playingSongName, artist, album);
                songDescription = getFormatedTrackInfo(playingSongName, artist, album);
                if (isSongPlayingfromRadio) {
                    String streamUrl = pl.getRadioStreamUrl();
                    // A radio entry that has no stream yet keeps the current audio and shows a
                    // loading notice.
                    if (streamUrl == null) {
                        Toast.makeText(getApplicationContext(), "Loading tracks ...", Toast.LENGTH_SHORT).show();
                        resumeMusic();
                        return;
                    }

                    // Each user skip on an iHeart playlist lowers the stored hourly count and
                    // updates the counter display.
                    if (isIHeartPlaylist && isPlayerSkip) {
                        int hourlySkipsRemaining = appSharedPrefs.getHourlyRemainingSkips() - 1;
                        appSharedPrefs.setHourlyRemainingSkips(hourlySkipsRemaining);
                        updateSkipCount(hourlySkipsRemaining);
                    }

                    play(streamUrl);

                } else {
                    // Spotify entries are played only for a supported account.
                    if (spotifyAuthentication.userHasSupportedSpotifyProduct()) {
                        enableNextButton(true);
                        isSongPlayingfromRadio = false;
                        play(appLink);
                    }
                }
                songPlaying(imageUrl, ttsQuery, false, match);

            }
        }
    }

    /**
     * Shows the remaining hourly skips; at zero or below, the next button is dimmed and disabled
     * and the counter reads 0.
     */
    public static void updateSkipCount(int skipCount) {

        if (skipCount <= 0) {
            enableNextButton(false);
            skipCounter.setText("0");
        } else {
            enableNextButton(true);
            skipCounter.setText(String.valueOf(skipCount));
        }
    }

    private static void enableNextButton(boolean isEnabled) {
        if (isEnabled) {
            next.setEnabled(true);
            next.setAlpha(1.0f);
        } else {
            next.setEnabled(false);
            next.setAlpha(0.5f);
        }
    }

    /**
     * Static so that response callbacks can call it; it does nothing before the microphone view
     * exists.
     */
    public static void enableMicrophoneButton(boolean isEnabled) {
        if (microPhone == null)
            return;
        if (isEnabled) {
            microPhone.setEnabled(true);
            microPhone.setAlpha(1.0f);
        } else {
            microPhone.setEnabled(false);
            microPhone.setAlpha(0.5f);
        }


    }

    /**
     * Rebuilds the current track from the last response, the index and the playlist (as JSON),
     * stores it in PlayerManager and starts MediaPlayerService with action_init. Only action_play
     * and action_pause also change the track state and the notification; other actions just
     * refresh. Nothing happens without a response.
     */
    private void sendNotificationForAction(String action) {
        if (joyApiResponse != null) {
            CurrentTrack track = CurrentTrack.getObjectFromIntent(joyApiResponse, selectedSongIndex, isSongPlayingFromPlaylist, new Gson().toJson(playLists));

            PlayerManager.getInstance().setCurrentTrack(track);
            initMediaPlayerService();

            if (action.equals("action_play")) {
                track.play();
                NotificationHandler.getInstance().notifyPlayAction(getApplicationContext());
            } else if (action.equals("action_pause")) {
                track.pause();
                NotificationHandler.getInstance().notifyPauseAction(getApplicationContext());
            }
        }
    }

    private void initMediaPlayerService() {

        Intent mediaSessionActionIntent = new Intent(getApplicationContext(), MediaPlayerService.class);
        mediaSessionActionIntent.setAction("action_init");
        startService(mediaSessionActionIntent);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == AudioDeviceManager.PERMISSIONS_RECORD_AUDIO) {
            // When record-audio permission is granted, the microphone action is tried again.
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equalsIgnoreCase("android.permission.RECORD_AUDIO")
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                    onMicroPhoneClicked(null);
                }
            }
        }
    }

    /**
     * Microphone button, used as a toggle. With permission granted, an idle or errored recognizer
     * starts a voice request; any other state stops listening.
     */
    public void onMicroPhoneClicked(View view) {
        // Stored for the next server call, which tells the server whether the request came over
        // SCO.
        isScoEnabled = audioManager.isBluetoothScoOn();

        boolean isMicroPhonePermissionEnable = AudioDeviceManager.validateRecordAudioPermission(MainActivity.this, appSharedPrefs, null);

        if (isMicroPhonePermissionEnable) {
            stopiHomeAlarmPlayer();
            hideTips();
            // IDLE and ERROR are the only states that start a new request.
            if (EnumSet.of(Speech.State.IDLE, Speech.State.ERROR).contains(speech.state)) {

                isTeach = false;

                NotificationHandler.getInstance().cancelNotifications(getApplicationContext());
                hideTeach();
                isLearnMySongEnable = false;

                createVoiceRequest();

                // Devices that resume music on a play trigger get a 30-second alarm if the player
                // has not started yet.
                if (AudioDeviceManager.sharedManager().connectedDevice().resumeMusicOnPlayTrigger() && !PlayerManager.getInstance().isPlayerInitialized()) {
                    scheduleiHomeAlarmTimerTask();
                }
            } else {
                onListeningCloseClicked(null);
            }

        }
    }

    /**
     * Cancels the alarm timer and stops a playing alarm. It returns true only when an alarm was
     * actually playing, which lets a media event use the stop as its whole effect.
     */
    private boolean stopiHomeAlarmPlayer() {

        if (iHomeAlarmTimer != null) {
            iHomeAlarmTimer.cancel();
        }
        boolean isiHomeSmartPlayStopped = false;
        if (iHomeAlarmPlayer != null && iHomeAlarmPlayer.isPlaying()) {
            iHomeAlarmPlayer.stop();
            iHomeAlarmPlayer.release();
            iHomeAlarmPlayer = null;
            isiHomeSmartPlayStopped = true;
        }

        return isiHomeSmartPlayStopped;
    }

    /**
     * Prepares the alarm sound. Thirty seconds later, on the timer thread, it stops listening and
     * plays the sound if speech is still LISTENING.
     */
    private void scheduleiHomeAlarmTimerTask() {
        iHomeAlarmTimer = new Timer();
        if (iHomeAlarmPlayer != null) {
            iHomeAlarmPlayer.release();
        }
        iHomeAlarmPlayer = MediaPlayer.create(this, R.raw.ihome_alarm);
        iHomeAlarmPlayer.setLooping(false);
        TimerTask iHomeAlarmTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (speech.state == Speech.State.LISTENING) {
                    // Timer runs on its own thread, so the UI work is posted to the main looper.
                    Handler mainHandler = new Handler(getApplicationContext().getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            onListeningCloseClicked(null);
                            iHomeAlarmPlayer.start();
                        }
                    };
                    mainHandler.post(myRunnable);
                }
            }
        };
        iHomeAlarmTimer.schedule(iHomeAlarmTimerTask, 30 * 1000);
    }

    /**
     * Starts listening only when online and when audio focus is granted. It refreshes the Spotify
     * token, dismisses the greeting and pauses music first. The first call loads speech; later
     * calls only call asrState.
     */
    private void createVoiceRequest() {
        if (internetCheckConnection.isConnectedToInternet()) {
            spotifyAuthentication.refreshTokenIfNeeded(onRefreshComplete);
            boolean isSuccess = requestAudioFocus();
            if (isSuccess) {
                dismissWelcomeGreetingDialog();

                if (playerService != null) {
                    pauseMusic();
                }

                if (isSpeechLoaded) {
                    speech.asrState();
                } else {
                    speech.stopRecording();
                    speech.loadSpeech();
                    isSpeechLoaded = true;
                }
            }
        }
    }

    /**
     * Spoken can't-play feedback, muted while a teach suggestion is pending.
     */
    public void cantDoThatRightNow() {
        if (!isLearnMySongEnable) {
            speech.speakPlayingTrack(getString(R.string.cant_play), false);
        }

    }

    /**
     * Switches to typed input: pauses music, stops recording, opens the search box and clears
     * teach mode.
     */
    public void onKeyboardClicked(View view) {
        super.hideKeyboardIcon();
        super.onEditCommandKeyboardClicked(view);
        if (playerService != null) {
            pauseMusic();
        }
        if (speech != null)
            speech.stopRecording();

        activateSearchedSong();
        isTeach = false;

    }

    /**
     * Starts playback once the spoken intro ends, using the fields the response handlers stored,
     * with the index reset to the lead track. YouTube opens externally and iHeart sources stream
     * the response's radio URL. Otherwise Spotify plays the lead track for a supported account, or
     * the premium prompt is shown.
     */
    @Override
    public void onTextToSpeechCompletion() {
        selectedSongIndex = -1;
        isSongPlayingFromPlaylist = false;

        PlayerManager.PlayerSource playerSource = PlayerManager.getMusicSource(intentSource, match);

        // The player is switched only when the response named an intent.
        if (intentSource != null) {
            playerService.setMusicPlayer(playerSource);
        }


        if (playerSource == PlayerManager.PlayerSource.YOUTUBE) {
            YouTubeHandler youTubeHandler = new YouTubeHandler(getApplicationContext());
            youTubeHandler.redirectToYoutube(webLink);
            isSongPlayingfromRadio = false;
        } else if (playerSource == PlayerManager.PlayerSource.IHEART_RADIO || playerSource == PlayerManager.PlayerSource.IHEART_STREAMING) {
            isSongPlayingfromRadio = true;
            hidePreviousForNews = false;
            String streamUrl = joyApiResponse.getRadioStreamUrl();
            play(streamUrl);
        } else {
            if (spotifyAuthentication.userHasSupportedSpotifyProduct()) {
                isSongPlayingfromRadio = false;
                match = "";
                hidePreviousForNews = false;
                isSongSpotify = true;
                enableNextButton(true);

                play(firstSongAppLink);

                songDescription = getFormatedTrackInfo(joyApiResponse.getName(), joyApiResponse.getArtist(), joyApiResponse.getAlbum());

                songPlaying(firstSongImageUrl, songDescription, false, "");

            } else {
                stopAudioRecording();
                premiumMeassagePopUp();
            }
        }
    }

    @Override
    public void onStartRecording() {
        try {
            startRecording();
        } catch (Exception ex) {
            Log.e(TAG, "Error in onStartRecording: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Recording finished: SCO is released before the base class updates the UI.
     */
    @Override
    public void onDoneRecording() {
        turnBluetoothScoOn(false);

        try {
            stopAudioRecording();
        } catch (Exception ex) {
            Log.e(TAG, "Error in onDoneRecording: " + ex.getLocalizedMessage());
        }
    }

    @Override
    public void onStopRecording() {
        turnBluetoothScoOn(false);
        try {
            stopRecording();
        } catch (Exception ex) {
            Log.e(TAG, "Error in onStopRecording: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Retrying recreates the Speech instance. When the screen is visible and not in watch mode,
     * playback is set from the current state and SCO is released; errors from the UI calls are
     * only logged.
     */
    @Override
    public void onErrorRecording(boolean shouldRetry) {
        Log.e(TAG, "onErrorRecording");
        if(shouldRetry) {
            speech = Speech.getInstance(this, MainActivity.this);
        }

        if (isWatch)
            return;
        // if app is not visible do not do anything.
        if (!isVisible) {
            return;
        }

        try {
            resetTipView();
            // When nothing is playing, playback resumes; otherwise the UI is marked paused and the
            // player is paused.
            if ((!PlayerManager.getInstance().isMusicPlaying())) {
                onSongResumed();
                if (playerService != null) {
                    resumeMusic();
                }
            } else {
                musicPause();
                if (playerService != null) {
                    pauseMusic();
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error in onErrorRecording: " + ex.getLocalizedMessage());
        }

        turnBluetoothScoOn(false);

    }


    /**
     * Pause started by the player: updates the UI and the notification.
     */
    @Override
    public void setPlayerPause() {
        musicPause();
        sendNotificationForAction("action_pause");
    }

    /**
     * Shows the track description four seconds after the track starts. The runnable reads
     * songDescription at that time, so a change in the meantime shows the newer text.
     */
    @Override
    public void onTrackStart() {
        stopRecording();

        if (!songDescription.equals("")) {
            Handler threadHandler = new Handler();
            threadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    trackStarted(songDescription);

                }
            }, 4000);
        }
    }

    /**
     * Spotify logout: clears playback, cache and cookies, signs out, and refreshes the settings
     * and recommendations.
     */
    @Override
    public void onLogout() {
        isSongSpotify = false;
        initCurrentlyPlayingState();
        deleteCache(MainActivity.this.getApplicationContext());

        clearCookies();
        spotifyAuthentication.logout(MainActivity.this);

        preferenceAdapter.updateLoginInformation("spotify");

        getRecommendation(false);
    }


    @Override
    public void onPartialRecognized(String text) {
        displayProcessedText(text);
    }

    /**
     * A finished track advances without counting as a user skip.
     */
    @Override
    public void onTrackEnd() {
        forward(false);
    }

    /**
     * The warning is shown only when music is playing.
     */
    @Override
    public void onPermissionLostOrInternetDrop() {
        if (PlayerManager.getInstance().isMusicPlaying()) {
            Toast.makeText(getApplicationContext(), getString(R.string.no_internet), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void startRecording() {
        super.startRecording();
    }

    @Override
    public void hideSuggestionData() {
        super.hideSuggestionData();
    }

    @Override
    public void onServerError() {
        super.onServerError();
    }

    @Override
    public void stopRecording() {
        super.stopRecording();
    }


    /**
     * Requests permanent music focus only if it is not already held, and returns the held state;
     * the listener below updates it on later changes.
     */
    private boolean requestAudioFocus() {
        synchronized (hasAudioFocusLockObject) {
            if (!hasAudioFocus) {
                int res = audioManager.requestAudioFocus(audioFocusChangeListener,
                        // Use the music stream.
                        AudioManager.STREAM_MUSIC,
                        // Request permanent focus.
                        AudioManager.AUDIOFOCUS_GAIN);

                if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    hasAudioFocus = true;
                }
            }
        }

        return hasAudioFocus;
    }

    /**
     * Does nothing without a bound service or while YouTube content is active; otherwise it
     * pauses, updates the UI and updates the notification.
     */
    private void pauseMusic() {
        if (playerService != null && !isPlayingYoutubeContent) {
            playerService.pause();
            songPaused();
            sendNotificationForAction("action_pause");
        }
    }

    /**
     * Resumes only if audio focus is held or granted. It clears the user-pause flag, so a later
     * cancel command may resume again.
     */
    private void resumeMusic() {
        if (playerService != null && !isPlayingYoutubeContent) {
            boolean isSuccess = requestAudioFocus();
            if (isSuccess) {
                playerService.resume();
                isMusicPausedByUser = false;
                songPlay();
                sendNotificationForAction("action_play");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the screen as hidden, so recording errors are ignored from now on.
        isVisible = false;
        if (speech != null) {
            speech.stopRecording();
        }
        dismissWelcomeGreetingDialog();
    }

    /**
     * Clears the counter text and re-enables next; used when a response hides navigation.
     */
    public static void resetNextButton() {
        skipCounter.setText("");
        enableNextButton(true);
    }


    /**
     * Routes a server response. Null means the call failed or came back without a body, and is
     * reported. Otherwise skip counts and navigation buttons are set first. A taught reply only
     * restores the title; other replies go by intent: ACTION, iHeart sources, MESSAGE, YOUTUBE,
     * and finally tips or a new song.
     */
    @Override
    public void onApiCalled(JoyApiResponse joyApiResponse) {

        if (joyApiResponse == null) {
            speech.speakPlayingTrack(getString(R.string.cant_process_request_error), false);
            setPlayingTrack(getString(R.string.cant_process_request_error));
            speech.stopRecording();
            // A zero duration hides the keyboard icon right after the error.
            keyboardIconDisplayDuration = 0;
        } else {

            if (joyApiResponse.getIntent() != null && joyApiResponse.getMatch() != null) {
                // An iHeart playlist brings a fresh hourly skip allowance from the server.
                if (joyApiResponse.getIntent() == IntentSource.IHEART &&
                        joyApiResponse.getMatch().equals("iheart.playlist")) {
                    int hourlySkips = joyApiResponse.getHour_skips();
                    appSharedPrefs.setHourlyRemainingSkips(hourlySkips);
                    updateSkipCount(hourlySkips);
                }
                // No playlist, news, or the resume reply hides next and previous, since there is
                // nothing to step through.
                if (joyApiResponse.getPlayList() == null || joyApiResponse.getPlayList().size() <= 0 || joyApiResponse.getIntent() == IntentSource.NEWS ||
                        (joyApiResponse.getDescription()!=null && joyApiResponse.getDescription().equals("Resuming play ..."))) {
                    hidePreviousForNews = true;
                    next.setVisibility(View.GONE);
                    previoustrack.setVisibility(View.GONE);
                    resetNextButton();

                }
            }


            String taught = joyApiResponse.getTaught();

            intentSource = joyApiResponse.getIntent();

            if (taught == null) {
                String teach = joyApiResponse.getTeach();

                if (intentSource != null) {
                    PlayerManager.PlayerSource playerSource = PlayerManager.getMusicSource(intentSource, joyApiResponse.getMatch());

                    // Search proper audio source
                    if (intentSource == IntentSource.ACTION) {

                        // A teach suggestion opens the controller and, after 3 seconds, the search
                        // box prefilled with the suggestion.
                        if (teach != null && teach.trim().length() > 0) {
                            // if user not taught
                            stopRecording();
                            showMediaControllerLayout();
                            teachSuggestion = teach;
                            isLearnMySongEnable = true;

                            Handler threadHandler = new Handler();
                            threadHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    isTeach = true;
                                    activateSearchedSongBox(teachSuggestion);

                                }
                            }, 3 * 1000);
                        } else if (joyApiResponse.getActionValue() != null) {
                            int value = 0;
                            String actionValue = joyApiResponse.getActionValue();

                            // Word values select a rating or a volume step; anything else is
                            // parsed as a level. "7" sets level 7, "10" sets the maximum, and "12"
                            // or "-1" is refused.
                            if (actionValue.equals("like") || actionValue.equals("dislike") ||
                                    actionValue.equals("up") || actionValue.equals("down")) {
                                value = 0;
                            } else {
                                value = Integer.parseInt(actionValue);
                            }
                            if (joyApiResponse.getActionValue().equals("like") || joyApiResponse.getActionValue().equals("dislike")) {
                                thumbsUpThumbsDown(joyApiResponse);
                            } else if (joyApiResponse.getActionValue().equals("up")) {
                                volumeUp();
                            } else if (joyApiResponse.getActionValue().equals("down")) {
                                volumeDown();
                            } else if ((value >= 0) && (value < 10)) {
                                setVolumeMinimumOrStatic(value);
                            } else if ((value == 10)) {
                                setVolumeMaximum();
                            } else {

                                cantDoThatRightNow();
                                setPlayingTrack(getString(R.string.cant_play));
                                stopRecording();
                            }
                        } else {
                            // Any other ACTION is a playback command such as next, pause or
                            // shuffle.
                            invokeVoiceCommand(joyApiResponse);
                            isTeach = false;
                        }
                    } else if (playerSource == PlayerManager.PlayerSource.IHEART_RADIO || playerSource == PlayerManager.PlayerSource.IHEART_STREAMING) {
                        // This check comes before MESSAGE and YOUTUBE, so any intent that maps to
                        // an iHeart player source is played as radio.
                        playRadioAndNewsRadio(joyApiResponse);
                    } else if (intentSource == IntentSource.MESSAGE) {
                        isLearnMySongEnable = false;
                        String speak = joyApiResponse.getSpeak();
                        speech.speakPlayingTrack(speak, false);

                        // MESSAGE replies are spoken and shown with their action button, and
                        // listening ends.
                        showServerActionLayout(joyApiResponse.getActionLabel(), joyApiResponse.getActionUrl(), speak);

                        super.stopRecording();


                    } else if (intentSource == IntentSource.YOUTUBE) {
                        playYouTube(joyApiResponse);
                    } else {
                        // Remaining intents show tips when an action label comes with them, or
                        // play a new song otherwise.
                        String actionLabel = joyApiResponse.getActionLabel();
                        if (actionLabel != null) {
                            tellMeMoreAndSeeTipsAction(joyApiResponse);
                        } else {
                            playingFirstSong(joyApiResponse);
                        }

                    }
                }
            } else {
                // A taught confirmation returns the screen to the playing title after 3 seconds.
                if (intentSource != IntentSource.YOUTUBE && !BaseActivity.getPlayingSong().equals("")) {
                    Handler threadHandler = new Handler();
                    threadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setPlayingTrack(getPlayingSong());


                        }
                    }, 3 * 1000);
                }
            }
        }

    }

    /**
     * Runs a server ACTION command against the current playback. Most branches need a current song
     * and no watch mode, and refusals say can't do that. Unknown actions do nothing, and a null
     * action is treated as not found.
     */
    private void invokeVoiceCommand(JoyApiResponse joyApiResponse) {
        if (isPlayingYoutubeContent) {
            return;
        }

        String action = joyApiResponse.getAction();

        if (action != null) {

            switch (action) {
                case "next":
                    stopRecording();

                    // With a non-iHeart default, next needs a described song and either a Spotify
                    // account or radio; with iHeart as default, only radio ACTIONs can skip.
                    if (!CredentialsHandler.isDefaultServiceIHeart(getApplicationContext())) {

                        if (!songDescription.equals("") && !isWatch) {
                            if (spotifyAuthentication.userHasSupportedSpotifyProduct() || isSongPlayingfromRadio) {
                                pauseMusic();
                                forward(albumImage);
                            } else {
                                dontPlayAnything();
                            }
                        } else {
                            dontPlayAnything();
                        }
                    } else if ((CredentialsHandler.isDefaultServiceIHeart(getApplicationContext()) && (intentSource == IntentSource.ACTION))) {
                        if (isSongPlayingfromRadio) {
                            pauseMusic();
                            forward(albumImage);
                        } else {
                            dontPlayAnything();
                        }
                    }
                    break;

                case "previous":
                    stopRecording();
                    speech.stopAudioRecording();
                    match = joyApiResponse.getMatch();

                    // With no match, previous follows the same radio rules as the swipe gesture;
                    // an "iheart.playlist" match is refused, because going back is not offered
                    // there.
                    if ((!CredentialsHandler.isDefaultServiceIHeart(getApplicationContext())) && !getPlayingSong().equals("")) {
                        if (intentSource == IntentSource.ACTION) {
                            if (match == null) {
                                if (isSongPlayingfromRadio) {
                                    if (songPlay.equals("iheart.playlist")) {
                                        resumeMusic();
                                    } else if (!isSongPlayingFromPlaylist) {
                                        resumeMusic();
                                    } else {
                                        previous(albumImage);
                                    }
                                } else {
                                    if (!songDescription.equals("") && !isWatch) {
                                        previous(albumImage);
                                    } else {
                                        dontPlayAnything();
                                    }
                                }
                            } else if (match.equals("iheart.playlist")) {
                                if (match != null) {
                                    cantDoThatRightNow();
                                    playingNextTrack();
                                    stopRecording();
                                    NotificationHandler.getInstance().cancelNotifications(getApplicationContext());
                                }
                            } else {
                                previous(albumImage);
                            }
                        }
                    } else if (CredentialsHandler.isDefaultServiceIHeart(getApplicationContext())) {

                        if (intentSource == IntentSource.ACTION) {

                            if (match == null) {
                                if (isSongPlayingfromRadio) {
                                    if (songPlay.equals("iheart.playlist")) {
                                        resumeMusic();
                                    } else if (!isSongPlayingFromPlaylist) {
                                        resumeMusic();
                                    } else {
                                        previous(albumImage);
                                    }
                                } else {
                                    dontPlayAnything();
                                }
                            } else if (match.equals("iheart.playlist")) {
                                cantDoThatRightNow();
                                playingNextTrack();
                                stopRecording();

                            } else {
                                previous(albumImage);
                            }
                        }
                    } else {
                        playingNextTrack();
                        cantDoThatRightNow();
                    }
                    break;

                // Play, pause and resume go through playOrPause and then refresh the now-playing
                // line; with iHeart as default they apply only to radio playback.
                case "play":
                    if ((!CredentialsHandler.isDefaultServiceIHeart(getApplicationContext())) && !getPlayingSong().equals("")) {
                        if (!songDescription.equals("") && !isWatch) {
                            playOrPause(false);
                            if (!BaseActivity.getPlayingSong().equals(""))
                                songPlaying(BaseActivity.getImageUrl(), BaseActivity.getPlayingSong(), false, "");

                        } else {
                            dontPlayAnything();
                        }
                    } else if (CredentialsHandler.isDefaultServiceIHeart(getApplicationContext())) {

                        if (intentSource == IntentSource.ACTION) {

                            if (isSongPlayingfromRadio) {
                                playOrPause(false);
                                if (!BaseActivity.getPlayingSong().equals("")) {
                                    songPlaying(BaseActivity.getImageUrl(), BaseActivity.getPlayingSong(), false, "iheart.playlist");
                                }
                            } else {
                                dontPlayAnything();
                            }
                        }
                    } else {
                        dontPlayAnything();
                    }
                    break;

                case "pause":
                    if ((!CredentialsHandler.isDefaultServiceIHeart(getApplicationContext())) && !getPlayingSong().equals("")) {
                        if (!songDescription.equals("") && !isWatch) {
                            playOrPause(true);
                        } else {
                            dontPlayAnything();
                        }
                    } else if (CredentialsHandler.isDefaultServiceIHeart(getApplicationContext())) {

                        if (intentSource == IntentSource.ACTION) {

                            if (isSongPlayingfromRadio) {
                                playOrPause(true);
                            } else {
                                dontPlayAnything();
                            }
                        }
                    } else {
                        dontPlayAnything();
                    }
                    break;

                case "resume":
                    if ((!CredentialsHandler.isDefaultServiceIHeart(getApplicationContext())) && !getPlayingSong().equals("")) {

                        if (!songDescription.equals("") && !isWatch) {
                            playOrPause(false);

                            if (!BaseActivity.getPlayingSong().equals("")) {
                                songPlaying(BaseActivity.getImageUrl(), BaseActivity.getPlayingSong(), false, "");
                            }
                        } else {
                            dontPlayAnything();
                        }
                    } else if (CredentialsHandler.isDefaultServiceIHeart(getApplicationContext())) {

                        if (intentSource == IntentSource.ACTION) {

                            if (isSongPlayingfromRadio) {
                                playOrPause(false);
                                if (!BaseActivity.getPlayingSong().equals("")) {
                                    songPlaying(BaseActivity.getImageUrl(), BaseActivity.getPlayingSong(), false, "");
                                }
                            } else {
                                dontPlayAnything();
                            }
                        }
                    } else {
                        dontPlayAnything();
                    }
                    break;

                // Repeat is allowed only for non-radio playback on a non-iHeart default with a
                // playlist; each refusal resets isSetRepeat.
                case "repeat":
                    isSetRepeat = true;

                    if (intentSource == IntentSource.ACTION) {
                        if (!isSongPlayingfromRadio && !CredentialsHandler.isDefaultServiceIHeart(getApplicationContext())) {
                            if (playLists != null && playLists.size() != 0) {
                                if (!songDescription.equals("") && !isWatch) {
                                    playerService.setRepeat(true);
                                    if (!isLearnMySongEnable)
                                        speech.speakPlayingTrack(joyApiResponse.getSpeak(), false);
                                    stopRecording();
                                    playOrPause(false);

                                } else {
                                    isSetRepeat = false;
                                    cantDoThatRightNow();
                                    setPlayingTrack(getString(R.string.cant_play));
                                    stopRecording();
                                }
                            } else {
                                cantDoThatRightNow();
                                isSetRepeat = false;
                                setPlayingTrack(getString(R.string.cant_play));
                                stopRecording();

                            }
                        } else {
                            isSetRepeat = false;
                            cantDoThatRightNow();
                            setPlayingTrack(getString(R.string.cant_play));
                            stopRecording();

                        }
                    }
                    break;

                // Shuffle reorders playLists in place and finds the playing index again, with the
                // same limits as repeat.
                case "shuffle":
                    if (intentSource == IntentSource.ACTION) {
                        if (!isSongPlayingfromRadio && !CredentialsHandler.isDefaultServiceIHeart(getApplicationContext())) {
                            if (playLists != null && playLists.size() != 0) {
                                if (!songDescription.equals("") && !isWatch) {
                                    Collections.shuffle(playLists);
                                    unShufflePlayList(true);
                                    if (!isLearnMySongEnable)
                                        speech.speakPlayingTrack(joyApiResponse.getSpeak(), false);
                                    songPlaying(BaseActivity.getImageUrl(), BaseActivity.getPlayingSong(), false, "");
                                    stopRecording();
                                    isShuffleOn = true;
                                    setShuffleOn();

                                    playOrPause(false);
                                } else {
                                    cantDoThatRightNow();
                                    setPlayingTrack(getString(R.string.cant_play));
                                    stopRecording();

                                }
                            } else {
                                cantDoThatRightNow();
                                setPlayingTrack(getString(R.string.cant_play));
                                stopRecording();

                            }
                        } else {
                            cantDoThatRightNow();
                            setPlayingTrack(getString(R.string.cant_play));
                            stopRecording();
                        }
                    }
                    break;

                // Turning repeat off needs only a playlist and a current song.
                case "no_repeat":
                    isSetRepeat = false;
                    if (playLists != null && playLists.size() != 0) {
                        if (!songDescription.equals("") && !isWatch) {
                            playerService.setRepeat(false);

                            if (!isLearnMySongEnable) {
                                speech.speakPlayingTrack(joyApiResponse.getSpeak(), false);
                            }
                            songPlaying(BaseActivity.getImageUrl(), BaseActivity.getPlayingSong(), false, "");
                            stopRecording();
                            playOrPause(false);
                        } else {
                            cantDoThatRightNow();
                            setPlayingTrack(getString(R.string.cant_play));
                            stopRecording();

                        }
                    } else {
                        cantDoThatRightNow();
                        setPlayingTrack(getString(R.string.cant_play));
                        stopRecording();
                    }

                    break;

                case "no_shuffle":
                    if (playLists != null && playLists.size() != 0) {
                        if (!songDescription.equals("") && !isWatch) {
                            // Restores the unshuffled order saved when the song started, then
                            // finds the playing index again.
                            unShufflePlayList(false);
                            if (!isWatch) {
                                if (!isLearnMySongEnable) {
                                    speech.speakPlayingTrack(joyApiResponse.getSpeak(), false);
                                }
                                songPlaying(BaseActivity.getImageUrl(), BaseActivity.getPlayingSong(), false, "");
                                stopRecording();
                                setShuffleOff();
                                isShuffleOn = false;
                                playOrPause(false);
                            }
                        } else {
                            cantDoThatRightNow();
                            setPlayingTrack(getString(R.string.cant_play));
                            stopRecording();
                        }
                    } else {
                        cantDoThatRightNow();
                        setPlayingTrack(getString(R.string.cant_play));
                        stopRecording();
                    }
                    break;
            }
        } else {
            if (!isLearnMySongEnable)
                speech.speakPlayingTrack(getString(R.string.cant_find_tts), false);
            trackNotFound();
        }
    }


    /**
     * Server failure: shows the error state and speaks it.
     */
    @Override
    public void onAPIFailed() {
        Log.i(TAG, "API Failed");
        onServerError();

        speech.speakPlayingTrack(getString(R.string.server_error), false);
    }

    /**
     * Handles the final recognized text. It shows the text, chooses how long the keyboard icon
     * stays, tries the local cancel and help commands, and otherwise sends the text to the server
     * when online. The search is logged unless it was handled locally.
     */
    @Override
    public void onRecognized(String text) {

        updateUIForSpeechRecognition(text);
        lastRequest = text;
        // Text containing "sorry" or "cannot find" hides the keyboard icon at once; other text
        // keeps it for 15 seconds. displayProcessedText reads this value two seconds later, so
        // setting it after that call still takes effect.
        if (isUnableToFindMatch(text)) {
            keyboardIconDisplayDuration = 0;
        } else {
            keyboardIconDisplayDuration = 15 * 1000;
        }

        boolean clientSideSpeechRequestHandled = handleSpeechRequestOnClientSide(text);
        if (clientSideSpeechRequestHandled) {
            resetSpeechListeningMode();
            return;
        }

        if (internetCheckConnection.isConnectedToInternet()) {

            if (recommendationHelper != null && recommendationHelper.getRecommendationId(text) != null) {
                FirebaseHelper.getInstance().logEvent(getApplicationContext(), "recommendation_spoken");
            }
            callJoyServerAPI(text, false, null, null, null, null,
                    recommendationHelper == null ? null : recommendationHelper.getRecommendationId(text));
        }


        FirebaseHelper.getInstance().logSearch(this, lastRequest);

    }

    /**
     * Returns true for a cancel, which resumes music unless the user paused it, or for a help
     * request, which shows the tips if they are hidden.
     */
    private boolean handleSpeechRequestOnClientSide(String speechText) {
        if (isCancelCommand(speechText)) {
            if (!isMusicPausedByUser)
                resumeMusic();
            return true;
        }

        if (isCallForHelp(speechText)) {
            if (!isTipsEnabled)
                showTips();
            return true;
        }

        return false;
    }

    private void resetSpeechListeningMode() {
        boolean stopped = speech.stopAudioRecording();
        if (stopped)
            stopRecording();
    }

    /**
     * Substring match on lower-cased text, so "Never mind that" and "please cancel" both count.
     */
    private boolean isCancelCommand(String speechText) {
        speechText = speechText.toLowerCase();
        final String[] cancelCommands = {"nevermind", "never mind", "cancel", "cancel that", "cancel cancel"};
        for (String cancelCommand : cancelCommands) {
            if (speechText.contains(cancelCommand)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same substring rule, with a single help phrase.
     */
    private boolean isCallForHelp(String speechText) {
        speechText = speechText.toLowerCase();
        final String[] cancelCommands = {"what can i say"};
        for (String cancelCommand : cancelCommands) {
            if (speechText.contains(cancelCommand)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same substring rule; used only to choose how long the keyboard icon stays.
     */
    private boolean isUnableToFindMatch(String speechText) {
        speechText = speechText.toLowerCase();
        final String[] sorryNotFoundCommands = {"sorry", "cannot find"};
        for (String sorryComamnd : sorryNotFoundCommands) {
            if (speechText.contains(sorryComamnd)) {
                Log.d(TAG, "isSorryCommand: true");
                return true;
            }
        }

        return false;
    }

    /**
     * Positions arrive as doubles and are truncated to int before the seek bar is updated.
     */
    @Override
    public void seekBarUpdater(double currentPosition, double totalDuration) {
        timeElapsed = (int) currentPosition;
        duration = (int) totalDuration;
        updateSeekBar(timeElapsed, duration);
    }

    @Override
    public void updateVolumeBarLevel(int progress) {
        updateVolumeBar(progress);
    }

    @Override
    public void stopProgressVolumebarLevel() {

    }

    /**
     * Every result goes to Spotify auth; the iHeart code request also finishes the iHeart login.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        spotifyAuthentication.onActivityResult(requestCode, resultCode, data);
        if (requestCode == IHeartAuth.IHEART_AUTH_CODE_REQUEST) {
            iHeartAuth.auth(MainActivity.this, requestCode);
        }
    }

    /**
     * Cancels the notifications before stopping MediaPlayerService.
     */
    private void stopMusicService() {
        NotificationHandler.getInstance().cancelNotifications(getApplicationContext());
        stopService(new Intent(getApplicationContext(), MediaPlayerService.class));
    }

    /**
     * Starting uses the same action_init request as each notification refresh.
     */
    private void startMusicService() {
        initMediaPlayerService();
    }

    /**
     * Upper-cases the device name and splits it on spaces. A brand logo shows when one of five
     * whole-word tokens matches, checked in a fixed order; otherwise the logo is hidden but keeps
     * its space.
     */
    public void showSponsorLogo(String deviceName) {
        Log.d(TAG, "showSponsorLogo : " + deviceName);
        int imageId = -1;
        List<String> deviceNameTokens = Arrays.asList(deviceName.toUpperCase().split(" "));
        Log.d(TAG, "showSponsorLogo List : " + deviceNameTokens.toString());


        if (deviceNameTokens.contains("IHOME")) {
            imageId = R.drawable.ihome_logo;
        } else if (deviceNameTokens.contains("MONSTER")) {
            imageId = R.drawable.monster_logo;
        } else if (deviceNameTokens.contains("BOSE")) {
            imageId = R.drawable.bose_logo;
        } else if (deviceNameTokens.contains("JBL")) {
            imageId = R.drawable.jbl_logo;
        } else if (deviceNameTokens.contains("JAYBIRD")) {
            imageId = R.drawable.jaybird_logo;
        }

        ImageView logoImageView = (ImageView) toolbar.findViewById(R.id.sponsor_logo_imageView);
        if(imageId != -1) {
            Log.d(TAG, "showSponsorLogo imageId : " + imageId);

            logoImageView.setVisibility(View.VISIBLE);
            logoImageView.setImageResource(imageId);
        } else {
            logoImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Tears down what onCreate and playback set up: silent audio, services, Spotify, SCO, the
     * player, speech, the alarm and timer, the dialog, the service binding and every receiver
     * registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "on Destroy");

        PlayerManager.getInstance().stopSilentAudio();
        appSharedPrefs.setRepeatSong(false);
        stopMusicService();
        spotifyAuthentication.destroy();

        turnBluetoothScoOn(false);
        if (playerService != null) {
            playerService.release();
        }

        if (speech != null) {
            speech.cancelSpeech();
            speech.destroy();
        }

        stopiHomeAlarmPlayer();
        if (voiceTimer != null) {
            voiceTimer.cancel();
        }

        if(welcomeGreetingDialog != null && welcomeGreetingDialog.isShowing()){
            welcomeGreetingDialog.dismiss();
        }
        welcomeGreetingDialog = null;

        // unbindService throws IllegalArgumentException when not bound; that case is only logged.
        try {
            unbindService(mServiceConnections);
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, ex.getLocalizedMessage());
        }
        unregisterReceiver(scoConnectivityStateReceiver);
        unregisterReceiver(mediaSessionEventReceiver);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(blutoothConnectionReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(recommendationReceiver);
        super.onDestroy();
    }

    /**
     * Spotify auth failure: shows the error popup, whose failure callback clears the login
     * progress on the settings entry.
     */
    @Override
    public void onFailure(String error) {
        Log.i(TAG, "Failed");
        if (dialogUtil == null)
            dialogUtil = new DialogUtil();
        dialogUtil.displaySpotifyErrorPopUp(this, new OnComplete<Void>() {
            @Override
            public void success(Void result) {

            }

            @Override
            public void failure(Throwable error) {
                preferenceAdapter.updateLoginProgress(SettingsItem.ITEM_LINKED_SPOTIFY, false);
            }
        });
    }

    /**
     * Spotify auth success. A supported account becomes the default service and recommendations
     * reload. Otherwise iHeart is restored as the default, the Spotify values are cleared and the
     * premium prompt is shown.
     */
    @Override
    public void onSuccess() {

        if (spotifyAuthentication.userHasSupportedSpotifyProduct()) {
            initCurrentlyPlayingState();

            isSongPlayingfromRadio = false;
            CredentialsHandler.setDefaultServiceToIHeart(this.getApplicationContext(), false);
            durationHandler.postDelayed(runnable, 0);

            preferenceAdapter.updateLoginInformation("spotify");
            showToast("Successfully logged in with Spotify");
            getRecommendation(false);
        } else {
            CredentialsHandler.setDefaultServiceToIHeart(this, true);
            appSharedPrefs.clearSpotifyValues();
            appSharedPrefs.setRepeatSong(false);

            premiumMeassagePopUp();
            clearCookies();
            deleteCache(getApplicationContext());
        }
    }

    /**
     * Back in front: checks audio focus again, refreshes the token and cancels the background
     * timer. If ten minutes passed in the background, recommendations reload with voice.
     */
    @Override
    protected void onResume() {
        super.onResume();
        handleAudioFocus();
        isVisible = true;
        FirebaseHelper.getInstance().setCurrentScreen(this, "Home");
        spotifyAuthentication.refreshTokenIfNeeded(onRefreshComplete);
        if (voiceTimer != null) {
            voiceTimer.cancel();
            voiceTimer = null;
        }

        if (needTriggerVoice) {
            getRecommendation(true);
        }
        needTriggerVoice = false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(TAG, "On Low Memory");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.d(TAG, "On Trim Memory");
    }


    /**
     * Closes the drawer if it is open; otherwise it sends the user to the home screen instead of
     * finishing this activity.
     */
    @Override
    public void onBackPressed() {
        Log.i(TAG, "On BackPressed");

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            Intent setIntent = new Intent(Intent.ACTION_MAIN);
            setIntent.addCategory(Intent.CATEGORY_HOME);
            setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (setIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(setIntent);
            }
        }

    }

    /**
     * Transient losses, ducking included, pause playing music and mark it for resume when focus
     * returns; a permanent loss pauses without that mark. The lock is the one requestAudioFocus
     * takes; resumeMusic reenters it from here, which Java monitors allow.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            try {
                synchronized (hasAudioFocusLockObject) {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            hasAudioFocus = true;
                            if (pausedMusicOnTransientAudioFocusLoss) {
                                resumeMusic();
                                pausedMusicOnTransientAudioFocusLoss = false;
                            }
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            if (PlayerManager.getInstance().isMusicPlaying()) {
                                pauseMusic();
                                pausedMusicOnTransientAudioFocusLoss = true;
                            }
                            hasAudioFocus = false;
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            if (PlayerManager.getInstance().isMusicPlaying()) {
                                pauseMusic();
                                pausedMusicOnTransientAudioFocusLoss = true;
                            }
                            hasAudioFocus = false;
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS:
                            pauseMusic();
                            hasAudioFocus = false;
                            break;
                    }
                }
            } catch (Exception ex) {
                String message = "Exception on Audio Focus change: " + ex.getLocalizedMessage();
                Log.e(TAG, message);
            }
        }
    };

    /**
     * Leaving the screen stops silent audio, gives up focus only when nothing is playing, and
     * closes dialogs. It also arms a ten-minute timer (600000 ms) that flags the recommendation
     * voice for onResume.
     */
    @Override
    public void onStop() {
        PlayerManager.getInstance().stopSilentAudio();
        if (!PlayerManager.getInstance().isMusicPlaying()) {
            if (audioManager != null) {
                audioManager.abandonAudioFocus(audioFocusChangeListener);
            }
            hasAudioFocus = false;
        }
        spotifyAuthentication.refreshTokenIfNeeded(onRefreshComplete);
        if (dialogUtil != null) {
            dialogUtil.dismissPremiumDialog(this);
            dialogUtil.dismissErrorDialog(this);
            dialogUtil.dismissPremiumExistErrorDialog(this);
        }

        if (BuildConfig.enableRecommendation) {
            voiceTimer = new Timer();
            voiceTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    needTriggerVoice = true;
                }
            }, 10 * 60 * 1000);
        }
        super.onStop();
    }


    /**
     * Shows the premium prompt. A false result shows the error dialog; a failure clears the screen
     * and the playlist.
     */
    public void premiumMeassagePopUp() {

        if (dialogUtil == null)
            dialogUtil = new DialogUtil();
        dialogUtil.premiumMessagePopUp(this, new OnComplete<Boolean>() {
            @Override
            public void success(Boolean result) {

                if (!result) {
                    dialogUtil.displayPremiumErrorDialog(MainActivity.this, null);

                }
            }

            @Override
            public void failure(Throwable error) {
                clearScreen();

                if (playLists != null)
                    playLists.clear();
                isSongPlayingfromRadio = false;

            }
        });

    }

    /**
     * iHeart login callback. For the URL request it opens the activation link in a browser,
     * preferring one specific browser package when installed, and waits for the code result. A
     * reply with a profile id stores the session and resets the playing state.
     */
    @Override
    public void oniHeartLoginCalled(LoginIHeartResponse iheartResponse, int requestcode) {
        if (iheartResponse == null) {
            onIheartloginFailed();
        } else {
            if (requestcode == IHeartAuth.IHEART_AUTH_URL_REQUEST) {
                if (!TextUtils.isEmpty(iheartResponse.getActivationCode())) {
                    String url = iheartResponse.getActivationCode();
                    Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));

                    if (AppInstallChecker.isAppInstalled(this.getApplicationContext(), "com.android.chrome"))
                        i.setPackage("com.android.chrome");
                    startActivityForResult(i, IHeartAuth.IHEART_AUTH_CODE_REQUEST);
                }
            }

            if (iheartResponse.getProfileId() != null) {
                String username = iheartResponse.getEmail();
                String profile_id = iheartResponse.getProfileId().toString();
                String session_id = iheartResponse.getSessionId();

                // The email is stored as both the user name and the email.
                appSharedPrefs.setIheartUserName(username);
                appSharedPrefs.setIheartProfileID(profile_id);
                appSharedPrefs.setIheartUserEmail(username);
                appSharedPrefs.setIheartSessionID(session_id);

                preferenceAdapter.updateLoginInformation("iheart");
                initCurrentlyPlayingState();

                FirebaseHelper.getInstance().loggedInWithiHeart(this, profile_id, "pref_login_complete");

                getRecommendation(false);
            }
        }
    }

    @Override
    public void onIheartloginFailed() {
    }


    @Override
    public void logoutSuccess() {
        FirebaseHelper.getInstance().loggedOutWithiHeart(this, appSharedPrefs.getIheartProfileID());
        appSharedPrefs.setIheartProfileID("");
        appSharedPrefs.setIheartSessionID("");
        appSharedPrefs.setIheartUserEmail("");
        preferenceAdapter.updateLoginInformation("iheart");
        initCurrentlyPlayingState();
        deleteCache(getApplicationContext());

        clearCookies();
        getRecommendation(false);
    }

    /**
     * Stops the player and speech, clears the screen, and marks the player as neither playing nor
     * initialized.
     */
    private void initCurrentlyPlayingState() {
        songDescription = "";
        if (playerService != null) {
            playerService.release();
        }
        if (speech != null) {
            speech.cancelSpeech();
        }
        clearScreen();
        PlayerManager.getInstance().setMusicPlaying(false);
        PlayerManager.getInstance().setPlayerInit(false);
        NotificationHandler.getInstance().cancelNotifications(getApplicationContext());
    }

    @Override
    public void logoutFailed() {

    }

    /**
     * Like or dislike. Radio playback reports thumbs_up or thumbs_down for the saved station,
     * player key and content, then resumes. Spotify playback only resumes, and anything else gets
     * can't do that.
     */
    public void thumbsUpThumbsDown(JoyApiResponse joyApiResponse) {
        if (isSongPlayingfromRadio) {
            speech.stopRecording();
            appSharedPrefs = new AppSharedPrefs(this);

            String stationId = appSharedPrefs.getStationId();
            String playerKey = appSharedPrefs.getPlayerKey();
            String conentId = appSharedPrefs.getContentId();
            iHeartReporting = new iHeartReporting(this);
            String status;
            if (joyApiResponse.getActionValue().equals("like")) {
                status = "thumbs_up";
            } else {
                status = "thumbs_down";
            }

            iHeartReporting.reportArtistRadio(stationId, playerKey, status, conentId, 0);
            speech.speakPlayingTrack("Rating Recorded", false);
            resumeMusic();
        } else {
            if (isSongSpotify) {
                resumeMusic();
            } else {
                dontPlayAnything();
            }
        }
    }

    /**
     * Each volume command works only during radio or Spotify playback with a bound service, and
     * resumes music afterwards.
     */
    public void volumeUp() {
        if (!isSongPlayingfromRadio && !isSongSpotify) {
            cantDoThatRightNow();
            setPlayingTrack(getString(R.string.cant_play));
            stopRecording();
        } else {
            if (playerService != null) {
                PlayerManager.mediaVolumeUp(getApplicationContext());
                speech.stopRecording();
                resumeMusic();
            } else {
                cantDoThatRightNow();
                setPlayingTrack(getString(R.string.cant_play));
                stopRecording();
            }
        }
    }

    public void volumeDown() {

        if (!isSongPlayingfromRadio && !isSongSpotify) {
            cantDoThatRightNow();
            setPlayingTrack(getString(R.string.cant_play));
            stopRecording();
        } else {
            if (playerService != null) {
                PlayerManager.mediaVolumeDown(getApplicationContext());
                speech.stopRecording();
                resumeMusic();
            } else {
                cantDoThatRightNow();
                setPlayingTrack(getString(R.string.cant_play));
                stopRecording();

            }
        }
    }

    public void setVolumeMaximum() {
        if (!isSongPlayingfromRadio && !isSongSpotify) {
            cantDoThatRightNow();
            setPlayingTrack(getString(R.string.cant_play));
            stopRecording();
        } else {
            if (playerService != null) {
                PlayerManager.mediaVolumeMaximum(getApplicationContext());
                speech.stopRecording();
                resumeMusic();
            } else {
                cantDoThatRightNow();
                setPlayingTrack(getString(R.string.cant_play));
                stopRecording();

            }
        }
    }

    public void setVolumeMinimumOrStatic(int volumeValue) {
        if (!isSongPlayingfromRadio && !isSongSpotify) {
            cantDoThatRightNow();
            setPlayingTrack(getString(R.string.cant_play));
            stopRecording();
        } else {
            if (playerService != null) {
                PlayerManager.mediaVolumeMinimumOrStatic(getApplicationContext(), volumeValue);
                speech.stopRecording();
                resumeMusic();
            } else {
                cantDoThatRightNow();
                setPlayingTrack(getString(R.string.cant_play));
                stopRecording();
            }
        }
    }


    private void updateUIForSpeechRecognition(final String text) {
        showProgressAnim();
        microPhone.setVisibility(View.VISIBLE);

        editCommandTextField.setText(text);

        displayProcessedText(text);
    }

    /**
     * Shows the text in place of the tip animation. After two seconds it resets the tip view and
     * shows the keyboard icon for keyboardIconDisplayDuration, read at that time.
     */
    private void displayProcessedText(String text) {
        synchronized (showingProcessedTextLockObject) {
            isShowingProcessedText = true;
        }

        super.disableTipAnimation();
        mWaveHelper.setVisibility(View.INVISIBLE);
        defaultTipText.setVisibility(View.INVISIBLE);
        processedText.setText(text);
        processedText.setVisibility(View.VISIBLE);

        Handler handler = new Handler();
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        resetTipView();
                        showKeyboardIconForDuration(keyboardIconDisplayDuration);
                    }
                }, 2000);
    }

    /**
     * Plays or extends iHeart content. It goes ahead with a stored iHeart profile, or for live
     * stations, news and podcasts. A missing image counts as not found, except for API replies.
     */
    public void playRadioAndNewsRadio(JoyApiResponse joyApiResponse) {
        String ContentId = joyApiResponse.getContentId();
        appSharedPrefs.setContentId(ContentId);

        String profileId = appSharedPrefs.getIheartProfileID();

        String imageUrl = null;
        if (joyApiResponse.getMatch() != null) {

            match = joyApiResponse.getMatch();

        } else {
            match = "";
        }


        if (!TextUtils.isEmpty(profileId) || (match.equals("iheart.livestation") || intentSource == IntentSource.NEWS || intentSource == IntentSource.PODCAST)) {
            setShuffleOff();
            isStationId = true;
            imageUrl = joyApiResponse.getImage();
            if (imageUrl == null && intentSource != IntentSource.API) {
                showTeachData();
                isLearnMySongEnable = false;
                speech.speakPlayingTrack(getString(R.string.cant_find_tts), false);
                trackNotFound();
            } else {
                this.joyApiResponse = joyApiResponse;
                // IHEART, NEWS and PODCAST replies start a new station; other replies during
                // radio, such as forward's page requests, only append tracks.
                if (intentSource == IntentSource.IHEART || intentSource == IntentSource.NEWS || intentSource == IntentSource.PODCAST) {
                    if (playerService != null) {
                        playerService.setAskId(joyApiResponse.getAskId());
                    }
                    playLists = joyApiResponse.getPlayList();
                    match = joyApiResponse.getMatch();
                    songPlay = match == null ? "" : match;

                    String radioImageurl = joyApiResponse.getImage();
                    String radioName = joyApiResponse.getName();
                    String radioArtistName = joyApiResponse.getArtist();
                    String radionSpeackText = joyApiResponse.getSpeak();
                    isSongPlayingfromRadio = true;
                    isSongPlayingFromPlaylist = false;
                    String playerKey = joyApiResponse.getPlayerKey();
                    appSharedPrefs.setPlayerKey(playerKey);
                    String stationld = joyApiResponse.getStationId();
                    appSharedPrefs.setStationId(stationld);
                    String ttsQuery = getFormatedTrackInfo(radioName, radioArtistName, null);
                    super.songPlaying(radioImageurl, ttsQuery, false, match);
                    speech.speakPlayingTrack(radionSpeackText, true);
                    songDescription = radioArtistName;

                    firstSongAppLink = joyApiResponse.getRadioStreamUrl();
                    firstSongDescription = joyApiResponse.getDescription();
                    firstSongImageUrl = joyApiResponse.getImage();
                    firstSongSpeak = joyApiResponse.getSpeak();
                    songDescription = firstSongSpeak;
                } else if (isSongPlayingfromRadio) {
                    // more tracks for the station that is already playing
                    List<Playlist> nextSongs = joyApiResponse.getPlayList();
                    playLists.addAll(nextSongs);
                    isSongPlayingfromRadio = true;
                }
            }
        } else if (TextUtils.isEmpty(profileId) && match.equals("")) {
            // speak you are not logged in
            String description = joyApiResponse.getDescription();
            // With no profile and no match, the server's login message is spoken and shown.
            String speak = joyApiResponse.getSpeak();
            speech.speakPlayingTrack(speak, false);
            setPlayingTrack(description);
        }
    }


    /**
     * Prepares YouTube content: shows it, speaks the intro and releases the audio player;
     * onTextToSpeechCompletion later opens webLink. Without a web link the result is treated as
     * not found.
     */
    public void playYouTube(JoyApiResponse joyApiResponse) {
        if (appSharedPrefs.getIheartProfileID().equals("") && intentSource != IntentSource.YOUTUBE) {

            // speak you are not logged in
            String description = joyApiResponse.getDescription();
            String speak = joyApiResponse.getSpeak();
            speech.speakPlayingTrack(speak, false);
            setPlayingTrack(description);
        } else {
            String speak = joyApiResponse.getSpeak();
            firstSongSpeak = speak;
            firstSongImageUrl = joyApiResponse.getVideoImage();
            webLink = joyApiResponse.getVideoWebLink();
            songDescription = joyApiResponse.getDescription();

            if (webLink != null) {
                super.songPlaying(firstSongImageUrl, songDescription, true, "");
                super.hideTips();
                this.joyApiResponse = joyApiResponse;
                // An ampersand is spoken as the word and.
                if (firstSongSpeak.contains("&")) {
                    firstSongSpeak = firstSongSpeak.replace("&", "and");
                }
                speech.speakPlayingTrack(firstSongSpeak, true);


                songDescription = getFormatedTrackInfo(joyApiResponse.getName(), joyApiResponse.getArtist(), joyApiResponse.getAlbum());
                firstSongDescription = songDescription;
                playLists = joyApiResponse.getPlayList();
                isPlayingYoutubeContent = true;
                NotificationHandler.getInstance().cancelNotifications(getApplicationContext());
                playerService.release();
            } else {
                trackNotFound();
                showTeachData();
                speech.speakPlayingTrack(joyApiResponse.getSpeak(), false);
            }
        }
    }

    /**
     * Handles only the exact labels "Tell Me More" and "See Tips"; other labels do nothing.
     */
    public void tellMeMoreAndSeeTipsAction(JoyApiResponse joyApiResponse) {

        String actionLabel = joyApiResponse.getActionLabel();

        if (actionLabel.equals("Tell Me More")) {
            showTeachData();
            String speak = joyApiResponse.getSpeak();
            speech.speakPlayingTrack(speak, false);
            isLearnMySongEnable = false;

            setPlayingTrack(speak);
        } else if (actionLabel.equals("See Tips")) {
            showTeachData();
            speech.speakPlayingTrack(joyApiResponse.getSpeak(), false);
            isLearnMySongEnable = false;

            setPlayingTrack(joyApiResponse.getSpeak());
            keyboardIconDisplayDuration = 0;
        }
    }

    /**
     * Stores a new song result and speaks its intro; onTextToSpeechCompletion reads these fields
     * to start playback. A missing link or missing intro text counts as not found.
     */
    public void playingFirstSong(JoyApiResponse joyApiResponse) {
        isSongPlayingfromRadio = false;

        String speak = joyApiResponse.getSpeak();
        isWatch = joyApiResponse.isWatch();
        songPlay = joyApiResponse.getMatch();
        songDescription = getFormatedTrackInfo(joyApiResponse.getName(), joyApiResponse.getArtist(), joyApiResponse.getAlbum());
        firstSongSpeak = speak;
        firstSongDescription = songDescription;
        firstSongImageUrl = joyApiResponse.getImage();
        firstSongAppLink = joyApiResponse.getAppLink();


        if (firstSongAppLink == null || firstSongSpeak == null) {
            showTeachData();
            isLearnMySongEnable = false;
            speech.speakPlayingTrack(getString(R.string.cant_find_tts), false);
            trackNotFound();
        } else {
            this.joyApiResponse = joyApiResponse;

            if (playerService != null) {
                playerService.setAskId(joyApiResponse.getAskId());
            }
            playLists = joyApiResponse.getPlayList();
            // Copied before the shuffle below, so turning shuffle off can restore it; a null
            // playlist leaves an empty copy.
            shuffledPlaylist = playLists == null ? new ArrayList<Playlist>() : new ArrayList<>(playLists);


            // The server decides shuffle for each result.
            isShuffleOn = joyApiResponse.isShuffleOn();
            if (isShuffleOn) {
                if (playLists != null)
                    Collections.shuffle(playLists);
                setShuffleOn();
            }
            webLink = joyApiResponse.getVideoWebLink();
            if (firstSongSpeak.contains("&")) {
                firstSongSpeak = firstSongSpeak.replace("&", "and");
            }
            speech.speakPlayingTrack(firstSongSpeak, true);

        }
    }

    public void dontPlayAnything() {
        cantDoThatRightNow();

        playingNextTrack();
        hideKeyboardIcon();
        stopRecording();
    }

    /**
     * Also marks the player uninitialized and refreshes the notification.
     */
    @Override
    public void trackNotFound() {
        super.trackNotFound();
        PlayerManager.getInstance().setPlayerInit(false);
        sendNotificationForAction("action_init");
    }

    /**
     * Plays a URL after taking audio focus and ignores empty URLs. It clears the YouTube flag
     * first, so pause and resume work again. It then marks the player initialized and logs the
     * play with the last response's details.
     */
    private void play(String url) {
        isPlayingYoutubeContent = false;
        boolean isSuccess = requestAudioFocus();

        if (isSuccess && !TextUtils.isEmpty(url)) {
            if (playerService != null) {
                playerService.play(url);
            }
            PlayerManager.getInstance().setPlayerInit(true);
            isMusicPausedByUser = false;
            sendNotificationForAction("action_play");
            FirebaseHelper.getInstance().logPlay(this, joyApiResponse.getAlbum(), playingSongName, joyApiResponse.getArtist(), joyApiResponse.getAppLink());
        }
    }

    /**
     * After reconnecting, the bound player refreshes.
     */
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        if (isConnected && playerService != null) {
            playerService.refreshPlayer();
        }
    }

    private void checkInternetConnection() {
        boolean isConnectedToInternet = InternetConnectivityReceiver.isConnected(this);

        if (!isConnectedToInternet) {
            Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Replaces any greeting with a warning that more than one Bluetooth device is connected.
     */
    public void displayMultipleDevicesDetectedDialog() {
        if(welcomeGreetingDialog != null && welcomeGreetingDialog.isShowing()){
            welcomeGreetingDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = builder.setTitle(R.string.multiple_bluetooth_title)
                .setMessage(R.string.multiple_bt_devices_connected)
                .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Sends one command to the server asynchronously. A teach request sends only the before and
     * after texts. Other requests send the query, station, offset, service code ("sp" when Spotify
     * is signed in, else "ih"), SCO flag and recommendation id. Both outcomes re-enable the
     * microphone.
     */
    private void callJoyServerAPI(String query, boolean isTeach, String beforeQuery, String afterQuery,
                                  String offset, String stationId, String recommendationId) {
        JoyResourceClient joyClient = Api.getJoyClient(getApplicationContext());
        Call<JoyApiResponse> responseCall;

        if (BuildConfig.enableCrashlytics) {
            Crashlytics.setBool("teach", isTeach);
            Crashlytics.setString("query", query);
            Crashlytics.setString("uuid", appSharedPrefs.getRandomDeviceId());
        }
        if (isTeach) {
            responseCall = joyClient.teachVoiceCommand(beforeQuery, afterQuery);
        } else {
            String musicService = appSharedPrefs.isSpotifyLoggedIn() ? "sp" : "ih";

            if (BuildConfig.enableCrashlytics) {
                Crashlytics.setString("musicService", musicService);
            }

            responseCall = joyClient.processVoiceCommand(query, stationId, offset, musicService, isScoEnabled, recommendationId);
        }

        responseCall.enqueue(new retrofit2.Callback<JoyApiResponse>() {
            @Override
            public void onResponse(Call<JoyApiResponse> call, Response<JoyApiResponse> response) {
                enableMicrophoneButton(true);
                onApiCalled(response.body());
            }

            @Override
            public void onFailure(Call<JoyApiResponse> call, Throwable t) {
                Log.e(TAG, "failed to call joy service api", t);
                enableMicrophoneButton(true);
                onAPIFailed();
            }
        });

        // Reset once the request is built, so the SCO flag applies to a single request.
        isScoEnabled = false;
    }

    /**
     * Click handler for the recommendation and tips views; the tips page opens in a browser, and a
     * missing browser is only logged.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.recommend:
                boolean stopped = speech.stopAudioRecording();

                if (stopped) {
                    stopRecording();
                }
                FirebaseHelper.getInstance().logEvent(getApplicationContext(), "mymusic_tapped");
                android.content.Intent intent = new android.content.Intent(this, RecommendationActivity.class);
                startActivity(intent);
                break;

            case R.id.more_tips:
                try {
                    android.content.Intent browserIntent = new android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://app.example/tips_and_help"));
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "error to open tips and help page");
                }

                break;
        }
    }

    /**
     * Onboarding login choice. Spotify signs in when signed out; otherwise it signs out, restarts
     * the media service and falls back to iHeart. iHeart signs in or out depending on whether a
     * profile id is stored.
     */
    @Override
    public void onLoginSelected(int musicSource) {
        switch (musicSource) {
            case LoginActivity.SPOTIFY_SIGNIN:
                // The progress indicator runs only when a sign-in is about to start.
                preferenceAdapter.updateLoginProgress(SettingsItem.ITEM_LINKED_SPOTIFY, !appSharedPrefs.isSpotifyLoggedIn());
                if (!appSharedPrefs.isSpotifyLoggedIn()) {
                    spotifyAuthentication.login(this, false);
                } else {

                    NotificationHandler.getInstance().cancelNotifications(getApplicationContext());
                    getApplicationContext().stopService(new Intent(getApplicationContext(), MediaPlayerService.class));
                    Intent intent = new Intent(getApplicationContext(), MediaPlayerService.class);
                    getApplicationContext().startService(intent);

                    appSharedPrefs.setDefaultMusicService(AppSharedPrefs.MusicService.IHEART);
                    appSharedPrefs.clearSpotifyValues();

                    spotifyAuthentication.logout(this);

                    // Goes through the listener field, which points at this activity, to clear the
                    // playback state.
                    stateManagerListener.onLogout();
                }
                break;
            case LoginActivity.IHEART_SIGNIN:
                if (TextUtils.isEmpty(appSharedPrefs.getIheartProfileID()))
                    iHeartAuth.auth(this, IHeartAuth.IHEART_AUTH_URL_REQUEST);
                else
                    iHeartAuth.logout();
                break;
        }
    }
}
