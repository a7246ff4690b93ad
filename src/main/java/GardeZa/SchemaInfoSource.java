package GardeZa;

/**
 * Where the columns of a table are taken from: the table's own schema script, the
 * sys_tablecolumns script, or the data itself.
 */
public enum SchemaInfoSource
{
    FROM_SCRIPTINFO,
    FROM_COLUMNS,
    FROM_DATA
}
