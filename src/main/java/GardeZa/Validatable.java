package GardeZa;

/**
 * Implementations may throw instead of returning false.
 */
public interface Validatable {
    // returns true if valid, otherwise false
    boolean isValid() throws Exception;

}
