package com.jalnolin.start;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnolin.joy.configrations.Urls;
import com.jalnolin.joy.player.PlayerService;
import com.jalnolin.joy.rest.Api;
import com.jalnolin.stubs.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the Android host's part for the start runner and the tests: the stand-in server the Urls
 * setting points at, the PlayerService binding, the main looper's time, and what a screen shows.
 */
public final class Host {
    private static StandInServer server;

    private Host() {
    }

    /**
     * Starts the stand-in server once per process and points the app's Urls setting at it. Api's
     * clients are dropped, as in a new app process, since they hold the previous app's preferences.
     */
    public static StandInServer server() {
        if (server == null) {
            server = StandInServer.start();
        }
        System.setProperty(Urls.SERVER_SETTING, server.url());
        for (String client : new String[]{"joyClient", "spotifyResourceClient", "spotifyAuthResourceClient"}) {
            ReflectionHelpers.setStaticField(Api.class, client, null);
        }
        return server;
    }

    /** Lets bindService(PlayerService) connect, as the system would. */
    public static PlayerService bindPlayerService() {
        Application app = RuntimeEnvironment.getApplication();
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(PlayerService.getIntent(app)));
        return service;
    }

    /** Runs the main looper for the given time, letting callbacks from other threads arrive. */
    public static void run(long millis) {
        for (long passed = 0; passed < millis; passed += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            sleep();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, at most ten seconds; tells whether it held. */
    public static boolean waitFor(BooleanSupplier condition) {
        for (int tries = 0; tries < 400 && !condition.getAsBoolean(); tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        return condition.getAsBoolean();
    }

    /**
     * Runs the main looper's clock in 50 ms steps until the condition holds, at most ten seconds of
     * it; tells whether it held. Unlike waitFor, timers and animations move on meanwhile.
     */
    public static boolean until(BooleanSupplier condition) {
        for (int step = 0; step < 200 && !condition.getAsBoolean(); step++) {
            run(50);
        }
        return condition.getAsBoolean();
    }

    private static void sleep() {
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The texts of the shown TextViews (buttons and fields included), top to bottom. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG (Robolectric's native graphics mode). */
    public static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
