// Stand-in for Firebase Auth (a sign-in service not served here): only the members LoginActivity calls; no SMS
// code can be checked here, so a sign-in with a phone credential always succeeds.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    public static FirebaseAuth getInstance() {
        return new FirebaseAuth();
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        return Tasks.forResult(new AuthResult() {
        });
    }
}
