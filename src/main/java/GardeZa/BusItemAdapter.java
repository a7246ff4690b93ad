package GardeZa;

import java.util.HashMap;
import java.util.Vector;

/**
 * Adapts an RsbItem to ConnectionSettings4. Every mutator checks writable first and throws
 * ItemReadOnlyException when it is false.
 */
public class BusItemAdapter implements ConnectionSettings4

{

	private String prefix = null;

	private RsbItem item
	;

	private boolean writable = false;

	/**
	 * When true, reads pass the flag to the item so that default values are included.
	 */
	private boolean useDefaults = true;

	public BusItemAdapter(RsbItem i)
	{
		item
		= i;
	}

	public BusItemAdapter(RsbItem i, boolean w)
	{
		item
		= i;
		writable = w;
	}

	public void setUseDefaults(boolean b) {
		useDefaults = b;
	}

	/**
	 * Returns a property identified by its name.
	 * @param value The name of the property.
	 * @return The value of the corresponding property.
	 */
	@Override
		public String getItemValue(String value) {
		return item
		.getProperty(value);
	}

	/**
	 * Sets a property and its value.
	 * @param key The name of the property.
	 * @param value The value to set to the property.
	 * @throws ItemReadOnlyException If this item was not opened for write operations. Use {@link #setWritable(boolean)} to
	 * make the item writable.
	 * @throws ApiException2 If any other error occurs while writing to the underlying item.
	 */
	@Override
	public void putValue(String key, String value) throws ApiException2 {
		if (writable) {
			// The prefix is added only to names without ':', so names that already carry a
			// namespace are kept as given.
			if (prefix != null && key.indexOf(':') == -1)
				key = prefix + ':' + key;
			item
			.putValue(key, value);
		} else throw new ItemReadOnlyException();
	}

	@Override
	public void setValue(String key, String value) throws ApiException2 {
		if (writable) {
			if (prefix != null && key.indexOf(':') == -1)
				key = prefix + ':' + key;
			item
			.setValue(key, value);
		} else {
			throw new ItemReadOnlyException();
		}
	}

	/**
	 * Sets one or more values of a property.
	 * @param name The name of the property.
	 * @param v A vector of values to set to the property.
	 * @throws ItemReadOnlyException If this item was not opened for write operations. Use {@link #setWritable(boolean)} to
	 * make the item writable.
	 * @throws ApiException2 If any other error occurs while writing to the underlying item.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void setValues(String name, Vector v) throws ApiException2 {
		if (writable) {
			if (prefix != null && name.indexOf(":") == -1)
				name = prefix + ':' + name;
			item
			.setValues(name, v);
		} else throw new ItemReadOnlyException();
	}

	/**
	 * Adds a value to a property. No prefix is applied to the name.
	 * @param key The name of the property.
	 * @param value The value to add to the property.
	 * @throws ItemReadOnlyException If this item was not opened for write operations. Use {@link #setWritable(boolean)} to
	 * make the item writable.
	 * @throws ApiException2 If any other error occurs while writing to the underlying item.
	 */
	@Override
	public void addValue(String key, String value) throws ApiException2 {
		// Unlike putValue, setValue and setValues, this method never applies the prefix.
		if (writable) {
			item
			.addValue(key, value);
		} else throw new ItemReadOnlyException();
	}

	/**
	 * Copies all the contents of the item to this one.
	 * @throws ItemReadOnlyException If this item was not opened for write operations. Use {@link #setWritable(boolean)} to
	 * make the item writable.
	 * @throws ApiException2 If any other error occurs while writing to the underlying item.
	 */
	@Override
	public void copyFrom(ConnectionSettings4  value) throws ApiException2 {
		BusItemAdapter other = null;
		// Make sure it's a BUS item
		if (writable) {
			if (value instanceof BusItemAdapter) {
				other = (BusItemAdapter) value;
				// Both items must use the same storage kind, hash-based or not; otherwise a
				// ApiException2 is thrown.
				if (other.getBus().isHashBased() == item.isHashBased()) {
					if (other.getBus().isHashBased()) {
						// The key map and value list are passed by reference to the other item's
						// objects, not copied element by element.
						item
						.setKeyIndexMap(((BusItemAdapter) value).getBus().getKeyIndexMap());
						item
						.setValueList(((BusItemAdapter) value).getBus().getValueList());
						Vector children = item
								.getChildList();
						Vector otherChildren = ((BusItemAdapter) value).getBus().getChildList();
						// Skipping the case where both lists are the same object stops the loop
						// from appending to the list it reads, which would never end.
						if (children != otherChildren) {
							for (int i = 0; i < otherChildren.size(); i++) {
								children.add((RsbItem) otherChildren.elementAt(i));
							}
						}
					} else {
						item
						.mergeFrom(other.getBus(), true);
					}
				}
				else
					throw new ApiException2("rsb:item", "You can only copy from similar items.");
			}
			else
				throw new ApiException2("rsb:item", "The item specified to copy the values from is not an RSSBus item.");
		}
		else
			throw new ItemReadOnlyException();
	}

	/**
	 * Returns the number of times the given property is set.
	 * @param value The name of the property to check (i.e. "col1").
	 * @return The number of times the property is set.
	 * @throws ApiException2 If any error occurs while accessing the underlying item.
	 */
	@Override
	public int getCount(String value) throws ApiException2 {
		return item
		.getCount(value);
	}

	/**
	 * Returns the value of a property.
	 * @param value The name of the property to retrieve (i.e. "col1").
	 * @return The value of the property.
	 * @throws ApiException2 If any error occurs while accessing the underlying item.
	 */
	@Override
	public String getValue(String value) throws ApiException2 {
		return item
		.getValue(value, useDefaults);
	}

	/**
	 * Returns the index-th value of a property, if the property has more than one value.
	 * @param value The name of the property to retrieve (i.e. "col1").
	 * @param index An integer representing the index-th property value to retrieve.
	 * @return The value of the property.
	 * @throws ApiException2 If the given index is invalid or any error occurs while accessing the underlying item.
	 */
	@Override
	public String getValueAt(String value, int index) throws ApiException2 {
		// Callers use zero-based indexes, but the item counts from 1.
		return item
		.getValueAt(value, useDefaults, index + 1);
	}

	/**
	 * Gets the name of the property at the given index. This method is used to enumerate
	 * all properties.
	 * @param index An integer representing the index of the property to retrieve the name.
	 * @return The name of the property.
	 * @throws ApiException2 If the given index is invalid or any error occurs while accessing the underlying item.
	 */
	@Override
	public String getNameAt(int index) throws ApiException2 {
		return item
		.getNameAt(index);
	}

	/**
	 * Gets the value of the index-th entry of a key-value pair at the specific location.
	 * @param idx1 An integer representing the index of the key.
	 * @param idx2 An integer representing the index of the value within that key.
	 * @return The value of the property.
	 * @throws ApiException2 If any of the given indexes are invalid or any other error occurs while accessing the underlying item.
	 */
	@Override
	public String getValueIndexed(int idx1, int idx2) throws ApiException2 {
		return item
		.getValueIndexed(idx1, idx2);
	}

	/**
	 * Gets the number of values in the given property.
	 * @param value The name of the property to enumerate (i.e. "col1").
	 * @return An integer representing the property count.
	 * @throws ApiException2 If any error occurs while accessing the underlying item.
	 */
	@Override
	public int countValues(String value) throws ApiException2 {
		return item
		.countValues(value, useDefaults);
	}

	@Override
	public int getSizeAt(int value) throws ApiException2 {
		return item
		.getSizeAt(value);
	}

	/**
	 * Sets a value at the given index of a property.
	 * @param value The name of the property (i.e. "col1").
	 * @param key The value to set.
	 * @param idx A zero-based index of the value.
	 * @throws ApiException2 If any error occurs while accessing the underlying item.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void setValue(String value, String key, int idx) throws ApiException2 {
		if (writable) {
			if (prefix != null && value.indexOf(':') == -1) {
				value = prefix + ":" + value;
			}
			// A non-hash item stores multiple values as "name#n" keys with n starting at 1.
			// Example: index 0 of "col1" is stored as "col1#1".
			if (item
					.isHashBased())
				item
				.setValueAt(value, key, idx);
			else
				item
				.putValue(value + '#' + (idx + 1), key);
		} else {
			throw new ItemReadOnlyException();
		}
	}

	public void setValueAt(String name, String value, int idx) throws ApiException2 { setValue(name, value, idx); }

	/**
	 * Sets an entry at the given index in the name-value table.
	 * @param idx A zero base index value identifying which entry to set.
	 * @param value The value to set.
	 * @throws ApiException2 If any error occurs while accessing the underlying item.
	 */
	@Override
	public void setValueByIndex(int idx, String value) throws ApiException2 {
		if (writable) {
			item
			.setValueByIndex(idx, value);
		} else throw new ItemReadOnlyException();
	}

	/**
	 * Sets the value of the index-th entry of a key-value pair at the specific location
	 * @param idx1 An integer representing the index of the key
	 * @param value The value of the key
	 * @param idx2 An integer representing the index of the value within that key
	 * @throws ApiException2 If any of the given indexes are invalid or any other error occurs while accessing the underlying item.
	 */
	@Override
	public void setValueIndexed(int idx1, String value, int idx2) throws ApiException2 {
		if (writable) {
			item
			.setValueIndexed(idx1, value, idx2);
		} else throw new ItemReadOnlyException();
	}

	/**
	 * Returns an array of all property names.
	 * @return An array of all property names.
	 */
	@Override
	public String[] getNames() {
		return getNamesWithPrefix(null);
	}

	/**
	 * Returns an array of all property names with the given prefix.
	 * @param value The prefix to match name properties in the name-value table.
	 * @return An array of all property names that start with the given prefix.
	 */
	@Override
	public String[] getNamesWithPrefix(String value) {
		Vector names = item
				.getNames(value, useDefaults);
		String[] result = new String[names.size()];
		for (int i = 0; i < names.size(); i++)
			result[i] = (String) names.elementAt(i);
		return result;
	}

	/**
	 * Removes a property from the name-value table.
	 * If <code>value</code> is null, all the properties are removed.
	 * @param value The name of the property to remove (i.e. "col1").
	 * @throws ApiException2 If any error occurs while accessing the underlying item.
	 */
	@Override
	public void remove(String value) throws ApiException2 {
		if (writable)
			item
			.remove(value);
		else
			throw new ItemReadOnlyException();
	}

	/**
	 * Removes all properties of the item.
	 * @throws ApiException2 If an error occurs while accessing the underlying item.
	 */
	public void clear() throws ApiException2 {
		// A null name removes every property; see remove.
		remove((String) null);
	}

	/**
	 * Returns the underlying item.
	 */
	public RsbItem getBus() {
		return item
		;
	}

	public void setBus(RsbItem value) {
		this.item
		= value;
	}

	/**
	 * Returns a boolean value indicating whether settings can be modified.
	 * @return Returns true if this item was opened as writable.
	 */
	public boolean isWritable() {
		return writable;
	}

	public void setWritable(boolean w) {
		writable = w;
	}

	/**
	 * Sets a prefix for this item. The prefix is added to names without ':'
	 * passed to putValue, setValue and setValues. A null value is ignored.
	 * @param value a prefix for all the names of the item.
	 */
	public void setPrefix(String value) {
		// A null prefix is ignored, so once a prefix is set it cannot be cleared through this
		// method.
		if (value != null) {
			prefix = value;
		}
	}

	@Override
	public String toString() {
		String html = "<table>";
		String[] names = getNames();
		for (int i = 0; i < names.length; i++) {
			try {
				int count = countValues(names[i]);
				for (int j = 0; j < count; j++) {
					String label = names[i];
					// The "#n" suffix is shown only for properties with several values, using
					// one-based numbering.
					if (count > 1) label += "#" + (j + 1);
					String value = getValueAt(names[i], j);
					html += "<tr>";
					html += "<td>" + label + "</td>";
					html += "<td>" + value + "</td>";
					html += "</tr>";
				}
			}
			catch (Exception e) {
				// entries that cannot be read are skipped
			}
		}
		html += "</table>";
		return html;
	}

	@Override
	public void setSealed(boolean value)	{
		item
		.setVectorBased(value);
	}

	@Override
	public boolean isMultiValued() {
		return item
		.isHashBased();
	}

	@Override
	public void setIndexed(boolean indexed) {
		item.setVectorBased(indexed);
	}

	/**
	 * Gets all the values of the item into a hash map.
	 * @return Return a HashMap containing the values of the element.
	 * @throws ApiException2 If any error occurs while accessing the underlying item.
	 */
	@Override
	public HashMap getAllValues() throws ApiException2 {
		return item
		.getKeyIndexMap();
	}

	/**
	 * Sets all the values of the item.
	 * @param value The values to set.
	 * @throws ApiException2 If any error occurs while accessing the underlying item.
	 */
	@Override
	public void setAllValues(HashMap value) throws ApiException2 {
		item
		.setKeyIndexMap(value);
	}

	/**
	 * Gets all the raw values of the item.
	 * @return A vector containing all the raw values of the element.
	 * @throws ApiException2 If any error occurs while accessing the underlying item.
	 */
	@Override
	public Vector getRawValues() throws ApiException2 {
		return item
		.getValueList();
	}

	/**
	 * Sets all the raw values of the item.
	 * @param value The raw values to set.
	 * @throws ApiException2 If any error occurs while accessing the underlying item.
	 */
	@Override
	public void setRawValues(Vector value) throws ApiException2 {
		item
		.setValueList(value);
	}
}
