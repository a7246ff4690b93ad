package GardeZa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The rows of a join kept by their row index; the first row given for an index is kept and
 * later ones are dropped.
 */
public class NestedIntMap extends HashMap<Integer, NodeList2> {

  public void addEntry(int id, NodeList2 row) {
    if (!containsKey(id)) {
      put(id, row);
    }
  }

  public List<NodeList2> getAllEntries() {
    // Entries come out in hash order, not by row index.
    return new ArrayList<NodeList2>(values());
  }
}
