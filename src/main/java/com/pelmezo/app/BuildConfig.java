package com.pelmezo.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.pelmezo.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "manual";
    public static final int VERSION_CODE = 54;
    public static final String VERSION_NAME = "1.5.14";
    public static final String WEB_BASE_URL = "https://shop-connect.example";
    public static final boolean WALLET_QR_DIRECT = true;
}
