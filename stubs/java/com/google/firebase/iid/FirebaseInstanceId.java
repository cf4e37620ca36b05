// Stand-in for Firebase instance id, the push-token service: an id and token made once for this
// install and kept in the application's preferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;

/**
 * Unlike the Firebase service, which gets tokens from its servers, the token here is made on the
 * device from random bytes, the id then a colon, and stays until the app's data is cleared.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = preferences();
                source.setResult(new InstanceIdResult(prefs.getString("id", null), prefs.getString("token", null)));
            }
        });
        return source.getTask();
    }

    public String getToken() {
        return preferences().getString("token", null);
    }

    /** The install's preferences, holding its id and token from the first call on. */
    private static synchronized SharedPreferences preferences() {
        Context app;
        try {
            app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No running application", e);
        }
        SharedPreferences prefs = app.getSharedPreferences("firebase_instance_id_stub", Context.MODE_PRIVATE);
        if (!prefs.contains("token")) {
            String id = random(16);
            prefs.edit().putString("id", id).putString("token", id + ":" + random(96)).commit();
        }
        return prefs;
    }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        new SecureRandom().nextBytes(value);
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
