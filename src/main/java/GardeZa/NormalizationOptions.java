package GardeZa;

import java.util.ArrayList;

/**
 * The sys view extended_properties. The tables of this driver carry no extended properties.
 */
final class NormalizationOptions extends IndexQueryBase {
    public static final String EXTENDED_PROPERTIES = "extended_properties";

    public NormalizationOptions(DatabaseDriver conn, Column[] column) {
        super(conn, column);
    }

    @Override
    public ResultCursor query() throws Exception {
        // Always returns no rows, with only the column layout.
        return new ResultSet2(this.columns, new ArrayList(), DataTypeConverter.defaultInstance);
    }

    @Override
    public void close() throws Exception {}
}
