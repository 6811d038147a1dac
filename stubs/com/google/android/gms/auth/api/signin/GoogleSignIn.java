// Stand-in for Google Sign-In: signs in a local account. The account chosen in the sign-in intent's answer is
// granted the scopes asked for and kept in the app's SharedPreferences as the last signed-in account.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;

public final class GoogleSignIn {

    private static final String PREFS = "stub_google_sign_in";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_SCOPES = "scopes";

    /** The sign-in last started by getClient: where to keep the account, and the scopes it asked for. */
    private static Context pendingContext;
    private static Set<Scope> pendingScopes = new HashSet<>();

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = prefs(context);
        String email = prefs.getString(KEY_EMAIL, null);
        if (email == null) return null;
        Set<Scope> scopes = new HashSet<>();
        for (String uri : prefs.getStringSet(KEY_SCOPES, new HashSet<String>())) scopes.add(new Scope(uri));
        return new GoogleSignInAccount(email, scopes);
    }

    public static synchronized GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        // Unlike Google Sign-In's getClient, which only builds a client, this stub keeps the app
        // context and requested scopes in static fields for the next getSignedInAccountFromIntent.
        pendingContext = activity.getApplicationContext();
        pendingScopes = new HashSet<>(options.getScopes());
        return new GoogleSignInClient();
    }

    public static synchronized Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (TextUtils.isEmpty(email)) return Tasks.forException(new Exception("Sign-in failed: no account chosen"));
        // Every requested scope is granted here with no consent step.
        GoogleSignInAccount account = new GoogleSignInAccount(email, pendingScopes);
        if (pendingContext != null) {
            Set<String> uris = new HashSet<>();
            for (Scope scope : pendingScopes) uris.add(scope.getScopeUri());
            prefs(pendingContext).edit().putString(KEY_EMAIL, email).putStringSet(KEY_SCOPES, uris).apply();
        }
        return Tasks.forResult(account);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
