/*
 * Plain holder for one column's settings: index -1, null strings and false flags by default.
 */
package LanneTro;

class ColumnInfo3 {
	int index = -1;
	String name = null;
	String alias = null;
	boolean hidden = false;
	String description = null;
	String title = null;
	boolean required = false;
	boolean readOnly = false;
}
