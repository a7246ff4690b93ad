package GardeZa;

/**
 * Represents a target object which may accept a visit.
 */
public interface Visitable<P> {

    /**
     * Accepts a visit from the provided action runner.
     *
     * @param visitor The action runner to pass control to.
     */
    <R> void accept(ActionRunner<R, P> visitor) throws Exception;

    /**
     * Creates a copy of the visitable.
     *
     * @return A copy of the visitable.
     */
    Visitable<P> copy();
}
