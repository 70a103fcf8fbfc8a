package jp.obtarel.lib.voicerecorde;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String LIBRARY_PACKAGE_NAME = "jp.obtarel.lib.voicerecorde";
  public static final String BUILD_TYPE = "inhouse";
}
