package GardeZa;

/**
 * Column setters by index; note that setInt takes the value first and the column second, unlike
 * setString.
 */
interface ValueSetter
{
    /**
     * Sets the designated column with a <code>String</code> value.
     * 
     * @param column A positive integer indicating the column to update.
     * @param x A <code>String</code> containing the value to be set in the 
     * column.
     */
    public void setString(
        int    column, String x
    )
    ;

    /**
     * Sets the designated column with a <code>long</code> value.
     * 
     * @param x A <code>long</code> value containing the value to be set in
     * the column.
     * @param column A positive integer indicating the column to update.
     */
    public void setInt(
        long   x, int   column
    )
    ;
}
