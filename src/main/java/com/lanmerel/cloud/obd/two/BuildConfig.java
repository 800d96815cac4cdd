package com.lanmerel.cloud.obd.two;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanmerel.cloud.obd.two";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "CloudServer";
  public static final int VERSION_CODE = 112;
  public static final String VERSION_NAME = "2.2.3";
  // Resource version
  public static final String RESOURCEVERSION = "1.0.3.15";
}
