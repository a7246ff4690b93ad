/*
 * Holds a name and an array of ConnectionConfig through getters and setters, storing the array
 * reference exactly as it is given.
 */
package GardeZa;

public class ColumnSetDef {

	private ConnectionConfig[] columns;
	public ConnectionConfig[] getColumns() {
		return columns;
	}
	public void setColumns(ConnectionConfig[] columns) {
		this.columns = columns;
	}

	private String name;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

}
