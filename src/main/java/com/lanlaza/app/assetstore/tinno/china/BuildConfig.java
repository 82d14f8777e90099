package com.lanlaza.app.assetstore.tinno.china;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanlaza.app.assetstore.tinno.china";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 30;
  public static final String VERSION_NAME = "2.1.2030";
  public static final boolean KM_LL_V = true;
  public static final boolean KM_LL_D = true;
  public static final long BUILD_DATE = 1520246813070L;
}
