package GardeZa;

/**
 * Quotes names for a database's SQL; the database type knows its quote characters.
 */
class IdentifierUtil {
    public static String quoteIdentifier(String name, IdentifierQuoting type) {
        return type.quoteIdentifier(name);
    }
}
