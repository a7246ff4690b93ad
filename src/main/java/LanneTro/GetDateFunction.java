/*
 * SQL GETDATE function that takes no arguments and returns a TIMESTAMP by delegating to a new
 * CurrentTimestampFunction.
 */
package LanneTro;

import java.sql.Types;

public class GetDateFunction extends AbstractFunction {
    
    public GetDateFunction() {
        super("GETDATE", Types.TIMESTAMP, 0, 0);
    }

    @Override
    public Object evaluate(Object[] argValues) throws Exception {
        checkArgCount(argValues);
        return new CurrentTimestampFunction().evaluate(argValues);
    }

}
