/*
 * Rejects a connection property name that is not in the given set, raising a general SQL error
 * that names it; names in the set pass silently.
 */
package GardeZa;

import java.util.HashSet;

public class ConnectionPropertyValidator {

    protected void checkProperty(HashSet hashset, String s) throws GeneralSqlException {
        if (!hashset.contains(s)) {
            throw new GeneralSqlException(ErrorFactory2.create("Connection", "'{0}' is not a valid connection property.", new Object[] { s }).getMessage());
        }
    }

    public ConnectionPropertyValidator() {}
}
