package GardeZa;

/**
 * A COMMIT statement. It carries nothing besides its keyword.
 */
public class CommitStatement extends AbstractFieldNode {

    public CommitStatement(SqlTranslator owner) {
        super(owner);
    }

    public CommitStatement(StatefulParser parser, SqlTranslator owner) throws Exception {
        super(owner);
        parser.expect("COMMIT");
        // Anything left after COMMIT is a syntax error.
        IdentifierParser.finishStatement(this, parser);
    }

    @Override
    public void visit(ExpressionVisitor visitor) throws Exception {
        // nothing to visit
    }

    @Override
    public Object clone() {
        CommitStatement copy = new CommitStatement(null);
        copy.copyFrom(this);
        return copy;
    }
}
