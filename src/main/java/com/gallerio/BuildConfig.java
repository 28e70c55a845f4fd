package com.gallerio;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.gallerio";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_TIME  = "now";
  public static final String GIT_SHA  = "xxxxxxx";
  public static final String SDK_VERSION  = "6.2.1";
}
