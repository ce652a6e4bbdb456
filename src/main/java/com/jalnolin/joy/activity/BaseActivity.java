/*
 * Base activity holding the shared screen logic of a voice-driven music player. It looks up and
 * wires views in fetchUI, then switches them between idle, listening, processing, playing, tips
 * and edit-command states. startRecording resets the tip area and starts a chain of fade-in
 * animations over four suggestion labels, where the end of each fade starts the next hint unless
 * processed text has been flagged. Playback callbacks such as songPlaying, songPaused and
 * trackNotFound set the track label, microphone icon and media controller, and songPlaying loads
 * album art with Picasso into a square measured from the album view. State is shared through
 * static fields and view references here, and through static flags read from MainActivity; static
 * helpers also empty the cache directory and clear WebView cookies.
 */
package com.jalnolin.joy.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnolin.joy.listeners.StateManagerListener;
import com.jalnolin.joy.model.FirebaseHelper;
import com.jalnolin.joy.model.JoyApiResponse;
import com.jalnolin.joy.model.Playlist;
import com.jalnolin.joy.model.WaveHelper;
import com.jalnolin.joy.player.IntentSource;
import com.jalnolin.joy.prefs.AppSharedPrefs;
import com.jalnolin.joy.prefs.CredentialsHandler;
import com.jalnolin.joy.utils.InternetCheckConnection;
import com.jalnolin.melody.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The view fields stay null until fetchUI runs, and onCreate here does not call it. A subclass
 * must set a content view that contains every looked-up id and then call fetchUI before using any
 * of the UI methods below.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Zero works as a sentinel. showKeyboardIconForDuration schedules its fade-out only for the
     * 15-second value, so passing 0 leaves the keyboard icon visible with no timed hide.
     */
    protected static final long SHOW_KEYBOARD_FOREVER = 0;
    /**
     * 15000 ms, also used directly as the start offset of the keyboard icon fade, so the icon
     * begins fading 15 s after it is shown.
     */
    protected static final long SHOW_KEYBOARD_FOR_15_SEC = 15000;
    ImageView settings;
    ImageView albumImage;
    LinearLayout defaultWhatYouLikeLayout;
    View musicLayout;
    View recommendaionLayout;
    public IntentSource intentSource;
    /**
     * Static, so the last song text outlives any single instance and is exposed through
     * getPlayingSong. It may contain markup, since it is always rendered through Html.fromHtml.
     */
    private static String playingSong = "";
    /**
     * Static album art URL. It is set by songPlaying and read later inside that method's posted
     * runnable, so a second songPlaying call before the runnable runs replaces the URL it will
     * load.
     */
    private static String imageUrl = "";
    /**
     * Static view references are reassigned on each fetchUI call, so they point at the views of
     * whichever instance ran fetchUI last.
     */
    protected static ImageView microPhone;
    protected ImageView progressBar;
    protected static ImageView next;
    protected static TextView skipCounter;
    /**
     * Updated by isAppRatingAction, enableTeach, trackNotFound and inValidVoiceCommand, which
     * choose between the FOREVER sentinel and the 15-second value.
     */
    protected long keyboardIconDisplayDuration = SHOW_KEYBOARD_FOR_15_SEC;
    AppSharedPrefs appSharedPrefs;
    protected ImageView keyboardImageView;
    private ProgressBar durationProgressBar;

    private TextView listeningLabel;
    protected TextView defaultTipText;
    private TextView defaultTextSecond;
    private TextView defaultTextThird;
    private TextView defaultTextFourth;
    private TextView defaultTextFifth;
    private TextView playingTrack;
    protected TextView processedText;
    private LinearLayout defaultTextLayout;
    private TextView editCommandHeader;
    private LinearLayout editCommandLayout;
    private EditText editCommandTextField;
    private WebView webView;
    private Handler animationHandler = new Handler();
    /**
     * Both are reset to 0 and 1600 by startRecording; resetTipView also zeroes the index.
     */
    private int defaultTextIndex = 0;
    private long timeDuration = 1600;
    private boolean isYoutubeEnabled = false;
    /**
     * Suggestion strings from Suggestion_Help_Data. The hint chain reads indices 1 to 4, so the
     * array needs at least five entries, or animateSpeakHint4 throws
     * ArrayIndexOutOfBoundsException.
     */
    private String[] suggestionsData;
    private TextView audioOutputDeviceName;
    private View moreHelpAndTips;
    private Button moreHelpTips;
    protected Button teach;
    private Button actionButton;
    private ImageView playOrPause;
    protected ImageView shuffle;
    protected ImageView previoustrack;
    protected WaveHelper mWaveHelper;
    private ImageView microPhone_pause;
    protected RelativeLayout rootLayout;
    Dialog dialog;
    protected RelativeLayout musicMediaControllerLayout;
    private LinearLayout serverActionLayout;
    private TextView actionText;
    private Suggestion_Help_Data suggestion_help_data;
    private ImageView repeat;
    Bitmap bitmap;
    private TextView moreHelp;
    private InternetCheckConnection internetCheckConnection;
    /**
     * Created lazily the first time each animateSpeakHint method runs and reused afterwards, so
     * the listener that chains to the next hint is attached only once. disableTipAnimation cancels
     * and resets whichever of them exist.
     */
    private Animation label1fadeInAnimation;
    private Animation label2fadeInAnimation;
    private Animation label3fadeInAnimation;
    private Animation label4fadeInAnimation;
    private Animation label5fadeInAnimation;
    /**
     * Combined rotate, scale and fade animation built once in fetchUI. showProgressAnim replays it
     * and hideProgressAnim cancels it.
     */
    AnimationSet progressAnim;
    String match;
    JoyApiResponse joyApiResponse;
    private StateManagerListener stateManagerListener;
    private RelativeLayout musicPlayerLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // playingTrack is null if fetchUI never ran, so it is guarded. Clearing its animation
        // detaches any pending fade from the view before the activity is torn down.
        if (playingTrack != null) {
            playingTrack.setVisibility(View.GONE);
            playingTrack.setAnimation(null);
        }
        super.onDestroy();
    }

    /**
     * Must run after setContentView, because every findViewById here needs the inflated layout. It
     * also creates the helpers and the progress animation set that later methods use without null
     * checks.
     */
    void fetchUI() {
        internetCheckConnection = new InternetCheckConnection(getApplicationContext());

        durationProgressBar = (ProgressBar) findViewById(R.id.seekBar);

        microPhone = (ImageView) findViewById(R.id.microphone);
        microPhone_pause = (ImageView) findViewById(R.id.microphone_pause);
        albumImage = (ImageView) findViewById(R.id.album_image);
        progressBar = (ImageView) findViewById(R.id.progressbar);
        listeningLabel = (TextView) findViewById(R.id.listeningLabel);
        defaultTipText = (TextView) findViewById(R.id.default_text_first);
        defaultTextSecond = (TextView) findViewById(R.id.default_text_second);
        defaultTextThird = (TextView) findViewById(R.id.default_text_third);
        defaultTextFourth = (TextView) findViewById(R.id.default_text_fourth);
        defaultTextFifth = (TextView) findViewById(R.id.default_text_fifth);
        processedText = (TextView) findViewById(R.id.processed_text);
        editCommandHeader = (TextView) findViewById(R.id.editCommandHeader);
        webView = (WebView) findViewById(R.id.activity_main_webview);
        // JavaScript is enabled and the local asset page is loaded once here. showTips and
        // hideTips only toggle the WebView's visibility afterwards.
        webView.getSettings().setJavaScriptEnabled(true);
        // The private WebViewClient subclass makes link navigation stay inside this WebView
        // instead of being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("file:///android_asset/index.html");

        next = (ImageView) findViewById(R.id.next);
        skipCounter = (TextView) findViewById(R.id.skip_counter);

        appSharedPrefs = new AppSharedPrefs(getApplicationContext());

        teach = (Button) findViewById(R.id.teach);
        actionButton = (Button) findViewById(R.id.actionButton);
        shuffle = (ImageView) findViewById(R.id.shuffle);
        previoustrack = (ImageView) findViewById(R.id.previous);
        musicMediaControllerLayout = (RelativeLayout) findViewById(R.id.music_media_controller_layout);
        playingTrack = (TextView) findViewById(R.id.song_name_tts);
        actionText = (TextView) findViewById(R.id.action_text);

        moreHelpAndTips = findViewById(R.id.more_help_layout);
        playOrPause = (ImageView) findViewById(R.id.play);
        rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        editCommandLayout = (LinearLayout) findViewById(R.id.editCommandLayout);
        editCommandTextField = (EditText) findViewById(R.id.editCommandTextField);
        keyboardImageView = (ImageView) findViewById(R.id.keyboard);
        defaultTextLayout = (LinearLayout) findViewById(R.id.default_text_layout);
        serverActionLayout = (LinearLayout) findViewById(R.id.server_action_layout);
        defaultWhatYouLikeLayout = (LinearLayout) findViewById(R.id.what_you_like_layout);
        musicPlayerLayout = (RelativeLayout) findViewById(R.id.music_player_layout);
        musicLayout = findViewById(R.id.music_layout);
        // Suggestion texts are fetched here and again in startRecording, which recreates the
        // helper when they come back null.
        suggestion_help_data = new Suggestion_Help_Data(getApplicationContext());
        suggestionsData = suggestion_help_data.getAnimationText();
        previoustrack.setVisibility(View.VISIBLE);

        // WaveHelper is a custom view, so the cast only succeeds if the layout declares that class
        // for this id.
        mWaveHelper = (WaveHelper) findViewById(R.id.wavehelper);
        audioOutputDeviceName = (TextView) findViewById(R.id.audio_output_device_name);
        recommendaionLayout = findViewById(R.id.recommend_container);
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.rotate_anim);
        Animation scalAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.scale_anim);
        Animation fadInOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.fade_in_out);

        // The false argument stops the set from sharing one interpolator, so each child keeps the
        // timing defined in its own resource.
        progressAnim = new AnimationSet(false);

        progressAnim.addAnimation(anim);
        progressAnim.addAnimation(scalAnimation);
        progressAnim.addAnimation(fadInOutAnimation);
    }

    /**
     * Order matters here. resetTipView clears isShowingProcessedText and tears down earlier hint
     * animations, so the animateSpeakHint1 call at the end does not return early and starts from a
     * clean set of labels.
     */
    public void startRecording() {
        suggestionsData = suggestion_help_data.getAnimationText();
        // A null result gets one retry with a fresh helper. If that also yields null, the hint
        // methods fail when they index into the array.
        if (suggestionsData == null) {
            suggestion_help_data = new Suggestion_Help_Data(getApplicationContext());
            suggestionsData = suggestion_help_data.getAnimationText();
        }
        defaultWhatYouLikeLayout.setVisibility(View.INVISIBLE);
        playOrPause.setBackgroundResource(R.drawable.play);
        defaultTextIndex = 0;
        timeDuration = 1600;
        // Album art is dimmed to half opacity while listening. stopRecording, songPlay and
        // stopAudioRecording restore it to 1.0.
        albumImage.setAlpha(0.5f);
        resetTipView();
        // The keyboard icon is hidden at once, and any pending 15-second fade is dropped by
        // clearing its animation.
        hideKeyboardIcon();
        animateSpeakHint1();
    }

    public void onEditCommandKeyboardClicked(View view) {
        showEditCommandLayout();
    }

    /**
     * Resets the header to the missed-command text and makes the layout visible before the 500 ms
     * fade-in. The end callback sets VISIBLE again, so the layout stays shown after the animation
     * finishes.
     */
    public void showEditCommandLayout() {
        editCommandHeader.setText(R.string.sorry_I_missed_that);
        editCommandLayout.setVisibility(View.VISIBLE);
        editCommandTextField.setVisibility(View.VISIBLE);
        Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        a.setDuration(500);

        a.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                editCommandLayout.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        editCommandLayout.startAnimation(a);
    }

    /**
     * Fades the edit layout out over 200 ms. Only then are the layout and text field set to GONE,
     * so they stay visible during the fade.
     */
    public void hideEditCommandLayout() {
        Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        a.setDuration(200);

        a.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                editCommandLayout.setVisibility(View.GONE);
                editCommandTextField.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        editCommandLayout.startAnimation(a);
    }

    /**
     * Returns the listening area to idle. It clears the processed-text flag under its lock, hides
     * the labels and processed text, and starts the server action layout's delayed fade. It ends
     * with stopRecording, which chooses between the track label and the "what you like" layout.
     */
    public void resetTipView() {
        synchronized (showingProcessedTextLockObject) {
            isShowingProcessedText = false;
        }
        audioOutputDeviceName.setAlpha(1.0f);
        defaultTextLayout.setVisibility(View.GONE);
        disableTipAnimation();
        listeningLabel.setVisibility(View.INVISIBLE);
        // Passing true means the server action layout is not removed now: it fades only after its
        // 15-second start offset.
        hideServerActionLayout(true);
        defaultTextIndex = 0;
        processedText.setText("");
        processedText.setVisibility(View.GONE);
        mWaveHelper.setVisibility(View.VISIBLE);
        defaultTipText.setVisibility(View.VISIBLE);
        stopRecording();
    }

    /**
     * cancel and reset stop the running hint chain. Detaching the animations from labels 2 to 5
     * and making them INVISIBLE hides the labels while keeping their space in the layout.
     */
    protected void disableTipAnimation() {
        if (label1fadeInAnimation != null) {
            label1fadeInAnimation.cancel();
            label1fadeInAnimation.reset();
        }
        if (label2fadeInAnimation != null) {
            label2fadeInAnimation.cancel();
            label2fadeInAnimation.reset();
        }
        if (label3fadeInAnimation != null) {
            label3fadeInAnimation.cancel();
            label3fadeInAnimation.reset();
        }
        if (label4fadeInAnimation != null) {
            label4fadeInAnimation.cancel();
            label4fadeInAnimation.reset();
        }
        if (label5fadeInAnimation != null) {
            label5fadeInAnimation.cancel();
            label5fadeInAnimation.reset();
        }
        defaultTextSecond.setAnimation(null);
        defaultTextThird.setAnimation(null);
        defaultTextFourth.setAnimation(null);
        defaultTextFifth.setAnimation(null);
        defaultTextSecond.setVisibility(View.INVISIBLE);
        defaultTextThird.setVisibility(View.INVISIBLE);
        defaultTextFourth.setVisibility(View.INVISIBLE);
        defaultTextFifth.setVisibility(View.INVISIBLE);
    }

    public void hideSuggestionData() {
        resetTipView();
    }

    /**
     * Under the CredentialsHandler default-service check, the album art is cleared and playingSong
     * emptied. This stops later songPlay or songPaused calls from restoring the previous title.
     */
    public void showTeach() {
        this.showPlayerLayout();
        albumImage.setVisibility(View.VISIBLE);
        if (CredentialsHandler.isDefaultServiceIHeart(getApplicationContext())) {
            setAlbumArt(null);
            playingSong = "";
        }

        teach.setAlpha(1f);
        teach.setVisibility(View.VISIBLE);

    }

    public void hideTeach() {
        teach.setVisibility(View.GONE);
        playingTrack.setText("");
        hideTrackTextView();
    }

    /**
     * Hides the media controller and shows the action area with a 200 ms fade. An empty desc or
     * label keeps the text already in the view.
     */
    public void showServerActionLayout(final String buttonLabel, final String actionUrl, final String desc) {
        microPhone.setVisibility(View.VISIBLE);
        microPhone.setBackgroundResource(R.drawable.microphone);
        hideMusicMediaController();
        serverActionLayout.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(desc)) {
            actionText.setText(desc);
        }
        if (buttonLabel != null && buttonLabel.length() > 0) {
            actionButton.setText(buttonLabel);
        }
        // The button's tag carries the URL for the action. A fixed fallback address is stored when
        // actionUrl is null, so the tag is never null after this call.
        if (actionUrl != null) {
            actionButton.setTag(actionUrl);
        } else {
            actionButton.setTag("https://help.example/");
        }
        Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        a.setDuration(200);
        serverActionLayout.startAnimation(a);
    }

    /**
     * Uses an exact, case-sensitive match against three phrases to choose the keyboard duration. A
     * match sets FOREVER; anything else, including null, sets 15 s. The method returns false on
     * both paths.
     */
    protected boolean isAppRatingAction(String request) {
        String[] arr = {"I love you", "sorry", "cannot find"};

        List<String> list = Arrays.asList(arr);

        boolean isDontUnderstand = list.contains(request);

        if (isDontUnderstand) {
            keyboardIconDisplayDuration = SHOW_KEYBOARD_FOREVER;
        } else {
            keyboardIconDisplayDuration = SHOW_KEYBOARD_FOR_15_SEC;
        }

        return false;
    }

    /**
     * With animation, the 100 ms fade starts after a 15 000 ms offset, so the layout stays up
     * about 15.1 s before becoming GONE. Without animation it goes at once, which is why showTips
     * and animateSpeakHint1 pass false.
     */
    public void hideServerActionLayout(boolean isAnimation) {
        // Returning when the layout is already GONE keeps a second call from queuing another
        // delayed fade.
        if (serverActionLayout.getVisibility() == View.GONE) {
            return;
        }
        if (isAnimation) {
            Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
            a.setDuration(100);
            a.setStartOffset(15 * 1000);
            serverActionLayout.startAnimation(a);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    serverActionLayout.setAnimation(null);
                    serverActionLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

        } else {
            serverActionLayout.setAnimation(null);
            serverActionLayout.setVisibility(View.GONE);
        }

        return;
    }

    /**
     * Switches the container to the music layout and shows the track label. The "what you like"
     * prompt becomes INVISIBLE so the two never overlap.
     */
    public void showTrackTextView() {
        flipPlayerView(true);

        playingTrack.setVisibility(View.VISIBLE);
        defaultWhatYouLikeLayout.setVisibility(View.INVISIBLE);
    }

    public void hideTrackTextView() {
        playingTrack.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the player with a 700 ms fade-in after flipping the container to the music side.
     */
    public void showPlayerLayout() {
        flipPlayerView(true);
        musicPlayerLayout.setVisibility(View.VISIBLE);
        defaultWhatYouLikeLayout.setVisibility(View.INVISIBLE);
        Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        a.setDuration(700);
        musicPlayerLayout.startAnimation(a);

    }

    /**
     * After the 200 ms fade, flipPlayerView(false) swaps the music area for the recommendation
     * container.
     */
    public void hidePlayerLayout() {
        Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        a.setDuration(200);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                flipPlayerView(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        musicPlayerLayout.startAnimation(a);
    }

    /**
     * Keeps exactly one of the two containers visible. It does nothing when either id is missing
     * from the current layout, that is, when findViewById returned null in fetchUI.
     */
    void flipPlayerView(boolean isMusicPlayerVisible) {
        if (musicLayout != null && recommendaionLayout != null) {
            if (isMusicPlayerVisible) {
                musicLayout.setVisibility(View.VISIBLE);
                recommendaionLayout.setVisibility(View.GONE);
            } else {
                musicLayout.setVisibility(View.GONE);
                recommendaionLayout.setVisibility(View.VISIBLE);
            }


        }
    }

    /**
     * The pause icon fades in over 200 ms. The progress set is reset before start, so a repeated
     * call replays it from the beginning rather than resuming a finished run.
     */
    public void showProgressAnim() {

        Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        a.setDuration(200);
        microPhone_pause.startAnimation(a);
        microPhone_pause.setVisibility(View.VISIBLE);
        progressBar.setAnimation(progressAnim);
        progressBar.setVisibility(View.VISIBLE);
        progressAnim.reset();
        progressAnim.start();
    }

    /**
     * Cancels the set and detaches it from the view, so the next showProgressAnim attaches it
     * afresh. The pause icon is hidden along with the spinner.
     */
    public void hideProgressAnim() {
        progressAnim.cancel();
        progressBar.setAnimation(null);
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.GONE);
        microPhone_pause.setAnimation(null);
        microPhone_pause.setVisibility(View.GONE);
    }

    /**
     * Shows the player and picks its background drawable: one particular MainActivity.songPlay
     * value gets the white shadowed background, and every other value gets the plain shadow.
     */
    public void setDefaultAlbumArtBackgroundColor() {
        flipPlayerView(true);
        musicPlayerLayout.setVisibility(View.VISIBLE);
        // songPlay is a static String on MainActivity and equals is called on it, so it must be
        // non-null here and in songPlaying.
        if (MainActivity.songPlay.equals("iheart.livestation")) {
            musicPlayerLayout.setBackground(getResources().getDrawable(R.drawable.album_art_white_bg_shadow));

        } else {
            musicPlayerLayout.setBackground(getResources().getDrawable(R.drawable.album_art_shadow));
        }
    }

    /**
     * Hides the server action layout immediately rather than with the delayed fade, sets the
     * global tips flag and resets the listening area. It then fades in the help layout together
     * with the WebView.
     */
    public void showTips() {
        if (serverActionLayout.getVisibility() == View.VISIBLE) {
            hideServerActionLayout(false);
        }
        MainActivity.isTipsEnabled = true;
        resetTipView();

        moreHelpAndTips.setVisibility(View.VISIBLE);
        moreHelpAndTips.invalidate();
        webView.setVisibility(View.VISIBLE);
        Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        a.setDuration(200);
        moreHelpAndTips.startAnimation(a);
    }

    /**
     * A GONE help layout returns early, leaving MainActivity.isTipsEnabled untouched. Otherwise
     * the flag is cleared first, and the views become GONE only when the 200 ms fade ends.
     */
    public void hideTips() {
        if (moreHelpAndTips.getVisibility() == View.GONE) {
            return;
        }

        MainActivity.isTipsEnabled = false;
        Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        a.setDuration(200);

        a.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                moreHelpAndTips.setAnimation(null);
                moreHelpAndTips.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        moreHelpAndTips.startAnimation(a);


    }

    /**
     * Stops the spinner, restores the idle microphone icon and puts the server-error string in the
     * track label.
     */
    public void onServerError() {
        hideProgressAnim();
        microPhone.setVisibility(View.VISIBLE);
        microPhone.setBackgroundResource(R.drawable.microphone);

        showTrackTextView();
        playingTrack.setText(getString(R.string.server_error));

    }

    /**
     * Same as onServerError but with the cant_play text. playingNextTrack, cantFindRequest and
     * inValidVoiceCommand show the same string.
     */
    public void cantPlay() {
        hideProgressAnim();
        microPhone.setVisibility(View.VISIBLE);
        microPhone.setBackgroundResource(R.drawable.microphone);
        showTrackTextView();
        playingTrack.setText(getString(R.string.cant_play));
    }

    /**
     * A non-empty track label is shown; otherwise the "what you like" prompt comes back.
     * resetTipView then runs stopRecording, which makes the same choice again.
     */
    public void onSongResumed() {
        if (playingTrack != null && !TextUtils.isEmpty(playingTrack.getText())) {
            showTrackTextView();
        } else {
            defaultWhatYouLikeLayout.setVisibility(View.VISIBLE);

        }
        resetTipView();

    }

    public void playingNextTrack() {
        showTrackTextView();
        playingTrack.setText(getString(R.string.cant_play));
    }

    /**
     * Opens the edit layout with a header made of the remember text plus matchString in bold on a
     * new line, parsed by Html.fromHtml. The field is prefilled with the play string and gets
     * keyboard focus.
     */
    public void activateSearchedSongBox(String matchString) {
        showEditCommandLayout();
        editCommandHeader.setText(Html.fromHtml(getString(R.string.i_will_remember) + "<br><b> " + matchString + "</b>"));
        editCommandTextField.setEnabled(true);
        editCommandTextField.setText(getString(R.string.play));
        editCommandTextField.setEnabled(true);

        editCommandTextField.requestFocus();
        editCommandTextField.setFocusableInTouchMode(true);
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the soft keyboard even without an explicit user request.
        imm.showSoftInput(editCommandTextField, InputMethodManager.SHOW_FORCED);
        hideTips();
        editCommandTextField.setBackgroundResource(R.drawable.settings_background);
        // Places the cursor after the prefilled text, so the user's typing continues after it.
        editCommandTextField.setSelection(editCommandTextField.getText().toString().length());

    }

    /**
     * Same focus and keyboard steps as activateSearchedSongBox, but it keeps the current header
     * and field text.
     */
    public void activateSearchedSong() {
        editCommandTextField.setEnabled(true);

        editCommandTextField.requestFocus();
        editCommandTextField.setFocusableInTouchMode(true);
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editCommandTextField, InputMethodManager.SHOW_FORCED);
        hideTips();
        editCommandTextField.setBackgroundResource(R.drawable.settings_background);
        editCommandTextField.setSelection(editCommandTextField.getText().length());
    }

    public void setSearchedQuery(String query) {

        editCommandTextField.setText(query);
    }

    public void setShuffleOn() {
        shuffle.setBackgroundResource(R.drawable.shuffle);
    }

    public void setShuffleOff() {
        shuffle.setBackgroundResource(R.drawable.shuffle_deactivated);
    }

    /**
     * Fades the edit layout out, then removes the highlight background and disables the field. The
     * activate methods are what enable it again.
     */
    public void songEdited() {
        hideEditCommandLayout();
        editCommandTextField.setBackground(null);
        editCommandTextField.setEnabled(false);
    }

    /**
     * Sets the keyboard duration to the FOREVER sentinel, then gives the edit field focus and
     * opens the keyboard the same way as activateSearchedSong.
     */
    public void enableTeach() {
        keyboardIconDisplayDuration = SHOW_KEYBOARD_FOREVER;
        editCommandTextField.setEnabled(true);

        editCommandTextField.requestFocus();
        editCommandTextField.setFocusableInTouchMode(true);
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editCommandTextField, InputMethodManager.SHOW_FORCED);
        hideTips();
        editCommandTextField.setBackgroundResource(R.drawable.settings_background);
        editCommandTextField.setSelection(editCommandTextField.getText().length());
    }

    public void cantFindRequest() {
        showTrackTextView();
        playingTrack.setText(getString(R.string.cant_play));
    }

    /**
     * Shows the play icon, meaning playback is stopped, and resets the tip area before bringing
     * the track label back.
     */
    public void musicPause() {
        playOrPause.setBackgroundResource(R.drawable.play);
        resetTipView();
        showTrackTextView();
    }

    /**
     * Ends the listening visuals: full album opacity, spinner off, idle microphone. If the track
     * label has text it is shown; otherwise the "what you like" prompt is.
     */
    public void stopRecording() {
        albumImage.setAlpha(1.0f);
        defaultTextLayout.setVisibility(View.GONE);
        hideProgressAnim();
        listeningLabel.setVisibility(View.INVISIBLE);
        microPhone.setVisibility(View.VISIBLE);
        microPhone.setBackgroundResource(R.drawable.microphone);
        if (playingTrack != null && !TextUtils.isEmpty(playingTrack.getText())) {
            showTrackTextView();
        } else {
            defaultWhatYouLikeLayout.setVisibility(View.VISIBLE);

        }
    }

    /**
     * An empty song leaves the label untouched, but playingSong is still overwritten. After that,
     * songPlay and songPaused skip restoring the label.
     */
    public void trackStarted(String song) {
        if (!TextUtils.isEmpty(song)) {
            playingTrack.setText(Html.fromHtml(song));
        }
        playingSong = song;

    }

    /**
     * msg is not used; the call resets the tip area and opens the edit-command layout.
     */
    public void teachRequest(String msg) {
        resetTipView();
        showEditCommandLayout();

    }

    public void showToast(String msg) {

        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * The icon is made visible for any duration, but only the 15-second value gets a fade. That
     * fade starts after a 15 000 ms offset, lasts 500 ms, and leaves the icon INVISIBLE. FOREVER
     * (0) and any other value leave it shown.
     */
    public void showKeyboardIconForDuration(long duration) {
        keyboardImageView.setAnimation(null);
        keyboardImageView.setVisibility(View.VISIBLE);
        if (duration == SHOW_KEYBOARD_FOR_15_SEC) {
            keyboardImageView.setVisibility(View.VISIBLE);
            keyboardImageView.setAnimation(null);
            Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.keyboard_fade_out);
            a.setDuration(500);
            a.setStartOffset(duration);
            a.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    keyboardImageView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            keyboardImageView.startAnimation(a);

        }
    }

    public void hideKeyboardIcon() {
        keyboardImageView.setAnimation(null);
        keyboardImageView.setVisibility(View.INVISIBLE);
    }

    public void hideTeachandLearnData() {
        hideTeach();
        hideEditCommandLayout();

    }

    public void stopAudioRecording() {
        microPhone.setVisibility(View.VISIBLE);
        microPhone.setBackgroundResource(R.drawable.microphone);
        albumImage.setAlpha(1.0f);

    }

    public void setMicroPhoneOnSwipe() {
        microPhone.setVisibility(View.VISIBLE);
        microPhone.setBackgroundResource(R.drawable.microphone);
    }

    /**
     * Besides showing the not-found text, this logs the failed search through FirebaseHelper with
     * MainActivity.lastRequest. It also sets the FOREVER keyboard duration.
     */
    public void trackNotFound() {
        hideProgressAnim();

        microPhone.setVisibility(View.VISIBLE);
        microPhone.setBackgroundResource(R.drawable.microphone);

        showTrackTextView();
        keyboardIconDisplayDuration = SHOW_KEYBOARD_FOREVER;

        playingTrack.setText(getString(R.string.cant_find_tts));
        FirebaseHelper.getInstance().logErrorSearch(this, MainActivity.lastRequest);

    }

    public void inValidVoiceCommand() {
        keyboardIconDisplayDuration = SHOW_KEYBOARD_FOREVER;
        hideProgressAnim();
        microPhone.setVisibility(View.VISIBLE);
        microPhone.setBackgroundResource(R.drawable.microphone);

        showTrackTextView();

        playingTrack.setText(getString(R.string.cant_play));

    }

    /**
     * Restores the label from the static playingSong when it is non-empty, and shows the play
     * icon. songPlay differs in showing the pause icon and restoring album opacity.
     */
    public void songPaused() {
        if (!TextUtils.isEmpty(playingSong)) {
            showTrackTextView();
            playingTrack.setText(Html.fromHtml(playingSong));
        }

        hideProgressAnim();
        playOrPause.setBackgroundResource(R.drawable.play);
        microPhone.setVisibility(View.VISIBLE);
        microPhone.setBackgroundResource(R.drawable.microphone);
    }

    public void songPlay() {
        if (!TextUtils.isEmpty(playingSong)) {
            showTrackTextView();
            playingTrack.setText(Html.fromHtml(playingSong));
        }
        hideProgressAnim();
        playOrPause.setBackgroundResource(R.drawable.pause);
        microPhone.setVisibility(View.VISIBLE);
        microPhone.setBackgroundResource(R.drawable.microphone);
        albumImage.setAlpha(1.0f);
    }

    /**
     * The argument is rendered as HTML text into the track label, not loaded as an image. An empty
     * value leaves the label unchanged after the media controller starts fading out.
     */
    public void setPlayingTrack(String imgUrl) {
        hideProgressAnim();
        microPhone.setVisibility(View.VISIBLE);
        microPhone.setBackgroundResource(R.drawable.microphone);
        hideMusicMediaController();
        if (!TextUtils.isEmpty(imgUrl)) {
            showTrackTextView();
            playingTrack.setText(Html.fromHtml(imgUrl));
        }
    }

    /**
     * The visibility flag is written under mediaPlayerLockObject. Readers outside this class can
     * then check the controller state through the same lock.
     */
    private void showMusicMediaController() {
        musicMediaControllerLayout.setVisibility(View.VISIBLE);
        Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        a.setDuration(200);
        musicMediaControllerLayout.startAnimation(a);

        synchronized (mediaPlayerLockObject) {
            mediaPlayerVisible = true;
        }
    }

    /**
     * The duration bar and the visibility flag change at once, while the layout itself becomes
     * GONE only after the 100 ms fade ends.
     */
    protected void hideMusicMediaController() {
        Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        a.setDuration(100);

        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                musicMediaControllerLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        musicMediaControllerLayout.startAnimation(a);
        durationProgressBar.setVisibility(View.GONE);
        synchronized (mediaPlayerLockObject) {
            mediaPlayerVisible = false;
        }

    }

    public void songTought() {
        hideTrackTextView();
    }

    /**
     * Returns the screen to its empty state: it clears the song text and art, then hides the edit,
     * player and tip areas. When MainActivity.isSongPlayingfromRadio is set, the player hide runs
     * a second time and the duration bar is hidden.
     */
    public void clearScreen() {
        playOrPause.setBackgroundResource(R.drawable.play);
        playingSong = "";
        playingTrack.setText("");
        setAlbumArt(null);
        hideTrackTextView();

        hideEditCommandLayout();
        hidePlayerLayout();
        resetTipView();
        playOrPause.setBackgroundResource(R.drawable.play);

        if (MainActivity.isSongPlayingfromRadio) {
            hidePlayerLayout();
            durationProgressBar.setVisibility(View.GONE);
        }

    }

    /**
     * A null bitmap hides the album view as well as clearing its image, so setAlbumArt(null) also
     * works as the reset used by clearScreen, showTeach and songPlaying.
     */
    private void setAlbumArt(Bitmap albumBitmap) {
        if (albumBitmap == null) {
            albumImage.setVisibility(View.GONE);
        } else {
            albumImage.setVisibility(View.VISIBLE);
        }
        albumImage.setImageBitmap(albumBitmap);
    }

    /**
     * Stores the song text, art URL and match in fields, then posts all view work to a Handler.
     * Inside the runnable, static MainActivity flags decide which transport buttons show. A
     * non-empty URL loads art through Picasso; otherwise, or when loading fails, displayEmptyArt
     * runs.
     */
    public void songPlaying(final String songImageURL, final String searchedSong, final boolean isYoutube,String matchResult) {
        setAlbumArt(null);

        next.setClickable(true);
        playingSong = searchedSong;
        imageUrl = songImageURL;
        match = matchResult;
        microPhone.setVisibility(View.VISIBLE);
        microPhone.setBackgroundResource(R.drawable.microphone);
        Handler handler = new Handler();
        // new Handler() binds to the calling thread's Looper, so the runnable runs later on that
        // thread, after the message being handled now. The fields set above are read there.
        handler.post(new Runnable() {
            @Override
            public void run() {


                // Radio playlist mode: previous is hidden and next shown, the controller appears
                // without a duration bar, and the skip counter is refreshed from the hourly
                // remaining skips in shared prefs.
                if (MainActivity.isSongPlayingfromRadio && MainActivity.songPlay.equals("iheart.playlist")) {
                    previoustrack.setVisibility(View.GONE);
                    next.setVisibility(View.VISIBLE);
                    showMusicMediaController();
                    durationProgressBar.setVisibility(View.GONE);
                    playOrPause.setBackgroundResource(R.drawable.pause);
                    int remainingSkip = appSharedPrefs.getHourlyRemainingSkips();
                    MainActivity.updateSkipCount(remainingSkip);

                } else if (MainActivity.hidePreviousForNews || MainActivity.songPlay.equals("news.npr")) {
                    previoustrack.setVisibility(View.GONE);
                    durationProgressBar.setVisibility(View.GONE);
                } else {
                    previoustrack.setVisibility(View.VISIBLE);
                    next.setVisibility(View.VISIBLE);
                    MainActivity.resetNextButton();
                }


                // Runs after the branch above, so for live radio outside a playlist previous ends
                // up hidden even if the else branch had just shown it.
                if (MainActivity.isSongPlayingfromRadio && MainActivity.songPlay.equals("iheart.livestation") && !MainActivity.isSongPlayingFromPlaylist) {
                    previoustrack.setVisibility(View.GONE);
                }
                // An empty or null playLists hides next, overriding any earlier branch that made
                // it visible.
                if (playLists == null || playLists.size() == 0) {
                    next.setVisibility(View.GONE);

                }
                durationProgressBar.setProgress(0);
                hideProgressAnim();

                albumImage.setVisibility(View.VISIBLE);
                showPlayerLayout();


                if (!TextUtils.isEmpty(playingSong)) {
                    showTrackTextView();
                    playingTrack.setText(Html.fromHtml(playingSong));
                }

                playOrPause.setBackgroundResource(R.drawable.pause);
                if (!TextUtils.isEmpty(imageUrl)) {
                    // Posting to albumImage delays the work until the view has been laid out, so
                    // getWidth and getHeight return measured sizes rather than 0.
                    albumImage.post(new Runnable() {
                        @Override
                        public void run() {
                            // minSize is measured once and kept in a field. For a 720x640 view it
                            // becomes 640, and later calls reuse 640 even if the view changes
                            // size.
                            if (minSize <= 0) {
                                minSize = Math.min(albumImage.getWidth(), albumImage.getHeight());
                            }
                            RelativeLayout.LayoutParams paramsi = (RelativeLayout.LayoutParams) albumImage.getLayoutParams();
                            paramsi.width = minSize;
                            paramsi.height = minSize;
                            albumImage.setLayoutParams(paramsi);
                            RequestCreator picassoBuilder = Picasso.with(getApplicationContext()).load(imageUrl);
                            if (minSize > 0) {
                                // Resizes to the square only when the image is larger than
                                // minSize; onlyScaleDown keeps smaller images from being enlarged.
                                picassoBuilder.resize(minSize, minSize).onlyScaleDown();
                            }
                            picassoBuilder.into(albumImage, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {

                                    playOrPause.setBackgroundResource(R.drawable.pause);

                                }

                                @Override
                                public void onError() {
                                    // A failed load falls back to the default background and
                                    // possibly the media controller, just as a missing URL does.
                                    displayEmptyArt(isYoutube);

                                }
                            });

                            // The controller's layout params are computed once: with minSize 640
                            // the controller becomes 640 wide and 320 tall. Later calls reapply
                            // the cached object.
                            if (minSize > 0 && params == null) {
                                params = (RelativeLayout.LayoutParams) musicMediaControllerLayout.getLayoutParams();
                                params.height = minSize / 2;
                                params.width = minSize;

                            }
                            if (params != null) {
                                musicMediaControllerLayout.setLayoutParams(params);
                            }
                        }
                    });

                } else {
                    displayEmptyArt(isYoutube);

                }
            }
        });
    }

    /**
     * Shows the default background at full opacity and remembers the YouTube flag. The media
     * controller is offered only when not playing from YouTube, and the pause icon is set either
     * way.
     */
    private void displayEmptyArt(boolean isYoutube) {
        setDefaultAlbumArtBackgroundColor();
        albumImage.setAlpha(1.0f);
        isYoutubeEnabled = isYoutube;
        if (!isYoutubeEnabled) {
            showMediaControllerLayout();
        }
        playOrPause.setBackgroundResource(R.drawable.pause);
    }

    /**
     * Static accessors expose the shared song text and image URL without needing an instance.
     */
    public static String getPlayingSong() {
        return playingSong;
    }

    public static String getImageUrl() {
        return imageUrl;
    }

    /**
     * First link of the hint chain. It returns when processed text is being shown, otherwise hides
     * the server action layout at once and dims the output device name to 0.3. It then shows the
     * listening label and fades in suggestion 1; when that fade ends animateSpeakHint2 runs.
     */
    public void animateSpeakHint1() {
        synchronized (showingProcessedTextLockObject) {
            if (isShowingProcessedText == true) {
                return;
            }
        }

        if (serverActionLayout.getVisibility() == View.VISIBLE) {
            hideServerActionLayout(false);
        }
        audioOutputDeviceName.setAlpha(0.3f);

        listeningLabel.setVisibility(View.VISIBLE);
        defaultTextLayout.setVisibility(View.VISIBLE);
        defaultTextLayout.setAlpha(0.97F);
        defaultTextSecond.setVisibility(View.VISIBLE);

        hideTrackTextView();
        // A reused animation keeps the listener attached at creation, so reset and start are
        // enough to run the chain again.
        if (label2fadeInAnimation != null) {
            defaultTextSecond.setAnimation(label2fadeInAnimation);
            label2fadeInAnimation.reset();
            label2fadeInAnimation.start();
        } else {
            label2fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            label2fadeInAnimation.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    // The chain advances only when this fade ends. disableTipAnimation's cancel
                    // and the processed-text flag are the two ways it stops early.
                    animateSpeakHint2();
                }
            });
            defaultTextSecond.setAnimation(label2fadeInAnimation);
            label2fadeInAnimation.start();
        }
        // The text is set after the animation starts; both take effect at the next frame.
        defaultTextSecond.setText(suggestionsData[1]);
    }

    /**
     * Second link: fades in suggestion 2 and passes on to animateSpeakHint3 when the fade ends,
     * unless processed text is showing.
     */
    public void animateSpeakHint2() {
        synchronized (showingProcessedTextLockObject) {
            if (isShowingProcessedText == true) {
                return;
            }
        }

        defaultTextThird.setVisibility(View.VISIBLE);
        if (label3fadeInAnimation != null) {
            defaultTextThird.setAnimation(label3fadeInAnimation);
            label3fadeInAnimation.reset();
            label3fadeInAnimation.start();
        } else {
            label3fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            label3fadeInAnimation.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    animateSpeakHint3();
                }
            });
            defaultTextThird.setAnimation(label3fadeInAnimation);
            label3fadeInAnimation.start();
        }
        defaultTextThird.setText(suggestionsData[2]);
    }

    /**
     * Third link: fades in suggestion 3, then animateSpeakHint4 runs.
     */
    public void animateSpeakHint3() {
        synchronized (showingProcessedTextLockObject) {
            if (isShowingProcessedText == true) {
                return;
            }
        }

        defaultTextFourth.setVisibility(View.VISIBLE);
        if (label4fadeInAnimation != null) {
            defaultTextFourth.setAnimation(label4fadeInAnimation);
            label4fadeInAnimation.reset();
            label4fadeInAnimation.start();
        } else {
            label4fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            label4fadeInAnimation.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    animateSpeakHint4();
                }
            });
            defaultTextFourth.setAnimation(label4fadeInAnimation);
            label4fadeInAnimation.start();
        }
        defaultTextFourth.setText(suggestionsData[3]);
    }

    /**
     * Last link: fades in suggestion 4. Its end callback is empty, so the chain stops here.
     */
    public void animateSpeakHint4() {
        synchronized (showingProcessedTextLockObject) {
            if (isShowingProcessedText == true) {
                return;
            }
        }

        defaultTextFifth.setVisibility(View.VISIBLE);
        if (label5fadeInAnimation != null) {
            defaultTextFifth.setAnimation(label5fadeInAnimation);
            label5fadeInAnimation.reset();
            label5fadeInAnimation.start();

        } else {
            label5fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            label5fadeInAnimation.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                }
            });
            defaultTextFifth.setAnimation(label5fadeInAnimation);
            label5fadeInAnimation.start();
        }
        defaultTextFifth.setText(suggestionsData[4]);
    }

    /**
     * Maps a 0 to 100 level into the wave amplitude. The cast to float happens before dividing, so
     * level 50 gives 0.5 and then 0.3 after the shift, while level 15 gives 0.15 and becomes 0.
     * Level 100 peaks at 0.8.
     */
    public void updateVolumeBar(int level) {
        float amplitude = (float) (level) / 100;
        float threshold = 0.2f;
        // Levels below the threshold are treated as silence; the rest is shifted down by it
        if (amplitude < threshold) {
            amplitude = 0;
        } else {
            amplitude = amplitude - threshold;
        }
        mWaveHelper.updateAmplitude(amplitude, true);
    }

    /**
     * The two checks are independent. Without the default service, the controller appears only
     * when not on a watch and with a known song. With the default service, it appears only for
     * radio playback and is hidden otherwise. A shown controller auto-hides after 5 s.
     */
    public void showMediaControllerLayout() {
        if (!CredentialsHandler.isDefaultServiceIHeart(getApplicationContext()) && !MainActivity.isWatch && !playingSong.equals("")) {
            showMusicMediaController();
            if (MainActivity.isSongPlayingfromRadio) {
                durationProgressBar.setVisibility(View.GONE);
            }
            // Removing the pending hide before posting restarts the 5-second window, so repeated
            // calls keep the controller up instead of stacking hides.
            musicControllerhandler.removeCallbacks(runnable);
            musicControllerhandler.postDelayed(runnable, 5000);
        }
        if (CredentialsHandler.isDefaultServiceIHeart(getApplicationContext())) {
            if (MainActivity.isSongPlayingfromRadio) {
                showMusicMediaController();
                durationProgressBar.setVisibility(View.GONE);
                musicControllerhandler.removeCallbacks(runnable);
                musicControllerhandler.postDelayed(runnable, 5000);
            } else {
                hideMusicMediaController();
                musicControllerhandler.removeCallbacks(runnable);

            }
        }
    }

    /**
     * Created on the thread constructing the activity, normally the main thread, so the delayed
     * hide touches views on that thread.
     */
    Handler musicControllerhandler = new Handler();

    /**
     * Kept as a single field so removeCallbacks can cancel exactly the hide that was posted
     * earlier.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            hideMusicMediaController();
        }
    };
    long duration = 0;
    long timeElapsed = 0;

    /**
     * Both values are truncated to int: a total of 245000.9 becomes a max of 245000. The bar's
     * units are whatever the caller passes.
     */
    public void updateSeekBar(double currentPosition, double totalDuration) {
        durationProgressBar.setMax((int) totalDuration);
        durationProgressBar.setProgress((int) currentPosition);
    }

    /**
     * Guards isShowingProcessedText. The hint methods read the flag under this lock and
     * resetTipView clears it under the same lock.
     */
    protected final Object showingProcessedTextLockObject = new Object();

    protected boolean isShowingProcessedText = false;
    private boolean isEventFromNotification = false;

    /**
     * Creates a new non-cancelable, title-less loader dialog with a transparent window each time.
     * The field keeps only the latest one, so hideDialog can dismiss only that one.
     */
    public void showDialog(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.progress_loader);
        dialog.show();
    }

    /**
     * Dismisses only when a dialog exists and is showing, so it is harmless to call before
     * showDialog or twice.
     */
    public void hideDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void setPlayOrPause() {
        playOrPause.setBackgroundResource(R.drawable.play);
    }



    /**
     * Empties the app cache directory recursively. Any exception is swallowed and the boolean
     * result of deleteDir is ignored.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
        }
    }

    /**
     * Deletes depth-first: every child must be removed before the directory itself, since
     * File.delete fails on a non-empty directory. The first failure returns false at once and
     * leaves later siblings in place. Null or nonexistent paths return false.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * From API 22 (LOLLIPOP_MR1) on, removes all cookies and flushes them to storage. Older
     * devices go through the deprecated CookieSyncManager start, remove, sync sequence.
     */
    @SuppressWarnings("deprecation")
    public void clearCookies() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr =
                    CookieSyncManager.createInstance(getApplicationContext());
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Delegates to the default behaviour, which keeps page loads inside the WebView; merely
     * installing a client is what stops links from opening elsewhere.
     */
    private class WebViewClient extends android.webkit.WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
    /**
     * Guards mediaPlayerVisible, which showMusicMediaController sets and hideMusicMediaController
     * clears.
     */
    protected final Object mediaPlayerLockObject = new Object();
    protected boolean mediaPlayerVisible = false;
    /**
     * 0 means not measured yet; songPlaying fills it from the album view on first use.
     */
    private int minSize = 0;
    /**
     * Null until songPlaying first computes the controller size from minSize, then reused on every
     * later call.
     */
    private RelativeLayout.LayoutParams params = null;

    /**
     * Starts empty rather than null. songPlaying hides the next button whenever it is still empty.
     */
    protected List<Playlist> playLists = new ArrayList<Playlist>();
}
