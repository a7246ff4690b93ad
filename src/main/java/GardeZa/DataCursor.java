package GardeZa;

/**
 * A cursor over rows held in memory, with the settings of its current row.
 */
public interface DataCursor extends ResultCursor
{
    /**
     * The current row's settings, including the "null:&lt;column&gt;" entries that mark null
     * values.
     */
    public ConnectionSettings4 getSettings() throws Exception;
}
