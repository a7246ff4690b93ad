/*
 * Reads text and integers from an XML reader by XPath, filling numbered placeholders from
 * zero-based indices. Lookups that miss or fail give an empty string, which parseInt turns into 0.
 */
package GardeZa;

class TextHelper {

  public String readValue(XmlDocument2 reader, String xpath) {
    if (reader.matchesXPath(xpath)) {
      try {
        reader.assertXPath(xpath);
        return reader.getNodeInnerText();
      } catch (ApiException e) { }
    }
    return "";
  }
  public int readInt(XmlDocument2 reader, String xpath) {
    return parseInt(readValue(reader, xpath));
  }

  public String readIndexedValue(XmlDocument2 reader, String xpathQuery, int i) {
    // Indices are shifted by one because XPath positions start at 1, so i = 0 selects the first
    // node.
    return readValue(reader, formatIndexed(xpathQuery, new int[] {
      (i + 1) }));
  }

  public String readIndexedValue(XmlDocument2 reader, String xpathQuery, int i, int j) {
    return readValue(reader, formatIndexed(xpathQuery, new int[] {
      (i + 1), (j + 1) }));
  }

  public static String formatIndexed(String s, int[] indices) {
    String[] parts = new String[indices.length];
    for (int i = 0; i < indices.length; i++)
      parts[i] = "" + indices[i];
    return format(s, parts);
  }

  public static String format(String s, String[] parts) {
    String formatted = "";
    for (int cPos = 0, pPos = 0; cPos < s.length(); cPos++) {
      if (s.charAt(cPos) == '%') {
        if (pPos < parts.length) formatted += parts[pPos];
        // The character after each '%' is skipped, so "item[%d]" with ["3"] gives "item[3]"; a '%'
        // beyond the parts drops both characters.
        cPos++;
        pPos++;
      } else {
        formatted += s.charAt(cPos);
      }
    }
    return formatted;
  }
  public int parseInt(String number) {
    if (number == null || number.length() == 0) return 0;
    int i = 0;
    int n = 1;
    if ('-' == number.charAt(i)) {
      n = -1;
      i++;
    }
    int val = 0;
    while (i < number.length()) {
      // Parsing stops at the first non-digit, so "12ab" gives 12 and "-" gives 0.
      if (number.charAt(i) < '0' || number.charAt(i) > '9') break;
      val = val * 10 + (number.charAt(i) - 0x30);
      i++;
    }
    return n * val;
  }
};
