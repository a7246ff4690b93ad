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
}
