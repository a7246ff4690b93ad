package LanneTro;

/**
 * Finds the columns of a row by name.
 */
public class ColumnIndex {
	private ProcedureParamInfo[] columns;

	public ColumnIndex(ProcedureParamInfo[] columns) {
		this.columns = columns;
	}

	/**
	 * The position of the first column of that name, compared without case, or -1.
	 */
	public int indexOf(String name) {
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].getColumnName() != null && columns[i].getColumnName().equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The SQL type of the column, from java.sql.Types.
	 */
	public int getType(int index) {
		return columns[index].getDataType();
	}
}
