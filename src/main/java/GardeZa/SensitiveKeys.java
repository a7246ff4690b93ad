package GardeZa;

/**
 * The connection properties whose values are secrets and are masked wherever a connection string
 * is written out.
 */
public class SensitiveKeys {

  public static String[] get() {
    return new String[] { "FirewallPassword", "Password", "SSLClientCertPassword" };
  }
}
