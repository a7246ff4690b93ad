package GardeZa;

/**
 * A CHECKCACHE statement: compares a table of the cache with its source.
 */
public class CheckCacheStatement extends AbstractFieldNode {

    // the options of the statement: a source query, a date range, and whether to resync the cache
    private AbstractFieldNode query;
    private DateValue2 startDate;
    private DateValue2 endDate;
    private boolean resync;
    private boolean skipDelete;

    public CheckCacheStatement(SqlTranslator owner) {
        super(owner);
    }

    public AbstractFieldNode getQuery() { return query; }

    public DateValue2 getStartDate() { return startDate; }

    public DateValue2 getEndDate() { return endDate; }

    public boolean isResync() { return resync; }

    public boolean isSkipDelete() { return skipDelete; }

    @Override
    public void visit(ExpressionVisitor visitor) throws Exception {
        visitor.visit(this);
    }

    @Override
    public Object clone() {
        CheckCacheStatement copy = new CheckCacheStatement(null);
        copy.copyFrom(this);
        return copy;
    }
}
