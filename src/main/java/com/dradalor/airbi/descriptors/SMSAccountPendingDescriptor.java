package com.dradalor.airbi.descriptors;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Body of POST /user/phonenumber (Gson): asks the server to text the phone a code and a
 * validation link made from app_base_url (the link carries the token after its only "=").
 */
public class SMSAccountPendingDescriptor {

    /**
     * The snake_case field names are the JSON keys the server reads.
     */
    private final String app_base_url;
    private final String phone_number;
    private final String app_name;
    private final List<Map<String, String>> additional_info;

    public SMSAccountPendingDescriptor(String app_base_url, String phoneNumber, String appName,
                                       HashMap<String, String> additionalInfo) {
        this.app_base_url = app_base_url;
        this.phone_number = phoneNumber;
        this.app_name = appName;
        // This is the same {info_name, info_value} list that account creation builds; a null map
        // gives an empty list.
        this.additional_info = CreateAccountRequestDescriptor.toInfoList(additionalInfo);
    }
}
