// Stand-in for Firebase Auth's sign-in result (a sign-in service not served here): only the type LoginActivity names.
package com.google.firebase.auth;

public interface AuthResult {
}
