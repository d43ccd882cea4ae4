package com.briretro.briretro_free;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.briretro.briretro_free";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.9982";
  public static final int VERSION_CODE = 49;
}
