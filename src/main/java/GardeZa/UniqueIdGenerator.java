package GardeZa;

import java.util.UUID;

/**
 * Gives each connection instance an id of its own, used where a name must not clash with another
 * instance's (such as the event sink's log key).
 */
public class UniqueIdGenerator {

    /** A new random id, 32 hex digits without dashes. */
    public static String next() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
