/*
 * Builds a sortable list of connection-property items from a flat string array. Each run of
 * consecutive values becomes one writable item keyed by the property names. Every field can be
 * read by item position or by item name. compare orders items by Category and then Name. nameOf
 * returns an item's Name, or empty if it cannot be read. checkIndex and checkKey each throw
 * ApiException2 with a formatted message.
 */
package GardeZa;

import java.util.ArrayList;

/**
 * A sortable list of items describing the properties of a connection.
 */
public class ParameterInfoList extends SortableList<ConnectionSettings4> {
  /**
   * Property names in the order of one row. Each item takes exactly this many consecutive input
   * values, ten here.
   */
  public static String[] COLUMN_NAMES = {"Name", "ShortDescription", "Type", "Values", "Default", "Category", "Required", "Value", "IsSessionProperty", "PropertyName"};

  /**
   * The argument holds the flat cell values, not headers. It is split into rows using the ten
   * default property names.
   */
  public ParameterInfoList(String[] columnNames) {
    this(columnNames, ParameterInfoList.COLUMN_NAMES);
  }

  protected ParameterInfoList(String[] columnNames, String[] properties) {
    super(new ConnectionSettings4[0]);
    // items is replaced by a new empty ArrayList before populateRows adds rows to it.
    items = new ArrayList<ConnectionSettings4>();
    populateRows(columnNames, properties);
  }

  public void populateRows(String[] columnNames, String[] properties) {
    // Null or empty input on either side leaves the list unchanged, which also keeps the division
    // below from dividing by zero.
    if ((properties == null) || (columnNames == null) || (properties.length == 0) || (columnNames.length == 0)) {
      return;
    }

    // Integer division drops a trailing partial row: 25 values with 10 properties give 2 rows, and
    // the last 5 values are ignored.
    int rows = columnNames.length / properties.length;

    for (int idx = 0; idx < rows; idx++) {
      BusItemAdapter dBin = new BusItemAdapter(new RsbItem());
      dBin.setWritable(true);

      for (int idx2 = 0; idx2 < properties.length; idx2++) {
        try {
          // The value for property idx2 of row idx sits at idx*properties.length+idx2. For
          // example, row 1, property 3 with ten properties reads index 13.
          dBin.putValue(properties[idx2], columnNames[idx * properties.length + idx2]);
        } catch (ApiException2 ex) {
          // dBin was made writable above
        }
      }

      items.add(dBin);
    }
  }

  /**
   * Each accessor pair reads one named field, either from the item at a position (get) or from the
   * item found by key (getByName). Any ApiException2 raised by the lookup propagates to the
   * caller.
   */
  public String getNameByIndex(int idx) throws ApiException2 {
    return get(idx).getValue("Name");
  }

  public String getNameByKey(String key) throws ApiException2 {
    return getByName(key).getValue("Name");
  }

  public String getDescriptionByIndex(int idx) throws ApiException2 {
    return get(idx).getValue("ShortDescription");
  }

  public String getDescriptionByKey(String key) throws ApiException2 {
    return getByName(key).getValue("ShortDescription");
  }

  public String getTypeByIndex(int idx) throws ApiException2 {
    return get(idx).getValue("Type");
  }

  public String getTypeByKey(String key) throws ApiException2 {
    return getByName(key).getValue("Type");
  }

  public String getValuesByIndex(int idx) throws ApiException2 {
    return get(idx).getValue("Values");
  }

  public String getValuesByKey(String key) throws ApiException2 {
    return getByName(key).getValue("Values");
  }

  public String getDefaultByIndex(int idx) throws ApiException2 {
    return get(idx).getValue("Default");
  }

  public String getDefaultByKey(String key) throws ApiException2 {
    return getByName(key).getValue("Default");
  }

  public String getCategoryByIndex(int idx) throws ApiException2 {
    return get(idx).getValue("Category");
  }

  public String getCategoryByKey(String key) throws ApiException2 {
    return getByName(key).getValue("Category");
  }

  public String getRequiredByIndex(int idx) throws ApiException2 {
    return get(idx).getValue("Required");
  }

  public String getRequiredByKey(String key) throws ApiException2 {
    return getByName(key).getValue("Required");
  }

  public String getValueByIndex(int idx) throws ApiException2 {
    return get(idx).getValue("Value");
  }

  public String getValueByKey(String key) throws ApiException2 {
    return getByName(key).getValue("Value");
  }

  public String getSessionPropertyByIndex(int idx) throws ApiException2 {
    return get(idx).getValue("IsSessionProperty");
  }

  public String getSessionPropertyByKey(String key) throws ApiException2 {
    return getByName(key).getValue("IsSessionProperty");
  }

  public String getPropertyNameByIndex(int idx) throws ApiException2 {
    return get(idx).getValue("PropertyName");
  }

  public String getPropertyNameByKey(String key) throws ApiException2 {
    return getByName(key).getValue("PropertyName");
  }

  /**
   * Sorts with the category first and within the category, by the name.
   */
  @Override
  public int compare(ConnectionSettings4 first, ConnectionSettings4 second) {
    // A null on either side compares as equal, so sorting never reads values from a missing item.
    if ((first == null) || (second == null)) {
      return 0;
    }

    String[] compareKeys = {"Category", "Name"};
    int x = 0;

    try {
      for (int idx = 0; idx < compareKeys.length; idx++) {
        // Category decides first, and Name is compared only when the categories are equal. String
        // compareTo is case-sensitive, so "B" sorts before "a".
        x = first.getValue(compareKeys[idx]).compareTo(second.getValue(compareKeys[idx]));

        if (x != 0) {
          return x;
        }
      }
    } catch (ApiException2 ex) {
      // keep the last comparison result
    }

    // If reading a value throws, the last result computed before the failure is returned. That
    // result is 0 when Category itself could not be read.
    return x;
  }

  @Override
  protected String nameOf(ConnectionSettings4 element) {
    // An unreadable Name gives the empty string instead of an exception.
    try {
      return element.getValue("Name");
    } catch (ApiException2 ex) {
      return "";
    }
  }

  @Override
  protected void checkIndex(int idx) throws ApiException2 {
    // Always throws; ErrorFactory2.format inserts the index into the message.
    throw new ApiException2("SqlException", ErrorFactory2.format("Invalid porperty index [{0}].", idx));
  }

  @Override
  protected void checkKey(String key) throws ApiException2 {
    throw new ApiException2("SqlException", ErrorFactory2.format("Invalid property name '{0}'.", key));
  }
}
