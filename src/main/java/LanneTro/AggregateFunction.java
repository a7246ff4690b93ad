/*
 * Base for functions that reduce many rows to one value. It reports itself as aggregate and
 * volatile, returns null from evaluate, and picks a result type in getResultType. The static
 * constants hold the names of the aggregates, such as AVG and COUNT_BIG.
 */
package LanneTro;

/**
 Base class for aggregate functions, e.g. functions that take a collection
 of rows and return a single value from them.
 */
public class AggregateFunction extends AbstractFunction {

    public static String AVG_NAME = "AVG";
    public static String STDEV_NAME = "STDEV";
    public static String STDEVP_NAME = "STDEVP";
    public static String VAR_NAME = "VAR";
    public static String VARP_NAME = "VARP";
    public static String SUM_NAME = "SUM";
    public static String MAX_NAME = "MAX";
    public static String MIN_NAME = "MIN";
    public static String COUNT_NAME = "COUNT";
    public static String COUNT_BIG_NAME = "COUNT_BIG";

    protected AggregateFunction(String name, int id) {
        super(name, id, 1, 1);
    }

    protected AggregateFunction(String name) {
        // Without an id, -99 is passed. getResultType also treats -99 as an unset session data
        // type.
        super(name, -99, 1, 1);
    }

    @Override
    public boolean isVolatile() {
        return true;
    }

    @Override
    public boolean isAggregate() {
        return true;
    }

    @Override
    public Object evaluate(Object[] args)
            throws Exception {
        return null;
    }

    /**
     * Order of preference: the call node's session data type unless it is -99, then the type id of
     * a ResourceBinding argument, then a ColumnRef2 session's data type (taken even when -99),
     * then this function's own type.
     */
    public int getResultType(FunctionCall2 node, AbstractValue expr) {
        SessionConfig oc;

        oc = node.getConfig();
        if (oc != null && oc.getSession() != null) {
            int m = oc.getSession().getDataType();
            if (m != -99)
                return m;
        }

        if (expr instanceof ResourceBinding)
            return ((ResourceBinding) expr).getType().getId();
        if (expr instanceof ColumnRef2) {
            oc = ((ColumnRef2) expr).getSessionConfig();
            if (oc != null && oc.getSession() != null)
                return oc.getSession().getDataType();
        }
        return this.getType();
    }

}
