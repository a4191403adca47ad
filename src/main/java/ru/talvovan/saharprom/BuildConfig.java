package ru.talvovan.saharprom;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "ru.talvovan.saharprom";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.6.0";
  public static final int VERSION_CODE = 59;
}
