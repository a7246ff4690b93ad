package GardeZa;

/**
 * A statement run on the query cache.
 */
public class QueryCacheStatement extends AbstractFieldNode {

    public QueryCacheStatement(SqlTranslator owner) {
        super(owner);
    }

    @Override
    public void visit(ExpressionVisitor visitor) throws Exception {
        visitor.visit(this);
    }

    @Override
    public Object clone() {
        QueryCacheStatement copy = new QueryCacheStatement(null);
        copy.copyFrom(this);
        return copy;
    }
}
