package LanneTro;

abstract class KeySource {
    /**
     * Each call creates a value, and creation may throw any exception.
     */
    public abstract AbstractValue create() throws Exception;
}
