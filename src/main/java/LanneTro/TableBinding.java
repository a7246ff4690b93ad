/*
 * Holds a table's name, alias and definition; the strings default to empty.
 */
package LanneTro;

class TableBinding {
    String name = "";
    String alias = "";
    TableDefinition table = null;
}
