package in.valranix.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "in.valranix.app.debug";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "0.3.0-dev";
  public static final String ACCOUNT_DELETION_URL = "";
  public static final String DEFAULT_SERVER_URL = "https://scamhawk-server.example";
  public static final String PRIVACY_POLICY_URL = "";
  public static final String POLICY_CONTACT_EMAIL = "";
  public static final String POLICY_OPERATOR_NAME = "";
}
