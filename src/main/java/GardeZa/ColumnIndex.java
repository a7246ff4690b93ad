package GardeZa;

/**
 * Finds the columns of a row by name.
 */
public class ColumnIndex {
	private ColumnDescriptor[] columns;

	public ColumnIndex(ColumnDescriptor[] columns) {
		this.columns = columns;
	}

	public int size() {
		return columns.length;
	}

	/**
	 * The position of the first column of that name, compared without case, or -1.
	 */
	public int indexOf(String name) {
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].name != null && columns[i].name.equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The SQL type of the column, from java.sql.Types.
	 */
	public int getColumnType(int index) {
		return columns[index].sqlType;
	}
}
