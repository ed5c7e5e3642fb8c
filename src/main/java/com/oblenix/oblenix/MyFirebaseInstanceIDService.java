/*
 * When Firebase issues a new messaging token, sends it to the server with a PUT that sets the
 * saved user's fcm_token. The saved user's own token goes in the body next to it. Any exception is
 * logged and dropped, and nothing here retries the update.
 */
package com.oblenix.oblenix;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;

import java.util.Locale;

import org.json.JSONObject;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        User cu = SharedPreferencesUtils.getUserFromSharedPreference(this);

        // Skips the update when Firebase has no token yet or no user is saved in preferences,
        // since both the body and the URL's user id need them.
        if (refreshedToken!=null && cu != null) {
            try {
                Log.d("FCM", "FCM token updating in service....");
                JSONObject parameters = new JSONObject();
                parameters.put("token", cu.getToken());

                JSONObject userData = new JSONObject();
                userData.put("fcm_token", refreshedToken);

                parameters.put("user", userData);

                // Body shape is {data: {token, user: {fcm_token}}}; Locale.ROOT keeps the %d user
                // id in plain ASCII digits whatever the device locale.
                HttpUtils.getJSONFromURL(this, String.format(Locale.ROOT, "https://prod-v2.service.example/api/users/%d", cu.getId()), new JSONObject().put("data", parameters), true, "PUT");
            } catch (Exception e) {
                Log.e("FCM", e.toString());
            }
        }

    }
}
