package GardeZa;

public class TextFilter
  implements java.util.EventListener {

  private StringBuffer outbound = new StringBuffer();
  private byte[] matched;
  private String nameFilter = "";
  private String hostFilter = "";
  private String idFilter = "";
  private String keyFilter = "";

  // values from the last connection passed to onConnection
  private String lastName = "";
  private String lastHost = "";
  private String lastId = "";

  private String connectionId = "";

  /**
   * Clears the output buffer.
   */
  public void reset() {
    outbound = new StringBuffer();
  }

  /**
   * Signals that a connection has been found and filters the connection.
   */
  public void onConnection(
    byte[] securityParams,
    String id,
    String name,
    String host,
    boolean[] quit) {
    // The last connection's values are recorded even when no match is found.
    matched = securityParams;
    lastId = id;
    lastName = name;
    lastHost = host;

    // do we have an answer already?
    if (quit[0]) {
      return;
    }
    // no filters given?
    if (nameFilter.length() == 0 &&
      hostFilter.length() == 0 &&
      idFilter.length() == 0 &&
      keyFilter.length() == 0) {

      return;
    }
    // is the filtered id matched?
    if (idFilter.length() != 0 &&
      !idFilter.equals(id)) {
      return;
    }
    // is the filtered name matched?
    if (nameFilter.length() != 0 &&
      !nameFilter.equals(name)) {

      return;
    }
    // is the filtered host matched?
    if (hostFilter.length() != 0 &&
      !hostFilter.equals(host)) {

      return;
    }
    // is the filtered encoded key matched?
    try {
      if (keyFilter.length() != 0) {
        SecurityParams sp = new SecurityParams(securityParams);
        if (!keyFilter.equals(sp.getEncodedKeyText())) {
          return;
        }
      }
    } catch (ProtocolException pe) {
      return;
    }

    // ok, this is a filtered result, and the process may stop now.
    quit[0] = true;
  }

  /**
   * Appends a line to the output buffer.
   */
  public void writeLine(String text) {
    outbound.append(text + "\r\n");
  }
}
