/*
 * Builds copies of hashtables with lowercased keys, and adds two statement helpers. One creates a
 * new statement that optionally carries a source statement's filters; the other reports whether a
 * statement holds rows.
 */
package GardeZa;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class HashtableKeys
{
  /**
   * Converts the keys of a <code>Hashtable</code> to lowercase.
   */
  public static Hashtable<String, Object> lowerKeys(Hashtable<String, Object> ht)
  {
    // Values are put by reference, not copied. Keys that differ only in case, such as "Id" and
    // "ID", collide, and the one enumerated last wins; toLowerCase uses the default locale.
    Hashtable<String, Object> outHt = new Hashtable<String, Object>();
    Enumeration<String> e = ht.keys();
    while (e.hasMoreElements())
    {
      String key = e.nextElement();
      outHt.put(key.toLowerCase(), ht.get(key));
    }
    return outHt;
  }

  /**
   * Converts the keys of a <code>Hashtable</code> to lowercase.
   */
  public static Hashtable<String, StringBuilder> lowerKeysBuilders(Hashtable<String, StringBuilder> ht)
  {
    Hashtable<String, StringBuilder> outHt = new Hashtable<String, StringBuilder>();
    Enumeration<String> e = ht.keys();
    while (e.hasMoreElements())
    {
      String key = e.nextElement();
      outHt.put(key.toLowerCase(), ht.get(key));
    }
    return outHt;
  }

  /**
   * Converts the keys of a <code>Hashtable</code> to lowercase.
   */
  public static Hashtable<String, Vector<String>> lowerKeysVectors(Hashtable<String, Vector<String>> ht)
  {
    Hashtable<String, Vector<String>> outHt = new Hashtable<String, Vector<String>>();
    Enumeration<String> e = ht.keys();
    while (e.hasMoreElements())
    {
      String key = e.nextElement();
      outHt.put(key.toLowerCase(), ht.get(key));
    }
    return outHt;
  }

  public static ConnectionSettings4 acquireStatement(TableAccessor api, ConnectionSettings4 srcStatement, boolean useFilters) throws ApiException2
  {
    // srcStatement is read only when useFilters is true, so it may be null otherwise.
    HashMap<String, String> srcFilters = useFilters ? srcStatement.getFilters() : null;
    ConnectionSettings4 destStatement = api.newStatement();
    if (useFilters)
    {
      destStatement.setFiltersEnabled(true);
      destStatement.setFilters(srcFilters);
    }
    return destStatement;
  }

  public static boolean hasRows(ConnectionSettings4 statement, boolean hasList) throws ApiException2
  {
    boolean retval = false;
    // hasList selects which storage is checked, the row list's size or the row array's length;
    // either must hold at least one row for true.
    if (hasList)
    {
      if (statement.getRowList().size() > 0)
        retval = true;
    }
    else
    {
      if (statement.getRowArray().length > 0)
        retval = true;

    }
    return retval;
  }
}
