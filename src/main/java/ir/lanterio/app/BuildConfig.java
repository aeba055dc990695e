package ir.lanterio.app;

/** Build-time constants. */
public final class BuildConfig {
  public static final String SITE_HOST = "academy.example";
  public static final String PANEL_URL = "https://app." + SITE_HOST;
  public static final String APPLICATION_ID = "example.academy.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10003;
  public static final String VERSION_NAME = "1.0.3";
  public static final boolean DEBUG = false;
  public static final boolean FCM_ENABLED = false;
}
