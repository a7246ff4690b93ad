package GardeZa;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Provides a base class for schema flatteners. This class uses the Template Method design pattern to specify
 * the primitives used in the flattening algorithm as well as the main flattening algorithm itself. Subclasses implement
 * the primitives in a way that is specific for the format of the document.
 */
public abstract class SchemaFlattener 
{
  private FlattenSettings settings = new FlattenSettings();
  
  private class FlattenSettings
  {
    public String nameSyntax = "PERIOD";
    public String separator = ".";
    public boolean flattenObjects = false;
    
    public Hashtable<String, Integer> flattenArrays = null;
  }

    /**
     * Utility method to parse the flatten array connection string property.
     */
    public static Hashtable<String, Integer> parseFlattenArray(String s) throws ApiException2
    {
      Hashtable<String, Integer> result = new Hashtable<String, Integer>();

      // A null or empty property means no array limits, and the result is an empty table rather
      // than null.
      if (StringUtil2.isNullOrEmpty(s)) return result;
      
      try { if(s.indexOf('=') < 0 && StringUtil2.toInt(s,-1)==-1) return null; } catch (Exception ex) {}
      try { if(s.indexOf('=') < 0 && !StringUtil2.toBoolean(s,false)) return null; } catch (Exception ex) {}
      
      // The remaining form is a comma list of name=count pairs. For example, "Items = 3" maps
      // "items" to 3. Names are trimmed and lowercased to match the lowercased paths in
      // getArrayLength.
      String[] array = StringUtil2.split(s, ",");
      if (array.length == 0) throw ErrorFactory2.createException("FlattenSchemaBuilder", "The value of the Flatten Array connection property is invalid");
      
      for (String entry : array)
      {
        String[] pair = entry.split("=");
        // An entry without exactly one '=' makes the whole property invalid.
        if (pair.length != 2) 
                throw ErrorFactory2.createException("FlattenSchemaBuilder", "The value of the Flatten Array connection property is invalid");
        
        try {
          result.put(pair[0].trim().toLowerCase(), StringUtil2.toInt(pair[1].trim(), 0));
        } catch (Exception e) {
                throw ErrorFactory2.createException("FlattenSchemaBuilder", "The value of the Flatten Array connection property is invalid");
        }
      }
      
      return result;
    }

  /**
   * Gets the number of rows of the given table.
   */
  protected abstract int getRowCount(TableRef table);

  /**
   * Gets the row at the given index.
   */
  protected abstract DocumentValue getRow(TableRef table, int index);

  /**
   * Sets a connection property to the schema flattener instance.
   */
  public void setOption(String name, String value) throws ApiException2
  {
    if (StringUtil2.equalsIgnoreCase("PeriodsSeparator", name))
            settings.separator = StringUtil2.valueOrDefault(value, ".");
    else if (StringUtil2.equalsIgnoreCase("FlattenObjects", name))
            settings.flattenObjects = StringUtil2.toBoolean(value, false);
    else if (StringUtil2.equalsIgnoreCase("FlattenArrays", name))
            settings.flattenArrays = SchemaFlattener.parseFlattenArray(value);
    else if (StringUtil2.equalsIgnoreCase("FullNameSyntax", name))
            settings.nameSyntax = StringUtil2.valueOrDefault(value, "Period");
  }

  /**
   * Retrieves the flattened columns.
   */
  public ColumnInfo[] getColumns() 
  {
    return getColumns(null);
  }

  /**
   * Retrieves the flattened columns of the given table.
   */
  public ColumnInfo[] getColumns(TableRef table) 
  {
    int rowCount = getRowCount(table);

    List<ColumnInfo> cols = new ArrayList<ColumnInfo>();

    // Columns from every row are gathered in row order. Columns repeated across rows are not
    // merged.
    for (int i = 0; i < rowCount; i++)
    addAll(cols, getRowColumns(table, i));

    // Set ordinals
    for (int i = 0; i < cols.size(); i++)
    cols.set(i, new ColumnInfo(i, cols.get(i)));

    return cols.toArray(new ColumnInfo[cols.size()]);
  }

  /**
   * Gets the columns for the given row by flattening its data.
   */
  private ColumnInfo[] getRowColumns(TableRef table, int i)
  {
    DocumentValue value = getRow(table, i);
    return expandRow(new Object[] {}, value);
  }

  /**
   * Flattens the DocumentValue into an array of ColumnInfo describing each of the columns.
   *
   * @param prefix Represents the path of the column to expand. If the prefix is an
   *               empty array, then the root level value is expanded.
   * @param value The value to flatten into an array of columns.
   */
  private ColumnInfo[] expandRow(Object[] prefix, DocumentValue value)
  {    
    List<ColumnInfo> cols = new ArrayList<ColumnInfo>();
    
    // The path of the column, as an array of element names and array indexes. How it is joined
    // into a column name depends on the FullNameSyntax connection property: with JSONPATH, array
    // indexes are surrounded by brackets; otherwise the elements are simply joined by the separator.
    
    Object[] path = SchemaFlattener.appendElement(prefix, value.getKey());

    // Objects are expanded only when FlattenObjects is on. Otherwise the whole object becomes one
    // column.
    if (settings.flattenObjects && value.isObject())
    {
      int count = value.getChildCount();
      
      for (int i = 0; i < count; i++)
      {
        DocumentValue v = value.getChild(i);
        SchemaFlattener.addAll(cols, expandRow(path, v));
      }        
    }
    else if (settings.flattenArrays != null && value.isArray())
    {
      int arrayLength = getArrayLength(path, value);
              
      for (int i = 0; i < arrayLength; i++)
      {
        DocumentValue v = value.getChild(i);
        SchemaFlattener.addAll(cols, expandRow(path, v));
      }        
    }
    else
    {
      String columnName = getPath(path);
      ColumnInfo info = value.getColumnInfo();
      // Ordinal -1 is a placeholder that getColumns replaces.
      cols.add(new ColumnInfo(-1, info.getCatalog(), info.getSchema(), columnName, columnName, info));
    }

    return cols.toArray(new ColumnInfo[cols.size()]);
  }
  
  private int getArrayLength(Object[] fullPath, DocumentValue column)
  {
          String arrayName = getPath(fullPath).toLowerCase();

          // -1 means no configured length. It falls back to the actual child count, and any
          // negative result is clamped to 0.
          int arrayLength = -1;
          
          if (settings.flattenArrays != null && settings.flattenArrays.containsKey(arrayName))
          {
            arrayLength = settings.flattenArrays.get(arrayName);
          }
          
          if (arrayLength == -1)
          {
            arrayLength = column.getChildCount();
          }
          
          if (arrayLength < 0)
          {
            arrayLength = 0;
          }
          
          return arrayLength;
  }
  
  private String getPath(Object[] fullPath)
  {
    String fullNameSyntax = settings.nameSyntax;
    
    // Only "JSONPATH", in any case, selects bracketed indexes. The defaults "PERIOD" and "Period"
    // both use plain joining.
    if (fullNameSyntax != null && fullNameSyntax.equalsIgnoreCase("JSONPATH"))
      return joinPath(fullPath, settings.separator);
    else
      return joinNames(fullPath, settings.separator);
  }

  private static String joinPath(Object[] list, String separator)
  {
    StringBuilder sb = new StringBuilder();
    
    for (Object e : list)
    { 
      if (sb.length() > 0) sb.append(separator);
      
      // Integer elements are array indexes. For example, ["a", 0, "b"] with "." gives "a.[0].b",
      // while joinNames gives "a.0.b".
      if (e instanceof Integer)
      {
        sb.append("[").append(e).append("]");
      }
      else
      {
        sb.append(e);
      }
    }
    
    return sb.toString();
  }
  
  private static String joinNames(Object[] list, String separator)
  {
    StringBuilder sb = new StringBuilder();
    
    for (Object e : list)
    {
      if (sb.length() > 0) sb.append(separator);
      sb.append(e);
    }
    
    return sb.toString();
  }

  private static Object[] appendElement(Object[] list, Object element)
  {
    // A new array is returned each time, so the caller's prefix is never changed by deeper
    // recursion.
    Object[] result = new Object[list.length + 1];
    System.arraycopy(list, 0, result, 0, list.length);
    result[result.length - 1] = element;
    return result;
  }  
  
  private static void addAll(List<ColumnInfo> list, ColumnInfo[] cols)
  {
    for (ColumnInfo col : cols) list.add(col);
  }
}
