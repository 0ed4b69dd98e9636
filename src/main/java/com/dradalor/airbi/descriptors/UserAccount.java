package com.dradalor.airbi.descriptors;

import java.util.HashMap;

/**
 * A WiFi user account as the account server returns it: username and password (the hotspot
 * credentials), the caller's unique code and its additional info. The realm the engine passes (the
 * fixed "test-airbi") is not kept. Either of password and additional info may be null: the engine
 * builds accounts from replies that leave them out.
 */
public class UserAccount {

    private final String username;
    private final String password;
    private final String unique_code;
    private final HashMap<String, String> additional_info;

    /**
     * The realm is accepted for the callers' signature but never stored.
     */
    public UserAccount(String username, String password, String realm, String unique_code,
                       HashMap<String, String> additional_info) {
        this.username = username;
        this.password = password;
        this.unique_code = unique_code;
        // The caller's map is kept as it is, so later changes to it show through
        // getAdditional_info().
        this.additional_info = additional_info;
    }

    /** An account as created: no additional info. */
    public UserAccount(String username, String password, String realm, String unique_code) {
        this(username, password, realm, unique_code, null);
    }

    /** An account as updated: no password. */
    public UserAccount(String username, String realm, String unique_code, HashMap<String, String> additional_info) {
        this(username, null, realm, unique_code, additional_info);
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getUnique_code() {
        return unique_code;
    }

    public HashMap<String, String> getAdditional_info() {
        return additional_info;
    }

    @Override
    public String toString() {
        // The password is left out of this text.
        return "UserAccount{username=" + username + ", unique_code=" + unique_code + ", additional_info=" + additional_info + "}";
    }
}
