package il.nordetix.pilot;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "il.nordetix.pilot.debug";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "0.3.1-pilot-debug";
  public static final String PILOT_ORIGIN = "https://pilot-host.example";
}
