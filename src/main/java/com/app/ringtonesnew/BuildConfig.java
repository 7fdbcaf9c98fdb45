package com.app.ringtonesnew;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.marshmallow.islamicringtonesmuslimsongsfree";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "comMMIslamicRingtones";
  public static final int VERSION_CODE = 22;
  public static final String VERSION_NAME = "1.21";
}
