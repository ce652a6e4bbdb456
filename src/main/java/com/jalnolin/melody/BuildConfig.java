package com.jalnolin.melody;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalnolin.melody";
  public static final String BUILD_TYPE = "production";
  public static final String FLAVOR = "armv7";
  public static final int VERSION_CODE = 176;
  public static final String VERSION_NAME = "2.3";
  public static final Boolean enableCrashlytics = true;
  public static final Boolean isProduction = true;
  public static final Double versionNumber = 2.3;
  public static final Boolean enableRecommendation = true;
  public static final int versionCode = 176;
}
