/*
 * Reads catalogs, schemas and columns over JDBC, either from connection metadata or from the
 * sys_tablecolumns table, builds the jdbc:mysql URL from connection info, and maps SQL types in
 * both directions. getColumns3 feeds mergeTable, which collects the source's column names and key
 * positions for the provider's merge SQL. createTempTable copies the source table's SHOW CREATE
 * TABLE text under a new name. DdlTypeMapper, returned by createQueryRewriter, turns SQL type
 * names into MySQL DDL types. The three metadata readers call ensureOpen before they touch the
 * connection.
 */
package LanneTro;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MySqlDataContext extends ConnectionFactory2 {

	/**
	 * Passed to Dialect2.forDriver, and also accepted by isMySqlDriver as a provider name.
	 */
	private static final String DRIVER_CLASS_NAME = "cdata.jdbc.mysql.MySQLDriver";

	@Override
	public String[] getCatalogs3() throws Exception {

		ensureOpen();
		logMessage("Invoking getCatalogs()", 5);
		ResultSetReader reader = new ResultSetReader(connection.getMetaData().getCatalogs());
		return readCatalogs(reader);
	}

	@Override
	public TableInfo[] getSchemas3(String catalog) throws Exception {

		ensureOpen();
		logMessage(FunctionUtil.format("Invoking getSchemas({0})", new String[] { catalog }), 5);
		// A null schema pattern tells JDBC getSchemas not to narrow the result by schema name.
		ResultSetReader reader = new ResultSetReader(connection.getMetaData().getSchemas(catalog, null));
		return readSchemas(reader, catalog);
	}

	@Override
	public Column[] getColumns3(String catalog, String schema, String objectRef) throws Exception {

		ensureOpen();
		logMessage(FunctionUtil.format("Invoking getColumns({0}, {1}, {2})", new String[] { catalog, schema, objectRef }),
				5);
		try {
			StringBuilder sb = new StringBuilder();
			ParameterList params = new ParameterList();

			// Filters on catalog and table only, each adding one ? placeholder and one ParamValue
			// in the same order. Catalog "db" with table "t" gives SELECT * FROM sys_tablecolumns
			// WHERE  CatalogName = ? AND  TableName = ?, and with both null every row is read.
			if (catalog != null) {
				if (sb.length() == 0)
					sb.append(" WHERE ");
				sb.append(" CatalogName = ?");
				params.add(new ParamValue("catalog", catalog));
			}
			if (objectRef != null) {
				if (sb.length() == 0)
					sb.append(" WHERE ");
				else
					sb.append(" AND ");
				sb.append(" TableName = ?");
				params.add(new ParamValue("table", objectRef));
			}
			// The prefix is inserted last so that the branches above can test whether sb is still
			// empty to choose WHERE or AND.
			sb.insert(0, "SELECT * FROM sys_tablecolumns");

			ResultSetReader reader = null;
			try {
				reader = queryResultSet(sb.toString(), params);
				ArrayList<Column> columns = new ArrayList<>();
				while (reader.next()) {
					columns.add(readColumnInfo(reader, new ArrayList<>(), catalog, schema, objectRef));
				}
				return columns.toArray(new Column[columns.size()]);
			} finally {
				if (reader != null)
					reader.close();
			}
		} catch (Exception e) {
			// Any failure, including one from reading rows, surfaces as a FunctionException that
			// keeps only the message text.
			throw new FunctionException("MySQLDataContext", ExceptionUtil.messageOf(e));
		}
	}

	@Override
	public void mergeTable(SqlIdentifier targetName, SqlIdentifier sourceName) throws Exception {

		// Refuses before any metadata is read when supportsVersion returns false.
		if (!supportsVersion())

			throw new NotSupportedException(
					DataAccessMessages.format("The merge operation is not supported in {0} data base.",
							new Object[] { getProviderName() }));

		Column[] columns = getColumns3(sourceName.getCatalog(), sourceName.getSchema(), sourceName.getTable());
		List<String> properties = new ArrayList<>();
		List<Integer> pkOrdinals = new ArrayList<>();
		// pkOrdinals stores positions in the columns array, so the key ordinals index into
		// properties. Columns id (key) and name give properties [id, name] and keyOrdinals [0].
		for (int i = 0, len = columns.length; i < len; i++) {
			Column column = columns[i];
			properties.add(column.getColumnName());
			if (column.isKey()) {
				pkOrdinals.add(i);
			}
		}

		// Build key ordinals.
		int[] keyOrdinals = new int[pkOrdinals.size()];
		for (int i = 0; i < keyOrdinals.length; i++) {
			keyOrdinals[i] = pkOrdinals.get(i);
		}

		// Columns come from the source table, and the merge SQL is built from the source name
		// first, then the target name.
		String sql = provider.buildMergeSql(renderTableName(sourceName),
				renderTableName(targetName), properties, keyOrdinals);
		executeCommand(new PreparedHandle(new SqlStatement(sql, null, CommandType.UNKNOWN), 1), null,
				0);
	}

	/**
	 * Creates the temp table with schema just like the source one.
	 * 
	 * @param sourceName The source table name.
	 * @param targetName The temp table name.
	 * @param drop       If true, drop the temp table if it exists.
	 * @return A database object reference that point to the temp table.
	 */
	@Override
	public SqlIdentifier createTempTable(SqlIdentifier sourceName, SqlIdentifier targetName, boolean drop)
			throws Exception {

		// Drop the temp table if exists.
		if (drop) {
			executeCommand(new PreparedHandle(new SqlStatement(
							"DROP TABLE IF EXISTS " + renderTableName(targetName), null, CommandType.UNKNOWN),
					1), null, 0);
		}

		// Get create statement of the source table.
		String createTableSql = null;
		ResultSetReader reader = null;
		try {
			// Only the first row's Create Table text is used. With no row, createTableSql stays
			// null and the check below throws.
			reader = queryResultSet("SHOW CREATE TABLE " + renderTableName(sourceName), null);
			if (reader.next()) {
				createTableSql = buildCreateTableSql(reader.getString("Create Table"),
						renderTableName(targetName));
			}
		} finally {
			if (reader != null)
				reader.close();
		}

		if (FunctionUtil.isEmpty(createTableSql))
			throw DataAccessMessages.error(getProviderName(),
					"The create '{0}' temp table operation failed.", new Object[] { targetName.getDisplayName() });

		// Execute the create table statement.
		executeCommand(new PreparedHandle(new SqlStatement(createTableSql, null, CommandType.UNKNOWN), 1),
				null, 0);
		// Return the temp table reference.
		return targetName;
	}

	@Override
	protected String getProviderName() {
		return "MySQL";
	}

	@Override
	protected Dialect2 createProvider(String connectionString, String databasePath, HashMap<String, String> connectionInfo)
			throws Exception {
		// The dialect depends only on the driver class; the connection string, path and info are
		// not used.
		return Dialect2.forDriver(DRIVER_CLASS_NAME);
	}

	@Override
	protected NameFilterTransform createQueryRewriter() {
		// Passes true for both processBracketOnly and removeBrackets.
		return new DdlTypeMapper(true, true);
	}

	@Override
	protected String readTableCatalog(ResultSetReader reader) throws Exception {
		return reader.getString("TABLE_CATALOG");
	}

	@Override
	protected String buildConnectionString(HashMap<String, String> connectionInfo) throws Exception {

		StringBuffer buffer = new StringBuffer();
		String host = connectionInfo.get("server");
		if (host != null && host.length() > 0) {
			buffer.append("jdbc:mysql://").append(host).append(":");
		} else
			throw new FunctionException("MySQL", "You must provide a server to connect.");

		// The host variable is reused to hold each connection-info value in turn.
		host = connectionInfo.get("port");
		if (host != null && host.length() > 0) {
			buffer.append(host).append("/");
		} else
			throw new FunctionException("MySQL", "To connect please provide a value for port.");

		host = connectionInfo.get("database");
		if (host != null && host.length() > 0) {
			buffer.append(host);
		}
		// The '?' follows even with no database, so user and password stay query parameters.
		buffer.append("?");

		host = connectionInfo.get("user");
		if (host != null && host.length() > 0) {
			buffer.append("user=").append(host).append("&");
		}

		host = connectionInfo.get("password");
		if (host != null && host.length() > 0) {
			buffer.append("password=").append(host);
		}
		return buffer.toString();
	}

	/**
	 * Reads a table column from the current row.
	 * 
	 * @param reader The database reader.
	 * @return The table column information.
	 */
	@Override
	protected Column readColumnInfo(ResultSetReader reader, List<String> catalogList,
			String requestedCatalog, String requestedSchema, String requestedTable) throws Exception {

		String catalogName = reader.getString("CatalogName");
		String schemaName = reader.getString("SchemaName");
		String tableName = reader.getString("TableName");
		String columnName = reader.getString("ColumnName");

		int size = reader.getInt("Length", 2000);
		int sqlType = reader.getInt("DataType", -99);

		// A single bit column is read as a boolean, wider ones as binary.
		if (sqlType == Types.BIT) {
			sqlType = size == 1 ? Types.BOOLEAN : Types.BINARY;
		} else {
			// Types other than BIT go through normalizeSqlType, which folds VARBINARY and
			// LONGVARBINARY into BINARY.
			sqlType = normalizeSqlType(sqlType);
		}

		// The full name has four bracketed parts, such as [db].[dbo].[orders].[id]. Table and
		// column names are each passed twice. Nullability is parsed from a string with false as
		// the fallback.
		Column column = new Column(reader.getInt("Ordinal"),
				FunctionUtil.format("[{0}].[{1}].[{2}].[{3}]",
						new String[] { catalogName, schemaName, tableName, columnName }),
				catalogName, schemaName, tableName, tableName, columnName, columnName, sqlType,
				size, reader.getInt("NumericPrecision"), reader.getInt("NumericScale"),
				getSqlTypeName(sqlType),
				reader.getBoolean("IsGeneratedColumn"), true,
				reader.getBoolean("IsHidden"), FunctionUtil.toBoolean(reader.getString("IsNullable"), false),
				reader.getBoolean("IsReadOnly"), reader.getBoolean("IsKey"),
				reader.getBoolean("IsAutoIncrement"),
				reader.getString("Description"), null, null);

		return column;
	}

	@Override
	protected String buildIdentityValueSql(String idColumnName, String idColumnDataType, String tableCatalog, String tableName) {
		// Id column id and table orders give SELECT LAST_INSERT_ID() AS `id` FROM `orders`; the
		// catalog and data type arguments are not used.
		return FunctionUtil.format("SELECT LAST_INSERT_ID() AS `{0}` FROM `{1}`",
				new String[] { idColumnName, tableName });
	}

	@Override
	protected Object convertParamValue(Object value, int sqlType, int providerType) throws Exception {

		// A Context3 value is sent as a JDBC Timestamp of its UTC form; every other value passes
		// through unchanged.
		if (value instanceof Context3) {
			value = new Timestamp(((Context3) value).toUtc().toDate().getTime());
		}
		return value;
	}

	@Override
	protected int normalizeSqlType(int sqlType) {
		// All three binary kinds collapse to BINARY, which DdlTypeMapper renders as LONGBLOB. BLOB
		// keeps its own code, and any other type defers to the base class.
		if (sqlType == Types.BINARY || sqlType == Types.VARBINARY || sqlType == Types.LONGVARBINARY)
			sqlType = Types.BINARY;
		else if (sqlType == Types.BLOB)
			sqlType = Types.BLOB;

		else
			sqlType = super.normalizeSqlType(sqlType);
		return sqlType;
	}

	private String buildCreateTableSql(String createSql, String destinationTable) throws Exception {
		// Once the tokenizer has moved past CREATE, TABLE and the possibly qualified source name,
		// substring(getPosition()) keeps the rest of the definition. That rest follows the
		// destination name, so columns, keys and options carry over.
		KeyedHasher tokEnum = new KeyedHasher(createSql);
		// Verify that the statement is a create statement.
		tokEnum.expect("CREATE");
		// CREATE TABLE
		tokEnum.expect("TABLE");
		// [<database>.][<schema>.]
		MetadataBinder.parseObjectName(tokEnum, provider.getCatalog());
		// Build the create table statement.
		return "CREATE TABLE " + destinationTable + " " + createSql.substring(tokEnum.getPosition());
	}

	@Override
	protected Object getColumnValue(ResultSet resultSet, int ordinal, int sqlType) throws Exception {
		// JDBC column indexes start at 1, so the 0-based ordinal is shifted by one. A null
		// timestamp stays null instead of being converted from UTC.
		if (sqlType == Types.LONGVARBINARY) {
			return resultSet.getBinaryStream(ordinal + 1);
		} else if (sqlType == Types.LONGVARCHAR) {
			return resultSet.getString(ordinal + 1);
		} else if (sqlType == Types.TIMESTAMP) {
			Timestamp timestamp = resultSet.getTimestamp(ordinal + 1);
			return timestamp != null ? fromUtcTimestamp(timestamp) : null;
		}
		return super.getColumnValue(resultSet, ordinal, sqlType);
	}

	public static boolean isMySqlDriver(String providerName) {
		// Matches mysql or the driver class name, ignoring case; an empty name gives false.
		return (!FunctionUtil.isEmpty(providerName) && (FunctionUtil.equalsIgnoreCase(providerName, "mysql")
				|| FunctionUtil.equalsIgnoreCase(providerName, DRIVER_CLASS_NAME)));
	}

	/**
	 * Maps a SQL type name plus optional length and precision strings to a three-element array
	 * holding the MySQL type name, length and scale. Any part that does not apply stays an empty
	 * string.
	 */
	class DdlTypeMapper extends NameFilterTransform {

		private static final int MAX_DECIMAL_PRECISION = 65;
		private static final int MAX_DECIMAL_SCALE = 30;

		public DdlTypeMapper(boolean processBracketOnly, boolean removeBrackets) {
			super(processBracketOnly, removeBrackets);
		}

		@Override
		protected String[] splitQualifiedName(String dataType, String length, String precision, boolean unicode)
				throws Exception {

			String outName = "";
			String outLength = "";
			String outPrecision = "";
			String[] out = new String[] { outName, outLength, outPrecision };

			// Get the data type.
			int tid = ConnectionFactory2.getSqlTypeCode(dataType);
			// A missing or unparsable length or precision becomes -1, which the cases below treat
			// as unknown.
			int len = FunctionUtil.parseIntOrDefault(length, -1);
			int sca = FunctionUtil.parseIntOrDefault(precision, -1);

			switch (tid) {
			case Types.VARCHAR:
				// Unknown or too long lengths become LONGTEXT.
				if (len == -1 || !unicode && len > 255) {
					out[0] = "LONGTEXT";
				} else {
					out[0] = "VARCHAR";
					out[1] = len + "";
				}
				break;
			case Types.DECIMAL:
				out[0] = "DECIMAL";
				// Set the length and the precision.
				if (len < 1)
					len = 1;
				if (len > MAX_DECIMAL_PRECISION)
					len = MAX_DECIMAL_PRECISION;
				if (sca < 0)
					sca = 0;
				if (sca > MAX_DECIMAL_SCALE)
					sca = MAX_DECIMAL_SCALE;
				if (sca > len)
					sca = len;
				out[1] = len + "";
				out[2] = sca + "";
				break;
			case Types.BINARY:
				out[0] = "LONGBLOB";
				break;
			case Types.BLOB:
				out[0] = "BLOB";
				break;
			case Types.TINYINT:
				out[0] = "TINYINT";
				break;
			case Types.SMALLINT:
				out[0] = "SMALLINT";
				break;
			case Types.BOOLEAN:
				out[0] = "BIT";
				break;
			case Types.INTEGER:
				out[0] = "INT";
				break;
			case Types.BIGINT:
				out[0] = "BIGINT";
				break;
			case Types.FLOAT:
			case Types.DOUBLE:
				out[0] = tid == Types.FLOAT ? "FLOAT" : "DOUBLE";
				break;
			case Types.DATE:
				out[0] = "DATE";
				break;
			case Types.TIME:
				out[0] = "TIME";
				break;
			case Types.TIMESTAMP:
				out[0] = "DATETIME";
				break;
			default:
				// Any other type code fails with an error naming the original type string.
				throw DataAccessMessages.error("MySQLDataAccess",
						"The data type {0} is not supported in DDL statement.", new Object[] { dataType });
			}
			return out;
		}
	}

}
