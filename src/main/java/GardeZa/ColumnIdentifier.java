package GardeZa;

/**
 * Wraps an expression so that it can stand in a statement's field list,
 * optionally under a name.
 */
public final class ColumnIdentifier extends NamedEntity implements SourceVisitor {
    /**
     * The wrapped expression.
     */
    private final BinaryExpression2 expression;

    /**
     * Creates an unnamed wrapper for the given expression.
     *
     * @param expression The expression.
     */
    public ColumnIdentifier(BinaryExpression2 expression) {
        // With no name, the alternate name is null, so hasDistinctNames reports false.
        super(null, null);
        this.expression = expression;
    }

    /**
     * Creates a wrapper for the given expression under the given name.
     *
     * @param name       Used as both the primary and the alternate name.
     * @param expression The expression.
     */
    public ColumnIdentifier(String name, BinaryExpression2 expression) {
        // The same name fills both slots, which lets the field resolver use it as the column
        // label.
        super(name, name);
        this.expression = expression;
    }

    /**
     * Gets the wrapped expression.
     *
     * @return Returns the expression.
     */
    @Override
    public AbstractItem getSuperType() {
        return expression;
    }

    /**
     * Never matches a name.
     *
     * @param name The name to match.
     * @return Always <b>false</b>.
     */
    @Override
    public boolean matchesName(String name) {
        // Always false, so this wrapper is never picked by a name lookup.
        return false;
    }

    /**
     * Delegates to the wrapped expression.
     *
     * @return <b>true</b> if the expression is present and reports
     *         <b>true</b>.
     */
    @Override
    public boolean isEmpty() {
        // False when there is no expression, so getType never dereferences a null expression.
        return this.expression != null && this.expression.isEmpty();
    }

    /**
     * Gets the type for the object.
     * 
     * @return The expression's type when {@link #isEmpty()} holds, otherwise
     *         the default type.
     */
    @Override
    public TypedValue getType() {
        // The expression's type is used only when isEmpty holds; any other case gets the default
        // type.
        if (this.isEmpty()) {
            return this.expression.getType();
        }
        return TypedValue.empty();
    }

    @Override
    public Object clone() {
        // Only the primary name is passed, so the copy's alternate name comes from copyFrom.
        ColumnIdentifier ret = new ColumnIdentifier(this.getPrimaryName(), this.expression);
        ret.copyFrom(this);
        return ret;
    }

    /**
     * Tells whether an alternate name is set.
     *
     * @return Returns <b>true</b> if the alternate name is not null;
     *         <b>false</b> otherwise.
     */
    @Override
    public boolean hasDistinctNames() {
        return this.getAlternateName() != null;
    }
}
