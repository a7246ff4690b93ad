/*
 * Holds the HPACK static header table, the name/value pairs that HTTP/2 header compression refers
 * to by index, plus any entries appended later. populateDefaults fills the 61 standard entries
 * behind a blank entry at index 0, so table positions match the protocol's 1-based indices. Both
 * lookups start at 1 and never match that placeholder. Lookups are linear scans with exact,
 * case-sensitive string comparison.
 */
package GardeZa;

import java.util.Vector;

class StaticHeaderTable {

  /**
   * Raw Vector of HeaderField; every read casts back to HeaderField.
   */
  private Vector entries = new Vector();

  StaticHeaderTable() {
    populateDefaults();
  }

  public void populateDefaults() {
    // Clearing first lets the method run again without duplicating entries; anything added through
    // addEntry is dropped.
    entries.clear();
    // Placeholder at index 0, so :authority lands at 1 and www-authenticate at 61.
    entries.add(new HeaderField("", ""));
    entries.add(new HeaderField(":authority", ""));
    entries.add(new HeaderField(":method", "GET"));
    entries.add(new HeaderField(":method", "POST"));
    entries.add(new HeaderField(":path", "/"));
    entries.add(new HeaderField(":path", "/index.html"));
    entries.add(new HeaderField(":scheme", "http"));
    entries.add(new HeaderField(":scheme", "https"));
    entries.add(new HeaderField(":status", "200"));
    entries.add(new HeaderField(":status", "204"));
    entries.add(new HeaderField(":status", "206"));
    entries.add(new HeaderField(":status", "304"));
    entries.add(new HeaderField(":status", "400"));
    entries.add(new HeaderField(":status", "404"));
    entries.add(new HeaderField(":status", "500"));
    entries.add(new HeaderField("accept-charset", ""));
    entries.add(new HeaderField("accept-encoding", "gzip, deflate"));
    entries.add(new HeaderField("accept-language", ""));
    entries.add(new HeaderField("accept-ranges", ""));
    entries.add(new HeaderField("accept", ""));
    entries.add(new HeaderField("access-control-allow-origin", ""));
    entries.add(new HeaderField("age", ""));
    entries.add(new HeaderField("allow", ""));
    entries.add(new HeaderField("authorization", ""));
    entries.add(new HeaderField("cache-control", ""));
    entries.add(new HeaderField("content-disposition", ""));
    entries.add(new HeaderField("content-encoding", ""));
    entries.add(new HeaderField("content-language", ""));
    entries.add(new HeaderField("content-length", ""));
    entries.add(new HeaderField("content-location", ""));
    entries.add(new HeaderField("content-range", ""));
    entries.add(new HeaderField("content-type", ""));
    entries.add(new HeaderField("cookie", ""));
    entries.add(new HeaderField("date", ""));
    entries.add(new HeaderField("etag", ""));
    entries.add(new HeaderField("expect", ""));
    entries.add(new HeaderField("expires", ""));
    entries.add(new HeaderField("from", ""));
    entries.add(new HeaderField("host", ""));
    entries.add(new HeaderField("if-match", ""));
    entries.add(new HeaderField("if-modified-since", ""));
    entries.add(new HeaderField("if-none-match", ""));
    entries.add(new HeaderField("if-range", ""));
    entries.add(new HeaderField("if-unmodified-since", ""));
    entries.add(new HeaderField("last-modified", ""));
    entries.add(new HeaderField("link", ""));
    entries.add(new HeaderField("location", ""));
    entries.add(new HeaderField("max-forwards", ""));
    entries.add(new HeaderField("proxy-authenticate", ""));
    entries.add(new HeaderField("proxy-authorization", ""));
    entries.add(new HeaderField("range", ""));
    entries.add(new HeaderField("referer", ""));
    entries.add(new HeaderField("refresh", ""));
    entries.add(new HeaderField("retry-after", ""));
    entries.add(new HeaderField("server", ""));
    entries.add(new HeaderField("set-cookie", ""));
    entries.add(new HeaderField("strict-transport-security", ""));
    entries.add(new HeaderField("transfer-encoding", ""));
    entries.add(new HeaderField("user-agent", ""));
    entries.add(new HeaderField("vary", ""));
    entries.add(new HeaderField("via", ""));
    entries.add(new HeaderField("www-authenticate", ""));
  }

  /**
   * Index 0 returns the placeholder; an index outside the Vector throws
   * ArrayIndexOutOfBoundsException.
   */
  public HeaderField getEntry(int index) {
    return (HeaderField) entries.get(index);
  }

  /**
   * Appends after the defaults, so the first added entry gets index 62.
   */
  public void addEntry(String name, String value) {
    entries.add(new HeaderField(name, value));
  }

  /**
   * Returns the first index whose name and value both match, or -1 when none does. For example,
   * (:status, 404) gives 13 and (:status, 201) gives -1.
   */
  public int indexOfEntry(HeaderField header) {
    for (int i = 1; i < entries.size(); i++) {
      if (((HeaderField) entries.get(i)).getName().equals(header.getName())
          && ((HeaderField) entries.get(i)).getValue().equals(header.getValue())) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns the lowest index with this name, so :method gives 2 (the GET entry) and never 3;
   * returns -1 when the name is absent.
   */
  public int indexOfName(String name) {
    int i = -1;
    for (int index = 1; index < entries.size(); index++) {
      if (((HeaderField) entries.get(index)).getName().equals(name)) {
        return index;
      }
    }
    return i;
  }
}
