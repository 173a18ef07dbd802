// Stand-in for play-services-auth's GoogleSignInApi (the Google sign-in library is not rebuilt here):
// the sign-in screen is reached through getSignInIntent; its answer (an account, or none) is read back
// from the result intent's extras. Called members only.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** Extra of the result intent: the signed-in GoogleSignInAccount (absent: sign-in failed). */
    public static final String EXTRA_ACCOUNT = "googleSignInAccount";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    /** The result carried by the sign-in screen's answer; null when there is no answer. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) return null;
        GoogleSignInAccount account = data.getParcelableExtra(EXTRA_ACCOUNT);
        return new GoogleSignInResult(account);
    }

    public void signOut(GoogleApiClient client) {
        // no session is held here
    }
}
