/*
 * Builds connection-property rows from one flat array of values by cutting it into rows of one
 * value per column name, then reads each column by name. Rows are found by position through get,
 * or by their Name value through getByName, because getKey keys each row on Name. Rows sort by
 * Category, then Name. A bad index or an unknown name raises a FunctionException with an
 * SqlException code.
 */
package LanneTro;

import java.util.ArrayList;

public class ConnectionPropertyList extends ColumnCollection<MetadataRow> {
  /**
   * Default column order: in populate, value k of each row goes to column propertyNames[k].
   */
  public static String[] propertyNames = {
    "Name",
    "ShortDescription",
    "Type",
    "Values",
    "Default",
    "Category",
    "Required",
    "Value",
    "IsSessionProperty",
    "PropertyName"
  };
  
  public ConnectionPropertyList(String[] propertyValues) {
    this(propertyValues, propertyNames);
  }
  
  protected ConnectionPropertyList(String[] propertyValues, String[] propertyNames) {
    // The base gets an empty array, and items is then replaced by a fresh ArrayList so populate
    // can add rows to it.
    super(new MetadataRow[0]);
    this.items = new ArrayList<MetadataRow>();
    populate(propertyValues, propertyNames);
  }

  public void populate(String[] propertyValues, String[] propertyNames) {
    // A null or empty array on either side leaves the list empty instead of failing.
    if (propertyNames == null || propertyValues == null
    || propertyNames.length == 0 || propertyValues.length == 0)
      return;
    
    // Integer division drops a trailing partial row: 25 values over 10 names give 2 rows, and the
    // last 5 values are ignored.
    int rowCount = propertyValues.length / propertyNames.length;
    for (int j = 0; j< rowCount; j++) {
      AttributeHolder attrSource = new AttributeHolder();
      ItemView item = new ItemView(attrSource);
      item.setWritable(true);

      MetadataRow row = item;
      for (int i = 0; i< propertyNames.length; i++) {
        try {
          // Row j, column i reads flat index j*n+i, so with 10 names row 1, column 2 is value 12.
          // A property that can't be added is skipped and the row is still kept.
          row.addProperty(propertyNames[i], propertyValues[j * propertyNames.length + i]);
        }
        catch (FunctionException e) {
        }
      }
      this.items.add(row);
    }
  }
  
  public String getName(int index) throws FunctionException {
    // Each getter pair reads one column, either by position through get or from the row whose Name
    // equals the argument through getByName.
    return get(index).getStringProperty("Name");
  }

  public String getNameByProperty(String propertyName) throws FunctionException {
    return getByName(propertyName).getStringProperty("Name");
  }

  public String getShortDescription(int index) throws FunctionException {
    return get(index).getStringProperty("ShortDescription");
  }

  public String getShortDescriptionByProperty(String propertyName) throws FunctionException {
    return getByName(propertyName).getStringProperty("ShortDescription");
  }

  public String getType(int index) throws FunctionException {
    return get(index).getStringProperty("Type");
  }

  public String getTypeByProperty(String propertyName) throws FunctionException {
    return getByName(propertyName).getStringProperty("Type");
  }

  public String getValues(int index) throws FunctionException {
    return get(index).getStringProperty("Values");
  }

  public String getValuesByProperty(String propertyName) throws FunctionException {
    return getByName(propertyName).getStringProperty("Values");
  }

  public String getDefault(int index) throws FunctionException {
    return get(index).getStringProperty("Default");
  }

  public String getDefaultByProperty(String propertyName) throws FunctionException {
    return getByName(propertyName).getStringProperty("Default");
  }

  public String getCategory(int index) throws FunctionException {
    return get(index).getStringProperty("Category");
  }

  public String getCategoryByProperty(String propertyName) throws FunctionException {
    return getByName(propertyName).getStringProperty("Category");
  }

  public String getRequired(int index) throws FunctionException {
    return get(index).getStringProperty("Required");
  }

  public String getRequiredByProperty(String propertyName) throws FunctionException {
    return getByName(propertyName).getStringProperty("Required");
  }

  public String getValue(int index) throws FunctionException {
    return get(index).getStringProperty("Value");
  }

  public String getValueByProperty(String propertyName) throws FunctionException {
    return getByName(propertyName).getStringProperty("Value");
  }

  public String getIsSessionProperty(int index) throws FunctionException {
    return get(index).getStringProperty("IsSessionProperty");
  }

  public String getIsSessionPropertyByProperty(String propertyName) throws FunctionException {
    return getByName(propertyName).getStringProperty("IsSessionProperty");
  }

  public String getPropertyName(int index) throws FunctionException {
    return get(index).getStringProperty("PropertyName");
  }

  public String getPropertyNameByProperty(String propertyName) throws FunctionException {
    return getByName(propertyName).getStringProperty("PropertyName");
  }

  @Override
  public int compare(MetadataRow pRow1, MetadataRow pRow2) {
    // A null row on either side counts as equal.
    if (pRow1 == null || pRow2 == null)
      return 0;

    String[] compareColumns = {"Category", "Name"};
    int result = 0;
    try {
      for (int i = 0; i < compareColumns.length; i++){
        // The first non-zero comparison decides the order. A failed property lookup makes the rows
        // compare equal, because result is still 0 whenever that exception can be thrown.
        result = pRow1.getStringProperty(compareColumns[i]).compareTo(pRow2.getStringProperty(compareColumns[i]));
        if (result != 0)
          return result;
      }
    }
    catch (FunctionException e) {
    }

    return result;
  }

  @Override
  protected String getKey(MetadataRow item) {
    try {
      return item.getStringProperty("Name");
    }
    catch (FunctionException e) {      
    }
    // A row whose Name can't be read is keyed by the empty string.
    return "";
  }

  @Override
  protected void throwIndexOutOfRange(int index) throws FunctionException {
    throw new FunctionException("SqlException", Messages2.format("Invalid porperty index [{0}].", Integer.valueOf(index)));
  }

  @Override
  protected void throwKeyNotFound(String key) throws FunctionException {
    throw new FunctionException("SqlException", Messages2.format("Invalid property name '{0}'.", new Object[] {key}));
  }
}
