package GardeZa;

/**
 * Execute an action on a visitable with argument A, returning a result of type V
 */

public interface ActionRunner<V, A>  {
	/**
	 * Runs the action against the visitable and may throw any exception.
	 */
	public V execute(Visitable<A> visitable, A arg) throws Exception;

	default V apply(Visitable<A> visitable, A arg) throws Exception { return execute(visitable, arg); }
}
