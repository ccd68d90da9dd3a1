package com.Zalvolio.GhostApp;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.Zalvolio.GhostApp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  @Deprecated
  public static final String PACKAGE_NAME = "com.Zalvolio.GhostApp";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "2.0";
}
