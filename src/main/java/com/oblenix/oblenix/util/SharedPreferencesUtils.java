/*
 * Wraps the app's default shared preferences: string and int values, plus helpers that decode JSON
 * stored under "user", "conversations", "profile" and "foreign_helper_profiles" with Gson. Saving
 * "user" starts a server session in the background and removing any key stops it, with the session
 * id kept in ObleNixApplication.sessionID between the two calls. The basic save, get, clear and
 * remove methods do nothing, or return null or 0, when the context is null.
 */
package com.oblenix.oblenix.util;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.oblenix.oblenix.ObleNixApplication;
import com.oblenix.oblenix.model.ConversationDetail;
import com.oblenix.oblenix.model.EmployerProfile;
import com.oblenix.oblenix.model.ForeignProfile;
import com.oblenix.oblenix.model.ForeignUserWithProfile;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedPreferencesUtils {

    public static void saveStringPref(Context c, String key, String value){
        if(c != null){

            // apply writes to disk in the background but updates the in-memory values at once, so
            // the session task below already reads the new token.
            PreferenceManager.getDefaultSharedPreferences(c).edit().putString(key,value).apply();
            if (key.equals("user")) {
                // Only the "user" key starts a session, and it does so on every save, even when
                // the value is unchanged.
                new StartSessionTask(c).execute();
            }
        }
    }

    public static String getStringPref(Context c, String key){
        if(c != null){
            return PreferenceManager.getDefaultSharedPreferences(c).getString(key,null);
        }
        else return null;
    }

    public static User getUserFromSharedPreference(Context c) {
        String userJson = getStringPref(c, "user");
        User user = null;
        try {
            // Malformed JSON is swallowed and gives null, the same as a missing "user" entry.
            user = new Gson().fromJson(userJson, User.class);
        } catch (Exception e) {
            /* do nothing */
        }
        return user;
    }

    public static List<ConversationDetail> getConversationListFromSharedPreference(Context c) {
        String userJson = getStringPref(c, "conversations");
        List<ConversationDetail> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(userJson);
            // Any failure stops parsing but keeps the items already added; if the third element is
            // bad, the first two are returned, and the result is never null.
            for (int i = 0; i < array.length(); i++) {
                list.add(new Gson().fromJson(array.getJSONObject(i).toString(), ConversationDetail.class));
            }
        } catch (Exception e) {
            /* do nothing */
        }
        return list;
    }

    public static UserProfile getUserProfileFromSharedPreference(Context c) {
        User user = getUserFromSharedPreference(c);
        String userJson = getStringPref(c, "profile");
        // Role 0 decodes as EmployerProfile; any other role, or no stored user, decodes as
        // ForeignProfile. Parse errors are not caught here.
        return user != null && user.getRole() == 0 ?
                new Gson().fromJson(userJson, EmployerProfile.class) :
                new Gson().fromJson(userJson, ForeignProfile.class);
    }

    public static List<ForeignUserWithProfile> getForeignUserFromSharedPreference(Context c) {
        String localHelperProfiles = getStringPref(c, "foreign_helper_profiles");
        List<ForeignUserWithProfile> cachedItems;
        if (localHelperProfiles != null) {
            cachedItems = new ArrayList<>();
            try {
                JSONArray data = new JSONArray(localHelperProfiles);
                for (int i = 0; i < data.length(); i++){
                    ForeignProfile profile = new Gson().fromJson(data.getJSONObject(i).toString(), ForeignProfile.class);
                    // An element without a nested "user" object gets a null user beside its
                    // profile.
                    User user = data.getJSONObject(i).optJSONObject("user") == null ? null : new Gson().fromJson(data.getJSONObject(i).optJSONObject("user").toString(), User.class);
                    ForeignUserWithProfile userWithProfile = new ForeignUserWithProfile(profile, user);
                    cachedItems.add(userWithProfile);
                }
                return cachedItems;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        // Reached on a missing value, a JSON error or OutOfMemoryError; partial results are
        // discarded, so callers always get a list.
        cachedItems = new ArrayList<>();
        return cachedItems;
    }

    public static void saveIntPref(Context c, String key, int value){

        if(c != null){

            // commit writes synchronously, unlike the apply in saveStringPref, so a 0 that
            // AlarmReceiver writes for a fired reminder is stored before its notification appears.
            PreferenceManager.getDefaultSharedPreferences(c).edit().putInt(key,value).commit();
        }
    }

    public static int getIntPref(Context c, String key){
        if(c != null){
            // 0 is the default for a missing key, and it is also the value AlarmReceiver treats as
            // no pending reminder.
            return PreferenceManager.getDefaultSharedPreferences(c).getInt(key,0);
        }
        else return 0;
    }

    public static void clearPref(Context c){
        if(c != null){

            // Removes every key at once and does not stop the server session.
            PreferenceManager.getDefaultSharedPreferences(c).edit().clear().commit();
        }
    }

    public static void removePref(Context c, String key){
        if(c != null) {
            // Read before the removal so that removing "user" still sends its token; the stop
            // request goes out whichever key is removed.
            String token = getToken(c);
            new StopSessionTask(c).execute(token);
            PreferenceManager.getDefaultSharedPreferences(c).edit().remove(key).commit();
        }
    }

    public static String getToken(Context c) {
        String userJson = getStringPref(c, "user");
        // No stored user gives ""; unlike getUserFromSharedPreference, malformed JSON is not
        // caught here and propagates.
        User user = new Gson().fromJson(userJson, User.class);
        return user != null ? user.getToken() : "";
    }

    /**
     * Runs the session-start request off the main thread. The id it receives is kept in
     * ObleNixApplication.sessionID for the later stop call.
     */
    static class StartSessionTask extends AsyncTask<Void, Void, JSONObject> {
        Context context;

        public StartSessionTask(Context c) {
            this.context = c;
        }

        @Override
        protected JSONObject doInBackground(Void... xs) {
            // Any failure, including a network error, leaves the result null, which onPostExecute
            // ignores.
            JSONObject response = null;
            try {
                JSONObject data = new JSONObject().put("token", getToken(this.context));

                response = HttpUtils.getJSONFromURL(this.context,
                        "https://prod.app-backend.example/api/app_user_session_start", data,
                        false, "POST");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(final JSONObject response) {
            if (response != null && response.has("data")) {
                try {
                    // Runs on the main thread after the request; sessionID changes only when the
                    // reply has a data object with an id.
                    ObleNixApplication.sessionID = response.getJSONObject("data").getInt("id");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    static class StopSessionTask extends AsyncTask<String, Void, JSONObject> {
        Context context;

        public StopSessionTask(Context c) {
            this.context = c;
        }

        @Override
        protected JSONObject doInBackground(String... xs) {
            JSONObject response = null;
            try {
                // Sends the token passed to execute together with whatever sessionID holds when
                // the task runs.
                JSONObject data = new JSONObject()
                        .put("token", xs[0])
                        .put("session_id", ObleNixApplication.sessionID);

                response = HttpUtils.getJSONFromURL(this.context,
                        "https://prod.app-backend.example/api/app_user_session_stop", data,
                        false, "POST");

            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(final JSONObject response) {
            if (response != null && response.has("data")) {
                try {
                    // Reset to -1 only on a reply with data; a failed stop leaves the old id in
                    // place.
                    ObleNixApplication.sessionID = -1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
