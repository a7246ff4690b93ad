package GardeZa;

import java.util.Hashtable;

/**
 * Helpers for the static lookup tables that classes fill once.
 */
class TableUtil {

  /**
   * Enters the value under the key; a later entry under the same key replaces the earlier one.
   */
  static void put(Hashtable table, String key, Object value) {
    table.put(key, value);
  }
}
