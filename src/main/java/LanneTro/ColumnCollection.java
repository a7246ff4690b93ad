/*
 * Holds an ordered list of items whose keys come from subclasses. Callers can sort it with the
 * subclass's compare, narrow it in place with string filters, append items from other collections,
 * and look items up by position or by key. Key lookups go through a case-insensitive map of key to
 * position that is built only when needed. Every method that changes or reorders the list drops
 * that map, and the next lookup rebuilds it from the current order.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public abstract class ColumnCollection<T> implements Comparator<T> {

  public static final int OP_NONE = 0;
  public static final int OP_EQUALS = 1;
  public static final int OP_STARTS_WITH = 2;
  public static final int OP_ENDS_WITH = 3;
  public static final int OP_CONTAINS = 4;
  public static final int OP_LIKE = 5;

  protected List<T> items;
  /**
   * Maps each upper-cased non-empty key to its position in items; null means it must be rebuilt
   * before the next lookup.
   */
  private Hashtable<String, Integer> indexByName;

  //#region constructor
  
  protected ColumnCollection(T[] items)  {
    // The array's elements are added one by one to a new list, so later filtering or adding leaves
    // the caller's array as it was.
    this.items = new ArrayList<T>();
    for (T item : items)
      this.items.add(item);
  }
  
  protected ColumnCollection(T item)  {
      this.items = new ArrayList<T>();
      this.items.add(item);
  }
  
  //#endregion

  //#region public methods

  public int size()
  {
    return items.size();
  }

  public void sort() throws FunctionException
  {
    // Sorting reorders items, so any index built earlier is cleared to drop the old positions.
    Collections.sort(items, this);
    invalidateIndex();
  }


  public void filter(int operator, String value)
  {
    filter(operator, value, null);
  }

  /**
   * Keeps only the items whose key passes the operator test, then replaces items with the kept
   * list. The value is lower-cased once. Each key comes from getKey, or from getKeyFor when a
   * column is named, and is then passed through StringUtil.normalize. Items with a null key are
   * always dropped. Any operator outside 1 to 5, OP_NONE included, defers to matches, which keeps
   * every item unless a subclass overrides it.
   */
  public void filter(int operator, String value, String columnName)
  {
    if (value == null)
    {
      value = "";
    }
    value = value.toLowerCase();
    List<T> newItems = new ArrayList<T>();
    for (T i : items)
    {
      String key;
      // The base getKeyFor returns null, so filtering by a column name on a subclass that does not
      // override it drops every item.
      if (columnName == null)
      {
        key = getKey(i);
      }
      else
      {
        key = getKeyFor(i, columnName);
      }
      if (key == null)
      {
        continue;
      }
      key = StringUtil.normalize(key);
      boolean brx;
      switch (operator)
      {
        // For example, value "AbC" becomes "abc", and a normalized key "ABC" is kept here because
        // this test ignores case; the starts, ends and contains tests compare the strings as they
        // are.
        case OP_EQUALS:
          brx = key.equalsIgnoreCase(value);
          break;
        case OP_STARTS_WITH:
          brx = key.startsWith(value);
          break;
        case OP_ENDS_WITH:
          brx = key.endsWith(value);
          break;
        case OP_CONTAINS:
          brx = key.contains(value);
          break;
        case OP_LIKE:
          brx = StringUtil.matchesLike(value, key);
          break;
        default:
          brx = matches(i, operator, value, columnName);
          break;
      }
      if (brx)
      {
        newItems.add(i);
      }
    }
    items = newItems;
    //invalidate the index, since items changed...
    invalidateIndex();
  }

  @Override
  public abstract int compare(T o1, T o2);

  public void addAll(ColumnCollection<T> col) throws FunctionException
  {
    addMatching(col, null);
  }
  /**
   * With a key, this copies at most the one item of col indexed under that key, matched ignoring
   * case; with null, it appends all of col's items in their order. The containsKey check means a
   * missing key adds nothing instead of throwing.
   */
  public void addMatching(ColumnCollection<T> col, String keyToMatch) throws FunctionException
  {
    if (keyToMatch != null)
    {
      if (col.containsKey(keyToMatch))
      {
        items.add(col.getByName(keyToMatch));
        indexByName = null;
      }
    }
    else
    {
      items.addAll(col.items);
      indexByName = null;
    }
  }
  public void addItemAt(ColumnCollection<T> col, int index) throws FunctionException
  {
    items.add(col.get(index));
    indexByName = null;
  }
  /**
   * add and remove reset indexByName, so later lookups by name rebuild it.
   */
  public void add(T item)
  {
    items.add(item);
    indexByName = null;
  }
  public void remove(T item)
  {
    items.remove(item);
    indexByName = null;
  }

  public String getExtraInfo(int index, String key) throws FunctionException
  {
    throw Messages2.create("ColumnCollection", "ExtraInfo is not implemented on ColumnCollection");
  }
  public String getExtraInfoByName(String key, String propertyName) throws FunctionException
  {
    throw Messages2.create("ColumnCollection", "ExtraInfo is not implemented on ColumnCollection");
  }
  public String[] getExtraInfoList(int index, String propertyName) throws FunctionException
  {
    throw Messages2.create("ColumnCollection", "ExtraInfo is not implemented on ColumnCollection");
  }
  public String[] getExtraInfoNames(String key) throws FunctionException
  {
    throw Messages2.create("ColumnCollection", "ExtraInfo is not implemented on ColumnCollection");
  }

  /**
   * Any failure while building the index or looking up the key is reported as false instead of
   * being thrown.
   */
  public boolean containsKey(String key) {
    try {
      buildIndex();
      key = (key == null) ? "" : key.toUpperCase();
      return indexByName.containsKey(key);
    }
    catch (Exception ex) {
      return false;
    }
  }

  public void invalidateIndex()
  {
    indexByName = null;
  }

  /**
   * A null key is looked up as the empty string, which buildIndex never stores, so it always ends
   * in the key-not-found exception.
   */
  public int indexOf(String key) throws FunctionException
  {
    buildIndex();
    String upperKey = (key == null) ? "" : key.toUpperCase();
    if (indexByName.containsKey(upperKey)){
        return indexByName.get(upperKey);
    }
    // throwKeyNotFound always throws, so the -1 after it is never returned.
    throwKeyNotFound(key);
    return -1;
  }
  public boolean isEmpty()
  {
    return (items == null) || (items.size() <= 0);
  }
  public T get(int index) throws FunctionException {
    // Valid positions run from 0 to size() - 1; anything else, e.g. 3 on a list of three, throws
    // through throwIndexOutOfRange.
    if ((index > -1) && (index < items.size())) {
      return items.get(index);
    }
    throwIndexOutOfRange(index);
    return null;
  }
  List<T> getItems() {
    return items;
  }
    //#endregion

  //#region protected methods
  protected void throwIndexOutOfRange(int index) throws FunctionException {
    throw Messages2.create("Collection", "The {0} {1} out of range", "index", index);
  }
  protected void throwKeyNotFound(String key) throws FunctionException {
    throw Messages2.create("Collection", "The key [{0}] does not exist.", key);
  }
  protected abstract String getKey(T value);
  protected String getKeyFor(T value, String propertyName)
  {
    return null;
  }
  protected T getByName(String key) throws FunctionException {
    buildIndex();
    String upperKey = (key == null) ? "" : key.toUpperCase();
    if (indexByName.containsKey(upperKey)){
      int index = indexByName.get(upperKey);
      return items.get(index);
    }
    throwKeyNotFound(key);
    return null;
  }
  
  /**
   * Non-null keys are ordered ignoring case by lower-casing both before compareTo.
   */
  protected int compareKeys(String a, String b) {
    a = (a==null)?null:a.toLowerCase();
    b = (b==null)?null:b.toLowerCase();
    if (a != null) {
      if (b == null)
        return 0;
      return a.compareTo(b);
    }
    if (b == null)
      return 0;
    return -1;
  }

  protected boolean matches(T o, int operator, String value, String columnName)
  {
    return true;
  }
  //#endregion

  //#region private methods
  private void buildIndex() throws FunctionException {
    // Built only when missing. Each non-empty key is upper-cased and mapped to its position. A
    // later item with the same key overwrites the earlier entry, so lookups find the last one.
    // Items with a null or empty key get no entry but still advance the position count.
    if (indexByName == null) {
      indexByName = new Hashtable<String, Integer>();
      int index = -1;
      String key;
      for (T value : items) {
        index++;
        key = getKey(value);
        if (!StringUtil.isNullOrEmpty(key)) {
          key = key.toUpperCase();
          indexByName.put(key, index);
        }
      }
    }
  }
  //#endregion
}
