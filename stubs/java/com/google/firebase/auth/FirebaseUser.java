// Stand-in for Firebase Auth's FirebaseUser: an account of sample/accounts.json that signed in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseUser {

    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** A new token naming the user and the time it was issued (this stand-in signs nothing). */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        final TaskCompletionSource<GetTokenResult> source = new TaskCompletionSource<>();
        FirebaseAuth.post(new Runnable() {
            @Override
            public void run() {
                source.setResult(new GetTokenResult(uid + "." + System.currentTimeMillis()));
            }
        });
        return source.getTask();
    }
}
