package com.elsalix.business;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.elsalix.business";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1182;
    public static final String VERSION_NAME = "3.3.3";
    public static final String OAK = "YOUR_OAK_KEY";
    public static final String UTSVersion = "32424134353444";
}
