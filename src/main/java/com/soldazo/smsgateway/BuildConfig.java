package com.soldazo.smsgateway;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.soldazo.smsgateway";
  public static final String BUILD_TYPE = "release";
  public static final int GW_VERSION_CODE = 12;
  public static final String GW_VERSION_NAME = "2.2.0";
  public static final String VERSION_NAME = "2.2.0";
  public static final int VERSION_CODE = 12;
}
