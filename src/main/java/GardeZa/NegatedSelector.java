package GardeZa;

/**
 *  Column list whose checks return the negation of StringUtil.isTrue
 *  applied to a column's flag.
 */
public class NegatedSelector extends ColumnMetaDataList
{

    public NegatedSelector(Column[] copy)
    {
        super(copy);
    }


    public boolean isExcludedIndex(int index) throws ApiException2
    {
        // A column counts as excluded when its key flag is not true: a foreign key column.
        return  !StringUtil.isTrue(String.valueOf(columnAt(index).isKey()));
    }

    /**
     * The key column list holds key and foreign key columns; this is true for a key column.
     */
    public boolean isKeyIndex(int index) throws ApiException2
    {
        return columnAt(index).isKey();
    }

    public boolean isExcludedName(String name) throws ApiException2
    {
        return  !StringUtil.isTrue(String.valueOf(getColumn(name).isKey()));
    }


}
