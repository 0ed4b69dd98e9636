package com.dradalor.airbi.descriptors;

/** Body of PUT /user/phonenumber (Gson): the SMS code or the link's token, for the pending phone number. */
public class SMSAccountValidationDescriptor {

    /**
     * This holds either the SMS code or the token taken from the link. The field names are the
     * JSON keys.
     */
    private final String validation_code;
    private final String phone_number;
    private final String app_name;

    public SMSAccountValidationDescriptor(String validationCode, String phoneNumber, String appName) {
        this.validation_code = validationCode;
        this.phone_number = phoneNumber;
        this.app_name = appName;
    }
}
