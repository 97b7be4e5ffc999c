package com.fendarex.market;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fendarex.market";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tencent";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "v2.2 beta 3";
  public static final boolean FEATURE_ENABLED = true;
}
