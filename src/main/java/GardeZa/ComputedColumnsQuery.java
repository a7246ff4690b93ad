package GardeZa;

import java.util.ArrayList;

/**
 * The sys view of computed columns: only the column layout, its rows are always empty.
 */
final class ComputedColumnsQuery extends IndexQueryBase {
    public static final String COMPUTED_COLUMNS = "computed_columns";

    public ComputedColumnsQuery(DatabaseDriver conn, Column[] column) {
        super(conn, column);
    }

    @Override
    public ResultCursor query() throws Exception {
        return new ResultSet2(this.columns, new ArrayList(), DataTypeConverter.defaultInstance);
    }

    @Override
    public void close() throws Exception {}
}
