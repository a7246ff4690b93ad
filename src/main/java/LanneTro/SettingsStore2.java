/*
 * Declares a store of named string properties. Each property can hold several values addressed by
 * index. The store converts to and from HashMap and Vector and keeps a dirty flag. Default methods
 * add aliases that forward to getProperty, setProperty, getPropertyIndexed, getPropertyNames,
 * isDirty and toMap, and build pattern lookups on top of getPropertyNames and GlobMatcher.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public interface SettingsStore2 extends MetadataRow {
  public String getProperty(String propertyName);

  public void setProperty(String propertyName, String value) throws FunctionException;

  public String getStringProperty(String name) throws FunctionException;

  public String getPropertyIndexed(String name, int index) throws FunctionException;

  public int getIntProperty(String name) throws FunctionException;

  public String[] getPropertyNames();

  public String[] getValues(String name);

  public void addProperty(String name, String value) throws FunctionException;

  public void setPropertyAt(String name, String value, int idx) throws FunctionException;

  public void setPropertyByIndex(int at, String value) throws FunctionException;

  public void setPropertyByIndexAt(int at, String value, int propertyIndex) throws FunctionException;

  public void removeProperty(String name) throws FunctionException;


  /**
   * Sets the dirty status of this SettingsStore
   *
   * @param dirty Sets whether this SettingsStore is dirty.
   */
  void setDirty(boolean dirty);

  /**
   * Specifies whether this SettingsStore is dirty.
   *
   * @return Whether this SettingsStore is dirty.
   */
  boolean isDirty();

  HashMap toMap() throws FunctionException;

  void fromMap(HashMap map) throws FunctionException;


  Vector toVector() throws FunctionException;

  void fromVector(Vector settings) throws FunctionException;

  int indexOf(String name) throws FunctionException;

  void putProperty(String key, String value) throws FunctionException;

  void putValues(String name, Vector values) throws FunctionException;

  String getNameAt(int index) throws FunctionException;

  /**
   * getValueAt is overloaded: this form takes numeric property and value indexes, while the
   * default form below takes a property name and a value index.
   */
  String getValueAt(int propertyIndex, int valueIndex) throws FunctionException;

  int lengthAt(int propertyIndex) throws FunctionException;

  /**
   * These aliases add no behavior of their own, so an implementation changes lookup and assignment
   * only in getProperty and setProperty.
   */
  default String getValue(String name) { return getProperty(name); }

  default String get(String name) { return getProperty(name); }

  default void set(String name, String value) throws FunctionException { setProperty(name, value); }

  /**
   * A null array from getValues counts as zero values instead of throwing. Three values give a
   * count of 3.
   */
  default int getCount(String name) {
    String[] values = getValues(name);
    return values == null ? 0 : values.length;
  }

  default int getFieldCount(String name) { return getCount(name); }

  default String getAt(String name, int index) throws FunctionException { return getPropertyIndexed(name, index); }

  /**
   * The name-based overload forwards to getPropertyIndexed, exactly as getAt does.
   */
  default String getValueAt(String name, int index) throws FunctionException { return getPropertyIndexed(name, index); }

  default String[] getKeys() { return getPropertyNames(); }

  // A hash-based item keeps its values by key: the key map is the set of buckets its columns come from.

  default boolean hasBuckets() { return isDirty(); }

  /**
   * Returns toMap unchanged and passes on any FunctionException it throws.
   */
  default HashMap getBuckets() throws FunctionException { return toMap(); }

  default String[] getFieldNames() { return getPropertyNames(); }

  /**
   * Names are tested in the order getPropertyNames returns them and kept in that order. If nothing
   * matches, the result is an empty array, not null.
   */
  default String[] getKeys(String pattern) {
    ArrayList<String> keys = new ArrayList<String>();
    for (String name : getPropertyNames()) {
      if (GlobMatcher.matches(name, pattern)) keys.add(name);
    }
    return keys.toArray(new String[0]);
  }

  default String[] findNames(String pattern) { return getKeys(pattern); }
}
