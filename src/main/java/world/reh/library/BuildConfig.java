package world.reh.library;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "world.reh.library";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.7.0";
  public static final int VERSION_CODE = 11;
}
