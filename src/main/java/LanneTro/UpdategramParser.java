/*
 * Adapts ConnectionFactory2 to PostgreSQL. open stores the connected database name as the single
 * catalog that getCatalogs3 and every metadata row report, and records supportsVersion() as the
 * flag choosing between two merge strategies. getColumns3 looks up the identity column first
 * because readColumnInfo reads it from a field. mergeTable builds either a provider merge
 * statement or an UPDATE plus INSERT script from the destination's columns, createTempTable clones
 * a table's structure, and the inner DdlTypeMapper turns JDBC type codes into PostgreSQL DDL names
 * with clamped modifiers.
 */
package LanneTro;

import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Data access for PostgreSQL.
 */
public class UpdategramParser extends ConnectionFactory2 {

	private final static String DRIVER_CLASS_NAME = "org.postgresql.Driver";

	/**
	 * Set in open; readTableCatalog, readTableCat and readProcedureCatalog return it whatever the
	 * reader holds.
	 */
	private String catalog;
	private boolean singleCatalog;
	/**
	 * Written by getColumns3 just before readColumns and read by readColumnInfo for each row.
	 */
	private String identityColumn;

	/**
	 * Returns a one-element array holding the database name taken in open.
	 */
	@Override
	public String[] getCatalogs3() throws Exception {
		this.ensureOpen();

		this.logMessage("Invoking getCatalogs()", 5);
		this.logMessage("Single Catalog:" + catalog, 5);

		return new String[] { catalog };
	}

	@Override
	public TableInfo[] getSchemas3(String catalogName) throws Exception {
		this.ensureOpen();
		this.logMessage(StringUtil
				.format("Invoking getSchemas({0})", catalogName),
				5);

		String query = "select catalog_name as TABLE_CATALOG, schema_name as TABLE_SCHEM from information_schema.schemata";

		ResultSetReader reader = this.queryResultSet(query, null);
		TableInfo[] schemas = this.readSchemas(reader, catalogName);
		return schemas;
	}

	@Override
	public ProcedureInfo[] getProcedures3(String catalogName, String schema,
			String nameMask) throws Exception {
		this.ensureOpen();
		this.logMessage(
				StringUtil.format("Invoking getProcedures({0}, {1})",
						catalogName, schema), 5);

		// The driver gets null as catalog and as name pattern, so every procedure in the schema is
		// listed; each row's catalog comes from readProcedureCatalog.
		ResultSetReader reader = new ResultSetReader(this.connection
				.getMetaData().getProcedures(null, schema, null));
		ProcedureInfo[] procedures = this.readProcedures(reader, catalogName,
				schema);
		return procedures;
	}

	@Override
	public ProcedureParamInfo[] getProcedureParameters3(String catalogName,
			String schema, String nameMask) throws Exception {
		this.ensureOpen();
		this.logMessage(StringUtil.format(
				"Invoking getProcedureParameters({0}, {1}, {2})", catalogName,
				schema, nameMask), 5);

		ResultSetReader reader = new ResultSetReader(this.connection
				.getMetaData().getProcedureColumns(null, schema, nameMask,
						null));
		ProcedureParamInfo[] parameters = this.readProcedureParameters(reader,
				catalogName, schema, nameMask);
		return parameters;
	}

	@Override
	public ColumnInfo2[] getColumns3(String catalogName, String schema,
			String tableName) throws Exception {
		this.ensureOpen();
		this.logMessage(StringUtil.format("Invoking getColumns({0}, {1}, {2})",
				catalogName, schema, tableName), 5);

		// Keys and the identity column must be gathered before readColumns, since its per-row
		// readColumnInfo uses both.
		List<String> primaryKeys = this.getPrimaryKeys4(catalogName, schema,
				tableName);
		this.identityColumn = this.findIdentityColumn(tableName);
		ResultSetReader reader = new ResultSetReader(this.connection
				.getMetaData().getColumns(catalogName, schema, tableName, null));
		ColumnInfo2[] columns = this.readColumns(reader, primaryKeys,
				catalogName, schema, tableName);
		return columns;
	}

	@Override
	public void mergeTable(SqlIdentifier sourceTable, SqlIdentifier destTable)
			throws Exception {
		// The resulting text, possibly two statements, runs as one command with no parameters.
		String sqlText;
		if (this.singleCatalog)
			sqlText = this.buildMergeStatement(sourceTable, destTable);
		else
			sqlText = this.buildUpdateScript(sourceTable, destTable);

		SqlStatement query2 = new SqlStatement(sqlText, null, CommandType.UNKNOWN);
		PreparedHandle statement = new PreparedHandle(query2, 1);
		this.execute3(statement, null, 0);

	}

	@Override
	public SqlIdentifier createTempTable(SqlIdentifier sourceTable, SqlIdentifier destTable,
			boolean cleanResidual) throws Exception {
		String tableName = this.renderTableName(destTable);
		String sourceName = this.renderTableName(sourceTable);
		PreparedHandle statement;

		// Dropping first keeps CREATE TABLE from meeting an existing table of that name.
		if (cleanResidual) {
			String deleteSql = StringUtil.format(
					"DROP TABLE IF EXISTS {0};\n", tableName);
			SqlStatement query1 = new SqlStatement(deleteSql, null, CommandType.UNKNOWN);
			statement = new PreparedHandle(query1, 1);
			this.execute3(statement, null, 0);
		}

		// LIKE with INCLUDING ALL copies the source's columns with their defaults, constraints and
		// indexes, but no rows.
		String sqlText = StringUtil.format(
				"CREATE TABLE {0} ( LIKE {1} INCLUDING ALL);", tableName,
				sourceName);

		SqlStatement query2 = new SqlStatement(sqlText, null, CommandType.UNKNOWN);
		statement = new PreparedHandle(query2, 1);
		this.execute3(statement, null, 0);

		return destTable;
	}

	@Override
	protected String getProviderName() {
		return "PostGreSQL";
	}

	@Override
	protected Dialect2 createProvider(String language, String driverClass,
			HashMap<String, String> properties) throws Exception {
		// The dialect is always looked up by the PostgreSQL driver class name, whatever arguments
		// are passed.
		return Dialect2.forDriverName(DRIVER_CLASS_NAME);
	}

	@Override
	public void open() throws Exception {
		// The base open must run first, because the catalog is read from its connection; an empty
		// name aborts with a data access error.
		super.open();

		this.catalog = this.connection.getCatalog();
		if (StringUtil.isEmpty(this.catalog))
			throw this.createDataAccessError("The database name is empty.");

		this.singleCatalog = this.supportsVersion();
	}

	@Override
	protected NameFilterTransform createQueryRewriter() {
		// this.new binds the mapper to this instance, as DdlTypeMapper is an inner class.
		return this.new DdlTypeMapper(true, true);
	}

	@Override
	protected String readTableCatalog(ResultSetReader reader) throws Exception {
		return this.catalog;
	}

	@Override
	protected String readTableCat(ResultSetReader reader) throws Exception {
		return this.catalog;
	}

	@Override
	protected String readProcedureCatalog(ResultSetReader reader)
			throws Exception {
		return this.catalog;
	}

	@Override
	protected String buildCallText(String query, ParameterList params) {
		// Text that after trimming and normalising starts with ? or call is returned unchanged;
		// anything else becomes a SELECT with one placeholder per parameter, skipping only one
		// with direction 1 and the name RETURN_VALUE. E.g. myfunc with RETURN_VALUE (direction 1),
		// a and b gives SELECT myfunc(?,?), with the trailing comma cut; with nothing counted no
		// parentheses are added.
		String normalized = StringUtil.normalizeQuery(query.trim());

		String parameters = "";
		if (!(normalized.startsWith("?") || normalized.startsWith("call"))) {
			if (params != null) {
				for (int i = 0; i < params.size(); i++) {
					if (params.get(i).getDirection() != 1
							|| !params.get(i).getName().equals("RETURN_VALUE")) {
						parameters += "?,";
					}
				}
				if (!StringUtil.isEmpty(parameters)) {
					parameters = "("
							+ parameters
									.substring(0, parameters.length() - 1)
							+ ")";
				}
			}
			query = "SELECT " + query + parameters;
		}

		return query;
	}

	@Override
	protected void setQueryTimeout(Statement statement, int queryTimeout)
			throws Exception {
	}

	@Override
	protected String buildConnectionString(HashMap<String, String> properties)
			throws Exception {

		StringBuffer connectionString = new StringBuffer();

		String serverName = properties.get("host");
		if (serverName != null && serverName.length() > 0) {
			connectionString.append("jdbc:postgresql://").append(serverName)
					.append(":");

			String portNumber = properties.get("port");
			if (portNumber != null && portNumber.length() > 0) {
				connectionString.append(portNumber).append("/");

				String databaseName = properties.get("database");
				if (databaseName != null && databaseName.length() > 0) {
					connectionString.append(databaseName);

				}
				connectionString.append("?");

				String userName = properties.get("userid");
				if (userName != null && userName.length() > 0) {
					connectionString.append("user=").append(userName)
							.append("&");
				}

				String password = properties.get("password");
				if (password != null && password.length() > 0) {
					connectionString.append("password=").append(password);
				}
			} else {
				throw new FunctionException("PostgreSQL",
						"To connect please provide a value for port.");
			}
		} else {
			throw new FunctionException("PostgreSQL",
					"You must provide a server to connect.");
		}

		return connectionString.toString();
	}

	@Override
	protected ColumnInfo2 readColumnInfo(ResultSetReader reader,
			List<String> primaryKeys, String catalog, String schema,
			String table) throws Exception {
		// The base reads the common fields; the column is rebuilt only when it is the identity
		// column or numeric.
		ColumnInfo2 column = super.readColumnInfo(reader, primaryKeys, catalog,
				schema, table);

		String typeName = reader.getString("TYPE_NAME");
		boolean isNumeric = StringUtil
				.equalsIgnoreCase(typeName, "numeric");

		boolean isIdentityColumn = StringUtil.equalsIgnoreCase(column.getName(),
				this.identityColumn);

		if (isIdentityColumn || isNumeric) {
			// numeric is reported as decimal with 3 in the precision argument; all other fields
			// are copied from the base result.
			typeName = isNumeric ? "decimal" : column.getTypeName();
			// The identity column is flagged as auto-increment.
			column = new ColumnInfo2(column.getOrdinal(), column.getId(), column.getCatalogName(),
					column.getSchemaName(), column.getTableName(), column.getTableAlias(),
					column.getColumnName(), column.getColumnAlias(), column.getDataType(),
					column.getColumnSize(), isNumeric ? 3 : column.getPrecision(), column.getScale(),
					typeName, column.isDbGenerated(), column.isOwnedByDb(), column.isHidden(),
					column.isNullable(), column.isReadOnly(), column.getIsPrimaryKey(),
					column.getAutoIncrement() || isIdentityColumn, column.getRemarks(),
					column.getReference(), column.getExtraInfo());
		}

		return column;
	}

	/**
	 * Any failure is rethrown as a FunctionException named GetIdentityColumn carrying the original
	 * message, and the reader is closed on every path.
	 */
	private String findIdentityColumn(String tableName) throws Exception {
		String columnName = null;
		// quotes are doubled so the name stays a single SQL literal
		String safeName = tableName == null ? null : tableName.replace("'", "''");
		String sql = StringUtil.format(
				"SELECT column_name, column_default FROM information_schema.columns WHERE table_name = '{0}'",
				safeName);

		ResultSetReader reader = null;
		try {
			reader = this.queryResultSet(sql, null);

			// The first column whose default draws from a sequence is taken; none leaves the name
			// null, which then matches no column in readColumnInfo.
			while (columnName == null && reader.next()) {
				String columnDefault = reader.getString("column_default");
				if (columnDefault != null && columnDefault.startsWith("nextval("))
					columnName = reader.getString("column_name");
			}

		} catch (Exception e) {
			throw new FunctionException("GetIdentityColumn",
					ExceptionUtil.messageOf(e));
		} finally {
			if (reader != null)
				reader.close();
		}

		return columnName;
	}

	@Override
	protected String buildIdentityValueSql(String columnName, String schema,
			String catalog, String tableName) throws Exception {

		// E.g. column id and table orders give SELECT MAX("id") AS id FROM "orders".
		String sql = "SELECT MAX(\"{0}\") AS {1} FROM \"{2}\"";

		sql = StringUtil.format(sql, columnName, columnName, tableName);

		return sql;
	}

	@Override
	protected Object convertParamValue(Object value, int type, int scale)
			throws Exception {
		// Context3 values become a java.sql.Timestamp built from the milliseconds of their UTC
		// form.
		if (value instanceof Context3)
			return new Timestamp(((Context3) value).toUtc().getDate()
					.getTime());
		else {
			// Boolean and null values pass through; otherwise boolean parameters turn true only
			// when the value equals the Integer 1; any other value, including "1" or a Long, gives false.
			if (type == java.sql.Types.BOOLEAN) {
				if (value == null || value instanceof Boolean)
					return value;
				return value.equals(1);
			}
			return value;
		}
	}

	@Override
	protected Object getColumnValue(ResultSet reader, int ordinal, int type)
			throws Exception {
		switch (type) {
		case java.sql.Types.TIMESTAMP:
			// The ordinal is zero-based here, hence +1 for JDBC's one-based columns; timestamps
			// are read with UTC_CALENDAR.
			return reader.getTimestamp(ordinal + 1, UTC_CALENDAR);
		}

		return super.getColumnValue(reader, ordinal, type);
	}

	public static boolean isPostgreSqlDriver(String language) {
		// A case-insensitive match on postgresql or the driver class name is enough.
		if (StringUtil.isEmpty(language))
			return false;

		return StringUtil.containsIgnoreCase(language, "postgresql")
				|| StringUtil.containsIgnoreCase(language,
						UpdategramParser.DRIVER_CLASS_NAME);
	}

	@Override
	protected int normalizeSqlType(int type) {

		if (type == -7) // type==java.sql.BIT
			return java.sql.Types.BOOLEAN;

		if (type == 7) // type==java.sql.REAL
			return java.sql.Types.DOUBLE;

		return super.normalizeSqlType(type);
	}

	private String buildMergeStatement(SqlIdentifier sourceTable, SqlIdentifier destTable)
			throws Exception {
		// Names keep metadata order and keys holds the positions of key columns in that list, e.g.
		// id (key), name, code (key) give keys [0, 2].
		ColumnInfo2[] columns = this.getColumns3(destTable.getCatalog(),
				destTable.getSchema(), destTable.getTableName());
		List<String> columnNames = new ArrayList<>();
		List<Integer> keyIndexes = new ArrayList<>();
		for (int i = 0; i < columns.length; i++) {
			ColumnInfo2 column = columns[i];
			columnNames.add(column.getName());
			if (column.getIsPrimaryKey())
				keyIndexes.add(Integer.valueOf(i));
		}

		int[] keys = new int[keyIndexes.size()];
		for (int i = 0; i < keys.length; i++)
			keys[i] = keyIndexes.get(i);

		return this.provider.buildMergeSql(this.renderTableName(destTable),
				this.renderTableName(sourceTable), columnNames, keys);
	}

	// update of the matching rows followed by an insert of the missing ones
	private String buildUpdateScript(SqlIdentifier sourceTable, SqlIdentifier destTable)
			throws Exception {
		ColumnInfo2[] columns = this.getColumns3(destTable.getCatalog(),
				destTable.getSchema(), destTable.getTableName());
		String updateSql = this.buildUpdateStatement(columns, sourceTable,
				destTable);
		String insertSql = this.buildInsertStatement(columns, sourceTable,
				destTable);
		// The update ends with a semicolon so the insert can follow in one script; matching rows
		// are updated before the insert adds rows whose key is absent.
		return updateSql + insertSql;
	}

	private String buildUpdateStatement(ColumnInfo2[] columns,
			SqlIdentifier sourceTable, SqlIdentifier destTable) throws Exception {
		StringBuilder sql = new StringBuilder();
		StringBuilder keyCondition = new StringBuilder();

		// Every column, keys included, is set from B, and keys are ANDed into WHERE: id (key) and
		// name give UPDATE dest AS A SET id=B.id,name=B.name FROM src AS B WHERE A.id=B.id; with
		// names quoted by metaSettings.
		sql.append("UPDATE ").append(this.renderTableName(destTable))
				.append(" AS A");
		sql.append(" SET ");
		for (int i = 0; i < columns.length; i++) {
			ColumnInfo2 column = columns[i];
			String columnName = column.getName();
			if (i != 0)
				sql.append(",");
			sql.append(this.metaSettings.quoteIdentifier(columnName)).append("=")
					.append("B.").append(this.metaSettings.quoteIdentifier(columnName));

			if (column.getIsPrimaryKey()) {
				if (keyCondition.length() > 0)
					keyCondition.append(" AND ");
				keyCondition.append("A.")
						.append(this.metaSettings.quoteIdentifier(columnName)).append("=");
				keyCondition.append("B.")
						.append(this.metaSettings.quoteIdentifier(columnName));
			}
		}
		sql.append(" FROM ").append(this.renderTableName(sourceTable))
				.append(" AS B");
		sql.append(" WHERE ").append(keyCondition.toString()).append(";");
		return sql.toString();
	}

	private String buildInsertStatement(ColumnInfo2[] columns,
			SqlIdentifier sourceTable, SqlIdentifier destTable) throws Exception {
		StringBuilder sql = new StringBuilder();
		StringBuilder select = new StringBuilder();
		StringBuilder keyCondition = new StringBuilder();

		// The same columns give INSERT INTO dest (id,name) SELECT id,name FROM src AS B WHERE NOT
		// EXISTS (SELECT 1 FROM dest AS A WHERE A.id=B.id), with no trailing semicolon.
		sql.append("INSERT INTO ").append(this.renderTableName(destTable));
		sql.append(" (");
		select.append("SELECT ");
		for (int i = 0; i < columns.length; i++) {
			ColumnInfo2 column = columns[i];
			String columnName = column.getName();
			if (i != 0) {
				sql.append(",");
				select.append(",");
			}
			sql.append(this.metaSettings.quoteIdentifier(columnName));
			select.append(this.metaSettings.quoteIdentifier(columnName));

			if (column.getIsPrimaryKey()) {
				if (keyCondition.length() > 0)
					keyCondition.append(" AND ");
				// The key columns are matched together with NOT EXISTS, so a row is skipped only when
				// its whole key already appears in the destination.
				keyCondition.append("A.")
						.append(this.metaSettings.quoteIdentifier(columnName)).append("=");
				keyCondition.append("B.")
						.append(this.metaSettings.quoteIdentifier(columnName));
			}
		}
		select.append(" FROM ").append(this.renderTableName(sourceTable))
				.append(" AS B");
		select.append(" WHERE NOT EXISTS (SELECT 1 FROM ").append(this.renderTableName(destTable));
		select.append(" AS A WHERE ").append(keyCondition.toString()).append(")");
		sql.append(") ");
		sql.append(select.toString());
		return sql.toString();
	}

	/**
	 * Returns {type, first modifier, second modifier}, leaving unused parts as empty strings;
	 * unlisted type codes raise an exception.
	 */
	class DdlTypeMapper extends NameFilterTransform {

		private final static int MAX_PRECISION = 31;
		private final static int MAX_SCALE = 31;

		public DdlTypeMapper(boolean shouldDouble, boolean isNationalSupported) {
			super(shouldDouble, isNationalSupported);
		}

		/**
		 * Modifiers are parsed with -1 as the fallback, which the DECIMAL and VARCHAR cases below
		 * treat as missing.
		 */
		@Override
		protected String[] splitQualifiedName(String typeName,
				String typeModifier1, String typeModifier2,
				boolean preferNTypes) throws FunctionException {
			String[] typeInfo = { "", "", "" };

			int sqlType = ConnectionFactory2.getSqlTypeCode(typeName);

			int intModifier1 = StringUtil
					.parseIntOr(typeModifier1, -1);
			int intModifier2 = StringUtil
					.parseIntOr(typeModifier2, -1);

			switch (sqlType) {
			case java.sql.Types.TINYINT:
				typeInfo[0] = "smallint";
				break;
			case java.sql.Types.SMALLINT:
				typeInfo[0] = "smallint";
				break;
			case java.sql.Types.INTEGER:
				typeInfo[0] = "integer";
				break;
			case java.sql.Types.BIGINT:
				typeInfo[0] = "bigint";
				break;
			case java.sql.Types.DECIMAL:
				typeInfo[0] = "decimal";
				// Precision is clamped to 1..31, scale to 0..31 and then to at most the precision:
				// 40 and 35 give 31 and 31, 5 and 8 give 5 and 5, and missing modifiers give 1 and
				// 0.
				if (intModifier1 < 1)
					intModifier1 = 1;
				if (intModifier1 > MAX_PRECISION)
					intModifier1 = MAX_PRECISION;
				if (intModifier2 < 0)
					intModifier2 = 0;
				if (intModifier2 > MAX_SCALE)
					intModifier2 = MAX_SCALE;
				if (intModifier2 > intModifier1)
					intModifier2 = intModifier1;
				
				typeInfo[1] = intModifier1 + "";
				typeInfo[2] = intModifier2 + "";
				break;
			// FLOAT gets an explicit 24, while DOUBLE below gets plain float.
			case java.sql.Types.FLOAT:
				typeInfo[0] = "float";
				typeInfo[1] = "24";
				break;
			case java.sql.Types.DOUBLE:
				typeInfo[0] = "float";
				break;
			case java.sql.Types.VARCHAR:
				// E.g. length 5000 gives text when preferNTypes is false but varchar 5000 when it
				// is true; a missing length always gives text.
				if (intModifier1 == -1
						|| (!preferNTypes && intModifier1 > 4000)) {
					typeInfo[0] = "text";
				} else {
					typeInfo[0] = "varchar";
					typeInfo[1] = intModifier1 + "";
				}
				break;
			case java.sql.Types.BOOLEAN:
				typeInfo[0] = "boolean";
				break;
			case java.sql.Types.TIMESTAMP:
				typeInfo[0] = "timestamp";
				break;
			case java.sql.Types.DATE:
				typeInfo[0] = "date";
				break;
			case java.sql.Types.TIME:
				typeInfo[0] = "time";
				break;
			case java.sql.Types.BLOB:
				typeInfo[0] = "bytea";
				break;
			case java.sql.Types.BINARY:
				typeInfo[0] = "bytea";
				break;
			default:
				throw DataAccessMessages
						.createException("PostgreSQLDataAccess",
								"The data type {0} is not supported in DDL statement.",
								new Object[] { typeName });
			}

			return typeInfo;
		}
	}

}
