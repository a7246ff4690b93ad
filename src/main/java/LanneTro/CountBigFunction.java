/*
 * Declares COUNT_BIG with a BIGINT result; invoke returns 1 whatever the arguments, and the
 * function reports itself as non-aggregate.
 */
package LanneTro;

import java.sql.Types;

class CountBigFunction extends CountedFunction {
    public CountBigFunction() {
        super("COUNT_BIG", Types.BIGINT);
    }

    @Override
    public Object invoke(Object[] args)
            throws Exception {
        return 1;
    }

    @Override
    public boolean isAggregate() {
        return false;
    }
}
