package com.drarovo.android.paopao;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jlhs.android.laiganji";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 357101;
  public static final String VERSION_NAME = "357.101";
}
