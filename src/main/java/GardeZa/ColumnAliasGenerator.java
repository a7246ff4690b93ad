package GardeZa;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Gives a column of a cached table a name that fits the maximum column name size, the way the
 * cache column mapper names them.
 */
class ColumnAliasGenerator {

  /**
   * issued maps "<table full name>[<column>]", lower case, to the name given to that column; only
   * the names given to columns of the same table are avoided.
   */
  public static String generate(Hashtable issued, TableRef table, String columnName, int maxLength, boolean removeVowels)
      throws ApiException2 {
    String prefix = StringUtil.normalizeKey(table.getFullName() + "[");
    ArrayList<String> usedNames = new ArrayList<String>();
    for (Enumeration keys = issued.keys(); keys.hasMoreElements();) {
      String key = (String) keys.nextElement();
      if (key.startsWith(prefix)) {
        usedNames.add((String) issued.get(key));
      }
    }
    return CacheColumnNameMapper.uniqueName(usedNames, columnName, maxLength, !removeVowels);
  }
}
