package LanneTro;

/**
 * Receives notifications of numeric state changes.
 */
public interface StateListener {
    /**
     * Called on a state change.
     *
     * @param stateNumber Numeric representation of the new state
     */
    void onStateChanged(int stateNumber);
}
