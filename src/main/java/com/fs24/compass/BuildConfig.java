package com.fs24.compass;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fs24.compass";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final boolean IS_PLAY = false;
  public static final int VERSION_CODE = 210;
  public static final String VERSION_NAME = "2.10";
}
