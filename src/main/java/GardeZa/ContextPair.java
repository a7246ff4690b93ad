/*
 * A plain holder pairing a permission table with a database driver session. Both fields are public
 * and stay null until they are assigned.
 */
package GardeZa;

final class ContextPair
{
    public PermissionTable context;
    public DatabaseDriver session;
}
