/*
 * Wraps Firebase Analytics behind a lazily created singleton so callers can log events, errors,
 * screens and user properties without handling failures themselves. Public log methods build a
 * String map of parameters, the private map overload copies it into a Bundle, and the Bundle
 * overload passes that to FirebaseAnalytics. Login and logout events then refresh user properties
 * from AppSharedPrefs. logSearch and logPlay also read and write flags in those prefs to send a
 * one-time first_search or first_play event. Exceptions from Firebase or the prefs are caught and
 * written to the log rather than thrown.
 */
package com.jalnolin.joy.model;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalnolin.joy.log.Log;
import com.jalnolin.joy.prefs.AppSharedPrefs;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseHelper {
    /**
     * Tag for every log line written by this class.
     */
    private static final String TAG = FirebaseHelper.class.getName();
    /**
     * Single shared instance, created on the first getInstance call; the private constructor stops
     * other code from creating more.
     */
    private static FirebaseHelper mFirebaseHelper;
    /**
     * ERROR is the event name logError sends, and LOG is the parameter key that carries the error
     * text.
     */
    public static final String ERROR = "Error";
    public static final String LOG = "Log";
    /**
     * Cached prefs wrapper built from the first Context that getAppSharedPrefs receives; later
     * Contexts are not used for prefs.
     */
    private AppSharedPrefs appSharedPrefs;

    /**
     * Service labels sent as the music_service value; getMusicServices joins both as
     * "Spotify-iHeartRadio" when both are linked.
     */
    public static final String iHEART_SERVICE = "iHeartRadio";
    public static final String SPOTIFY_SERVICE = "Spotify";

    public static final String OUTPUT_PHONE = "Phone";
    public static final String OUTPUT_OTHER = "Other";

    public static final class Screen {
        public static final String MAIN_SCREEN = "Home";
        public static final String INTRO_SCREEN = "Intro";
        public static final String INTRO_LOGIN_SCREEN = "Intro_login";
    }

    /**
     * Custom event names; FIRST_SEARCH and FIRST_PLAY are sent by logSearch and logPlay, and
     * LOGOUT by loggedOut.
     */
    public static final class Event {
        public static final String ONBOARD_LOGIN_START = "onboard_login_start";
        public static final String ONBOARD_LOGIN_COMPLETED = "onboard_login_complete";
        public static final String PREF_LOGIN_START = "pref_login_start";
        public static final String PREF_LOGIN_COMPLETED = "pref_login_complete";
        public static final String FIRST_SEARCH = "first_search";
        public static final String FIRST_PLAY = "first_play";

        public static final String RECORD_ERROR = "cantRecord";

        public static final String LOGOUT = "logout";
        public static final String RECOMMENDATION_SPOKEN = "recommendation_spoken";
        public static final String RECOMMENDATION_TAPPED = "recommendation_tapped";
        public static final String MY_MUSIC_TAPPED = "mymusic_tapped";
        public static final String MY_MUSIC_RECOMMENDATTION_TAPPED = "mymusic_recommendation_tapped";
    }

    /**
     * Keys under which parameter values are placed in event bundles.
     */
    public static final class Param {
        public static final String USER_ID = "userId";
        public static final String MUSIC_SERVICE = "music_service";
        public static final String ALBUM = "album";
        public static final String ARTIST = "artist";
        public static final String QUERY = "query";
        public static final String ERROR_CODE = "error_code";
    }

    /**
     * Firebase user property names; updateUserProperties sets the HAS_, email, id and
     * MUSIC_SERVICES ones from prefs.
     */
    public static final class UserProperty {
        public static final String IHEART_PROFILE_ID = "iheart_profile_id";
        public static final String IHEART_EMAIL = "iheart_email";
        public static final String SPOTIFY_USERNAME = "spotify_username";
        public static final String SPOTIFY_EMAIL = "spotify_email";
        public static final String HAS_IHEART_RADIO = "has_iheart";
        public static final String HAS_SPOTIFY = "has_spotify";

        public static final String MUSIC_SERVICES = "music_services";
        public static final String OUTPUT_DEVICE = "output_device";
    }

    private FirebaseHelper() {
    }

    /**
     * Synchronized so two threads making the first call cannot each create an instance.
     */
    public static synchronized FirebaseHelper getInstance() {
        if (mFirebaseHelper == null) {
            mFirebaseHelper = new FirebaseHelper();
        }
        return mFirebaseHelper;
    }

    /**
     * Sends an event with no parameters; a null or empty name is skipped without calling Firebase.
     */
    public synchronized void logEvent(Context context, String event) {
        try {
            if (!TextUtils.isEmpty(event)) {
                FirebaseAnalytics.getInstance(context).logEvent(event, null);
            }
        } catch (Exception e) {
            Log.e(TAG, "log event error", e);
        }
    }

    /**
     * Lazily creates the prefs wrapper and then keeps returning the same one.
     */
    private AppSharedPrefs getAppSharedPrefs(Context context) {
        if (appSharedPrefs == null) {
            appSharedPrefs = new AppSharedPrefs(context);
        }
        return appSharedPrefs;
    }

    /**
     * Null, empty or whitespace-only text is ignored, so "  " sends nothing; otherwise an "Error"
     * event goes out with the text under the "Log" key.
     */
    public synchronized void logError(Context context, String error) {
        if (error != null && error.trim().length() > 0) {
            HashMap<String, String> param = new HashMap<>();
            param.put(LOG, error);
            logEvent(context, ERROR, param);
        }
    }

    /**
     * Does not check the event name; the bundle is forwarded unchanged and any exception is only
     * logged.
     */
    public void logEvent(Context context, String event, Bundle bundle) {
        try {
            FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
        } catch (Exception e) {
            Log.e(TAG, "logEvent error", e);
        }
    }

    /**
     * Copies each map entry into the Bundle as a String and logs each pair at info level before
     * sending. A null map throws inside the try, so the catch absorbs it and no event is sent.
     */
    private synchronized void logEvent(Context context, String event, HashMap<String, String> params) {
        try {
            if (event != null && event.length() > 0) {
                Bundle bundle = new Bundle();
                Iterator iterator = params.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry pair = (Map.Entry) iterator.next();
                    Log.i(TAG, pair.getKey() + " = " + pair.getValue());
                    bundle.putString((String) pair.getKey(), (String) pair.getValue());
                }
                logEvent(context, event, bundle);
            }
        } catch (Exception e) {
            Log.e(TAG, "logEvent error", e);
        }
    }

    /**
     * Passes null as the screen class override, so Firebase records the activity's own class with
     * the given screen name.
     */
    public synchronized void setCurrentScreen(Activity activity, String screen) {
        try {
            FirebaseAnalytics.getInstance(activity).setCurrentScreen(activity, screen, null);
        } catch (Exception e) {
            Log.e(TAG, "setCurrentScreen error", e);
        }
    }

    /**
     * Returns null when FirebaseAnalytics.getInstance throws, so callers have to check the result.
     */
    public FirebaseAnalytics getFirebaseAnalyticsInstance(Context context) {
        FirebaseAnalytics firebaseAnalytics = null;
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        } catch (Exception e) {
            Log.e(TAG, "getFirebaseAnalyticsInstance error", e);
        }
        return firebaseAnalytics;
    }

    /**
     * Sends the standard search event with the query and the linked services, then sends
     * first_search with the same parameters if the prefs flag is not yet set.
     */
    public void logSearch(Context context, String text) {
        try {
            Log.d(TAG, "logSearch");
            HashMap<String, String> param = new HashMap<>();
            // getMusicServices returns null when no service is linked, so the Bundle gets a null
            // value for this key.
            param.put(Param.MUSIC_SERVICE, getMusicServices(context));
            param.put(Param.QUERY, text);
            logEvent(context, FirebaseAnalytics.Event.SEARCH, param);
            // The flag is set only after the first-search event call returns; logEvent catches its
            // own errors, so the flag is set even if that send failed.
            if (!getAppSharedPrefs(context).isFirstSearchDone()) {
                logEvent(context, FirebaseHelper.Event.FIRST_SEARCH, param);
                getAppSharedPrefs(context).setFirstSearchDone();
            }
        } catch (Exception e) {
            Log.e(TAG, "logSearch error", e);
        }
    }

    /**
     * Same parameters as logSearch but under "search_not_found", with no first-time tracking.
     */
    public void logErrorSearch(Context context, String text) {
        try {
            Log.d(TAG, "log error Search");
            HashMap<String, String> param = new HashMap<>();
            param.put(Param.MUSIC_SERVICE, getMusicServices(context));
            param.put(Param.QUERY, text);
            logEvent(context, "search_not_found", param);
        } catch (Exception e) {
            Log.e(TAG, "logErrorSearch error", e);
        }
    }

    /**
     * Only non-null arguments become parameters, so a missing album, track, artist or id is left
     * out rather than sent as null. The content type is always "song", and first_play follows the
     * same flag-then-set pattern as logSearch.
     */
    public void logPlay(Context context, String album, String track, String artist, String id) {
        try {
            Log.d(TAG, "logPlay");
            HashMap<String, String> param = new HashMap<>();
            if (track != null) {
                param.put(FirebaseAnalytics.Param.ITEM_NAME, track);
            }
            if (album != null) {
                param.put(Param.ALBUM, album);
            }
            if (artist != null) {
                param.put(Param.ARTIST, artist);
            }
            if (id != null) {
                param.put(FirebaseAnalytics.Param.ITEM_ID, id);
            }

            param.put(FirebaseAnalytics.Param.CONTENT_TYPE, "song");
            logEvent(context, FirebaseAnalytics.Event.SELECT_CONTENT, param);
            if (!getAppSharedPrefs(context).isFirstPlayDone()) {
                logEvent(context, FirebaseHelper.Event.FIRST_PLAY, param);
                getAppSharedPrefs(context).setFirstPlayDone();
            }
        } catch (Exception e) {
            Log.e(TAG, "logPlay error", e);
        }
    }

    /**
     * The four public login/logout methods only fix the service name and pass the caller's id to
     * loggedIn or loggedOut.
     */
    public void loggedInWithSpotify(Context context, String userId, String event) {
        loggedIn(context, SPOTIFY_SERVICE, userId, event);
    }

    public void loggedOutWithSpotify(Context context, String userId) {
        loggedOut(context, SPOTIFY_SERVICE, userId);
    }

    public void loggedInWithiHeart(Context context, String profileId, String event) {
        loggedIn(context, iHEART_SERVICE, profileId, event);
    }

    public void loggedOutWithiHeart(Context context, String profileId) {
        loggedOut(context, iHEART_SERVICE, profileId);
    }

    /**
     * The event name comes from the caller, and the user id is added only when it is non-empty.
     * User properties are refreshed afterwards from prefs, so they show this login only if prefs
     * were updated before the call.
     */
    private void loggedIn(Context context, String musicService, String userId, String event) {
        try {
            Bundle bundle = new Bundle();
            if (!TextUtils.isEmpty(userId)) {
                bundle.putString(Param.USER_ID, userId);
            }
            bundle.putString(Param.MUSIC_SERVICE, musicService);
            FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
            Log.i(TAG, "event : " + event + ", user id : " + userId + ", service : " + musicService);
            updateUserProperties(context);
        } catch (Exception e) {
            Log.e(TAG, "loggedIn error", e);
        }
    }

    /**
     * A null or empty id skips both the logout event and the property refresh.
     */
    private void loggedOut(Context context, String musicService, String userId) {
        try {
            if (userId != null && userId.length() > 0) {
                Bundle bundle = new Bundle();
                bundle.putString(Param.USER_ID, userId);
                bundle.putString(Param.MUSIC_SERVICE, musicService);
                FirebaseAnalytics.getInstance(context).logEvent(Event.LOGOUT, bundle);
                updateUserProperties(context);
            }
        } catch (Exception e) {
            Log.e(TAG, "loggedOut error", e);
        }
    }

    /**
     * Sets YES/NO flags from prefs, then the email and id of each linked service. iHeart counts as
     * linked here when the profile id is non-null, so an empty id counts as linked, while
     * getMusicServices treats it as not linked. Properties of a service that is no longer linked
     * are not reset, so their earlier values stay.
     */
    private void updateUserProperties(Context context) {
        AppSharedPrefs sharedPrefs = getAppSharedPrefs(context);
        boolean hasSpotify = sharedPrefs.isSpotifyLoggedIn();
        boolean hasIHeart = sharedPrefs.getIheartProfileID() != null ? true : false;

        FirebaseAnalytics.getInstance(context).setUserProperty(UserProperty.HAS_SPOTIFY, hasSpotify ? "YES" : "NO");
        FirebaseAnalytics.getInstance(context).setUserProperty(UserProperty.HAS_IHEART_RADIO, hasIHeart ? "YES" : "NO");

        if (hasSpotify) {
            // The profile is used without a null check; if it is null the exception reaches the
            // caller's catch and the remaining properties are not set.
            SpotifyUserProfile spotifyUserProfile = sharedPrefs.getSpotifyProfile();
            FirebaseAnalytics.getInstance(context).setUserProperty(UserProperty.SPOTIFY_EMAIL, spotifyUserProfile.getEmail());
            FirebaseAnalytics.getInstance(context).setUserProperty(UserProperty.SPOTIFY_USERNAME, spotifyUserProfile.getUserId());
        }
        if (hasIHeart) {
            FirebaseAnalytics.getInstance(context).setUserProperty(UserProperty.IHEART_EMAIL, sharedPrefs.getIheartUserEmail());
            FirebaseAnalytics.getInstance(context).setUserProperty(UserProperty.IHEART_PROFILE_ID, sharedPrefs.getIheartProfileID());
        }
        FirebaseAnalytics.getInstance(context).setUserProperty(UserProperty.MUSIC_SERVICES, getMusicServices(context));
    }

    /**
     * Both linked gives "Spotify-iHeartRadio", only Spotify gives "Spotify", only iHeart gives
     * "iHeartRadio", and neither gives null.
     */
    private String getMusicServices(Context context) {
        AppSharedPrefs sharedPrefs = getAppSharedPrefs(context);
        boolean hasSpotify = sharedPrefs.isSpotifyLoggedIn();
        boolean hasIHeart = TextUtils.isEmpty(sharedPrefs.getIheartProfileID()) ? false : true;
        String musicService = null;

        if (hasSpotify && hasIHeart) {
            musicService = SPOTIFY_SERVICE + "-" + iHEART_SERVICE;
        } else if (hasSpotify) {
            musicService = SPOTIFY_SERVICE;
        } else if (hasIHeart) {
            musicService = iHEART_SERVICE;
        }
        return musicService;
    }

    /**
     * Static, so it works without the singleton; a null map is ignored. Because the try wraps the
     * whole loop, the first failing entry stops the rest from being sent.
     */
    public static void updateUserProperties(Context context, Map<String, String> properties) {
        if (properties != null) {
            try {
                for (Map.Entry<String, String> entry : properties.entrySet()) {
                    FirebaseAnalytics.getInstance(context).setUserProperty(entry.getKey(), entry.getValue());
                }
            } catch (Exception e) {
                Log.e(TAG, "fail to send user property");
            }
        }
    }
}
