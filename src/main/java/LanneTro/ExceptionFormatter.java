/*
 * Average aggregate that keeps a DECIMAL result type from the superclass and reports every other
 * type as DOUBLE.
 */
package LanneTro;

import java.sql.Types;

class ExceptionFormatter extends AggregateFunction
{
    @Override
    public int getResultType(FunctionCall2 col, AbstractValue expr)
    {
        int type = super.getResultType(col, expr);

        // For example, an INTEGER input type becomes DOUBLE, while DECIMAL stays DECIMAL.
        switch (type)
        {
            case Types.DECIMAL:
                break;
            default:
                type = Types.DOUBLE;
        }

        return type;
    }

    public ExceptionFormatter()
    {
        super(AVG_NAME);
    }

    protected ExceptionFormatter(String name)
    {
        super(name);
    }
}
