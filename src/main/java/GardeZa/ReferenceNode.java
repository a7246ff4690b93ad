package GardeZa;

/**
 * Declares a node that refers to a RowSource.
 */
public final class ReferenceNode extends ComparisonExpression {

    // The RowSource referenced by this node.
    private final AbstractRowSource target;

    /**
     * Cyclic means this reference loops back to a row source already on the path.
     */
    private final boolean cyclic;

    /**
     * Initializes a new instance of the ReferenceNode class.
     *
     * @param field  The AbstractItem under inspection.
     * @param target The RowSource referenced by this instance.
     * @param cyclic True if this reference is cyclic, false otherwise.
     * @param op     The CompareOperator of this node.
     */
    public ReferenceNode(AbstractItem field,
                         AbstractRowSource target,
                         boolean cyclic,
                         CompareOperator op) {
        // The target is wrapped as the comparison value, so the base node compares the field
        // against it.
        super(field, op, new WrapperNode(target));
        this.target = target;
        this.cyclic = cyclic;
    }

    public boolean isOptional() {
        return false;
    }

    public boolean isLeaf() {
        return true;
    }

    /**
     * Nothing to check, because the target is fixed at construction.
     */
    public void validate() throws Exception {

    }

    @Override
    public void accept(ExpressionVisitor visitor) throws Exception {
        visitor.visit(this);
    }

    /**
     * @return The row source targeted by this instance.
     */
    public AbstractRowSource getTarget() {
        return target;
    }

    /**
     * @return True if the reference is cyclic, false otherwise.
     */
    public boolean isCyclic() {
        return cyclic;
    }

    public AbstractItem getOperand() { return getLeft(); }

    public AbstractRowSource getFirstValue() { return getTarget(); }

    public boolean getSecondValue() { return isCyclic(); }

    @Override
    public Object clone() {
        // This is a shallow copy, since the same field, target and operator objects are shared.
        return new ReferenceNode(getLeft(), getTarget(), isCyclic(), getOperator());
    }
}
