/*
 * Adapts an Iterator to ValueHolder: isPresent advances and caches the next element, so it must
 * precede each getValue.
 */
package GardeZa;

import java.util.Iterator;

class CmsBuilder implements ValueHolder {
  private Iterator iterator = null;
  private Object current = null;

  CmsBuilder(Iterator anIterator) {
    iterator = anIterator;
  }

  public boolean isPresent() {
    if (!iterator.hasNext()) {
      return false;
    }
    current = iterator.next();
    return true;
  }

  public Object getValue() {
    return current;
  }
}
