// Stand-in for Firebase Auth's phone credential (a sign-in service not served here): only the type LoginActivity passes on.
package com.google.firebase.auth;

public class PhoneAuthCredential {
}
