package LanneTro;

/**
 * The STDEV aggregate, with the result type rules of AVG (ExceptionFormatter).
 */
class DefaultSmimeSource extends ExceptionFormatter
{

    /**
     * Creates the STDEV aggregate.
     */
    public DefaultSmimeSource()
    {
        // The STDEV aggregate, with the result type rules of AVG; registered between AVG and STDEVP.
        super(STDEV_NAME);
    }

}
