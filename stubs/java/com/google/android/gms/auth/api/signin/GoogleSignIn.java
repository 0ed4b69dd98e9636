// Stand-in for Google Sign-In's GoogleSignIn (play-services-auth cannot live beside ads 8.4.0). GoogleSignInOptions
// and GoogleSignInAccount are the real 8.4.0 basement classes. No sign-in service is reached: the sign-in
// result carries no account (a failed Task with an ApiException) unless a test has supplied one with
// setTestAccount.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.util.HashSet;

public final class GoogleSignIn {
    private static GoogleSignInAccount testAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /**
     * The result of the sign-in intent: the test account if one is set, else a failed task whose
     * ApiException has status code CommonStatusCodes.CANCELED (the sign-in ended with no account).
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // The intent is ignored here, unlike Google Sign-In, which reads the sign-in activity's
        // result from it.
        GoogleSignInAccount account = testAccount;
        if (account != null) {
            return Task.forResult(account);
        }
        return Task.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
    }

    /**
     * TEST HOOK (not in the real API): the account every later sign-in result yields, until it is set
     * again; null (the start state) makes sign-in end with no account.
     */
    public static void setTestAccount(GoogleSignInAccount account) {
        testAccount = account;
    }

    /** TEST HOOK (not in the real API): makes an account with these values, for setTestAccount. */
    public static GoogleSignInAccount newTestAccount(String id, String email, String idToken, String displayName) {
        return GoogleSignInAccount.zza(id, idToken, email, displayName, null, null, id != null && id.length() > 0 ? id : "test",
                new HashSet<Scope>());
    }
}
