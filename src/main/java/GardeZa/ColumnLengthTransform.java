/*
 * Derives a column length string from a metadata cursor. It reads the DataType and Length columns
 * when present; INTEGER types report "10", other types report their parsed length, and an
 * unparsable length yields null.
 */
package GardeZa;

import java.sql.Types;

class ColumnLengthTransform implements EncodedTransform {
    @Override
    public FunctionSymbol getEncoding() {
        return null;
    }

    @Override
    public ScalarFunction getParameters() {
        return null;
    }

    @Override
    public Object transform(Object source) throws Exception {
        // The defaults are VARCHAR and 2000, so a source that is not a cursor returns "2000".
        // Example: DataType 4 with Length "50" returns "10"; Length "abc" parses to -1 and returns
        // null.
        int dataType = 12;
        int length = 2000;
        if (source instanceof ResultCursor) {
            ColumnMetaDataList columns = new ColumnMetaDataList((((ResultCursor) source).getRows()));
            int index = columns.indexOfColumn("DataType", null);
            if (index > -1) { 
                Object value =  ((ResultCursor) source).getValueAt(index, 4);
                dataType = (Integer)value;
            }

            index = columns.indexOfColumn("Length", null);
            if (index > -1) {
                Object value = ((ResultCursor) source).getValueAt(index, Types.VARCHAR );
                length = StringUtil.parseIntOrDefault((String)value, -1); 
            }
        }

        if(length > -1) {
            switch(dataType) {
                case Types.INTEGER: return "10";
                default: return length+"";
            }  
        }else return null;
    }
}
