package LanneTro;

/**
 * The STDEVP aggregate, with the result type rules of AVG (ExceptionFormatter). This class adds
 * nothing else.
 */
class DefaultTag extends ExceptionFormatter
{
    public DefaultTag()
    {
        super(STDEVP_NAME);
    }

}
