package com.selvaria.multicamerabasics;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.selvaria.leiacam";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "beta";
  public static final int VERSION_CODE = 5027;
  public static final String VERSION_NAME = "0.12.05027";
  public static final String APP_CENTER_IDENTIFIER = "YOUR_APP_CENTER_IDENTIFIER";
}
