/*
 * Holds a column index and a sort direction, parsed from text such as "+name" or "-name" against
 * the column names of a SortContext.
 */
package LanneTro;

public class SortOrder
{
    private int column;
    private boolean ascending;

    /**
     * Direction defaults to ascending.
     */
    public SortOrder(int column)
    {
        this.column = column;
        this.ascending = true;
    }

    public SortOrder(int column, boolean ascending)
    {
        this.column = column;
        this.ascending = ascending;
    }

    public static final String ASC = "+";
    public static final String DESC = "-";

    /**
     * The first character picks the direction and the rest names a column checked against the
     * context. For example, "-price" resolves the index of price and sets descending. Input
     * shorter than two characters, or a first character other than + or -, throws
     * WrappedException2.
     */
    public static SortOrder parse(String field, SortContext context) throws FunctionException
    {
        if (StringUtils.isNullOrEmpty(field) || field.length() < 2)
            throw new WrappedException2("Invalid sort argument.");

        String order = field.substring(0, 1);
        String target = field.substring(1);
        StringUtils.checkColumn(target, context.getColumnNames());

        SortOrder retVal = new SortOrder(context.getColumnIndex(target));

        if (ASC.equals(order))
            retVal.setAscending(true);
        else if (DESC.equals(order))
            retVal.setAscending(false);
        else
            throw new WrappedException2("Invalid sort argument.");
        return retVal;
    }


    public int getColumn()
    {
        return column;
    }

    public boolean isAscending()
    {
        return ascending;
    }

    public void setColumn(int column)
    {
        this.column = column;
    }

    public void setAscending(boolean ascending)
    {
        this.ascending = ascending;
    }
}
