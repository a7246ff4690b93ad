package GardeZa;

/**
 * Scalar SQL function contract: the argument count must lie within getMinArgs and getMaxArgs.
 */
public interface ScalarFunction {
    Object invoke(Object[] args) throws Exception;

    String getName();

    int getMinArgs();

    int getMaxArgs();

    int getReturnType();

    boolean isDeterministic();

    /**
     * Whether the function is handed to the data source as it is, rather than evaluated here.
     */
    default boolean isPassThrough() { return false; }

    /**
     * The text of the function's definition.
     */
    default String getDefinition() { return getName(); }
}
