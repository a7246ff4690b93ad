/*
 * Lists primary key constraints as metadata rows, one for each record with at least one primary
 * key column. execute walks the entries of the shared context list, or only the entry found by
 * name for tableFilter. For each entry it reads the target's records and their index columns, then
 * wraps the rows with the settings prepared in the constructor.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.List;

final class PrimaryKeyConstraints extends TaskBase
{
    
    private final String tableFilter;
    private final String columnFilter;
    
    public PrimaryKeyConstraints(AbstractSelectQuery si, NamedEntryList context, String tableFilter, String columnFilter) throws Exception
    {
        super(si, context, SchemaColumnDefs.TABLE_CONSTRAINTS_COLUMNS);
        this.tableFilter = tableFilter;
        this.columnFilter = columnFilter;
        // settings is the same object that execute later hands to QueryResultSet.
        addHandlersTo(settings);
    }
    
    @Override
    public QueryResult execute() throws Exception
    {
        List<MetadataRow> rows = new ArrayList<MetadataRow>();
        
        boolean hasTable = true;
        if (FunctionUtil.isEmpty(tableFilter))
        {
            hasTable = false;
        }
        
        NamedEntryList tables = new NamedEntryList();
        if (hasTable)
        {
            // A table filter that names no entry leaves tables empty, so execute returns an empty
            // result instead of all tables.
            ValuePair2 kvp = context.findByName(tableFilter);
            if (kvp != null)
            {
                tables.entries.add(kvp);
            }
        }
        else
        {
            // With no table filter, the context list itself is iterated and only read.
            tables = context;
        }
        
        boolean hasColumn = true;
        if (FunctionUtil.isEmpty(columnFilter))
        {
            hasColumn = false;
        }
        
        for (ValuePair2 kvp : tables.entries)
        {
            // go through all tables
            TableInfo3[] mdts = kvp.target.getRecords((String) null, (String) null);
            
            for (TableInfo3 mdt : mdts)
            {
                // get all columns
                ColumnInfo2[] cols = kvp.target.getIndexes((String) null,
                        (String) null, mdt.getName());
                
                if (hasColumn && !FunctionUtil.equalsIgnoreCase(columnFilter, mdt.getName()))
                    continue;
                
                // if there is a primary key
                boolean hasPrimaryKey = false;
                // One primary key column is enough, so a composite key still yields a single row.
                for (ColumnInfo2 c : cols)
                {
                    if (c.isPrimaryKey())
                    {
                        hasPrimaryKey = true;
                        break;
                    }
                }
                if (!hasPrimaryKey)
                {
                    continue;
                }
        
                MetadataRow row = RowFactory.create();
                row.addProperty("CONSTRAINT_SCHEMA", kvp.source.schema);
                // Every row uses the fixed name PRIMARY and takes both schema values from the
                // entry's source.
                row.addProperty("CONSTRAINT_NAME", "PRIMARY");
                row.addProperty("CONSTRAINT_TYPE", "PRIMARY KEY");
                row.addProperty("TABLE_SCHEMA", kvp.source.schema);
                row.addProperty("TABLE_NAME", mdt.getName());
        
                rows.add(row);
            }
        }
        return new QueryResultSet(rows, settings, null, null);
    }
}
