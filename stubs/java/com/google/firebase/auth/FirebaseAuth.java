// Stand-in for Firebase Auth, the sign-in service: signs in the accounts of the class-path file
// sample/accounts.json ({"accounts":[{"email","password","uid"}]}; the password is the access code).
// The signed-in user lasts for the process. Results come on the main thread, as from the real client.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static volatile FirebaseUser currentUser;
    private static JSONArray accounts;

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Stand-in only, for tests: signs out and forgets every auth state listener, without telling them. */
    public static void resetForTests() {
        currentUser = null;
        INSTANCE.listeners.clear();
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithEmailAndPassword(@NonNull final String email, @NonNull final String password) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        post(new Runnable() {
            @Override
            public void run() {
                JSONObject account = account(email);
                if (account == null) {
                    // Fails with a plain FirebaseException, where Firebase Auth gives
                    // FirebaseAuthInvalidUserException, so callers that check for that type will
                    // not match here.
                    source.setException(new FirebaseException("There is no account with the email address " + email + "."));
                } else if (!account.optString("password").equals(password)) {
                    // Likewise a plain FirebaseException, not Firebase Auth's
                    // FirebaseAuthInvalidCredentialsException.
                    source.setException(new FirebaseException("The access code is wrong for " + email + "."));
                } else {
                    FirebaseUser user = new FirebaseUser(account.optString("uid"), account.optString("email"));
                    changeUser(user);
                    source.setResult(new AuthResult(user));
                }
            }
        });
        return source.getTask();
    }

    public Task<AuthResult> signInWithCredential(@NonNull AuthCredential credential) {
        return signInWithEmailAndPassword(credential.email, credential.password);
    }

    /** Succeeds for an account's email (no mail leaves this stand-in); fails for an unknown one. */
    public Task<Void> sendPasswordResetEmail(@NonNull final String email) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        post(new Runnable() {
            @Override
            public void run() {
                if (account(email) == null) {
                    source.setException(new FirebaseException("There is no account with the email address " + email + "."));
                } else {
                    source.setResult(null);
                }
            }
        });
        return source.getTask();
    }

    public void signOut() {
        changeUser(null);
    }

    /** The listener is told the current state soon after, on the main thread, and again on each sign-in and sign-out. */
    public void addAuthStateListener(@NonNull final AuthStateListener listener) {
        listeners.add(listener);
        post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void changeUser(FirebaseUser user) {
        currentUser = user;
        post(new Runnable() {
            @Override
            public void run() {
                for (AuthStateListener listener : listeners) listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }

    /**
     * A missing or malformed accounts file throws IllegalStateException here, inside the runnable
     * posted to the main thread, instead of failing the returned task.
     */
    private static synchronized JSONObject account(String email) {
        try {
            if (accounts == null) {
                ByteArrayOutputStream read = new ByteArrayOutputStream();
                try (InputStream in = FirebaseAuth.class.getClassLoader().getResourceAsStream("sample/accounts.json")) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) read.write(buffer, 0, n);
                }
                accounts = new JSONObject(read.toString("UTF-8")).getJSONArray("accounts");
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read sample/accounts.json", e);
        }
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            if (account != null && account.optString("email").equalsIgnoreCase(email)) return account;
        }
        return null;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
