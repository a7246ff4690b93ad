/*
 * Zero-argument SQL function CURRENT_TIMESTAMP, typed TIMESTAMP, returning Context3.now() after
 * the argument count is checked.
 */
package LanneTro;

public class CurrentTimestampFunction extends AbstractFunction
{
    public CurrentTimestampFunction()
    {
        super("CURRENT_TIMESTAMP", java.sql.Types.TIMESTAMP, 0, 0);
    }

    @Override
    public Object evaluate(Object[] args) throws Exception
    {
        checkArgCount(args);
        return Context3.now();
    }
}
