package GardeZa;

public final class WrapperNode extends BaseExpression {
    private final AbstractRowSource inner;

    public WrapperNode(AbstractRowSource inner) {
        this.inner = inner;
    }

    @Override
    public void accept(ExpressionVisitor visitor) throws Exception {
        visitor.visit(this);
    }

    @Override
    public boolean isLeaf() {
        // Wraps a row source, so it is never a leaf and never empty.
        return false;
    }

    @Override
    public ExpressionType getKind() {
        return ExpressionType.rowSet();
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void finish() throws Exception { }

    public AbstractRowSource getInner() {
        return inner;
    }

    @Override
    public Object clone() {
        // The clone shares the same inner row source.
        return new WrapperNode(this.getInner());
    }
}
