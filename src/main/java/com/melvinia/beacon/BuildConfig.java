package com.melvinia.beacon;

public final class BuildConfig {
    public static final boolean DEBUG = false;

    /**
     * @deprecated For the library package name use LIBRARY_PACKAGE_NAME
     */
    @Deprecated
    public static final String APPLICATION_ID = "com.melvinia.beacon";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "2.1.0";
    public static final String BASE_API_URL = "https://beaconapi.melvinia.net/v1/";
    public static final String BASE_API_CLOUD_FRONT_URL = "https://d3hb14vkzrxvla.cloudfront.net/v1/";
    public static final String LIBRARY_PACKAGE_NAME = "com.melvinia.beacon";
}
