package com.talrato.placey;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talrato.placey";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "12.3.2";
  public static final int VERSION_CODE = 50575;
}
