package LanneTro;

import java.util.ArrayList;

/**
 * The sys table "databases": one row, the database of this connection.
 */
final class DatabaseListCommand extends BaseTable
{
    public static final String DATABASES = "databases";

    private static final String NAME_COLUMN = "name";
    private static final String IS_DISTRIBUTOR_COLUMN = "is_distributor";
    private static final String STATE_COLUMN = "state";

    /**
     * The database name.
     */
    private final String name;
    /**
     * The result row: there is always just one.
     */
    private ArrayList<SettingsStore2> rows = new ArrayList<SettingsStore2>();

    public DatabaseListCommand(String name, ColumnInfo2[] columns)
    {
        super(null, columns);
        this.name = name;
    }

    @Override
    public QueryResult query() throws Exception
    {
        if (rows.size() > 0)
        {
            return new ResultSetImpl(columns, rows, TypeConverter.defaultInstance);
        }
        SettingsStore2 row = RecordFactory.create();
        rows.add(row);
        row.addProperty(NAME_COLUMN, name);
        // The database is never a distributor and is always online (state 0).
        row.addProperty(IS_DISTRIBUTOR_COLUMN, "0");
        row.addProperty(STATE_COLUMN, "0");
        return new ResultSetImpl(columns, rows, TypeConverter.defaultInstance);
    }

    @Override
    public void reset() throws Exception
    {
        rows.clear();
    }
}
