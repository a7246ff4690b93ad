/*
 * Holder pairing a name and value, both empty by default, with an optional BaseSqlAdapter owner.
 */
package LanneTro;

class ConnectionInfo5 
{
    String name = "";
    String value = "";
    BaseSqlAdapter owner = null;
}
