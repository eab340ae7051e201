package com.zenberel.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenberel.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.4";
  public static final boolean SELF_UPDATE = true;
}
