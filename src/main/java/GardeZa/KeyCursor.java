package GardeZa;

import java.util.Iterator;

/**
 * Walks the keys of a map: hasMore tells whether a key is left, nextKey gives it and moves on.
 */
class KeyCursor {
  private Iterator iterator = null;

  KeyCursor(Iterator anIterator) {
    iterator = anIterator;
  }

  public boolean hasMore() {
    return iterator.hasNext();
  }

  public Object nextKey() {
    return iterator.next();
  }
}
