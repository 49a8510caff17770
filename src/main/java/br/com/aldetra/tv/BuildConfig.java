package br.com.aldetra.tv;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "br.com.aldetra.tv";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 61;
  public static final String VERSION_NAME = "0.1.58";
  public static final String LICENSING_BASE_URL = "https://licensing.example";
  public static final String LICENSING_PUBLIC_KEY_B64 = "IQc6kTCwPeoyvlDXDAJHw3ij2df7ghybjfBfN0ecliU=";
  public static final String PLATFORM_NAME = "Android TV / TV Box";
  public static final boolean IS_FIRE_TV = false;
}
