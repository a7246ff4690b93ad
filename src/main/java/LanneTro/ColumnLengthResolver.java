/*
 * Turns a query result that describes a column into a size string. It reads the "DataType" and
 * "Length" columns when they exist and returns "10" for integer columns and the length as text for
 * other types. It returns null when the length parses to -1. Both getters return null.
 */
package LanneTro;

import java.sql.Types;

/**
 * Processing result set to get size of String column
 */
class ColumnLengthResolver implements ProtocolHandler {

	@Override
	public FunctionCall2 getSession() {

		return null;
	}

	@Override
	public Database getConfig() {
		return null;
	}

	@Override
	public Object process(Object input) throws Exception {
		// These defaults apply when the input is not a QueryResult or a column is absent, so a
		// non-QueryResult input yields "2000".
		int length = 2000, dataType = Types.VARCHAR;
		if (input instanceof QueryResult) {
			ColumnSet2 sch = new ColumnSet2(((QueryResult) input).getColumns());
			int col = sch.findColumnIndex("DataType", null);
			if (col > -1) {
				dataType = (Integer) ((QueryResult) input).getValue(col,
						Types.INTEGER);
			}
			col = sch.findColumnIndex("Length", null);
			// A length text that toInt turns into the -1 fallback makes the method return null,
			// whatever the type.
			if (col > -1)
				length = StringUtil.toInt((String) ((QueryResult) input).getValue(
						col, Types.VARCHAR), -1);

		}

		if (length > -1) {
			switch (dataType) {

				// Integer columns always report "10"; for example, DataType INTEGER with Length
				// "4" still gives "10".
				case java.sql.Types.INTEGER:
					return "10";
				default:
					return length + "";
			}
		}

		return null;
	}
}
