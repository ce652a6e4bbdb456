package com.jalnolin.start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.jalnolin.joy.activity.SplashPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, with Robolectric as the host: the stand-in server, the launcher
 * activity, then each activity the app starts by itself. For each screen it prints the visible texts
 * and saves a PNG under target/screens. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server: " + Host.server().url());
        Application app = RuntimeEnvironment.getApplication();
        Host.bindPlayerService();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashPageActivity.class);
        for (int screen = 1; intent != null; screen++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            Host.run(500);
            File png = Host.screenshot(activity, new File("target/screens/" + screen + "-" + type.getSimpleName() + ".png"));
            System.out.println("== Screen " + screen + ": " + type.getSimpleName() + " (" + png + ")");
            for (String text : Host.texts(activity)) {
                System.out.println("   " + text);
            }
            intent = null;
            for (int waited = 0; waited < 5000 && intent == null; waited += 100) {
                Host.run(100);
                intent = shadowOf(app).getNextStartedActivity();
            }
            if (intent != null && intent.getComponent() == null) {
                System.out.println("== The app opened " + intent);
                intent = null;
            }
        }
    }
}
