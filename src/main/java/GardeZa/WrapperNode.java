/*
 * Wraps an AbstractRowSource as an expression node that is never a leaf or empty and has no single
 * value type.
 */
package GardeZa;

public final class WrapperNode extends BaseExpression {
    private AbstractRowSource inner;

    public WrapperNode(AbstractRowSource inner) {
        this.inner = inner;
    }

    @Override
    public void accept(ExpressionVisitor visitor) throws Exception {
        visitor.visit(this);
    }

    public boolean isLeaf() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    /**
     * A wrapped row source has no single value, so it reads with the null type.
     */
    @Override
    public TypedValue getType() {
        return TypedValue.empty();
    }

    public void finish() throws Exception { }

    public AbstractRowSource getInner() {
        return inner;
    }

    @Override
    public Object clone() {
        // The clone shares the same inner row source rather than copying it.
        return new WrapperNode(this.getInner());
    }

    @Override
    protected void copyFrom(AbstractItem source) {
        // The source must be a WrapperNode, or the cast throws ClassCastException.
        this.inner = ((WrapperNode) source).inner;
    }
}
