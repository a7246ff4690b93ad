package LanneTro;

public class ColumnNullChecker extends ColumnSet2
{
    public ColumnNullChecker(
        ColumnInfo2 [] columns ) {

        super( columns );
    }

    /**
     *  Returns true if the column at the given index has a value.
     */
    public boolean isNotNullAt(
        int index )
        throws
            FunctionException {

        // getColumn and findColumn results are used directly, so a missing column fails here
        // instead of giving false.
        return !StringUtil.isNullOrEmpty( getColumn( index ).getReference( ) );
    }

    /**
     *  Returns true if the column with the given name has a value.
     */
    public boolean isNotNullByName(
        String name )
        throws
            FunctionException {

        return !StringUtil.isNullOrEmpty( findColumn( name ).getReference( ) );
    }
}
