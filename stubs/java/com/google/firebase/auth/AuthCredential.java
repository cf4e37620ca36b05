// Stand-in for Firebase Auth's AuthCredential: an email and password (access code) to sign in with.
package com.google.firebase.auth;

public class AuthCredential {

    final String email;
    final String password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public String getSignInMethod() {
        return "password";
    }
}
