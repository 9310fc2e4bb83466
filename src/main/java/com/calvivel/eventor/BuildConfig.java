package com.calvivel.eventor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.calvivel.eventor.paepsy2019";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "singleevent";
  public static final int VERSION_CODE = 71;
  public static final String VERSION_NAME = "2.2";
}
