package GardeZa;

/**
 * A CACHE statement: the cache table and the statement whose rows fill it.
 */
public class SubQuery extends AbstractFieldNode {
    private Statement2 statement;

    public SubQuery(SqlTranslator owner) {
        super(owner);
    }

    public void setTable(TableRef table) { setFieldSpec(table); }

    /** The statement whose rows go into the cache, or null for a statement on the table alone. */
    public Statement2 getStatement() {
        return statement;
    }

    public Statement2 getSource() { return getStatement(); }

    public void setFromClause(Statement2 statement) {
        this.statement = statement;
    }

    @Override
    public void visit(ExpressionVisitor visitor) throws Exception {
        visitor.visit(this);
        if (statement != null) {
            statement.visit(visitor);
        }
    }

    @Override
    public Object clone() {
        SubQuery copy = new SubQuery(null);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(AbstractFieldNode other) {
        super.copyFrom(other);
        Statement2 from = ((SubQuery) other).statement;
        statement = from == null ? null : (Statement2) from.clone();
    }
}
