package at.norrador.capticket;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "at.norrador.capticket";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "1.2.0.6";
  // Fields from build type: release
  public static final String settingCapcornMitgliedsnummer = "123456";
  public static final String settingCapcornPin = "7654321";
  public static final Boolean settingAutoScanEnabled = true;
  public static final Boolean settingHttpsEnabled = true;
  public static final String settingChid = "14";
  public static final String settingDisplayDuration = "3";
  public static final String settingForeignPrefix = "";
  public static final String settingBCType = "0";
  public static final String settingUriPath = "cccard";
  public static final String settingHostDefault = "";
  public static final String settingHistoryLines = "500";
}
