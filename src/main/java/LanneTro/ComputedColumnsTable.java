/*
 * A table with the given columns but no rows: each createDataSource call returns a new empty
 * result set using the default converter, and close releases nothing.
 */
package LanneTro;

import java.util.ArrayList;

final class ComputedColumnsTable extends BaseTable {
	public static final String COMPUTED_COLUMNS_KEY = "computed_columns";

	public ComputedColumnsTable(StorageDriver db, ColumnInfo2[] columns) {
		super(db, columns);
	}

	@Override
	public QueryResult createDataSource() throws Exception {
		return new ResultSetImpl(columns, new ArrayList<>(), TypeConverter.defaultInstance);
	}

	@Override
	public void close() throws Exception {
	}

}
