/*
 * A table query whose result has the configured columns but no rows, since buildResult wraps an
 * empty list; cleanup has nothing to release.
 */
package LanneTro;

import java.util.ArrayList;

final class ForeignKeyQuery extends BaseTable {
    /**
     * Column constants.
     */
    public static final String foreignKeyColumns = "foreign_key_columns";

    /**
     * Constructor
     *
     * @param connectionRef The connection
     * @param columns       The columns
     */
    public ForeignKeyQuery(final StorageDriver connectionRef, final ColumnInfo2[] columns) {
        super(connectionRef, columns);
    }

    @Override
    public QueryResult buildResult() throws Exception {
        return new ResultSetImpl(columns, new ArrayList<>(), TypeConverter.defaultInstance);
    }

    @Override
    public void cleanup() throws Exception {

    }

}
