package cn.evledor.gongyi;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "cn.evledor.gongyi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gongyiDefaultFlavor";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.0.1";
  public static final boolean CRASH_RESTART_ENABLED = Boolean.parseBoolean("true");
  public static final boolean CRASH_LOG_ENABLED = Boolean.parseBoolean("true");
  public static final int LOG_LEVEL = Integer.parseInt("4");
}
