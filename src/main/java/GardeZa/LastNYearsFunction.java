package GardeZa;

// --------------------------------------------------------------------------
/**
 * Last N Years date range.
 */
class LastNYearsFunction extends DateExpression
{
    // ----------------------------------------------------------------------
    /**
     * Creates a new LastNYearsFunction object.
     */
    public LastNYearsFunction( AbstractCsvConnection oracle )
    {
        super( oracle );
    }


    // ----------------------------------------------------------------------
    /**
     * Gets the friendly name of the date range.
     *
     * @return  Returns the friendly name.
     */
    @Override
    public String getName()
    {
        return "LAST_N_YEARS";
    }


    // ----------------------------------------------------------------------
    /**
     * Gets the start date of this date constant.
     *
     * @return  Returns the calculated start date.
     */
    @Override
    public CellReference openPrimary()
    {
        DateValue2 date = new DateValue2();
        // With current year Y and state 3, the start is 1 January of Y-3 at midnight. Month, day
        // and time of now are dropped.
        date.addYears( -1 * state );

        DateValue2 primary =
            new DateValue2( date.getYear(), 1, 1, 0, 0, 0 );

        // session must be an AbstractCsvConnection, or this cast throws.
        return new CellReference(
            DataType.DATETIME,
            ((AbstractCsvConnection) session).getSecondaryFormatter().format( primary ) );
    }


    // ----------------------------------------------------------------------
    /**
     * Gets the end date of this date constant.
     *
     * @return  Returns the calculated end date.
     */
    @Override
    public CellReference openSecondary()
    {
        DateValue2 date = new DateValue2();

        // The end is 1 January of the current year, so the current year itself lies outside the
        // range.
        DateValue2 secondary =
            new DateValue2( date.getYear(), 1, 1, 0, 0, 0 );

        return new CellReference(
            DataType.DATETIME,
            ((AbstractCsvConnection) session).getSecondaryFormatter().format( secondary ) );
    }
}
