package LanneTro;

import java.util.ArrayList;

/**
 * A list of ValuePair2 objects
 *
 */
final class NamedEntryList {

  /**
   * The public ArrayList of ValuePair2 objects
   */
  public final ArrayList<ValuePair2> entries = new ArrayList<>();

  /**
   * This method searches the list for the specified key and returns it
   * if found
   *
   * @param key The key to be searched for
   * @return The <strong>ValuePair2</strong> object found, or <em>null</em>
   */
  public ValuePair2 findByName(String key) {

    for (ValuePair2 p : entries) {

      // Returns the first entry whose source name matches; later duplicates are never found.
      if (StringUtil.areEqual(key, p.source.name) == true) {
        return p;
      }
    }

    return null;
  }

}
