/*
 * Calls HttpUtils.getJSONFromURL against a local Backend holding two users and checks what comes
 * back: the flagged call's answer and its effect on the store, error bodies sent by the server,
 * and a network_error object when nothing listens. The URLs name a host that is never contacted.
 * The oblenix.server system property, set in setUp and cleared in tearDown, decides where requests
 * go, as the last test shows by changing only that property.
 */
package com.oblenix.oblenix.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.oblenix.backend.Backend;
import com.oblenix.backend.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

    private Backend backend;
    private Context context;
    /**
     * Ann is the signed-in user; Bob exists only to show that a call for Ann leaves other users
     * alone.
     */
    private JsonObject ann;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(0);
        System.setProperty("oblenix.server", backend.url());
        context = RuntimeEnvironment.getApplication();
        ann = addUser("+85291234567", "secret1", "Ann");
        addUser("+85290000000", "secret2", "Bob");
        // The app's stored user is Ann's own record, so the flagged call is made as Ann; commit
        // writes it before any test runs.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("user", Store.ownUser(ann).toString()).commit();
    }

    @After
    public void tearDown() {
        backend.stop();
        // Clearing the property keeps a server address, including the closed port, from reaching
        // the next test.
        System.clearProperty("oblenix.server");
    }

    private JsonObject addUser(String phone, String password, String firstName) {
        JsonObject user = new JsonObject();
        user.addProperty("phone", phone);
        user.addProperty("password", password);
        user.addProperty("first_name", firstName);
        return backend.store.addUser(user);
    }

    @Test
    public void flaggedCallIsAnsweredForTheStoredUser() throws Exception {
        JSONObject body = new JSONObject().put("data", new JSONObject().put("user", new JSONObject().put("first_name", "Anna")));

        // The placeholder host reaches the PUT /api/users/{id} route, and the token HttpUtils
        // adds names the user.
        JSONObject reply = HttpUtils.getJSONFromURL(context, "https://placeholder.example/api/users/" + ann.get("id").getAsInt(), body, true, "PUT");

        assertEquals(ann.get("id").getAsInt(), reply.getJSONObject("data").getInt("id"));
        assertEquals("Anna", reply.getJSONObject("data").getString("first_name"));
        // The change is stored under Ann's phone, while Bob's record keeps his own first name.
        assertEquals("Anna", backend.store.userByPhone("+85291234567").get("first_name").getAsString());
        assertEquals("Bob", backend.store.userByPhone("+85290000000").get("first_name").getAsString());
    }

    @Test
    public void errorRepliesComeBackToTheCaller() throws Exception {
        String login = "https://placeholder.example/auth/login";

        // Two of these logins fail in different ways, yet each still returns parsed JSON carrying
        // the server's error text instead of throwing.
        JSONObject wrong = HttpUtils.getJSONFromURL(context, login, new JSONObject().put("phone", "+85291234567").put("password", "nope"), false, "POST");
        JSONObject unknown = HttpUtils.getJSONFromURL(context, login, new JSONObject().put("phone", "+85299999999").put("password", "x"), false, "POST");
        JSONObject right = HttpUtils.getJSONFromURL(context, login, new JSONObject().put("phone", "+85291234567").put("password", "secret1"), false, "POST");

        assertEquals("Wrong password", wrong.getString("error"));
        assertEquals("Phone number doesn't exist", unknown.getString("error"));
        assertEquals(ann.get("token").getAsString(), right.getJSONObject("data").getString("token"));
        // A 404 reply's body is read from the error stream.
        assertFalse(HttpUtils.getJSONFromURL(context, "https://placeholder.example/api/nowhere", null, false, "GET").optString("error").isEmpty());
    }

    @Test
    public void unreachableServerGivesNetworkError() throws Exception {
        // Binding port 0 takes a free port from the system, and closing it leaves nothing
        // listening, so the connection is refused.
        ServerSocket socket = new ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();
        System.setProperty("oblenix.server", "http://127.0.0.1:" + closedPort);

        JSONObject reply = HttpUtils.getJSONFromURL(context, "https://placeholder.example/auth/login", new JSONObject(), false, "POST");

        // optString gives an empty string for an absent key, so this passes only if a
        // network_error text is present.
        assertFalse(reply.optString("network_error").isEmpty());
    }
}
