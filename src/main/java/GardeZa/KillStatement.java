package GardeZa;

/**
 * A KILL QUERY statement, naming the query to stop.
 */
public class KillStatement extends AbstractFieldNode {
    private String queryText;

    public KillStatement(SqlTranslator owner) {
        super(owner);
    }

    public KillStatement(StatefulParser parser, SqlTranslator owner) throws Exception {
        super(owner);
        parser.expect("KILL");
        parser.expect("QUERY");
        queryText = parser.fetchPrevious().value;
    }

    public String getQueryText() {
        return queryText;
    }

    @Override
    public void visit(ExpressionVisitor visitor) throws Exception {
        // nothing to visit
    }

    @Override
    public Object clone() {
        KillStatement copy = new KillStatement(null);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(AbstractFieldNode other) {
        super.copyFrom(other);
        queryText = ((KillStatement) other).queryText;
    }
}
