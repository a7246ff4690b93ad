package GardeZa;

import java.util.Hashtable;

/**
 * Splits an FTP or FTPS address into the parts a transfer client is set up with: host, port,
 * secure ("true" for ftps), remotepath (ending in "/") and remotefile.
 */
public class UrlParser {

  public static Hashtable<String, String> parseUrl(String url) {
    Hashtable<String, String> parts = new Hashtable<String, String>();
    String rest = url;
    boolean secure = false;
    int scheme = rest.indexOf("://");
    if (scheme >= 0) {
      secure = rest.substring(0, scheme).equalsIgnoreCase("ftps");
      rest = rest.substring(scheme + 3);
    }
    parts.put("secure", secure ? "true" : "false");

    int slash = rest.indexOf('/');
    String authority = slash < 0 ? rest : rest.substring(0, slash);
    String path = slash < 0 ? "/" : rest.substring(slash);
    // Credentials written into the address are not kept; the user and password come from the
    // connection settings.
    int at = authority.lastIndexOf('@');
    if (at >= 0) {
      authority = authority.substring(at + 1);
    }
    int colon = authority.lastIndexOf(':');
    if (colon >= 0) {
      parts.put("host", authority.substring(0, colon));
      parts.put("port", authority.substring(colon + 1));
    } else {
      parts.put("host", authority);
      parts.put("port", secure ? "990" : "21");
    }

    int last = path.lastIndexOf('/');
    String file = path.substring(last + 1);
    if (file.indexOf('.') < 0) {
      // No extension: the last part names a folder.
      parts.put("remotepath", path.endsWith("/") ? path : path + "/");
    } else {
      parts.put("remotepath", path.substring(0, last + 1));
      parts.put("remotefile", file);
    }
    return parts;
  }

  public static Hashtable<String, String> parse(String url) { return parseUrl(url); }
}
