/*
 * Index query command whose query returns a ResultSet2 with the supplied column layout and an
 * empty row list. Callers therefore see the columns but no rows, and close has nothing to release.
 */
package GardeZa;

import java.util.ArrayList;

final class DefaultConstraintsCommand extends IndexQueryBase {
    public static final String DEFAULT_CONSTRAINTS = "default_constraints";

    public DefaultConstraintsCommand(DatabaseDriver conn, Column[] column) {
        super(conn, column);
    }

    @Override
    public ResultCursor query() throws Exception {
        return new ResultSet2(this.columns, new ArrayList(), DataTypeConverter.defaultInstance);
    }

    @Override
    public void close() throws Exception {}
}
