/*
 * Static driver settings: a product name, a version string, a text encoding and two fixed length
 * limits.
 */
package LanneTro;

public class DriverConstants {

  public static String productName = "Sample SQL Gateway";

  public static String version = "5.0.0";

  public static String encoding = "utf8";

  public static final int maxVarcharLength = 255;
  public static final int maxBufferLength = 512;
}
