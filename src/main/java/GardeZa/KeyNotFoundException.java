package GardeZa;

/**
 * Thrown when a row holds no entry for the named column, not even a null one.
 */
class KeyNotFoundException extends ApiException2 {
    public KeyNotFoundException(String key) {
        super("KeyNotFoundException", "The key [" + key + "] was not found.");
    }
}
