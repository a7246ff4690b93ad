package GardeZa;

/**
 * A CHECKCACHE statement: compares a table of the cache with its source.
 */
public class CheckCacheStatement extends AbstractFieldNode {

    public CheckCacheStatement(SqlTranslator owner) {
        super(owner);
    }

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
