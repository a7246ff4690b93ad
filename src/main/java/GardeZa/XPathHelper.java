/*
 * Reads text from an XmlParser by XPath and returns an empty string when the path is absent or the
 * parser throws a ProtocolException. Indexed paths are built by replacing % placeholders in a
 * template with numbers. parseInt reads a leading integer from a string.
 */
package GardeZa;

class XPathHelper {
  public String selectString(XmlParser p, String xpath) {
    if (p.pathExists(xpath)) {
      try {
        p.requireXPath(xpath);
        return p.getNodeBuffer();
      }
      catch (ProtocolException e) {
        return "";
      }
    }
    else {
      return "";
    }
  }

  public String selectStringIndexed(XmlParser p, String xpath, int idx) {
    // The index starts at 0 here but XPath positions start at 1, so 0 becomes [1].
    return selectString(p, formatPath(xpath, new int[] {idx + 1}));
  }

  public String selectStringAt(XmlParser p, String xpath, String field) {
    StringBuffer expr = new StringBuffer();

    // An empty path starts from the root element's name. For root "doc" and field "/x", the path
    // is "/doc/x".
    if (xpath.length() == 0) {
      try {
        p.requireXPath("/");
      }
      catch (ProtocolException e) {
        return "";
      }

      expr.append("/");
      expr.append(p.getNodeName());
    }
    else {
      expr.append(xpath);
    }

    // The field is appended with no separator added.
    expr.append(field);

    return selectString(p, expr.toString());
  }

  public static String formatPath(String path, int[] p) {
    String[] args = new String[p.length];

    for (int k = 0; k < p.length; k++) {
      args[k] = "" + p[k];
    }

    return substitutePlaceholders(path, args);
  }

  public static String substitutePlaceholders(String text, String[] parameters) {
    StringBuffer result = new StringBuffer();
    char c;
    int arg = 0;

    for (int k = 0; k < text.length(); k++) {
      c = text.charAt(k);
      // A '%' and the character after it are both consumed. For example, "a[%d]" with {"3"} gives
      // "a[3]", and placeholders beyond the supplied parameters produce nothing.
      if (c == '%') {
        // Get argument content
        if (arg < parameters.length) {
          result.append(parameters[arg]);
        }
        k++;
        arg++;
      }
      else {
        // Append as the is
        result.append(text.charAt(k));
      }
    }

    return result.toString();
  }

  public int parseInt(String num) {
    int result = 0;
    int sign = 1;
    int i = 0;

    if (num == null || num.length() == 0) return 0;

    if ('-' == num.charAt(0)) {
      sign = -1;
      i++;
    }

    // Stops at the first non-digit, so "-12ab" gives -12 and "x1" gives 0.
    while (i < num.length()) {
      if (num.charAt(i) >= '0' && num.charAt(i) <= '9') {
        result = result * 10 + (((int) num.charAt(i)) - (int) '0');
        i++;
        continue;
      }
      else {
        break;
      }
    }

    return sign * result;
  }
}
