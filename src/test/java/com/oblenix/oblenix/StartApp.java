package com.oblenix.oblenix;

import android.app.Activity;
import android.content.Intent;

import com.oblenix.oblenix.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, as a phone's launcher would do it, with Robolectric as the host: the stand-in
 * backend runs, the launcher activity starts with the real Application, and each screen the app
 * opens is started in turn and printed with the texts it shows. Run with
 * mvn -q test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppHarness {

    @Test
    public void start() {
        System.out.println("Server: " + backend.url());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        while (screen != null) {
            pass(500);
            System.out.println("== " + screen.getClass().getSimpleName());
            for (String text : visibleTexts(screen)) {
                System.out.println("   " + text.replace('\n', ' '));
            }
            Intent next = nextStarted(5000);
            screen = next == null ? null : launchByName(next);
        }
    }

    private static Activity launchByName(Intent intent) {
        try {
            return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
