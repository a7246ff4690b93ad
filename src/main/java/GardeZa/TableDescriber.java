/*
 * Infers a column schema from delimited text and reports it as one item per column per table name.
 * apply reads options from the context, lets a schema ini file override scan depth, header and
 * separator, then connect drives the CsvReader, which calls onMessage with values that collect in
 * rowValues and onComplete to process the collected row. onComplete takes the first row as column
 * names when there is a header and passes later rows to the type registry until the scan depth is
 * passed. describeTables then picks the column names and emits them under each distinct table
 * name.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

public class TableDescriber extends TextStreamReader implements ProgressListener2, ExpressionSource {
	/**
	 * Values collected for the current row; replaced after each processed row.
	 */
	private Vector<String> rowValues = new Vector<String>();
	private boolean firstRow = true;
	private boolean hasHeader = true;
	private ArrayList<String> columnNames = new ArrayList<String>();
	/**
	 * Maximum number of data rows to scan; 0 or less means no limit.
	 */
	private int scanDepth = 0;
	/**
	 * Data rows seen, not counting the header row.
	 */
	private int rowCount = 0;
	private ColumnTypeRegistry columnTypes = new ColumnTypeRegistry();

	private String baseUri = null;

	@Override
	public String getName() {
		return "";
	}

	@Override
	public void apply(TableAccessor context) throws ApiException2 {
		String header = context.getProperty("hdr");
		if (header != null && header.toLowerCase().equals("no")) {
			hasHeader = false;
		}

		char separator = ',';
		// Only tabdelimited, in any case, switches to tab; any other value keeps the comma.
		if (context.getProperty("fmt").toLowerCase().equals("tabdelimited")) {
			separator = '\t';
		}

		baseUri = context.getProperty("baseuri");

		// A baseuri wrapped in braces, e.g. {orders}, sets finished and started, and while
		// finished is set the text inside is used as the only table name.
		if (baseUri.startsWith("{") && baseUri.endsWith("}")) {
			finished = true;
			started = true;
		}

		String uri = context.getProperty("uri");

		if (uri == null) {
			uri = baseUri;
		}

		SchemaIni ini = new SchemaIni(uri);
		// Schema ini settings read next override this depth, the header flag and the separator; a
		// max scan rows of -1 keeps the value from RowScanDepth, for which 100 is the default.
		scanDepth = StringUtil.toInt(context.getProperty("RowScanDepth"), 100);

		if (ini.schemaExists() && ini.loadSchema()) {
			if (ini.getMaxScanRows() != -1) {
				scanDepth = ini.getMaxScanRows();
			}
			if (ini.isColNameHeaderSet()) {
				hasHeader = ini.getHeader();
			}
			if (ini.isFormatSet()) {
				separator = ini.getSeparator();
			}
		}

		listener = new CsvReader(this, separator, false);
		connect(context);
		// An error recorded while connecting stops the describe step.
		if (lastError != null) throw lastError;

		describeTables(context);
	}

	private void describeTables(TableAccessor context) throws ApiException2 {
		String tableNoExt = context.getProperty("tablename");
		// Column names start as the type registry's keys, in the order its enumeration returns
		// them.
		String[] columns = new String[columnTypes.getColumnTypes().size()];
		Enumeration e = columnTypes.getColumnTypes().keys();
		int index = 0;
		while (e.hasMoreElements()) {
			columns[index++] = (String)e.nextElement();
		}

		// Header names replace them when there are at least as many header names as typed columns.
		if (hasHeader && columnNames.size() >= columns.length) {
			columns = new String[columnNames.size()];
			for (int i = 0; i < columnNames.size(); i++) {
				columns[i] = columnNames.get(i);
			}
		}

		// Without a header, names become Col0, Col1, ..., the same names onComplete registers
		// types under.
		if (!hasHeader) {
			for (int i = 0; i < columns.length; i++) {
				columns[i] = "Col" + i;
			}
		}

		if (finished) {
			describeTable(context, columns, baseUri.substring(1,baseUri.length()-1));
		} else {
			String tableWithoutExtension = context.getProperty("TableWithoutExtension");
			String tableWithExtension = context.getProperty("TableWithExtension");
			String tableWithUnderscore = context.getProperty("TableWithUnderscore");
			String baseExtension = context.getProperty("Extension");
			String scheme = StringUtil.getScheme(baseUri);
			ArrayList<String> tableNames = new ArrayList<String>();
			tableNames.add(tableWithExtension);
			tableNames.add(tableWithUnderscore);
			// Remote sources, those starting with http or having any scheme, also get the fixed
			// name streamedtable.
			if(baseUri.startsWith("http") || !scheme.equals("")) {
				tableNames.add("streamedtable");
			}
			if (tableNoExt != null) {
				tableNames.add(tableNoExt);
			}
			// The name without extension is added only when the extension is .csv, in any case.
			if (baseExtension.toLowerCase().equals(".csv")) {
				tableNames.add(tableWithoutExtension);
			}

			describeTableList(context, columns, tableNames);
		}
	}

	private void describeTableList(TableAccessor context, String[] columns, ArrayList<String> names) throws ApiException2 {
		ArrayList<String> tempTables = new ArrayList<String>();
		// Names are compared lowercased, so data.csv after Data.csv is skipped and the first
		// spelling is used.
		for (String tableName : names) {
			if (!tempTables.contains(tableName.toLowerCase())) {
				describeTable(context, columns, tableName);
				tempTables.add(tableName.toLowerCase());
			}
		}
	}

	private void describeTable(TableAccessor context, String[] columns, String tableName) throws ApiException2 {
		for (int i = 0; i < columns.length; i++) {
			// Each column is pushed as an item of its own; the item the describer was called with
			// keeps the uri and names read below.
			context.newItem();
			context.setValue("ColumnName", StringUtil.normalizeName(columns[i]));
			context.setValue("TableName", tableName);
			context.setValue("IsKey", "false");
			String type = columnTypes.getType(columns[i]);
			// Currency types are reported as decimal.
			if (StringUtil.equalsIgnoreCase(type, "currency")) type = "decimal";
			context.setValue("SystemDataType", type);
			context.setValue("Description", "null");
			context.setValue("other:uri", context.getProperty("uri"));
			context.setValue("other:xPath", columns[i]);
			context.commitItem();
		}
	}

	@Override
	public void onMessage(String value) {
		rowValues.add(value);
	}

	@Override
	public void onComplete() {
		if (firstRow) {
			firstRow = false;
			if (hasHeader) {
				// add column names and exit
				for (int i = 0; i < rowValues.size(); i++) {
					columnNames.add(rowValues.elementAt(i));
				}
				rowValues = new Vector<String>();
				return;
			}
		}

		rowCount++;
		// With a header, fields beyond the header's count are ignored; without one, column names
		// grow as Col0, Col1, ... to fit the widest row.
		for (int col = 0; (col < rowValues.size()) && (!hasHeader || col < columnNames.size()); col++) {
			if (col >= columnNames.size() && !hasHeader) {
				columnNames.add("Col" + col);
			}

			// With scanDepth 100, rows 1 to 100 are typed and the first field of row 101 calls
			// stop().
			if (scanDepth > 0 && rowCount > scanDepth) {
				stop();
				return;
			}

			columnTypes.inferType(columnNames.get(col), rowValues.elementAt(col));
		}
		rowValues = new Vector<String>();
	}

}
