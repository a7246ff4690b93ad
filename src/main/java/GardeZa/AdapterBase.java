package GardeZa;

/**
 * Base of the adapters; keeps the parent processor an adapter is built with, which may be null.
 */
public abstract class AdapterBase {
    protected ChainedProcessorContract parent;

    protected AdapterBase(ChainedProcessorContract parent) {
        this.parent = parent;
    }
}
