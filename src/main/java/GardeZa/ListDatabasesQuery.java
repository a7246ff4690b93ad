/*
 * Serves the 'databases' pseudo table as a one-row result. The first execute builds one row with
 * the given name, is_distributor "0" and state "0", and keeps it. Later calls wrap the same cached
 * row again, and reset empties the cache so that the next execute rebuilds the row.
 */
package GardeZa;

import java.util.ArrayList;

/**   
   listDatabases.    'databases' pseudo table to handle the list databases
 */ 
final class ListDatabasesQuery extends IndexQueryBase
{
    /**   
    'databases' constant
     */ 
    public static final String DATABASES = "databases";

    /**   
     name column 
     */ 
    private static Column NAME_COLUMN = new Column("name", 12, 2000); 
    /**   
     is_distributor column
     */ 
    private static Column IS_DISTRIBUTOR_COLUMN = new Column("is_distributor", 16, 1); 
    /**   
     state column
     */ 
    private static Column STATE_COLUMN = new Column("state", -6, 1); 

    /**   
    list of columns
     */ 
    private static final Column[] COLUMNS = new Column[]{NAME_COLUMN,
                                                         IS_DISTRIBUTOR_COLUMN,
                                                         STATE_COLUMN};

    /**   
     database name
     */ 
    private final String name;
    /**   
     result row - it will always be just one
     */ 
    private ArrayList<ConnectionSettings4> rows = new ArrayList<>();

    public ListDatabasesQuery(String name, Column[] columns)
    {
        super(null, columns);
        this.name = name;
    }
    
    @Override
    public ResultCursor execute() throws Exception
    {
        // A repeated execute returns a fresh result over the row already built instead of adding a
        // duplicate.
        if(rows.size() > 0)
        {
            // The result uses the columns passed to the constructor, not COLUMNS, while row values
            // are keyed by the names of the static columns.
            return new ResultSet2(columns, rows, DataTypeConverter.defaultInstance); 
        }
        ConnectionSettings4 row = ContextFactory.newContext();
        rows.add(row);
        row.setValue(NAME_COLUMN.getName(), name);
        row.setValue(IS_DISTRIBUTOR_COLUMN.getName(), "0");
        row.setValue(STATE_COLUMN.getName(), "0");
        return new ResultSet2(columns, rows, DataTypeConverter.defaultInstance);
    }

    @Override
    public void reset() throws Exception
    {
        rows.clear();
    }
    
}
