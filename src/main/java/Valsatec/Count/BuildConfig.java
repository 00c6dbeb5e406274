package Valsatec.Count;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "Valsatec.Count";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 67;
  public static final String VERSION_NAME = "2.5.6.2";
  
  public static final String OAK = "YOUR_OAK_KEY";
  
  public static final String UTSVersion = "31323645344142";
}
