package GardeZa;

import java.util.HashMap;
import java.util.Vector;

/**
 * A set of named values, some with several values each. In indexed mode the names map to
 * positions in one list of values (see setAllValues and setRawValues).
 */
public interface ConnectionSettings4 {

	public String getItemValue(String name);

	public void putValue(String name, String value) throws ApiException2;

	public void setValue(String name, String value) throws ApiException2;

	public void setValues(String name, Vector values) throws ApiException2;

	public void addValue(String name, String value) throws ApiException2;

	public void copyFrom(ConnectionSettings4 value) throws ApiException2;

	public default void add(ConnectionSettings4 value) throws ApiException2 { copyFrom(value); }

	public int getCount(String name) throws ApiException2;

	public String getValue(String name) throws ApiException2;

	/**
	 * @param index the zero-based index of the value
	 */
	public String getValueAt(String name, int index) throws ApiException2;

	public String getNameAt(int index) throws ApiException2;

	public String getValueIndexed(int nameIndex, int valueIndex) throws ApiException2;

	public int countValues(String name) throws ApiException2;

	public int getSizeAt(int index) throws ApiException2;

	public void setValue(String name, String value, int index) throws ApiException2;

	public void setValueByIndex(int index, String value) throws ApiException2;

	public void setValueIndexed(int nameIndex, String value, int valueIndex) throws ApiException2;

	public String[] getNames();

	public String[] getNamesWithPrefix(String prefix);

	public void remove(String name) throws ApiException2;

	public void setSealed(boolean value);

	public boolean isMultiValued();

	/**
	 * True switches to indexed mode, where the names map to positions in one list of values.
	 */
	public void setIndexed(boolean indexed);

	/**
	 * The map of names to positions in the list of values.
	 */
	public HashMap getAllValues() throws ApiException2;

	public void setAllValues(HashMap indexes) throws ApiException2;

	public Vector getRawValues() throws ApiException2;

	public void setRawValues(Vector values) throws ApiException2;

	public default String getString(String name) throws ApiException2 { return getValue(name); }

	public default String get(String name) throws ApiException2 { return getValue(name); }

	public default String getSetting(String name) throws ApiException2 { return getValue(name); }

	public default String getProperty(String name) throws ApiException2 { return getValue(name); }

	public default String getAttribute(String name) throws ApiException2 { return getValue(name); }

	public default String valueByName(String name) throws ApiException2 { return getValue(name); }

	public default void put(String name, String value) throws ApiException2 { setValue(name, value); }

	public default void set(String name, String value) throws ApiException2 { setValue(name, value); }

	public default void setEntry(String name, String value) throws ApiException2 { setValue(name, value); }

	public default void setAttribute(String name, String value) throws ApiException2 { setValue(name, value); }

	public default void putValues(String name, Vector values) throws ApiException2 { setValues(name, values); }

	public default String getStringAt(String name, int index) throws ApiException2 { return getValueAt(name, index); }

	public default int getValueCount(String name) throws ApiException2 { return countValues(name); }

	public default String[] getKeys() { return getNames(); }

	/**
	 * The names matching a pattern that ends in '*', such as "set:*"; the part before the '*' is
	 * the prefix.
	 */
	public default String[] getMatchingNames(String pattern) { return getNamesWithPrefix(pattern.endsWith("*") ? pattern.substring(0, pattern.length() - 1) : pattern); }

	public default String[] getAttributeNames() { return getNames(); }

	public default String[] keys() { return getNames(); }

	public default String[] listMatches(String pattern) { return getMatchingNames(pattern); }

	public default String[] findNames(String pattern) { return getMatchingNames(pattern); }

	/**
	 * Sets here every name of the other item with all its values; names only this item has keep
	 * their values.
	 */
	public default void merge(ConnectionSettings4 other) throws ApiException2 {
		String[] names = other.getNames();
		for (int i = 0; i < names.length; i++) {
			Vector values = new Vector();
			int count = other.countValues(names[i]);
			for (int j = 0; j < count; j++) {
				values.add(other.getValueAt(names[i], j));
			}
			setValues(names[i], values);
		}
	}

	public default void setColumnIndexes(HashMap indexes) throws ApiException2 { setAllValues(indexes); }

	public default void setColumnMap(HashMap indexes) throws ApiException2 { setAllValues(indexes); }

	public default void setHeaderMap(HashMap indexes) throws ApiException2 { setAllValues(indexes); }

	public default void setValues(Vector values) throws ApiException2 { setRawValues(values); }

	public default void setRowValues(Vector values) throws ApiException2 { setRawValues(values); }

	public default void setRowMode(boolean indexed) { setIndexed(indexed); }

	public default void setHeaderRow(boolean indexed) { setIndexed(indexed); }

	public default void setEnabled(boolean indexed) { setIndexed(indexed); }

	public default void setNew(boolean indexed) { setIndexed(indexed); }

	/**
	 * The map of names to positions, as a statement carries it over to another (see HashtableKeys).
	 */
	public default HashMap<String, String> getFilters() throws ApiException2 { return getAllValues(); }

	public default void setFiltersEnabled(boolean indexed) { setIndexed(indexed); }

	public default void setFilters(HashMap<String, String> indexes) throws ApiException2 { setAllValues(indexes); }

	public default Vector getRowList() throws ApiException2 { return getRawValues(); }

	public default String[] getRowArray() { return getNames(); }
}
