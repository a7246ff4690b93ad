package LanneTro;

/**
 * Reads the text of calendar properties from a parsed document by path; a path that is not there
 * reads as "".
 */
class PropertyReader {
  public String readValue(PropertyList p, String xpath) {
    if (p.pathExists(xpath)) {
      try {
        p.requirePath(xpath);
        return p.getNodeBuffer();
      }
      catch (DriverException e) {
        return "";
      }
    }
    else {
      return "";
    }
  }

  public String readValue(PropertyList p, String xpath, String field) {
    StringBuffer expr = new StringBuffer();

    if (xpath.length() == 0) {
      try {
        // With an empty path the root element name is used as the path prefix.
        p.requirePath("/");
      }
      catch (DriverException e) {
        return "";
      }

      expr.append("/");
      expr.append(p.getNodeName());
    }
    else {
      expr.append(xpath);
    }

    expr.append(field);

    return readValue(p, expr.toString());
  }

  /**
   * The leading number of the text: "-12ab" gives -12, and "abc" or "" give 0.
   */
  public int toInt(String num) {
    int result = 0;
    int sign = 1;
    int i = 0;

    if (num == null || num.length() == 0) return 0;

    if ('-' == num.charAt(0)) {
      sign = -1;
      i++;
    }

    while (i < num.length() && num.charAt(i) >= '0' && num.charAt(i) <= '9') {
      result = result * 10 + (num.charAt(i) - '0');
      i++;
    }

    return sign * result;
  }
}
