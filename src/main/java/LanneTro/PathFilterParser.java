package LanneTro;

/**
 * A helper class for parsing XXPath expressions to
 * retrieve items from a collection.
 */
class PathFilterParser {

  /**
   * Private Instance Variables
   */
// cached values
  private TextBuilder nameBuf = new TextBuilder();
  private TextBuilder valueBuf = new TextBuilder();
  private TextBuilder pathBuf = new TextBuilder();

  // vars needed for tokenizing/appending/matching
  private int index;

  /**
   * Public Constructor.
   */
  public PathFilterParser() {
    reset();
  }

  /**
   * Reset the parser so it can be reused.
   */
  public void reset() {
    // -1 means no index; isIndexed requires a value above 0.
    this.index = -1;
    this.nameBuf.clear();
    this.valueBuf.clear();
    this.pathBuf.clear();
  }

  /**
   * Copies a range of characters from one buffer.
   */
  private void copyRange(TextBuilder buf, int start, int end) {
    buf.keepRange(start, end);
  }

  /**
   * Truncates a buffer.
   */
  private void truncateFrom(TextBuilder buf, int pos) {
    buf.truncate(pos);
  }

  /**
   * Parses a path expression; returns 0 on success and 1 if it is invalid.
   */
  public int parse(String remStr) {
    // reset the caches
    this.reset();

    // find out what type of path we have
    TextBuilder remBuf = new TextBuilder();
    remBuf.setText(remStr);
    if (remBuf.startsWith("@")) {
      return this.parseAttribute(remBuf.toString());
    } else {
      int selStart = remBuf.indexOf("[");
      int selEnd = remBuf.indexOf("]");

      // Only the first "[" and the first "]" are used. Anything after "]" makes the path invalid,
      // and pathBuf is cleared when that happens.
      if (selStart >= 0 && selEnd > selStart) {
        TextBuilder selBuf = new TextBuilder();

        // get the base path
        this.pathBuf.setText(remStr);
        this.copyRange(this.pathBuf, 0, selStart);
        this.pathBuf.trim();

        // get the selector
        selBuf.setText(remStr);
        this.copyRange(selBuf, selStart + 1, selEnd);
        selBuf.trim();

        // make sure there is not more
        this.truncateFrom(remBuf, selEnd + 1);
        remBuf.trim();
        if (remBuf.length() > 0) {
          this.pathBuf.clear();
          return 1;
        }

        // is this an attribute selector?
        if (selBuf.startsWith("@")) {
          return this.parseAttribute(selBuf.toString());
        } else {
          return this.parseIndex(selBuf.toString());
        }

      } else if (selStart < 0 && selEnd < 0) {
        // update the file path
        this.pathBuf.setText(remStr);
        this.pathBuf.trim();
        return 0;
      } else {
        // hmm, we have invalid []
        return 1;
      }
    }
  }

  /**
   * Determines if the path is using an indexed filter string.
   */
  public boolean isIndexed() {
    // Indexes start at 1; parseIndex rejects 0 and negatives.
    return (this.index > 0);
  }

  /**
   * Returns true if this is a filterable path.
   */
  public boolean hasFilter() {
    return (this.nameBuf.length() > 0 && this.valueBuf.length() > 0);
  }

  /**
   * Returns true if a path is set.
   */
  public boolean hasPath() {
    return this.pathBuf.length() > 0;
  }

  /**
   * Returns the path, minus any selectors, to the file.
   */
  public String getPath() {
    return this.pathBuf.toString();
  }

  /**
   * Returns the cached index.
   */
  public int getIndex() {
    return this.index;
  }

  /**
   * Determines if a filter element is a match.
   */
  public boolean matches(Element element) {
    TextBuilder foundValue = new TextBuilder();
    return element.findAttribute(this.nameBuf.toString(), foundValue)
            && foundValue.equalsText(this.valueBuf.toString());
  }

  /**
   * Compares to see if two paths match.
   */
  public boolean matchesPrefix(Element element) {
    // first, see if they're equal
    if (this.pathBuf.equals(element.getName())) {
      return true;
    }

    // next, see if the element is applicable
    TextBuilder elemPath = new TextBuilder();
    elemPath.append(element.getName());

    TextBuilder srcPath = new TextBuilder();
    srcPath.append(":");
    srcPath.append(this.pathBuf.toString());

    if (srcPath.length() < elemPath.length()) {
      if (elemPath.endsWith(srcPath.toString())) {
        return true;
      }
    }

    // no match!
    return false;
  }

  /**
   * Attempts to parse an attribute notation.
   */
  private int parseAttribute(String path) {
    TextBuilder tmpBuf = new TextBuilder();
    tmpBuf.setText(path);

    if (tmpBuf.startsWith("@")) {
      int eq = tmpBuf.indexOfChar('=');
      // Requires at least one character between "@" and "="; "@=x" is invalid. For "@id = 5" the
      // name is "id" and the value is "5". A value that comes out empty makes hasFilter false.
      if (eq > 0) {
        this.nameBuf.setText(tmpBuf.toString());
        this.valueBuf.setText(tmpBuf.toString());
        this.copyRange(this.nameBuf, 1, eq);
        this.truncateFrom(this.valueBuf, eq + 1);
        this.nameBuf.trim();
        this.valueBuf.trim();
        return 0;
      }
    }
    this.nameBuf.clear();
    this.valueBuf.clear();
    return 1;
  }

  /**
   * Attempts to parse an indexed notation.
   */
  private int parseIndex(String path) {
    TextBuilder tmpBuf = new TextBuilder();
    tmpBuf.setText(path);
    this.index = tmpBuf.toInt();
    // A non-positive result, including text that converts to 0, counts as invalid.
    if (this.index > 0) {
      return 0;
    } else {
      this.index = -1;
      return 1;
    }
  }
}
