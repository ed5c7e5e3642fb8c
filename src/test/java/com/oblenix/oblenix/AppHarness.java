package com.oblenix.oblenix;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.oblenix.backend.Backend;
import com.oblenix.backend.Store;
import com.oblenix.oblenix.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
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
        // The host has no Google Play services: the Facebook SDK's binding to the advertising-id
        // service fails at once, instead of waiting forever on a background thread.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        freshProcess();
    }

    /**
     * Each test is a new start of the app, so what a process would begin with is set again: the
     * app's static state, and the FileProvider's folders, which it keeps per process.
     */
    private static void freshProcess() throws Exception {
        Utils.RESUME_STATUS = 0;
        Utils.REFRESH_NOTIFICATION = 0;
        Utils.REFRESH_CONVERSATION = 0;
        Utils.REFRESH_APPOINTMENT = 0;
        Utils.REFRESH_REQUEST = 0;
        Utils.COMMENT_ADD = 0;
        Utils.JobPostSessionID = -1;
        Utils.HelperProfileSessionID = -1;
        ObleNixApplication.sessionID = -1;
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopBackend() {
        // What the test's screens still ask is answered before the server goes.
        settleTasks();
        backend.stop();
        System.clearProperty("oblenix.server");
    }

    /**
     * Lets the main looper and the background tasks run until the condition holds (10 s at most);
     * the app's clock moves on as the time passes.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep(10);
        }
    }

    /** Advances the app's clock, so that delayed posts such as a splash's run, and lets tasks finish. */
    public static void pass(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(5);
        }
        settleTasks();
    }

    /**
     * Waits (5 s at most) until no AsyncTask runs or waits for a thread, running on the main
     * looper what they post, so that a slow machine sees what a fast one does.
     */
    private static void settleTasks() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(5);
        } while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end);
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
