/*
 * MySQL-specific subclass of the JDBC base connection. Catalogs and schemas come straight from
 * JDBC metadata, while columns come from a query on sys_tablecolumns, with each row turned into a
 * Column by createColumnInfo. Merge and temp-table operations build SQL text and run it through
 * executeQuery. mergeTable relies on getColumns2 for column order and key positions.
 * createTempTable copies the source table's DDL through SHOW CREATE TABLE and rewriteCreateTable.
 * SQL type codes are normalized when read, and the inner mapper turns them back into MySQL DDL
 * type names with length and scale.
 */
package GardeZa;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConnectionPoolProvider extends AbstractJdbcConnection {
	private static final String DRIVER_CLASS_NAME = "cdata.jdbc.mysql.MySQLDriver";

	@Override
	public String[] getCatalogs2() throws Exception {
		ensureOpen();

		logMessage("Invoking getCatalogs()", 5);
		// readCatalogs turns the raw metadata result into the returned array.
		return readCatalogs(new ResultSetReader(connection.getMetaData().getCatalogs()));
	}

	@Override
	public ParameterSet[] getSchemas2(String catalog) throws Exception {
		ensureOpen();

		logMessage(StringUtil2.formatMessage("Invoking getSchemas({0})", new String[] { catalog }), 5);
		// A null schema pattern in the JDBC getSchemas call means schemas are not filtered by
		// name, only by catalog.
		return readSchemas(new ResultSetReader(connection.getMetaData().getSchemas(catalog, null)), catalog);
	}

	@Override
	public Column[] getColumns2(String catalog, String schema, String name) throws Exception {
		ensureOpen();
		logMessage(StringUtil2.formatMessage("Invoking getColumns({0}, {1}, {2})",
				new String[] { catalog, schema, name }), 5);
		try {
			// sql first collects only the WHERE part, and the SELECT prefix is inserted once the
			// filters are known. Parameters are added in the same order as their ? placeholders.
			// For catalog "db" and name "t" the text becomes "SELECT * FROM sys_tablecolumns WHERE
			// CatalogName = ? AND  TableName = ?". With neither value set, every row of the view
			// is read.
			StringBuilder sql = new StringBuilder();
			ExecutionContext params = new ExecutionContext();

			if (catalog != null) {
				if (sql.length() == 0)
					sql.append(" WHERE ");
				sql.append(" CatalogName = ?");
				params.add(new ParameterDeclaration("catalog", catalog));
			}

			if (name != null) {
				if (sql.length() == 0)
					sql.append(" WHERE ");
				else
					sql.append(" AND ");
				sql.append(" TableName = ?");
				params.add(new ParameterDeclaration("table", name));
			}

			sql.insert(0, "SELECT * FROM sys_tablecolumns");

			ResultSetReader reader = null;
			try {
				reader = createReader(sql.toString(), params);

				List columns = new ArrayList();
				while (reader.next()) {
					// An empty key list is passed because each row's IsKey value supplies the key
					// flag.
					Column column = createColumnInfo(reader, new ArrayList(), catalog, schema, name);
					columns.add(column);
				}

				return (Column[]) columns.toArray(new Column[columns.size()]);
			} finally {
				if (reader != null)
					reader.close();
			}
		} catch (Exception ex) {
			// Any failure, including one from closing the reader, is rethrown as a
			// ApiException2 carrying the formatted original error.
			throw new ApiException2("MySQLDataContext", ExceptionFormatter.format(ex));
		}
	}

	@Override
	public void mergeTable(TableRef source, TableRef target) throws Exception {
		// Merge is refused outright when isVersionSupported reports false, before any metadata is
		// read.
		if (!isVersionSupported()) {
			throw new MergeNotSupportedException(
					DataAccessException.format("The merge operation is not supported in {0} data base.",
							new Object[] { getDatabaseName() }));
		}

		// Keys are recorded as positions in the target's column list. For columns id (key), name
		// and tenant (key), columns is [id, name, tenant] and dataKeys is [0, 2].
		Column[] tableColumns = getColumns2(target.getCatalog(), target.getSchema(), target.getName());

		List columns = new ArrayList();
		List keys = new ArrayList();

		for (int i = 0; i < tableColumns.length; i++) {
			Column column = tableColumns[i];
			columns.add(column.getName());
			if (column.isKey())
				keys.add(Integer.valueOf(i));
		}

		int[] dataKeys = new int[keys.size()];
		for (int i = 0; i < dataKeys.length; i++) {
			dataKeys[i] = ((Integer) keys.get(i)).intValue();
		}
		// The target's qualified name is passed before the source's, and key positions index into
		// the same columns list.
		String sql = OpaqueIdentifierTransform.buildMergeStatement(buildQualifiedName(target), buildQualifiedName(source), columns,
				dataKeys);

		Query query = new Query(new SqlText(sql, null, DialectKind.UNKNOWN), 1);
		executeQuery(query, null, 0);
	}

	@Override
	public TableRef createTempTable(TableRef source, TableRef tempTable, boolean noLog) throws Exception {
		String sql;
		// Only when noLog is true is an existing table with the temp name dropped first, so the
		// later CREATE does not collide with it.
		if (noLog) {
			sql = "DROP TABLE IF EXISTS " + buildQualifiedName(tempTable);
			executeQuery(new Query(new SqlText(sql, null, DialectKind.UNKNOWN), 1), null, 0);
		}

		ResultSetReader reader = null;
		String query = null;
		try {
			// Only the first row of SHOW CREATE TABLE is read, and its "Create Table" column holds
			// the full DDL of the source.
			sql = "SHOW CREATE TABLE " + buildQualifiedName(source);
			reader = createReader(sql, null);

			if (reader.next()) {
				String ddl = reader.getString("Create Table");
				query = rewriteCreateTable(ddl, buildQualifiedName(tempTable));
			}
		} finally {
			if (reader != null)
				reader.close();
		}
		// query stays null if the statement returned no row, and the operation then fails instead
		// of running an empty CREATE.
		if (StringUtil2.isEmpty(query)) {
			throw DataAccessException.createException(getDatabaseName(),
					"The create '{0}' temp table operation failed.",
					new Object[] { tempTable.plainName() });
		}

		executeQuery(new Query(new SqlText(query, null, DialectKind.UNKNOWN), 1), null, 0);
		return tempTable;
	}

	@Override
	protected String getDatabaseName() {
		return "MySQL";
	}

	@Override
	protected DatabaseDialect createAdapter(String connectionString, String driverType,
			HashMap<String, String> parameters) throws Exception {
		// The connection string, driver type and parameters are ignored, so the same dialect is
		// returned every time.
		return DatabaseDialect.forDriverName("cdata.jdbc.mysql.MySQLDriver");
	}

	@Override
	protected FieldStripper createQueryContext() {
		return new ConnectionPoolProvider.MySqlDdlTypeMapper(true, true);
	}

	@Override
	protected String getTableCatalog(ResultSetReader reader) throws Exception {
		return reader.getString("TABLE_CATALOG");
	}

	@Override
	protected String buildConnectionString(HashMap<String, String> properties) throws Exception {
		StringBuffer sb = new StringBuffer();

		String server = properties.get("server");
		if ((server == null) || (server.length() <= 0))
			throw new ApiException2("MySQL", "You must provide a server to connect.");
		sb.append("jdbc:mysql://").append(server).append(":");

		String port = properties.get("port");
		if ((port == null) || (port.length() <= 0))
			throw new ApiException2("MySQL", "To connect please provide a value for port.");
		sb.append(port).append("/");

		String database = properties.get("database");
		// The "?" always follows the database part, so user and password are read as query
		// parameters.
		if ((database != null) && (database.length() > 0))
			sb.append(database);
		sb.append("?");

		String user = properties.get("user");
		if ((user != null) && (user.length() > 0))
			sb.append("user=").append(user).append("&");

		String password = properties.get("password");
		if ((password != null) && (password.length() > 0))
			sb.append("password=").append(password);

		return sb.toString();
	}

	@Override
	protected Column createColumnInfo(ResultSetReader reader, List<String> tableKeys, String catalog, String schema,
			String table) throws Exception {
		String tableCatalog = reader.getString("CatalogName");
		String tableSchema = reader.getString("SchemaName");
		String tableName = reader.getString("TableName");
		String columnName = reader.getString("ColumnName");
		int length = reader.getInt("Length", 2000);
		int sqlType = reader.getInt("DataType", -99);
		// BIT(1) is reported as BOOLEAN, wider BIT columns as BINARY
		if (sqlType == -7)
			sqlType = length == 1 ? 16 : -2;
		else
			sqlType = normalizeSqlType(sqlType);
		// The qualified name is bracketed, for example "[db].[s].[orders].[id]". Table and column
		// names are each passed twice. IsNullable is parsed from text, with false when it cannot
		// be read as a boolean.
		return new Column(reader
				.getInt("Ordinal"), StringUtil2
				.formatMessage("[{0}].[{1}].[{2}].[{3}]", new String[] { tableCatalog, tableSchema, tableName,
						columnName }), tableCatalog, tableSchema, tableName, tableName, columnName, columnName,
				sqlType, length, reader.getInt("NumericPrecision"), reader.getInt("NumericScale"),
				getSqlTypeName(sqlType), reader.getBoolean("IsGeneratedColumn"), true, reader
						.getBoolean("IsHidden"), StringUtil2.toBoolean(reader
						.getString("IsNullable"), false), reader.getBoolean("IsReadOnly"), reader
						.getBoolean("IsKey"), reader.getBoolean("IsAutoIncrement"), reader.getString("Description"),
				null, null);
	}

	@Override
	protected String resolveIdentifier(String identifier, String catalog, String schema, String table) {
		// Catalog and schema are not used. For identifier "id" and table "orders" this returns
		// "SELECT LAST_INSERT_ID() AS `id` FROM `orders`".
		return StringUtil2.formatMessage("SELECT LAST_INSERT_ID() AS `{0}` FROM `{1}`",
				new String[] { identifier, table });
	}

	@Override
	protected Object convertValue(Object value, int sqlType, int index) throws Exception {
		// A CalendarDate is shifted to UTC and passed on as a java.sql.Timestamp; every other
		// value is returned unchanged.
		if ((value instanceof CalendarDate)) {
			value = new Timestamp(((CalendarDate) value).toUtc().toDate().getTime());
		}

		return value;
	}

	@Override
	protected int normalizeSqlType(int targetType) {
		int sqlType;
		
		// LONGVARBINARY (-4), BINARY (-2) and VARBINARY (-3) all collapse to BINARY. BLOB (2004)
		// is kept as is, and anything else goes to the base mapping.
		if ((targetType == -4) || (targetType == -2) || (targetType == -3)) {
			sqlType = -2;
		} else { 
			if (targetType == 2004)
				return 2004;

			sqlType = super.normalizeSqlType(targetType);
		}
		return sqlType;
	}

	// Replaces the table name in a SHOW CREATE TABLE statement with the given one
	private String rewriteCreateTable(String sql, String fullyQualifiedTableName) throws Exception {
		SqlTokenizer tokenizer = new SqlTokenizer(sql);

		tokenizer.setLocale("CREATE");
		tokenizer.setLocale("TABLE");

		// After skipIdentifier, getIndex marks where the text following the source table name
		// begins. Everything from there on (column list and table options) is kept and placed
		// after the new name.
		SourceUtil.skipIdentifier(tokenizer, getDatabaseName());

		String query = sql.substring(tokenizer.getIndex());
		return "CREATE TABLE " + fullyQualifiedTableName + " " + query;
	}

	@Override
	protected Object getResultValue(ResultSet reader, int ordinal, int sqlType) throws Exception {
		// ordinal is zero-based while JDBC columns start at 1, hence the +1 on each read. A null
		// TIMESTAMP stays null instead of being converted.
		if (sqlType == -4) {
			return reader.getBinaryStream(ordinal + 1);
		}
		if (sqlType == -1)
			return reader.getString(ordinal + 1);
		if (sqlType == 93) {
			Timestamp ts = reader.getTimestamp(ordinal + 1);
			return ts != null ? fromUtcTimestamp(ts) : null;
		}

		return super.getResultValue(reader, ordinal, sqlType);
	}

	public static boolean isMySqlDriver(String driverClassName) {
		// The match is case-insensitive, so any driver name containing "MySQL" in any case
		// matches. A null or empty name gives false.
		return (!StringUtil2.isEmpty(driverClassName))
				&& ((StringUtil2.containsIgnoreCase(driverClassName, "mysql")) || (StringUtil2
						.containsIgnoreCase(driverClassName, "cdata.jdbc.mysql.MySQLDriver")));
	}

	/**
	 * Converts a type name plus length and digits text into a three-part array: MySQL type name,
	 * length and scale. Parts that do not apply stay "".
	 */
	class MySqlDdlTypeMapper extends FieldStripper {
		private static final int MAX_DECIMAL_PRECISION = 65;
		private static final int MAX_DECIMAL_SCALE = 30;

		public MySqlDdlTypeMapper(boolean paramBinding, boolean odbc) {
			super(paramBinding, odbc);
		}

		@Override
		protected String[] filterStrings(String type, String length, String digits, boolean check) throws Exception {
			String[] parts = { "", "", "" };
			int sqlType = AbstractJdbcConnection.getSqlTypeCode(type);
			int len = StringUtil2.toInt(length, -1);
			int prec = StringUtil2.toInt(digits, -1);
			switch (sqlType) {
				case 12 :
					// A length of -1, or above 255 when check is false, gives LONGTEXT. Length 100
					// gives ["VARCHAR", "100", ""]. Length 1000 gives LONGTEXT with check false
					// and VARCHAR 1000 with check true.
					if ((len == -1) || ((!check) && (len > 255)))
						parts[0] = "LONGTEXT";
					else {
						parts[0] = "VARCHAR";
						parts[1] = (len + "");
					}
					break;
				case -2 :
					parts[0] = "LONGBLOB";
					break;
				case 16 :
					parts[0] = "BIT";
					break;
				case -6 :
					parts[0] = "TINYINT";
					break;
				case 5 :
					parts[0] = "SMALLINT";
					break;
				case 4 :
					parts[0] = "INT";
					break;
				case -5 :
					parts[0] = "BIGINT";
					break;
				case 6 :
					parts[0] = "FLOAT";
					break;
				case 8 :
					parts[0] = "DOUBLE";
					break;
				case 3 :
					parts[0] = "DECIMAL";
					// Length is clamped into 1..65 and scale into 0..30, with scale no larger than
					// length. For example, 80 and 40 give 65 and 30, while 5 and 10 give 5 and 5.
					if (len < 1)
						len = 1;
					if (len > 65)
						len = 65;
					if (prec < 0)
						prec = 0;
					if (prec > 30)
						prec = 30;
					if (prec > len)
						prec = len;
					parts[1] = (len + "");
					parts[2] = (prec + "");
					break;
				case 91 :
					parts[0] = "DATE";
					break;
				case 92 :
					parts[0] = "TIME";
					break;
				case 93 :
					parts[0] = "DATETIME";
					break;
				case 2004 :
					parts[0] = "BLOB";
					break;
				default :
					// Any type code not listed, including LONGVARCHAR, is rejected rather than
					// mapped.
					throw DataAccessException.createException("MySQLDataAccess",
							"The data type {0} is not supported in DDL statement.", new Object[] { type });
			}

			return parts;
		}
	}
}
