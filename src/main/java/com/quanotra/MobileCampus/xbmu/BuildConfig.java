package com.quanotra.MobileCampus.xbmu;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quanotra.MobileCampus.xbmu";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "armv7";
  public static final int VERSION_CODE = 200012;
  public static final String VERSION_NAME = "2.0.1";
}
