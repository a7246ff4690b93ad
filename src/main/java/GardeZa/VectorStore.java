package GardeZa;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * The attribute store of a vector based item: each attribute name maps to the Vector of its
 * values, in the order they were written. Names are kept normalized unless the store is case
 * sensitive. The item's value list (its namespace prefixes) is kept beside the attributes.
 */
public class VectorStore
{
  private boolean caseSensitive;
  private HashMap attributeMap = new HashMap();
  private Vector values = new Vector();

  public VectorStore(boolean caseSensitive)
  {
    this.caseSensitive = caseSensitive;
  }

  /**
   * A store with the same case flag, its own copy of each value list, and a copy of the value
   * list. Null gives null.
   */
  @SuppressWarnings("unchecked")
  public static VectorStore copyOf(VectorStore v)
  {
    if (v == null)
      return null;
    VectorStore copy = new VectorStore(v.caseSensitive);
    copy.mergeFrom(v);
    copy.values.addAll(v.values);
    return copy;
  }

  /**
   * @return true if attribute names are looked up case-sensitively.
   */
  public boolean isEnabled()
  {
    return caseSensitive;
  }

  /**
   * A store that holds attributes cannot be changed from case-sensitive to case-insensitive,
   * since the names already stored were not normalized.
   */
  public void setEnabled(boolean caseSensitive) throws ApiException2
  {
    if (!caseSensitive && attributeMap.size() > 0)
      throw new ApiException2("RSBItem", "An item that already has attributes cannot be changed from case-sensitive to case-insensitive.");
    this.caseSensitive = caseSensitive;
  }

  public HashMap getAttributeMap()
  {
    return attributeMap;
  }

  /**
   * The map is used as given, not copied.
   */
  public void setAttributeMap(HashMap attributeMap)
  {
    this.attributeMap = attributeMap;
  }

  public Vector getValues()
  {
    return values;
  }

  public void setValues(Vector values)
  {
    this.values = values;
  }

  private String keyOf(String name)
  {
    return caseSensitive ? name : StringUtil3.normalizeCase(name);
  }

  /**
   * The live list of values of the attribute, or null when there is none. A name without a
   * namespace prefix is also looked up under each prefix of the value list, the first hit
   * winning.
   */
  public Vector findValues(String name)
  {
    if (name == null)
      return null;
    String key = keyOf(name);
    Vector found = (Vector) attributeMap.get(key);
    if (found == null && key.indexOf(':') == -1)
    {
      for (int i = 0; i < values.size() && found == null; i++)
        found = (Vector) attributeMap.get(keyOf(values.elementAt(i) + ":" + key));
    }
    return found;
  }

  /**
   * Sets the attribute to the one value, as the hash based item does. "name#" adds the value
   * after the ones the attribute has, and "name#n" sets its n-th value (1-based), the forms in
   * which the callers write lists ("colname#") and indexed values ("col1#1").
   */
  @SuppressWarnings("unchecked")
  public void setValue(String name, String value)
  {
    int hash = name.lastIndexOf('#');
    if (hash == -1)
    {
      setAttribute(name, value);
      return;
    }
    String key = keyOf(name.substring(0, hash));
    Vector list = (Vector) attributeMap.get(key);
    if (list == null)
    {
      list = new Vector();
      attributeMap.put(key, list);
    }
    String pos = name.substring(hash + 1);
    int index = pos.length() == 0 ? list.size() : Integer.parseInt(pos) - 1;
    while (list.size() <= index)
      list.add(null);
    list.set(index, value);
  }

  /**
   * Adds the value as setValue does; with onlyIfExists an attribute not yet present is left
   * out and false returned.
   */
  public boolean storeValue(String name, String value, boolean onlyIfExists)
  {
    int hash = name.lastIndexOf('#');
    if (onlyIfExists && findValues(hash == -1 ? name : name.substring(0, hash)) == null)
      return false;
    setValue(name, value);
    return true;
  }

  /**
   * Replaces the values of the attribute with the one value; a null value removes the attribute.
   */
  @SuppressWarnings("unchecked")
  public void setAttribute(String name, String value)
  {
    if (value == null)
    {
      attributeMap.remove(keyOf(name));
      return;
    }
    Vector list = new Vector();
    list.add(value);
    attributeMap.put(keyOf(name), list);
  }

  /**
   * Replaces the values of the attribute with the list, which is used as given.
   */
  public void setValuesFor(String name, Vector list)
  {
    attributeMap.put(keyOf(name), list);
  }

  /**
   * Keeps only the attributes named in the list; a null list keeps all.
   */
  public void setFilterItems(Vector names)
  {
    if (names == null)
      return;
    Vector keys = new Vector();
    for (int i = 0; i < names.size(); i++)
      keys.add(keyOf((String) names.elementAt(i)));
    attributeMap.keySet().retainAll(keys);
  }

  /**
   * Takes the other store's attributes, each with its own copy of the values; an attribute
   * present in both gets the other's values.
   */
  @SuppressWarnings("unchecked")
  public void mergeFrom(VectorStore other)
  {
    if (other == null)
      return;
    Iterator it = other.attributeMap.keySet().iterator();
    while (it.hasNext())
    {
      String key = (String) it.next();
      Vector list = (Vector) other.attributeMap.get(key);
      attributeMap.put(keyOf(key), list == null ? null : new Vector(list));
    }
  }

  /**
   * Adds to results, with value "", each attribute name that the parsed name matches, the way
   * ItemRecord.collectMatching matches its names.
   */
  @SuppressWarnings("unchecked")
  public void collectAttributes(ErrorResponse match, HashMap results, boolean checkChildren)
  {
    HashMap index = new HashMap();
    Iterator it = attributeMap.keySet().iterator();
    while (it.hasNext())
      index.put(it.next(), Integer.valueOf(index.size()));
    new ItemRecord(caseSensitive, index, new Vector(), values).collectMatching(match, results, checkChildren);
  }

  @Override
  public String toString()
  {
    StringBuffer b = new StringBuffer();
    Iterator it = attributeMap.keySet().iterator();
    while (it.hasNext())
    {
      Object key = it.next();
      b.append(key).append("=").append(attributeMap.get(key)).append("\r\n");
    }
    return b.toString();
  }
}
