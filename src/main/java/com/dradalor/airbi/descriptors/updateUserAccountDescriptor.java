package com.dradalor.airbi.descriptors;

import java.util.HashMap;
import java.util.List;

/** Body of PUT /user/{unique_code} (Gson): the new additional info, a list of {info_name, info_value}. */
public class updateUserAccountDescriptor {

    private final String unique_code;
    private final String app_name;
    private final List<HashMap<String, String>> additional_info;

    /**
     * The list is stored as given, so the caller must already build the {info_name, info_value}
     * entries. CreateAccountRequestDescriptor instead converts a map.
     */
    public updateUserAccountDescriptor(String unique_code, String appName, List<HashMap<String, String>> additional_info) {
        this.unique_code = unique_code;
        this.app_name = appName;
        this.additional_info = additional_info;
    }
}
