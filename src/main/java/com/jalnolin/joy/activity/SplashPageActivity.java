/*
 * Shows a splash layout for two seconds, then routes to a single next screen from stored flags.
 * The intro is shown if it has not been seen, then the login screen if it has not been shown.
 * Otherwise MainActivity opens, after the default service is set from the Spotify login state. The
 * splash finishes itself right after starting the chosen screen.
 */
package com.jalnolin.joy.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.crashlytics.android.Crashlytics;
import com.jalnolin.joy.intro.ViewIntroActivity;
import com.jalnolin.joy.login.LoginActivity;
import com.jalnolin.joy.prefs.AppSharedPrefs;
import com.jalnolin.joy.prefs.CredentialsHandler;
import com.jalnolin.melody.BuildConfig;
import com.jalnolin.melody.R;

import io.fabric.sdk.android.Fabric;

public class SplashPageActivity extends Activity {


    private static final String TAG = SplashPageActivity.class.getName();
    // Runs the splash delay; onDestroy drops its pending start, so leaving early opens nothing.
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the splash is launched onto a task that already has activities, it closes at once
        // and schedules nothing, leaving the current screen in front.
        if (!isTaskRoot()) {
            finish();
        } else {
            //Crashlytics enabled
            if (BuildConfig.enableCrashlytics)
            {
                // Crash reporting starts only when the build flag enables it.
                Fabric.with(this, new Crashlytics());
            }

            setContentView(R.layout.activity_splash);
            // The time the splash screen interface disappears
            int SPLASH_TIME_OUT = 2000;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent mainIntent;
                    AppSharedPrefs appSharedPrefs = new AppSharedPrefs(getApplicationContext());

                    // The intro check comes first, so a user who has not seen the intro never
                    // reaches login or main from here.
                    boolean isSplashScreenSeen = appSharedPrefs.getIsViewIntroGot();
                   if ( !isSplashScreenSeen )
                   {
                       mainIntent = new Intent(SplashPageActivity.this, ViewIntroActivity.class);
                       // Marks this as a first-run launch rather than an opening from settings.
                       mainIntent.putExtra("is_from_settings", false);
                   }
                   else
                   {
                       boolean seenFirstScreen = appSharedPrefs.getAppLaunchLoginScreen();
                       if ( !seenFirstScreen )
                       {
                           mainIntent = new Intent(SplashPageActivity.this, LoginActivity.class);
                       }
                       else{
                           boolean loggedInSpotify = appSharedPrefs.isSpotifyLoggedIn();
                           // iHeart becomes the default service exactly when Spotify is not logged
                           // in.
                           CredentialsHandler.setDefaultServiceToIHeart(getApplicationContext(), !loggedInSpotify);
                           if (loggedInSpotify) {
                               //repeat is turned off when Spotify is the service
                               appSharedPrefs.setRepeatSong(false);
                           }
                           mainIntent = new Intent(SplashPageActivity.this, MainActivity.class);
                       }
                   }
                    startActivity(mainIntent);
                    // Finishing the splash means Back from the next screen does not return to it.
                    finish();
                }
            }, SPLASH_TIME_OUT);
        }
    }

    @Override
    protected void onDestroy() {
        // Clears every pending message and runnable on this handler, including the delayed
        // navigation.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
