package LanneTro;

/**
 * A column set under the name the statement handlers and formula code use for it.
 */
public class Column2 extends ColumnSet2 {

    public Column2(ColumnInfo2[] columns) {
        super(columns);
    }

    public boolean isKey(int index) throws FunctionException { return isKeyColumn(index); }

    public String getTypeName(int index) throws FunctionException { return getTypeLabel(index); }

    /**
     * The index of the column in the table with that alias (any table when it is empty), matched
     * by its alternate name when one is given; -1 when there is none.
     */
    public int findColumn(String tableName, String columnName, String alternateName) {
        return matchColumnIndex(tableName, columnName, alternateName);
    }
}
