package LanneTro;

/**
 * Pass DEFAULT up to ExceptionFormatter. This class adds nothing else.
 */
class DefaultTag extends ExceptionFormatter
{
    public DefaultTag()
    {
        super(DEFAULT);
    }

}
