package GardeZa;

import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Walks the parts of a text split on any of the delimiter characters. Empty parts are returned
 * unless setSkipEmpty is on; with returnDelimiters each delimiter is returned as a part too. The
 * text is split on the first hasNext or next, so setSkipEmpty applies when called before them.
 */
class TextTokenizer {

  private final String text;
  private final String delimiters;
  private final boolean returnDelimiters;
  private boolean skipEmpty = false;
  private Vector parts = null;
  private int index = 0;

  public TextTokenizer(String text, String delimiters, boolean returnDelimiters) {
    this.text = text == null ? "" : text;
    this.delimiters = delimiters == null ? "" : delimiters;
    this.returnDelimiters = returnDelimiters;
  }

  public void setSkipEmpty(boolean value) {
    skipEmpty = value;
  }

  public boolean hasNext() {
    split();
    return index < parts.size();
  }

  public String next() {
    split();
    if (index >= parts.size())
      throw new NoSuchElementException();
    return (String)parts.elementAt(index++);
  }

  private void split() {
    if (parts != null)
      return;
    parts = new Vector();
    StringBuilder current = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (delimiters.indexOf(c) >= 0) {
        addPart(current.toString());
        current.setLength(0);
        if (returnDelimiters)
          parts.addElement(String.valueOf(c));
      } else {
        current.append(c);
      }
    }
    addPart(current.toString());
  }

  private void addPart(String part) {
    if (!skipEmpty || part.length() > 0)
      parts.addElement(part);
  }
}
