package LanneTro;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of INFORMATION_SCHEMA.KEY_COLUMN_USAGE: one for each primary key column of the tables
 * of the registered databases, optionally only of one database and one table. As
 * REFERENTIAL_CONSTRAINTS lists no foreign keys, no column references another table.
 */
final class KeyColumnUsageQuery extends TaskBase
{
    private final String schemaFilter;
    private final String tableFilter;

    public KeyColumnUsageQuery(AbstractSelectQuery si, NamedEntryList context, String schemaFilter, String tableFilter) throws Exception
    {
        super(si, context, SchemaColumnDefs.KEY_COLUMN_USAGE_COLUMNS);
        this.schemaFilter = schemaFilter;
        this.tableFilter = tableFilter;
        addHandlersTo(settings);
    }

    @Override
    public QueryResult execute() throws Exception
    {
        List<MetadataRow> rows = new ArrayList<MetadataRow>();

        NamedEntryList databases = new NamedEntryList();
        if (!FunctionUtil.isEmpty(schemaFilter))
        {
            ValuePair2 kvp = context.findByName(schemaFilter);
            if (kvp != null)
            {
                databases.entries.add(kvp);
            }
        }
        else
        {
            databases = context;
        }

        for (ValuePair2 kvp : databases.entries)
        {
            TableInfo3[] tables = kvp.target.getRecords((String) null, (String) null);
            for (TableInfo3 table : tables)
            {
                if (!FunctionUtil.isEmpty(tableFilter) && !FunctionUtil.equalsIgnoreCase(tableFilter, table.getName()))
                    continue;

                ColumnInfo2[] cols = kvp.target.getIndexes((String) null, (String) null, table.getName());
                int position = 0;
                for (ColumnInfo2 c : cols)
                {
                    if (!c.isPrimaryKey())
                        continue;
                    position++;

                    MetadataRow row = RowFactory.create();
                    row.addProperty("CONSTRAINT_CATALOG", "def");
                    row.addProperty("CONSTRAINT_SCHEMA", kvp.source.name);
                    row.addProperty("CONSTRAINT_NAME", "PRIMARY");
                    row.addProperty("TABLE_CATALOG", "def");
                    row.addProperty("TABLE_SCHEMA", kvp.source.name);
                    row.addProperty("TABLE_NAME", table.getName());
                    row.addProperty("COLUMN_NAME", c.getColumnName());
                    row.addProperty("ORDINAL_POSITION", "" + position);
                    rows.add(row);
                }
            }
        }
        return new QueryResultSet(rows, settings, null, null);
    }
}
