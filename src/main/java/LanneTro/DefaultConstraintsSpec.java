/*
 * Table spec that hands its columns to BaseTable and builds a validator result with those columns
 * and no rows.
 */
package LanneTro;

import java.util.ArrayList;

/**
 * Table spec for the default constraints table.
 */
final class DefaultConstraintsSpec extends BaseTable
{
    public DefaultConstraintsSpec(
        StorageDriver driver, ColumnInfo2[] columns)
    {
        super(driver, columns);
    }

    @Override
    public QueryResult createValidator() throws Exception
    {
        return new ResultSetImpl(columns, new ArrayList(), TypeConverter.DEFAULT);
    }

    /**
     * Performs no checks, so validation never throws.
     */
    @Override
    public void Valid() throws Exception
    {
    }

   public static final String DEFAULT_CONSTRAINTS = "default_constraints";
}
