package GardeZa;

import java.util.ArrayList;

/**
 * The foreign_keys table of the sys schema: always yields an empty result over its columns.
 */
final class ForeignKeysList extends IndexQueryBase {
	public static final String FOREIGN_KEYS = "foreign_keys";

	public ForeignKeysList(DatabaseDriver context, Column[] sourceTables) {
		super(context, sourceTables);
	}

	@Override
	public ResultCursor open() throws Exception {
		return new ResultSet2(columns, new ArrayList<>(), DataTypeConverter.defaultInstance);
	}

	@Override
	public void close() throws Exception {
	}
}
