// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase.iid), which is not served for
// this build, nor is the host that issues tokens: the token is a random UUID made once per install
// and kept in the shared preferences file "com.google.firebase.iid". getInstance() takes no
// Context, so the application is the process's current one, which android.app.ActivityThread
// (hidden API, reached by reflection) knows on a device and under Robolectric.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.util.UUID;

/**
 * This install's push token. Making it starts the app's services for
 * "com.google.firebase.INSTANCE_ID_EVENT", so their onTokenRefresh runs.
 */
public class FirebaseInstanceId {

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static FirebaseInstanceId getInstance() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return new FirebaseInstanceId((Context) app);
        } catch (Exception e) {
            throw new IllegalStateException("No current application", e);
        }
    }

    public String getToken() {
        String token;
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
            token = prefs.getString("token", null);
            if (token != null) {
                return token;
            }
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(context.getPackageName());
        for (ResolveInfo service : context.getPackageManager().queryIntentServices(event, 0)) {
            context.startService(new Intent(event).setClassName(service.serviceInfo.packageName, service.serviceInfo.name));
        }
        return token;
    }
}
