package com.peldevo.xyz;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.flodveags.bigwin";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "7.1.1.6.9";
  public static final int VERSION_CODE = 71169;
}
