package com.dradalor.airbi;

import com.dradalor.airbi.descriptors.UserAccount;

/**
 * Results of ABEngine's account calls, on the main thread. Error codes: 500 create, 501 retrieve,
 * 502 update, 503 check-and-create, 504 SMS pending account, 505 SMS validation.
 */
public interface AccountManagementListener {

    void onAccountCreated(UserAccount account);

    void onAccountRetrieved(UserAccount account);

    void onAccountUpdated(UserAccount account);

    void onAccountSmsPendingCreated();

    /**
     * The code is one of the 500–505 values above and names the call that failed.
     */
    void onAccountError(int code, String message);
}
