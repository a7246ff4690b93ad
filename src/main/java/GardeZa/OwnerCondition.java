package GardeZa;

/**
 * A GETDELETED statement: asks a table for the rows deleted since, as its filter says.
 */
public class OwnerCondition extends AbstractFieldNode {
    private BaseExpression filter;

    public OwnerCondition(SqlTranslator owner) {
        super(owner);
    }

    public void setTable(TableRef table) { setFieldSpec(table); }

    @Override
    public BaseExpression getFilter() {
        return filter;
    }

    @Override
    public void setFilter(BaseExpression filter) {
        this.filter = filter;
    }

    /** Each further filter is ANDed onto the existing one. */
    @Override
    public void addFilter(BaseExpression expr) {
        filter = filter == null ? expr : new LogicalExpression(filter, LogicalOperator.And, expr);
    }

    @Override
    public void visit(ExpressionVisitor visitor) throws Exception {
        visitor.visit(this);
        if (filter != null) {
            filter.visit(visitor);
        }
    }

    @Override
    public Object clone() {
        OwnerCondition copy = new OwnerCondition(null);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(AbstractFieldNode other) {
        super.copyFrom(other);
        BaseExpression from = ((OwnerCondition) other).filter;
        filter = from == null ? null : (BaseExpression) from.clone();
    }
}
