package LanneTro;

import java.util.Iterator;

/**
 * Walks the keys of a map.
 */
class KeyIterator extends IteratorAsyncResult {
  KeyIterator(Iterator iterator) {
    super(iterator);
  }
}
