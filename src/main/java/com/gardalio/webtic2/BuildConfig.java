package com.gardalio.webtic2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "it.gardalio.moderno";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "moderno";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "2.0.1";
}
