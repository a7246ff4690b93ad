package GardeZa;

/**
 * A callback that may throw a checked exception.
 */
interface ThrowingConsumer
{

    /**
     * Performs the operation on the given value.
     *
     * @param value the input value
     * @throws Exception if the operation fails
     */
    void accept(Object value) throws Exception;
}
