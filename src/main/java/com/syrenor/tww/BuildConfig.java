package com.syrenor.tww;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.syrenor.tww";
  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 3238;
  public static final String VERSION_NAME = "1.1.22";
}
