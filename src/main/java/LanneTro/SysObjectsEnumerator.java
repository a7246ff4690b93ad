/*
 * Builds the objects table once per reset: for each catalog, a row for every table followed by
 * rows for its primary-key columns, then a row for every view. Rows are kept in rows, so later
 * execute calls return the same data until reset clears it.
 */
package LanneTro;

import java.util.ArrayList;

/**
 * Lists user tables, their primary keys and views as rows of the objects table.
 */
final class SysObjectsEnumerator extends BaseTable
{
	public static final String TABLE_NAME = "objects";	
	public static final int ZERO = 0;
	public static final int ONE = 1;
	public static final int THREE = 3;
	public static final int FIVE = 5;
	public static final int FOUR = 4;
	public static final String USER_TABLE_TYPE = "U";
	public static final String PRIMARY_KEY_TYPE = "PK";
	public static final String VIEW_TYPE = "V";	

  private ArrayList<SettingsStore2> rows = new ArrayList<SettingsStore2>();

  public SysObjectsEnumerator(StorageDriver database, ColumnInfo2[] columns)
  {
    super(database, columns);
  }

  @Override
  public QueryResult execute() throws Exception
  {
    if (rows.size() > 0)
      return new ResultSetImpl(columns, rows, TypeConverter.defaultInstance);

  	TableInfo[] catalogs = metadata.getCatalogs(null);
  	
  	// Ids run from 1 across all catalogs and schema_id is the catalog position plus 1; with one
  	// catalog holding table A with one key column and view V, A gets id 1, its key id 2 with
  	// parent 1, and V id 3.
  	int id = 1;
  	
  	for (int cn=0; cn < catalogs.length; cn++)
  	{
        TableInfo  catInfo = catalogs[cn];
  		
	  	for (TableInfo3 table : metadata.getTables(null, catInfo.getName()))
  		{
	        SettingsStore2 values = RecordFactory.create();
            rows.add(values);
	  		
	  		int tableId = id ++;
	  		
	  		addObjectRow(values, table.getName(), tableId, cn + 1, ZERO, USER_TABLE_TYPE, "USER_TABLE");
          
	  		// Each primary-key column from getIndexes gets its own row, named by
	  		// PrimaryKeyIndexLister.primaryKeyName and parented to the table's id.
	  		for (ColumnInfo2 column : metadata.getIndexes(null, catInfo.getName(), table.getName()))
		  	{
		  		if (column.isPrimaryKey())
		  		{
			        SettingsStore2 rowValues = RecordFactory.create();
		            rows.add(rowValues);

		            addObjectRow(rowValues, PrimaryKeyIndexLister.primaryKeyName(table.getName(), column.getName()), id ++, cn + 1, tableId, 
		            		PRIMARY_KEY_TYPE, "PRIMARY_KEY_CONSTRAINT");
		  		}
		  	}
  		}
  	
  		for (TableInfo3 view : metadata.getViews(null, catInfo.getName()))
  		{
            SettingsStore2 viewValues = RecordFactory.create();
            rows.add(viewValues);

            addObjectRow(viewValues, view.getName(), id ++, cn + 1, ZERO, VIEW_TYPE, "VIEW");
  		}
  	}
  
    return new ResultSetImpl(columns, rows, TypeConverter.defaultInstance);
  }
  
  @Override
  public void reset() throws Exception
  {
  	rows.clear();
  }

  /**
   * Every property is stored as a string, the numbers through string concatenation.
   */
  private static void addObjectRow(SettingsStore2 values, String name, int id, int catId, int parentId, String type, String typeDesc) throws Exception
  {
      values.addProperty("name", name);

      values.addProperty("object_id", id + "");
      values.addProperty("schema_id", catId + "");
      values.addProperty("parent_object_id", parentId + "");
      
      values.addProperty("type", type);
      values.addProperty("type_desc", typeDesc);
  }
}
