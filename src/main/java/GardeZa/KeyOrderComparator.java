/*
 * Holds every key of the given map in the inherited item list and orders keys by the Integer each
 * maps to, so sorting lists them by ascending mapped number.
 */
package GardeZa;

import java.util.HashMap;
import java.util.Iterator;

class KeyOrderComparator
extends SortableList<String> {

  HashMap indexMap = null;

  public KeyOrderComparator(HashMap indexMap) {
    super(new String[0]);
    Iterator keyIterator = indexMap.keySet().iterator();
    while (keyIterator.hasNext()) {
      this.items.add( (String) keyIterator.next());
    }
    this.indexMap = indexMap;
  }

  @Override
  public int compare(String key1, String key2) {
    // Each compared key must map to an Integer; a key absent from indexMap unboxes null and
    // throws.
    int index1 = ( (Integer) indexMap.get(key1)).intValue();
    int index2 = ( (Integer) indexMap.get(key2)).intValue();
    if (index1 > index2) {
      return 1;
    }
    else if (index1 < index2) {
      return - 1;
    }
    else {
      return 0;
    }
  }

  @Override
  protected String nameOf(String element) {
    return null;
  }
}
