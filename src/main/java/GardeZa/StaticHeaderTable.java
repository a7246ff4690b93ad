package GardeZa;

import java.util.Vector;

/**
 * Lookup table of header name/value pairs that starts with the predefined entries.
 */
class StaticHeaderTable {

  private Vector entries = new Vector();

  StaticHeaderTable() {
    populateDefaults();
  }

  /**
   * Clears the table before refilling it, so calling this again drops any entries added later.
   */
  public void populateDefaults() {
    entries.clear();
    // Placeholder at index 0 so the first real entry sits at index 1; lookups skip it.
    entries.add(new Header("", ""));
    entries.add(new Header(":authority", ""));
    entries.add(new Header(":method", "GET"));
    entries.add(new Header(":method", "POST"));
    entries.add(new Header(":path", "/"));
    entries.add(new Header(":path", "/index.html"));
    entries.add(new Header(":scheme", "http"));
    entries.add(new Header(":scheme", "https"));
    entries.add(new Header(":status", "200"));
    entries.add(new Header(":status", "204"));
    entries.add(new Header(":status", "206"));
    entries.add(new Header(":status", "304"));
    entries.add(new Header(":status", "400"));
    entries.add(new Header(":status", "404"));
    entries.add(new Header(":status", "500"));
    entries.add(new Header("accept-charset", ""));
    entries.add(new Header("accept-encoding", "gzip, deflate"));
    entries.add(new Header("accept-language", ""));
    entries.add(new Header("accept-ranges", ""));
    entries.add(new Header("accept", ""));
    entries.add(new Header("access-control-allow-origin", ""));
    entries.add(new Header("age", ""));
    entries.add(new Header("allow", ""));
    entries.add(new Header("authorization", ""));
    entries.add(new Header("cache-control", ""));
    entries.add(new Header("content-disposition", ""));
    entries.add(new Header("content-encoding", ""));
    entries.add(new Header("content-language", ""));
    entries.add(new Header("content-length", ""));
    entries.add(new Header("content-location", ""));
    entries.add(new Header("content-range", ""));
    entries.add(new Header("content-type", ""));
    entries.add(new Header("cookie", ""));
    entries.add(new Header("date", ""));
    entries.add(new Header("etag", ""));
    entries.add(new Header("expect", ""));
    entries.add(new Header("expires", ""));
    entries.add(new Header("from", ""));
    entries.add(new Header("host", ""));
    entries.add(new Header("if-match", ""));
    entries.add(new Header("if-modified-since", ""));
    entries.add(new Header("if-none-match", ""));
    entries.add(new Header("if-range", ""));
    entries.add(new Header("if-unmodified-since", ""));
    entries.add(new Header("last-modified", ""));
    entries.add(new Header("link", ""));
    entries.add(new Header("location", ""));
    entries.add(new Header("max-forwards", ""));
    entries.add(new Header("proxy-authenticate", ""));
    entries.add(new Header("proxy-authorization", ""));
    entries.add(new Header("range", ""));
    entries.add(new Header("referer", ""));
    entries.add(new Header("refresh", ""));
    entries.add(new Header("retry-after", ""));
    entries.add(new Header("server", ""));
    entries.add(new Header("set-cookie", ""));
    entries.add(new Header("strict-transport-security", ""));
    entries.add(new Header("transfer-encoding", ""));
    entries.add(new Header("user-agent", ""));
    entries.add(new Header("vary", ""));
    entries.add(new Header("via", ""));
    entries.add(new Header("www-authenticate", ""));
  }

  public Header getEntry(int index) {
    return (Header) entries.get(index);
  }

  /**
   * New entries go at the end, after the predefined ones.
   */
  public void addEntry(String name, String value) {
    entries.add(new Header(name, value));
  }

  /**
   * Matches on both name and value and returns the first, lowest index found; returns -1 when
   * nothing matches, and never 0.
   */
  public int indexOfEntry(Header header) {
    for (int i = 1; i < entries.size(); i++) {
      if (((Header) entries.get(i)).getName().equals(header.getName())
          && ((Header) entries.get(i)).getValue().equals(header.getValue())) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns the first index whose name matches, whatever its value, or -1.
   */
  public int indexOfName(String name) {
    int i = -1;
    for (int index = 1; index < entries.size(); index++) {
      if (((Header) entries.get(index)).getName().equals(name)) {
        return index;
      }
    }
    return i;
  }
}
