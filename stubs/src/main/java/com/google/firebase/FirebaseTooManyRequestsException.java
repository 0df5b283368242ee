// Stand-in for Firebase's too-many-requests error (Firebase is not served here): LoginActivity only tests for it.
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {
    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
