package LanneTro;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The vCard reader: read() parses each "NAME;PARAM=value:value" content line of a vCard into the
 * output row of the context, write() emits the input attributes as one BEGIN:VCARD ... END:VCARD
 * block.
 */
class VCardReader extends FeedReader {

  private Hashtable cardProperties = new Hashtable();
  private Hashtable parameters = new Hashtable();
  private StringBuffer buffer;
  private boolean cardPropertyOnly;
  private FunctionException error;
  private String currentName;
  private String formattedName;
  private static String LINE_SEPARATOR = "\r\n";
  /**
   * Names written back without an X-CUSTOM- prefix; kept in step with the property branches in
   * onProperty.
   */
  private static Hashtable KNOWN_PROPERTIES = new Hashtable();
  static {
    String[] known = { "BEGIN", "END", "SOURCE", "KIND", "BDAY", "ANNIVERSARY", "PRODID", "REV", "UID",
        "VERSION", "TITLE", "ROLE", "LANG", "TZ", "EMAIL", "XML", "NICKNAME", "ORG", "MEMBER", "RELATED",
        "CATEGORIES", "NOTE", "URL", "FBURL", "CALADRURI", "CALURI", "FN", "N", "PHOTO", "LOGO", "SOUND",
        "KEY", "GENDER", "ADR", "TEL", "IMPP", "GEO", "CLIENTPIDMAP" };
    for (int i = 0; i < known.length; i++) {
      KNOWN_PROPERTIES.put(known[i], Boolean.TRUE);
    }
  }

  /**
   * Resets per-card state; onProperty calls it on every BEGIN, so rows from an earlier card never
   * leak into the next.
   */
  @Override
  public void init() {
    this.buffer = new StringBuffer();
    this.cardProperties.clear();
    this.parameters.clear();
    this.error = null;
    this.currentName = "";
    this.formattedName = "unnamed";
  }

  @Override
  public void write(OutputStreamWriter writer) throws FunctionException {
    checkContext();
    TokenStore context = getContext();
    // When set, attributes outside KNOWN_PROPERTIES and "params:" are dropped rather than written
    // as custom properties.
    boolean cardOnly = ValueParser.parseBoolean(context.getStringValue("cardpropertyonly"));

    try {
      writer.write("BEGIN:VCARD" + LINE_SEPARATOR);
      String prefix = context.getStringValue("prefix");
      // An empty prefix means every attribute is considered.
      String[] properties = NameUtils.isNullOrEmpty(prefix) ? context.getPrimary().getPropertyNames()
          : context.getPrimary().getValues(prefix);
      Vector knownProperties = new Vector();
      Vector pseudoProperties = new Vector();
      for (int i = 0; i < properties.length; i++) {
        String name = properties[i];
        if (NameUtils.isNullOrEmpty(name)) {
          continue;
        }
        String subContext = "";
        String value = name;
        // A "sub:rest" name keeps the part before the colon, lowercased, as the subcontext; e.g.
        // "params:tel:type" gives subcontext "params" and value "tel:type".
        int pos = name.indexOf(':');
        if (pos > -1) {
          subContext = name.substring(0, pos).toLowerCase();
          value = name.substring(pos + 1);
        }
        if (KNOWN_PROPERTIES.containsKey(name.toUpperCase())) {
          knownProperties.add(name);
        } else if (subContext.equals("params")) {
          int size = context.getIntValue(name);
          Vector v = new Vector(size);
          // An empty key after "params:" stores an empty list, so it adds no parameters later.
          if (!NameUtils.isNullOrEmpty(value)) {
            for (int j = 0; j < size; j++) {
              v.add(context.getStringValue(name + "#" + (j + 1)));
            }
          }
          // Parameters are gathered before any property is written, so writeProperty can find
          // them by prefix.
          this.parameters.put(value, v);
        } else if (!cardOnly) {
          pseudoProperties.add(name);
        }
      }
      // Known properties are written before custom ones regardless of their order in the item.
      for (int i = 0; i < knownProperties.size(); i++) {
        writeProperty(writer, (String) knownProperties.get(i), true);
      }
      for (int i = 0; i < pseudoProperties.size(); i++) {
        writeProperty(writer, (String) pseudoProperties.get(i), false);
      }
      writer.write("END:VCARD" + LINE_SEPARATOR);
    } catch (Exception ex) {
      // Any failure, including an IOException, is rethrown as a FunctionException; a partial card
      // may already be written.
      this.error = new FunctionException("rsb:write", ex.getMessage());
    }
    if (this.error != null) {
      throw this.error;
    }
  }

  /**
   * Writes one line per stored value; with count 0 or 1 a single line is written for the base
   * key.
   */
  private void writeProperty(OutputStreamWriter writer, String name, boolean isKnown)
      throws IOException, FunctionException {
    int count = getContext().getIntValue(name);
    if (count > 1) {
      for (int i = 0; i < count; i++) {
        writePropertyValue(writer, name, i, isKnown);
      }
    } else {
      writePropertyValue(writer, name, -1, isKnown);
    }
  }

  /**
   * A single value is read under the plain name; of several, the one at valueIndex is read under
   * "name#n" with n starting at 1, e.g. index 2 reads "tel#3".
   */
  private void writePropertyValue(OutputStreamWriter writer, String name, int valueIndex, boolean isKnown)
      throws IOException, FunctionException {
    String key = valueIndex < 0 ? name : name + "#" + (valueIndex + 1);
    String propName = name.toUpperCase();
    int pos = propName.indexOf(':');
    if (pos > -1) {
      propName = propName.substring(pos + 1);
    }
    valueIndex = Math.max(valueIndex, 0);
    if (!isKnown && !name.startsWith("X-")) {
      propName = "X-CUSTOM-" + propName;
    }
    writer.write(propName);
    // Every parameter stored under a key that starts with the name and a colon and continues past
    // it, taking its valueIndex-th value; e.g. name "tel", key "tel:type" gives parameter "TYPE".
    Enumeration keys = this.parameters.keys();
    while (keys.hasMoreElements()) {
      String paramKey = (String) keys.nextElement();
      Vector values = (Vector) this.parameters.get(paramKey);
      if (paramKey.startsWith(name + ":") && valueIndex < values.size() && name.length() + 1 < paramKey.length()) {
        writer.write(";");
        writer.write(paramKey.substring(name.length() + 1).toUpperCase());
        writer.write("=");
        writer.write(quoteParameter((String) values.get(valueIndex)));
      }
    }
    writer.write(":" + getContext().getStringValue(key) + LINE_SEPARATOR);
  }

  /**
   * Only values holding a comma are quoted, each quote inside becoming backslash-quote.
   */
  private static String quoteParameter(String value) {
    String output = value == null ? "" : value;
    if (output.indexOf(',') > -1) {
      output = "\"" + output.replaceAll("\"", "\\\\\"") + "\"";
    }
    return output;
  }

  @Override
  public void read(InputStreamReader reader) throws FunctionException {
    checkContext();
    this.cardPropertyOnly = ValueParser.parseBoolean(getContext().getStringValue("cardpropertyonly"));
    char[] chars = new char[1024];
    int read = 0;
    StringBuffer text = new StringBuffer();
    try {
      // Stops on 0 as well as -1.
      while ((read = reader.read(chars, 0, chars.length)) > 0) {
        text.append(chars, 0, read);
      }
    } catch (Exception ex) {
      throw new FunctionException("rsb:read", "Unable to read from the file.");
    }
    parseLines(text.toString());
    if (this.error != null) {
      throw this.error;
    }
  }

  /**
   * Hands each content line to onProperty with the property name and its value, then to
   * onParameter with the name and value of each of its parameters. A line break followed by a
   * space or a tab folds a line and is dropped first; lines without a colon are skipped.
   */
  private void parseLines(String text) {
    String[] lines = text.replaceAll("(\r\n|\r|\n)[ \t]", "").split("\r\n|\r|\n");
    for (int i = 0; i < lines.length; i++) {
      String line = lines[i];
      // The value starts after the first colon outside a quoted parameter value.
      int colon = indexOutsideQuotes(line, ':', 0);
      if (line.trim().length() == 0 || colon < 0) {
        continue;
      }
      String head = line.substring(0, colon);
      int end = indexOutsideQuotes(head, ';', 0);
      onProperty(((end < 0) ? head : head.substring(0, end)).trim(), line.substring(colon + 1));
      while (end >= 0) {
        int start = end + 1;
        end = indexOutsideQuotes(head, ';', start);
        String param = (end < 0) ? head.substring(start) : head.substring(start, end);
        int eq = param.indexOf('=');
        if (eq < 0) {
          // A bare parameter, as vCard 2.1 writes "TEL;WORK:", is a value of TYPE.
          if (param.trim().length() > 0) {
            onParameter("TYPE", param.trim());
          }
        } else {
          String value = param.substring(eq + 1);
          if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1).replace("\\\"", "\"");
          }
          onParameter(param.substring(0, eq).trim(), value);
        }
      }
    }
  }

  private static int indexOutsideQuotes(String s, char c, int from) {
    boolean quoted = false;
    for (int i = from; i < s.length(); i++) {
      char ch = s.charAt(i);
      if (ch == '\\' && quoted && i + 1 < s.length()) {
        i++;
      } else if (ch == '"') {
        quoted = !quoted;
      } else if (ch == c && !quoted) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Splits a value at a delimiter outside double quotes; an empty field gives "".
   */
  private static Vector split(String value, char delimiter) {
    Vector v = new Vector();
    int start = 0;
    int end;
    while ((end = indexOutsideQuotes(value, delimiter, start)) >= 0) {
      v.add(value.substring(start, end));
      start = end + 1;
    }
    if (start < value.length()) {
      v.add(value.substring(start));
    }
    return v;
  }

  /**
   * The text after the first delimiter outside quotes, or "" when there is none.
   */
  private static String after(String value, char delimiter) {
    int pos = indexOutsideQuotes(value, delimiter, 0);
    return pos < 0 ? "" : value.substring(pos + 1);
  }

  private static String field(Vector v, int index) {
    return index < v.size() ? (String) v.get(index) : "";
  }

  /**
   * Called for each property line; counter.count numbers repeated properties so each gets its own
   * "name#n" row.
   */
  private void onProperty(String name, String value) {
    this.currentName = name.toLowerCase();
    String nameToken = name.toUpperCase();
    Counter counter = (Counter) this.cardProperties.get(this.currentName);
    if (counter == null) {
      counter = new Counter();
      this.cardProperties.put(this.currentName, counter);
    } else {
      counter.increment();
    }
    TokenStore context = getContext();
    try {
      if (nameToken.equals("BEGIN")) {
        this.init();
        // The HTML-like buffer collects the card's rows; END stores it as one entry under the FN
        // value, or "unnamed".
        this.buffer.append("<table>");
        context.getColumns().add("*");
      } else if (nameToken.equals("END")) {
        this.buffer.append("</table>");
        context.putString(this.formattedName, this.buffer.toString());
      } else if (nameToken.equals("FN")) {
        this.formattedName = value;
        addRow(context, this.currentName + "#" + counter.count, value);
      } else if (nameToken.equals("N")) {
        // Structured name: up to five ';' fields, mapped in order; missing fields add no rows.
        Vector v = split(value, ';');
        String[] names = { "familyname", "givenname", "additionalnames", "honorificprefixes", "honorificsuffixes" };
        for (int i = 0; i < names.length && i < v.size(); i++) {
          addRow(context, names[i], (String) v.get(i));
        }
      } else if (nameToken.equals("PHOTO") || nameToken.equals("LOGO") || nameToken.equals("SOUND") || nameToken.equals("KEY")) {
        // Inline "data:mediatype;encoding,payload" is split into type, encoding and data rows;
        // anything else is stored as a URI.
        if (field(split(value, ':'), 0).toLowerCase().equals("data")) {
          String rest = after(value, ':');
          int semi = indexOutsideQuotes(rest, ';', 0);
          if (rest.length() > 0) {
            addRow(context, this.currentName + "_type#" + counter.count, semi < 0 ? rest : rest.substring(0, semi));
          }
          rest = semi < 0 ? "" : rest.substring(semi + 1);
          if (rest.indexOf(',') > -1) {
            addRow(context, this.currentName + "_encoding#" + counter.count, field(split(rest, ','), 0));
            rest = after(rest, ',');
          }
          addRow(context, this.currentName + "#" + counter.count, rest);
        } else {
          addRow(context, this.currentName + "_type#" + counter.count, "URI");
          addRow(context, this.currentName + "#" + counter.count, value);
        }
      } else if (nameToken.equals("GENDER")) {
        String gender = "unknown";
        if (!NameUtils.isNullOrEmpty(value)) {
          // Only the first letter counts; other letters give "unknown".
          switch (value.toUpperCase().charAt(0)) {
            case 'M': gender = "male"; break;
            case 'F': gender = "female"; break;
            case 'O': gender = "other"; break;
            case 'N': gender = "none"; break;
            default: gender = "unknown"; break;
          }
        }
        addRow(context, "gender", gender);
      } else if (nameToken.equals("ADR")) {
        // Seven ADR fields at most; extra fields are ignored.
        Vector v = split(value, ';');
        String[] names = { "adr_pobox", "adr_ext", "adr_street", "adr_locality", "adr_region", "adr_code", "adr_country" };
        for (int i = 0; i < names.length && i < v.size(); i++) {
          addRow(context, names[i] + "#" + counter.count, (String) v.get(i));
        }
      } else if (nameToken.equals("TEL")) {
        String telValue = (value.indexOf(':') < 0) ? value : after(value, ':');
        // An "ext" marker splits the number at ';' and keeps the part after '=' as the extension.
        if (telValue.indexOf("ext") > -1) {
          String number = field(split(telValue, ';'), 0);
          addRow(context, "ext#" + counter.count, after(after(telValue, ';'), '='));
          telValue = number;
        }
        addRow(context, "tel#" + counter.count, telValue);
      } else if (nameToken.equals("IMPP")) {
        Vector v = split(value, ':');
        addRow(context, "impp_protocol#" + counter.count, field(v, 0));
        addRow(context, "impp#" + counter.count, field(v, 1));
      } else if (nameToken.equals("GEO")) {
        addRow(context, "geo#" + counter.count, value);
      } else if (nameToken.equals("CLIENTPIDMAP")) {
        // First field becomes the key suffix, second the value.
        Vector v = split(value, ';');
        addRow(context, this.currentName + "_" + field(v, 0), field(v, 1));
      } else if (KNOWN_PROPERTIES.containsKey(nameToken)) {
        addRow(context, this.currentName + "#" + counter.count, value);
      } else if (!this.cardPropertyOnly) {
        // Other properties are kept, under their uppercased name, only when not restricted to
        // card properties.
        addRow(context, nameToken + "#" + counter.count, value);
      }
    } catch (FunctionException ex) {
      this.error = ex;
    }
  }

  /**
   * Empty values add no row and set nothing in the context.
   */
  private void addRow(TokenStore context, String name, String value) throws FunctionException {
    if (!NameUtils.isNullOrEmpty(value)) {
      this.buffer.append("<tr><td>").append(name).append("</td><td>").append(value).append("</td></tr>");
      context.putString(name, value);
    }
  }

  /**
   * Called for parameters of the current property; stored as "property_param#n" under the
   * current counter.
   */
  private void onParameter(String name, String value) {
    Counter counter = (Counter) this.cardProperties.get(this.currentName);
    try {
      getContext().putString(this.currentName + "_" + name + "#" + counter.count, value);
    } catch (FunctionException ex) {
      this.error = ex;
    }
  }
}
