/*
 * Derives a default scale string for a column from the DataType and NumericScale values of a
 * QueryResult, and returns null when no default applies.
 */
package LanneTro;

/**
 * 
 * Provides the default for the scale column based on the data type of a column.
 * 
 */

class ScaleDefaultProvider implements ProtocolHandler {
    @Override
    public FunctionCall2 getSession() {
        return null;
    }

    @Override
    public Database getConfig() {
        return null;
    }

    @Override
    public Object process(Object columns) throws Exception {
        ColumnSet2 cols;
        int index;
        int dataType = -1;
        int scale = -1;

        // Any other kind of input leaves dataType and scale at -1, so null is returned.
        if (columns instanceof QueryResult) {
            cols = new ColumnSet2(((QueryResult) columns).getColumns());

            // get the column indicator
            index = cols.findColumnIndex("DataType", null);

            if (index > -1)
                dataType = ((Integer) ((QueryResult) columns).getValue(index, 4)).intValue();

            index = cols.findColumnIndex("NumericScale", null);

            // A missing or unparsable NumericScale falls back to -1, which yields null.
            if (index > -1)
                scale = FunctionUtil.parseIntOrDefault((String) ((QueryResult) columns).getValue(index, 12),
                        -1);
        }

        if (scale > -1) {
            // Integer types always get "0" whatever the scale. NUMERIC, DECIMAL, FLOAT and DOUBLE
            // return the scale as text, so DECIMAL with NumericScale 2 gives "2"; other types give
            // null.
            switch (dataType) {
            case java.sql.Types.TINYINT:
            case java.sql.Types.BIGINT:
            case java.sql.Types.INTEGER:
            case java.sql.Types.SMALLINT:
                return "0";
            case java.sql.Types.NUMERIC:
            case java.sql.Types.DECIMAL:
            case java.sql.Types.FLOAT:
            case java.sql.Types.DOUBLE:
                return scale + "";
            default:
                break;
            }
        }

        return null;
    }
}
