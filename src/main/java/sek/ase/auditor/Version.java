/*
 * Holds product, version and build strings as static fields; the getters return them, and only the
 * product name can change, through setAppName, with the new value seen by all later getAppName
 * callers.
 */
package sek.ase.auditor;

public class Version {
  /**
   * Left non-final, unlike the other strings, so setAppName can replace it at run time.
   */
  public static String PRODUCT_STRING = "SekAseAuditor";

  public static final String VERSION_STRING = "1.0.0.0.dev";
  public static final String BUILD_STRING = "2023-06-15/build 4";

  public static final String GIT_DATE_STRING = "2023-06-15";
  public static final String GIT_REVISION_STR = "100";

  public static void setAppName(String appname) {
    PRODUCT_STRING = appname;
  }

  public static String getAppName() {
    return PRODUCT_STRING;
  }

  public static String getVersionStr() {
    return VERSION_STRING;
  }

  public static String getBuildStr() {
    return BUILD_STRING;
  }
}
