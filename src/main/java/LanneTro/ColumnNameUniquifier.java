package LanneTro;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Gives a column a name that fits the maximum column name size and differs from the names already
 * given to columns of the same table.
 */
class ColumnNameUniquifier {

  /**
   * usedNames maps "<table name>[<column>]" to the name given to that column; only the names given
   * to columns of the same table are avoided.
   */
  public static String uniquify(Hashtable usedNames, SqlIdentifier table, String columnName, int maxLength, boolean removeVowels)
      throws FunctionException {
    String prefix = table.getName() + "[";
    ArrayList<String> names = new ArrayList<String>();
    for (Enumeration keys = usedNames.keys(); keys.hasMoreElements();) {
      String key = (String) keys.nextElement();
      if (key.startsWith(prefix)) {
        names.add((String) usedNames.get(key));
      }
    }
    return ColumnNameTranslator.uniqueName(names, columnName, maxLength, !removeVowels);
  }
}
