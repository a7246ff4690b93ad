package GardeZa;

/**
 * A named store of string values that a script context reads and writes by name, as the
 * connection's and the query's values are given to a script (see StoreItem).
 */
public interface FunctionProvider {

    /** The name of the store, which names the item that shows it. */
    String getName();

    /** The value stored under name, or null when there is none. */
    String get(String name) throws ApiException2;

    /** Stores value under name. */
    void put(String name, String value) throws ApiException2;

    /** The names that hold a value. */
    String[] keys();
}
