package LanneTro;

/**
 * Uses the default source of the base class.
 */
class DefaultSmimeSource extends ExceptionFormatter
{

    /**
     * Creates a default source.
     */
    public DefaultSmimeSource()
    {
        // Passes the base class's defaultSource on unchanged.
        super(defaultSource);
    }

}
