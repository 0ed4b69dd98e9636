/*
 * Each field is final and set once by the constructor, and Gson writes each one under its own
 * name. The list conversion is package-visible and static, so the SMS pending request body builds
 * its additional info the same way.
 */
package com.dradalor.airbi.descriptors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Body of POST /user (Gson): the additional info goes as the server's list of {info_name, info_value}. */
public class CreateAccountRequestDescriptor {

    private final String unique_code;
    private final String app_name;
    private final List<Map<String, String>> additional_info;

    public CreateAccountRequestDescriptor(String unique_code, String appName, HashMap<String, String> additional_info) {
        this.unique_code = unique_code;
        this.app_name = appName;
        this.additional_info = toInfoList(additional_info);
    }

    /**
     * A null map gives an empty list, never null. Each entry becomes its own two-key map, e.g.
     * {"city":"Rome"} gives [{"info_name":"city","info_value":"Rome"}]. The list follows the input
     * map's iteration order, which a HashMap does not fix.
     */
    static List<Map<String, String>> toInfoList(Map<String, String> info) {
        List<Map<String, String>> list = new ArrayList<>();
        if (info != null) {
            for (Map.Entry<String, String> e : info.entrySet()) {
                // The LinkedHashMap keeps info_name before info_value in the written JSON.
                Map<String, String> item = new LinkedHashMap<>();
                item.put("info_name", e.getKey());
                item.put("info_value", e.getValue());
                list.add(item);
            }
        }
        return list;
    }
}
