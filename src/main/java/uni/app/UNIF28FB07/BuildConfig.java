package uni.app.UNIF28FB07;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "uni.app.UNIF28FB07";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String OAK = "YOUR_OAK_PLACEHOLDER";
  public static final String UTSVersion = "46323846423037";
  public static final int VERSION_CODE = 100;
  public static final String VERSION_NAME = "1.0.0";
}
