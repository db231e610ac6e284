package fr.welmevio.connectedpool;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fr.melconnect.pool";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "OcedisProduction";
  public static final int VERSION_CODE = 2000005;
  public static final String VERSION_NAME = "2.0";
  public static final boolean TOOLBOX_MODE = false;
  public static final String CLIENT = "Ocedis";
  public static final String FLAVOR_Client = "Ocedis";
  public static final String FLAVOR_Environment = "Production";
  public static final String HTTP = "https://";
}
