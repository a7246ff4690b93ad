package GardeZa;

/**
 * An XML statement. It carries nothing besides its keyword.
 */
public class NamedNode extends AbstractFieldNode {

    public NamedNode(SqlTranslator owner) {
        super(owner);
    }

    @Override
    public void visit(ExpressionVisitor visitor) throws Exception {
        // nothing to visit
    }

    @Override
    public Object clone() {
        NamedNode copy = new NamedNode(null);
        copy.copyFrom(this);
        return copy;
    }
}
