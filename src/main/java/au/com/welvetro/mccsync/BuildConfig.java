package au.com.welvetro.mccsync;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "au.com.welvetro.mccsync";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.9.2";
  public static final int VERSION_CODE = 292;
  public static final boolean HAS_MSDK_KEY = true;
  public static final boolean INTERNAL_TEST = false;
}
