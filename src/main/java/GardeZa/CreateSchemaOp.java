/*
 * Builds a schema file for one table and writes it to the path given in FileName. buildSchema sets
 * a schema-generation ignore flag and loads the table's row set and columns through the connection
 * while it is set. It then copies any rsdattr:-prefixed inputs into the connection settings and
 * passes everything, with the five op names, to TypeCodes.buildSchema. apply writes the text, sets
 * the result output and finishes.
 */
package GardeZa;

public class CreateSchemaOp implements ExpressionSource {
	public static final String TABLE_NAME = "TableName";
	public static final String FILE_NAME = "FileName";
	public static final String GET_OP = "GetOp";
	public static final String POST_OP = "PostOp";
	public static final String MERGE_OP = "MergeOp";
	public static final String DELETE_OP = "DeleteOp";
	public static final String GET_DELETED_OP = "GetDeletedOp";
	public static final String ATTR_PREFIX = "rsdattr:";

	@Override
	public String getName() {
		// The returned text is the operation's info block describing its inputs and output, not a
		// plain name.
		return "<rsb:info "
				+ "title=\"CreateSchema\" "
				+ "desc=\"Creates a schema file for the specified table.\">\r\n"
				+ "  <input name=\"TableName\"       desc=\"The name of the table.\" required=\"True\"/>\r\n"
				+ "  <input name=\"FileName\"        desc=\"The full file path and name of the schema to generate.\" required=\"True\"/>\r\n"
				+ "  <input name=\"GetOp\"           desc=\"The name of the op used for executing a get.\"/>\r\n"
				+ "  <input name=\"PostOp\"          desc=\"The name of the op used for executing an insert.\"/>\r\n"
				+ "  <input name=\"MergeOp\"         desc=\"The name of the op used for executing an update.\"/>\r\n"
				+ "  <input name=\"DeleteOp\"        desc=\"The name of the op used for executing a delete.\"/>\r\n"
				+ "  <input name=\"GetDeletedOp\"    desc=\"The name of the op used for executing a getdeleted.\"/>\r\n"
				+ "  <output name=\"Result\"      desc=\"Returns Success or Failure.\"/>\r\n"
				+ "</rsb:info>";
	}

	@Override
	public void apply(TableAccessor accessor) throws ApiException2 {
		String schema = buildSchema(accessor);
		// read the file name from the inputs
		String fileName = accessor.getString(FILE_NAME);

		// write the file to disk
		StringUtil2.writeToFile(accessor, schema, fileName, false);

		// finished the execution
		accessor.setOutput("result", "success");
		// An exception thrown while building or writing the schema skips both the output and
		// finish.
		accessor.finish();
	}

	private String buildSchema(TableAccessor accessor) throws ApiException2 {
		// get the remote connection
		RemoteFileService rfs = (RemoteFileService) accessor
				.getObject("connection");
		// read the table name
		String table = accessor.getString(TABLE_NAME);

		// try and set the ignore
		try {
			// Failures to set or reset the flag are swallowed so the schema still loads. The flag
			// is on only around the two load calls.
			rfs.setProperty("_ignore_generateschemafiles", "true");
		} catch (Exception ex) {
		}

		// load schema definition
		RowSet rowSet = TypeCodes.loadRowSet(accessor, table, true);
		Column columns[] = TypeCodes.loadColumns(rfs, table);

		// reset ignore
		try {
			rfs.setProperty("_ignore_generateschemafiles", "false");
		} catch (Exception ex) {
		}

		// update the settings with any attributes grabbed from the context
		ConnectionSettings4 settings = accessor.getSettings();
		// Each input named rsdattr:X sets attribute X, so rsdattr:Foo with value 1 sets Foo to 1
		// before the settings reach buildSchema.
		for (String attr : accessor.getContext().listMatches(ATTR_PREFIX + '*')) {
			settings.setAttribute(attr.substring(ATTR_PREFIX.length()),
					accessor.getString(attr));
		}

		return TypeCodes.buildSchema(rowSet, columns, settings,
				accessor.getString(GET_OP), accessor.getString(POST_OP),
				accessor.getString(MERGE_OP), accessor.getString(DELETE_OP),
				accessor.getString(GET_DELETED_OP), true);
	}
}
