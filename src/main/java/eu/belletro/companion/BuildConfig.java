package eu.belletro.companion;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "eu.belletro.companion";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.7.2";
  public static final int VERSION_CODE = 20702;
  public static final String DEFAULT_API_BASE_URL = "https://app.companion.example/identity-firewall-saas";
  public static final Boolean DEMO_MODE_DEFAULT = false;
}
