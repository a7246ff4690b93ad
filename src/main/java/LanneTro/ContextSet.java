package LanneTro;

/**
 * Holds a complete set of context elements for an expression.
 */
public final class ContextSet {
    /**
     * Both lists start empty and are filled only by the constructor.
     */
    private ExpressionList<ColumnRef> extensions =
            new ExpressionList<ColumnRef>();
    private ExpressionList<Expression> attributes =
            new ExpressionList<Expression>();
    private Owner owner;

    /**
     * Constructor.
     * @param attributes the expression properties.
     * @param extensions the expression extensions.
     * @param owner the expression name and/or qualifier.
     */
    public ContextSet(Expression [] attributes, ColumnRef [] extensions,
            Owner owner) {
        // The arrays are copied into new lists, so later changes to them do not reach this set,
        // though both must be non-null.
        for (ColumnRef extension : extensions) {
          this.extensions.add(extension);
        }
        for (Expression attribute : attributes) {
          this.attributes.add(attribute);
        }
        this.owner = owner;
    }

    /**
     * Return the extensions.
     * @return the extensions.
     */
    public ExpressionList<ColumnRef> getExtensions() {
        // The live list is returned, so callers can change this set through it.
        return extensions;
    }

    /**
     * Return the context attributes.
     * @return the context attributes.
     */
    public ExpressionList<Expression> getAttributes() {
        return attributes;
    }

    /**
     * Return the context owner.
     * @return the context name and/or qualifier.
     */
    public Owner getOwner() {
        return owner;
    }
}
