/*
 * Plain holder for a column's name, type and value, all strings, with no checks.
 */
package GardeZa;

public class ColumnSpec {
	public String name;
	public String type;
	public String value;
}
