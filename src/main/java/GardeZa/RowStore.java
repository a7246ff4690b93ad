/*
 * Saves and loads arrays of row hashtables under a name.
 */
package GardeZa;

import java.util.Hashtable;

interface RowStore {

  public void saveRows(String name, Hashtable[] rows);
  public Hashtable[] loadRows(String name);
}
