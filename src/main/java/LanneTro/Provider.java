package LanneTro;

/**
 * Gives the expression that keys a row, as built by FilterBuilder.buildFilter.
 */
public abstract class Provider {

    /**
     * Creates the expression of this provider.
     */
    public abstract AbstractValue create() throws Exception;

    public AbstractValue getKey() throws Exception { return create(); }

}
