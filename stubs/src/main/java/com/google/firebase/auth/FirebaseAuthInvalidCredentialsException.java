// Stand-in for Firebase Auth's invalid-credentials error (a sign-in service not served here): LoginActivity only tests for it.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {
    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
