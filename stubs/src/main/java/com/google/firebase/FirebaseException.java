// Stand-in for Firebase's base exception (Firebase is not served here): what LoginActivity checks.
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
