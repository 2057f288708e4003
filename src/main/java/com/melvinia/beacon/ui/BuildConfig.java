package com.melvinia.beacon.ui;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "com.melvinia.beacon.ui";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "2.1.0";
  public static final String BASE_API_URL = "https://beaconapi.melvinia.net/v1/";
  public static final String BASE_CHAT_API_URL = "https://chatapi.melvinia.net/";
  public static final String PUSHER_APP_CLUSTER = "melvinia";
  public static final String PUSHER_APP_KEY = "YOUR_PUSHER_APP_KEY";
}
