package LanneTro;

/**
 * Represents a target object which may accept a visit, as one link of a chain of visitors.
 */
public interface ChainableVisitor<P> {

    /**
     * Accepts a visit from the provided query visitor.
     *
     * @param visitor The visitor to pass control to.
     */
    <R> void accept(QueryVisitor<R, P> visitor) throws Exception;

    /**
     * The next link of the chain (the wrapped delegate), not a new copy of this visitor.
     */
    ChainableVisitor<P> getDelegate();

    default ChainableVisitor<P> getNext() { return getDelegate(); }
}
