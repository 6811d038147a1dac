// Stand-in for Google Sign-In: the sign-in screen is Android's account chooser; its answer (the account name in
// the "authAccount" extra) is read by GoogleSignIn.getSignedInAccountFromIntent.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

public class GoogleSignInClient {

    GoogleSignInClient() {
    }

    @SuppressWarnings("deprecation")
    public Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, false,
                null, null, null, null);
    }
}
