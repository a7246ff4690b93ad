package LanneTro;

/**
 * A scalar or aggregate SQL function: its name, the range of its argument count, the SQL type of
 * its result and its evaluation.
 *
 * The function bases give the result type and the evaluation under their own names:
 * AbstractFunction as getCategory and evaluate, AbstractSqlFunction as getArgCount and invoke.
 * Each name hands on to the other, so every function implements one of each pair.
 */
public interface Database {

    String getName();

    int getMinArgs();

    int getMaxArgs();

    boolean isAggregate();

    /**
     * The java.sql.Types code of the result.
     */
    default int getCategory() { return getArgCount(); }

    default int getArgCount() { return getCategory(); }

    default int getType() { return getCategory(); }

    default int getTypeCode() { return getType(); }

    default Object evaluate(Object[] args) throws Exception { return invoke(args); }

    default Object invoke(Object[] args) throws Exception { return evaluate(args); }

    default Object execute(Object[] args) throws Exception { return invoke(args); }

    default boolean isDeterministic() { return isAggregate(); }

    /**
     * True for a function the data source evaluates, passed through in the query sent to it; the
     * functions evaluated here are not.
     */
    default boolean isServerSide() { return false; }

    /**
     * The formula a generated column maps to: the function's name.
     */
    default String getFormula() { return getName(); }
}
