package LanneTro;

/**
 * Visitor that sends chained nodes to visitChainable and end-of-chain nodes to visitElement.
 */
public abstract class DispatchingVisitor<R, P> implements QueryVisitor<R, P> {

    /**
     * Constructor
     *
     * @param p The parameter.
     */
    protected DispatchingVisitor(P p) {
        // setup runs inside this constructor, before any subclass constructor body or field
        // initialisers, so it cannot depend on subclass fields.
        init(p);
    }

    /**
     * Returns the result of the visit operation.
     *
     * @return The result of the visit operation.
     */
    public abstract R getResult();

    private R dispatchChainable(final ChainableVisitor<P> v,
                                final P p) throws Exception {
        try {
            return visitChainable(v, p);
        } catch (Exception e) {
            throw e;
        }
    }

    private R dispatchElement(final ElementNode<P> v,
                              final P p) throws Exception {
        try {
            return visitElement(v, p);
        } catch (Exception e) {
            throw e;
        }
    }

    protected abstract R visitChainable(final ChainableVisitor<P> soh,
                                        final P p) throws Exception;

    protected abstract R visitElement(final ElementNode<P> v,
                                      final P p) throws Exception;

    @Override
    public R visit(final ChainableVisitor<P> v,
                   final P p) throws Exception {
        // without a successor the visitor is handled as an element node
        if (v.getNext() == null) {
            return dispatchElement((ElementNode<P>) v, p);
        }

        if (v instanceof ChainableVisitor) {
            return dispatchChainable(v, p);
        }

        // Unreached for non-null v, since v already has the ChainableVisitor type.
        return null;
    }

    /**
     * Initialise a visitor.
     *
     * @param p The parameter to pass to the visitor
     */
    private void init(final P p) {
        setup(p);
    }

    /**
     * Initialise the parameter.
     *
     * @param p The passed in parameter
     */
    protected abstract void setup(final P p);
}
