/*
 * Tracks an app-usage session on the server by counting started activities. When the count rises
 * from zero, a StartSessionTask asks the server for a session id and stores it in the static
 * sessionID. When the count falls back to zero, StopSessionTask closes that session. If
 * Utils.HelperProfileSessionID is set, StopProfileSessionTask also closes the helper-profile
 * session. Lifecycle callbacks and onPostExecute both run on the main thread, so the pendingStart
 * status check, the stopWhenDone flag and sessionID are read and written on that one thread.
 */
package com.oblenix.oblenix;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;

import org.json.JSONObject;

public class ObleNixApplication extends MultiDexApplication {
    public static final String TAG = ObleNixApplication.class.getSimpleName();
    /**
     * -1 means no open session; it is set from a start reply and cleared only by a stop reply for
     * the same id.
     */
    public static int sessionID = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Wrapped in try so a failure while registering is printed instead of aborting
            // application start.
            registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                // number of currently started activities; 0 means the app is in the background
                private int numStarted = 0;
                // the most recent start request, used to tell whether its session id has arrived
                private StartSessionTask pendingStart;
                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {}

                @Override
                public void onActivityStarted(Activity activity) {
                    // Only the 0-to-1 transition opens a session, so switching screens (the new
                    // activity starts before the old one stops, count 1→2→1) keeps a single
                    // session.
                    if (numStarted == 0) {
                        pendingStart = new StartSessionTask();
                        pendingStart.execute();
                    }
                    numStarted++;
                }

                @Override
                public void onActivityResumed(Activity activity) {}

                @Override
                public void onActivityPaused(Activity activity) {}

                @Override
                public void onActivityStopped(Activity activity) {
                    // Example: two started activities give 2. Stopping one gives 1 and nothing is
                    // sent; stopping the last gives 0 and the sessions are closed.
                    numStarted--;
                    if (numStarted == 0) {
                        if (Utils.HelperProfileSessionID != -1) {
                            new StopProfileSessionTask().execute();
                        }
                        if (pendingStart != null && pendingStart.getStatus() != AsyncTask.Status.FINISHED) {
                            // The session id has not arrived yet; the start task closes it when it does.
                            pendingStart.stopWhenDone = true;
                        } else {
                            // The start reply has already been handled here, so sessionID holds
                            // its id if it succeeded; otherwise it keeps its previous value, which
                            // may be -1.
                            new StopSessionTask().execute(sessionID);
                        }
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

                @Override
                public void onActivityDestroyed(Activity activity) {}
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts the saved token to the session-start endpoint. A null reply, or one without "data",
     * leaves sessionID unchanged.
     */
    class StartSessionTask extends AsyncTask<Void, Void, JSONObject> {
        // set on the main thread when the app went to the background before the reply arrived
        boolean stopWhenDone = false;

        @Override
        protected JSONObject doInBackground(Void... param) {
            JSONObject res = null;
            try {
                res = HttpUtils.getJSONFromURL(getApplicationContext()
                        ,"https://prod-v2.service.example/api/app_user_session_start",
                        new JSONObject().put("token", SharedPreferencesUtils.getToken(getApplicationContext())),
                        false, "POST");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            if (response == null) return;
            if (response.has("data")) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    // Assigned before the stopWhenDone check so the stop task receives the new id
                    // and its matching-id reset can later clear it.
                    sessionID = data.getInt("id");
                    Log.d(TAG, "session start");
                    if (stopWhenDone) {
                        new StopSessionTask().execute(sessionID);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Closes the given session; sessionID is reset to -1 only when the server answers with "data"
     * and it still holds the closed session.
     */
    class StopSessionTask extends AsyncTask<Integer, Void, JSONObject> {
        /**
         * Id this task closed, compared in onPostExecute so a newer session is not wiped; e.g. a
         * stop for 5 is sent, the app returns and a start sets 6, and the late stop reply leaves 6
         * alone.
         */
        private int stoppedID = -1;

        @Override
        protected JSONObject doInBackground(Integer... param) {
            JSONObject res = null;
            stoppedID = param[0];
            try {
                JSONObject requestData = new JSONObject();
                requestData.put("token", SharedPreferencesUtils.getToken(getApplicationContext()));
                // param[0] is the id captured when the stop was queued, not the live sessionID,
                // which may have changed since.
                requestData.put("session_id", param[0]);

                res = HttpUtils.getJSONFromURL(getApplicationContext()
                        ,"https://prod-v2.service.example/api/app_user_session_stop",
                        requestData, false, "POST");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            if (response == null) return;
            if (response.has("data")) {
                try {
                    if (sessionID == stoppedID) {
                        sessionID = -1;
                    }
                    Log.d(TAG, "session stop");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Closes the helper-profile session held in Utils.HelperProfileSessionID, reading that field
     * on the background thread when the request is built, and resets it to -1 on a reply with
     * "data".
     */
    class StopProfileSessionTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... param) {
            JSONObject res = null;
            try {
                JSONObject requestData = new JSONObject();
                requestData.put("token", SharedPreferencesUtils.getToken(getApplicationContext()));
                requestData.put("session_id", Utils.HelperProfileSessionID);

                res = HttpUtils.getJSONFromURL(getApplicationContext()
                        ,"https://prod-v2.service.example/api/app_user_helper_profile_session_stop",
                        requestData, false, "POST");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return res;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            if (response == null) return;
            if (response.has("data")) {
                try {
                    Utils.HelperProfileSessionID = -1;
                    Log.d(TAG, "profile session stop");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
