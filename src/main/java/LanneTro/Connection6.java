package LanneTro;

/**
 * A connection as the schema providers and executors use it: its properties and the columns of
 * its tables.
 */
public interface Connection6
{
    String getProperty(String key);

    ColumnInfo2[] fetchColumns(String catalog, String schema, String table) throws Exception;
}
