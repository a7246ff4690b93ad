package GardeZa;

/**
 * A statement that loads a named memory query.
 */
public class LoadMemoryQueryStatement extends AbstractFieldNode {

    public LoadMemoryQueryStatement(SqlTranslator owner) {
        super(owner);
    }

    @Override
    public void visit(ExpressionVisitor visitor) throws Exception {
        visitor.visit(this);
    }

    @Override
    public Object clone() {
        LoadMemoryQueryStatement copy = new LoadMemoryQueryStatement(null);
        copy.copyFrom(this);
        return copy;
    }
}
