/*
 * Runs a swipeable intro: a ViewPager fed by CustomPagerAdapter, with a CirclePageIndicator that
 * follows it. On a normal launch a spoken greeting plays first. Reaching page index 3 hides the
 * indicator and fades in the "got it" button. Tapping the button logs a tutorial-complete
 * analytics event. Opened from settings, the tap just closes the screen. Otherwise it goes through
 * the record-audio permission check and on to LoginActivity, which is also reached from
 * onRequestPermissionsResult.
 */
package com.jalnolin.joy.intro;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.jalnolin.joy.devices.AudioDeviceManager;
import com.jalnolin.joy.listeners.OnComplete;
import com.jalnolin.joy.login.LoginActivity;
import com.jalnolin.joy.model.FirebaseHelper;
import com.jalnolin.joy.prefs.AppSharedPrefs;
import com.jalnolin.joy.speech.Speech;
import com.jalnolin.melody.R;
import com.viewpagerindicator.CirclePageIndicator;

public class ViewIntroActivity extends AppCompatActivity {
  private Button gotIt;
  private CirclePageIndicator circlePageIndicator;
  private AppSharedPrefs appSharedPrefs;

  private Speech speech;
  private boolean isFromSettings = false;
  /**
   * Boolean Intent extra key. When it is true, the greeting is skipped and the button only
   * finishes this activity instead of leading to login.
   */
  public static final String IS_FROM_SETTINGS = "is_from_settings";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.view_intro);
    appSharedPrefs = new AppSharedPrefs(getApplicationContext());
    circlePageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
    gotIt = (Button) findViewById(R.id.got_it);
    isFromSettings = getIntent().getBooleanExtra(IS_FROM_SETTINGS, false);

    ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
    speech = Speech.getInstance(this, null);
    // The greeting is spoken only on the first-run path, not when the intro is reopened from
    // settings.
    if(!isFromSettings) {
      speech.speakPlayingTrack("Hi there, I am Melody, your personal music assistant.", false);
    }
    viewPager.setAdapter(new CustomPagerAdapter(this));
    circlePageIndicator.setViewPager(viewPager);

    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override
      public void onPageSelected(int position) {

        // Page index 3 is treated as the last page, where the indicator is removed and the button
        // fades in. Any other page restores the indicator and fades the button out.
        if (position == 3) {
          gotIt.setVisibility(View.VISIBLE);
          circlePageIndicator.setVisibility(View.GONE);
          showDoneBtn();
        } else {
          circlePageIndicator.setVisibility(View.VISIBLE);
          hideDoneBtn();
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });

    gotIt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FirebaseHelper.getInstance().getFirebaseAnalyticsInstance(ViewIntroActivity.this).logEvent("tutorial_complete", null);
        if (isFromSettings) {
          finish();
        } else {
          // A true return from validateRecordAudioPermission opens login at once. Otherwise login
          // opens from the success callback, and the failure callback does nothing.
          if(AudioDeviceManager.validateRecordAudioPermission(ViewIntroActivity.this, appSharedPrefs, new OnComplete<Void>() {
            @Override
            public void success(Void object) {
              moveToLoginScreen();
            }

            @Override
            public void failure(Throwable error) {

            }
          })){
            moveToLoginScreen();
          }

        }
      }
    });
  }

  /**
   * Opens login whatever the request code or grant results are.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    moveToLoginScreen();
  }

  /**
   * Calling finish after starting LoginActivity removes the intro from the back stack, so Back
   * from login does not return here.
   */
  private void moveToLoginScreen(){
    Intent intent = new Intent(this, LoginActivity.class);
    startActivity(intent);
    finish();
  }

  @Override
  protected void onResume() {
    super.onResume();
    FirebaseHelper.getInstance().setCurrentScreen(this, "Intro");
    // Runs on every resume, so tutorial_begin is logged again each time the screen returns to the
    // foreground.
    FirebaseHelper.getInstance().getFirebaseAnalyticsInstance(this).logEvent("tutorial_begin", null);
  }

  /**
   * Fades the button in over 1000 ms, overriding the duration set in the animation resource.
   */
  private void showDoneBtn() {
    gotIt.setVisibility(View.VISIBLE);
    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
            R.anim.fade_in);
    animation.setDuration(1000);
    gotIt.startAnimation(animation);
  }

  /**
   * Animates only when the button is showing. Visibility becomes GONE in onAnimationEnd, so the
   * 200 ms fade is seen before the button leaves the layout.
   */
  private void hideDoneBtn() {
    if (gotIt.getVisibility() == View.VISIBLE) {
      Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
              R.anim.fade_out);
      animation.setDuration(200);
      animation.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
          gotIt.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
      });
      gotIt.startAnimation(animation);
    }
  }
}
