/*
 * open returns a ResultSet2 over the inherited columns with an empty row list, so this query
 * yields no rows. close does nothing.
 */
package GardeZa;

import java.util.ArrayList;

final class ForeignKeysQuery extends IndexQueryBase {
	public static final String FOREIGN_KEY_COLUMNS="foreign_key_columns";
	
	public ForeignKeysQuery(DatabaseDriver context, Column[] sourceTables) {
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
