/*
 * Base ActionRunner that calls initialize with the bag from its constructor, then routes execute
 * to one of two doExecute overloads depending on the step.
 */
package GardeZa;

public abstract class DispatchingAction<R, P> implements ActionRunner<R, P> {

    protected DispatchingAction(P bag) {
        super();
        // initialize runs before subclass constructors and field initializers, so it must not rely
        // on subclass fields being set.
        this.init(bag);
    }

    public abstract R getResult();

    private R runVisitable(Visitable<P> step, P bag) throws Exception {
        try {
            return doExecute(step, bag);
        } catch (Exception exception) {
            throw exception;
        }

    }

    private R runNode(NodeTree<P> node, P bag) throws Exception {
        try {
            return doExecute(node, bag);
        } catch (Exception exception) {
            throw exception;
        }

    }

    protected abstract R doExecute(Visitable<P> step, P bag) throws Exception;

    protected abstract R doExecute(NodeTree<P> node, P bag) throws Exception;

    @Override
    public R execute(Visitable<P> step, P bag) throws Exception {
        // A step whose copy() returns null is treated as a NodeTree and cast, throwing
        // ClassCastException if it is not one; any other step goes to the Visitable overload.
        if (step.copy() == null) {
            return this.runNode((NodeTree<P>) step, bag);
        } else if (step instanceof Visitable<?>) {
            return runVisitable(step, bag);
        }

        return null;
    }

    private void init(P bag) {
        this.initialize(bag);
    }

    /**
     * Loads the relevant information from the bag.
     *
     * @param bag The bag passed to the constructor.
     */
    protected abstract void initialize(P bag);
}
