package com.oblenix.oblenix;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.oblenix.backend.Backend;
import com.oblenix.backend.Store;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the stand-in backend started in-process for each test with the app
 * pointed at it, and the host's part of running screens — letting background tasks and the main
 * looper finish, and starting each activity the app asks for with the intent it sent.
 */
public abstract class AppHarness {
    protected Backend backend;
    protected Application app;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(0);
        System.setProperty("oblenix.server", backend.url());
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps the folders it first read for the whole JVM; each test has new ones.
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
    }

    @After
    public void stopBackend() {
        backend.stop();
        System.clearProperty("oblenix.server");
    }

    /** Lets the main looper and the background tasks run until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    /** Advances the app's clock, so that delayed posts such as a splash's run, and lets tasks finish. */
    public static void pass(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The next activity the app started, waiting for it; null after the timeout given. */
    public Intent nextStarted(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null) {
            if (System.currentTimeMillis() > end) return null;
            pass(100);
        }
        return intent;
    }

    /** Starts, as the system would, the next activity the app asked for, which must be of the class given. */
    public <T extends Activity> T follow(Class<T> expected) {
        Intent intent = nextStarted(10000);
        if (intent == null) fail("no activity started, expected " + expected.getSimpleName());
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return launch(expected, intent);
    }

    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Stores a user as signed in, the way the app keeps it: the user's JSON with its token. */
    public void signIn(JsonObject user) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("user", Store.ownUser(user).toString()).commit();
    }

    /** Adds a user to the backend; fields are the user's JSON keys (phone, password, role ...). */
    public JsonObject addUser(String... keysAndValues) {
        JsonObject fields = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            fields.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return backend.store.addUser(fields);
    }

    /** The texts a user sees on the activity's screen, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
