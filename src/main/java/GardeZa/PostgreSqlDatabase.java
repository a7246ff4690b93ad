/*
 * Connects to PostgreSQL over JDBC and adapts the generic connection layer: it builds the
 * jdbc:postgresql URL, reads catalogs, schemas, procedures and columns, and maps JDBC types in
 * both directions. connect must run first, because it records the database name that every catalog
 * lookup returns and the flag that picks how mergeTable writes delta rows into a base table.
 * getColumns2 stores the table's sequence-backed column in a field, and createColumnInfo then
 * reads that field for each row; the merge builders call getColumns2 to learn column names and
 * keys. The inner ColumnTypeMapper turns type names into PostgreSQL DDL types.
 */
package GardeZa;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PostgreSqlDatabase extends AbstractJdbcConnection
{
	@Override
	public void connect() throws Exception
	{
		super.connect();
		// The connection's current database becomes the only catalog this class reports. An empty
		// name stops the connection with an error.
		this.catalogName = this.connection.getCatalog();

		if (StringUtil.isNullOrEmpty(this.catalogName))
			throw createDataAccessError("The database name is empty.");

		// This flag later decides whether mergeTable emits a single merge statement or an UPDATE
		// followed by an INSERT.
		this.singleCatalog = isVersionSupported();
	}

	@Override
	protected String getDatabaseName()
	{
		return "PostGreSQL";
	}

	@Override
	protected DatabaseDialect createAdapter(String url, String userId, HashMap<String, String> connectionProps) throws Exception
	{
		// The URL, user and properties are not used here; the dialect is chosen by driver class
		// name alone.
		return DatabaseDialect.forDriverName("org.postgresql.Driver");
	}

	@Override
	public String[] getCatalogs2() throws Exception
	{
		ensureOpen();
		logMessage("Invoking getCatalogs()", 5);

		logMessage("Single Catalog:" + catalogName, 5);
		// Always exactly one entry, the catalog captured in connect, whatever the server holds.
		String[] catalogArray = new String[1];
		catalogArray[0] = this.catalogName;

		return catalogArray;
	}

	@Override
	public ParameterSet[] getSchemas2(String catalog) throws Exception
	{
		ensureOpen();
		logMessage(StringUtil.format("Invoking getSchemas({0})", new String[] {
			catalog
		}), 5);
		ResultSetReader schemaReader = null;
		String selectStmt = "select catalog_name as TABLE_CATALOG, schema_name as TABLE_SCHEM from " + 
			"information_schema.schemata";
		// The schema list comes from information_schema.schemata rather than JDBC metadata; the
		// catalog argument is only passed on to readSchemas.
		schemaReader = createReader(selectStmt, null);
		return readSchemas(schemaReader, catalog);
	}

	@Override
	public IndexInfo[] getProcedures2(String catalog, String schema, String procedurePattern) throws Exception
	{
		ensureOpen();
		logMessage(StringUtil.format("Invoking getProcedures({0}, {1})", new String[] {
			catalog, schema
		}), 5);

		DatabaseMetaData dbMetaData = connection.getMetaData();
		// JDBC gets null for catalog and name pattern, so the lookup is narrowed by schema only.
		// The given catalog is still passed to readProcedures.
		ResultSetReader procReader = new ResultSetReader(dbMetaData.getProcedures(null, schema, null));
		return readProcedures(procReader, catalog, schema);
	}

	@Override
	public ProcedureColumnInfo[] getProcedureParameters2(String catalog, String schema, String procedureName) throws Exception
	{
		ensureOpen();
		logMessage(StringUtil.format("Invoking getProcedureParameters({0}, {1}, {2})", new String[] {
			catalog, schema, procedureName
		}), 5);

		DatabaseMetaData dbMetaData = connection.getMetaData();
		ResultSetReader procParamReader = new ResultSetReader(dbMetaData.
			getProcedureColumns(null, schema, procedureName, null));

		return readProcedureParameters(procParamReader, catalog, schema, procedureName);
	}

	@Override
	public Column[] getColumns2(String catalog, String schema, String table) throws Exception
	{
		ensureOpen();
		logMessage(StringUtil.format("Invoking getColumns({0}, {1}, {2})", new String[] {
			catalog, schema, table
		}), 5);

		// Order matters: the primary keys and identityColumn must be set before readColumns,
		// because createColumnInfo reads identityColumn for every row it builds.
		List primaryKeys = getPrimaryKeys2(catalog, schema, table);
		identityColumn = getIdentityColumn(table);

		DatabaseMetaData dbMetaData = connection.getMetaData();
		ResultSetReader colReader = new ResultSetReader(dbMetaData.getColumns(catalog, schema, table, null));
		return readColumns(colReader, primaryKeys, catalog, schema, table);
	}

	@Override
	protected String getTableCatalog(ResultSetReader reader) throws Exception
	{
		// All three catalog getters ignore the result row and return the connection's catalog,
		// keeping reported catalogs consistent with getCatalogs2.
		return catalogName;
	}

	@Override
	protected String getTableCat(ResultSetReader reader) throws Exception
	{
		return catalogName;
	}

	@Override
	protected String getProcedureCatalog(ResultSetReader reader) throws Exception
	{
		return catalogName;
	}

	@Override
	public void mergeTable(TableRef deltaTable, TableRef baseTable) throws Exception
	{
		String mergeCodeText = "";

		// When singleCatalog is set, a single statement from OpaqueIdentifierTransform is used.
		// Otherwise an UPDATE text and an INSERT text are joined and run as one query.
		if (singleCatalog)
			mergeCodeText = buildMergeSql(deltaTable, baseTable);
		else
			mergeCodeText = buildUpdateInsertSql(deltaTable, baseTable);

		Query deleteQuery = new Query(new ParsedStatement(mergeCodeText, null, DialectKind.UNKNOWN), 1);
		executeQuery(deleteQuery, null, 0);
	}

	@Override
	public TableRef createTempTable(TableRef table, TableRef tempTable, boolean dropExisting) throws Exception
	{
		Query deleteQuery = null;
		String tempTableName = buildQualifiedName(tempTable);
		String tableName = buildQualifiedName(table);

		if (dropExisting)
		{
			// When dropExisting is set, an existing temp table is dropped first; IF EXISTS keeps
			// this from failing when there is none.
			String deleteStatement = StringUtil.format("DROP TABLE IF EXISTS {0};\n", new String[] {
				tempTableName
			});

			deleteQuery = new Query(new ParsedStatement(deleteStatement, null, DialectKind.UNKNOWN), 1);
			executeQuery(deleteQuery, null, 0);
		}

		// CREATE TABLE ... LIKE ... INCLUDING ALL copies the structure of the source table, not
		// its rows. The given tempTable reference is returned unchanged.
		String copyTableStatement = StringUtil.format("CREATE TABLE {0} ( LIKE {1} INCLUDING ALL);", new String[] {
			tempTableName, tableName
		});

		deleteQuery = new Query(new ParsedStatement(copyTableStatement, null, DialectKind.UNKNOWN), 1);

		executeQuery(deleteQuery, null, 0);

		return tempTable;
	}

	private String buildMergeSql(TableRef deltaTable, TableRef baseTable) throws Exception
	{
		Column[] columns = getColumns2(baseTable.getCatalog(), baseTable.getSchema(), 
			baseTable.getName());
		List fieldNames = new ArrayList();
		List keyColumIndexes = new ArrayList();

		int index = 0;
		// Column names are kept in table order, with the positions of the key columns. For columns
		// id (key), name, code (key), fieldNames is [id, name, code] and keyFieldIndexes is [0,
		// 2].
		for (Column column : columns)
		{
			fieldNames.add(column.getName());
			if (column.isPrimaryKey())
				keyColumIndexes.add(index);
			++index;
		}

		int[] keyFieldIndexes = new int[keyColumIndexes.size()];

		index = 0;
		for (Object keyColumIndex : keyColumIndexes)
			keyFieldIndexes[index++] = ((Integer)keyColumIndex).intValue();

		return OpaqueIdentifierTransform.buildMergeStatement(buildQualifiedName(baseTable), buildQualifiedName(deltaTable),
			fieldNames, keyFieldIndexes);
	}

	private String buildUpdateInsertSql(TableRef deltaTable, TableRef baseTable) throws Exception
	{
		StringBuilder deleteSqlBuilder = new StringBuilder();

		Column[] columns = getColumns2(baseTable.getCatalog(), baseTable.getSchema(), 
			baseTable.getName());
		String updateSql = buildUpdateStatement(columns, deltaTable, baseTable);
		String insertSql = buildInsertStatement(columns, deltaTable, baseTable);

		deleteSqlBuilder.append(updateSql);
		deleteSqlBuilder.append(insertSql);

		return deleteSqlBuilder.toString();
	}

	/**
	 * Inserts only delta rows whose key values are not already in the base table; the key columns
	 * are matched together with NOT EXISTS.
	 */
	private String buildInsertStatement(Column[] columnList, TableRef deltaTable, TableRef baseTable) throws Exception
	{
		StringBuilder insertBuilder = new StringBuilder();
		StringBuilder selectBuilder = new StringBuilder();
		StringBuilder whereBuilder = new StringBuilder();

		insertBuilder.append("INSERT INTO ").append(buildQualifiedName(baseTable));
		insertBuilder.append(" (");

		selectBuilder.append("SELECT ");

		int index = 0;
		for (Column column : columnList)
		{
			String columnName = column.getName();
			// Commas go before every column except the first, so the INSERT column list and the
			// SELECT list stay aligned one to one.
			if (index++ != 0)
			{
				insertBuilder.append(",");
				selectBuilder.append(",");
			}

			insertBuilder.append(quoteName(columnName));
			selectBuilder.append(quoteName(columnName));

			if (column.isPrimaryKey())
			{
				if (whereBuilder.length() > 0)
					whereBuilder.append(" AND ");

				// Each key column adds one equality between base alias A and delta alias B. Keys
				// id and code give "A.id=B.id AND A.code=B.code", with names passed through
				// quoteName.
				whereBuilder.append("A.").append(quoteName(columnName)).append("=");
				whereBuilder.append("B.").append(quoteName(columnName));
			}
		}

		selectBuilder.append(" FROM ").append(buildQualifiedName(deltaTable)).append(" AS B");
		// If no column is a primary key, the inner WHERE clause is left empty.
		selectBuilder.append(" WHERE NOT EXISTS (SELECT 1 FROM ").append(buildQualifiedName(baseTable));
		selectBuilder.append(" AS A WHERE ").append(whereBuilder.toString()).append(")");

		insertBuilder.append(") ");
		insertBuilder.append(selectBuilder.toString());

		return insertBuilder.toString();
	}

	private String buildUpdateStatement(Column[] columns, TableRef deltaTable, TableRef baseTable) throws Exception
	{
		StringBuilder updateBuilder = new StringBuilder();
		StringBuilder whereBuilder = new StringBuilder();
		updateBuilder.append("UPDATE ").append(buildQualifiedName(baseTable)).append(" AS A");

		updateBuilder.append(" SET ");

		int index = 0;
		for (Column column : columns)
		{
			String columnName = column.getName();
			if (index++ != 0)
				updateBuilder.append(",");

			// Every column, including the keys, is set from the delta row B. For columns id and
			// name this gives "SET id=B.id,name=B.name", with quoted names.
			updateBuilder.append(quoteName(columnName)).append("=").append("B.");
			updateBuilder.append(quoteName(columnName));

			if (column.isPrimaryKey())
			{
				if (whereBuilder.length() > 0)
					whereBuilder.append(" AND ");

				whereBuilder.append("A.").append(quoteName(columnName)).append("=");
				whereBuilder.append("B.").append(quoteName(columnName));
			}
		}

		updateBuilder.append(" FROM ").append(buildQualifiedName(deltaTable)).append(" AS B");
		// The trailing semicolon lets buildUpdateInsertSql append the INSERT text directly after
		// this statement. Rows are matched on the key columns only.
		updateBuilder.append(" WHERE ").append(whereBuilder.toString()).append(";");

		return updateBuilder.toString();
	}

	@Override
	protected FieldStripper createQueryContext()
	{
		// Both flags are passed as true to FieldStripper; the type mapping itself is in
		// filterStrings below.
		return new ColumnTypeMapper(true, true);
	}

	/**
	 * The override has no body, so no query timeout is applied to statements by this class.
	 */
	@Override
	protected void setQueryTimeout(Statement stmt, int timeout) throws Exception
	{
	}

	@Override
	protected int normalizeSqlType(int sqlType)
	{
		// The JDBC codes are remapped as BIT (-7) to BOOLEAN (16) and REAL (7) to DOUBLE (8);
		// every other code goes to the base mapping.
		if (sqlType == -7)
			sqlType = 16;
		else
			if (sqlType == 7)
				sqlType = 8;
			else
				sqlType = super.normalizeSqlType(sqlType);

		return sqlType;
	}

	@Override
	protected String buildConnectionString(HashMap<String, String> connectionProps) throws Exception
	{
		StringBuffer connStrBuffer = new StringBuffer();

		String serverName = connectionProps.get("host");
		if ((serverName == null) || (serverName.length() <= 0))
			throw new ApiException2("PostgreSQL", "You must provide a server to connect.");

		connStrBuffer.append("jdbc:postgresql://").append(serverName).append(":");

		String serverPort = connectionProps.get("port");
		if ((serverPort == null) || (serverPort.length() <= 0))
			throw new ApiException2("PostgreSQL", "To connect please provide a value for port.");

		connStrBuffer.append(serverPort).append("/");

		String db = connectionProps.get("database");
		if ((db != null) && (db.length() > 0))
			connStrBuffer.append(db);
		// The "?" is always appended, even when no user or password follows.
		connStrBuffer.append("?");

		String userId = connectionProps.get("userid");
		if ((userId != null) && (userId.length() > 0))
			connStrBuffer.append("user=").append(userId).append("&");

		String password = connectionProps.get("password");
		if ((password != null) && (password.length() > 0))
			connStrBuffer.append("password=").append(password);

		return connStrBuffer.toString();
	}

	@Override
	protected String buildCallText(String commandText, ExecutionContext queryContext)
	{
		String callParameters = "";
		// The lowercased, trimmed copy is used only for the prefix test; the original commandText
		// is what gets returned.
		String procedureCall = StringUtil.lowerCase(commandText.trim());

		if ((!procedureCall.startsWith("?")) && (!procedureCall.startsWith("call")))
		{
			if (queryContext != null)
			{
				for (int i = 0; i < queryContext.size(); ++i)
				{
					// A parameter is skipped only when its direction is 1 and its name is
					// RETURN_VALUE; every other parameter adds one "?,".
					if ((queryContext.get(i).getDirection() != 1) ||
						(!queryContext.get(i).getName().equals("RETURN_VALUE")))
						callParameters = callParameters + "?,";
				}

				// The trailing comma is cut off and the list is wrapped in parentheses. For
				// "myfunc" with two counted parameters, the result is "SELECT myfunc(?,?)". With
				// no context or no counted parameters, the result is "SELECT myfunc" with no
				// parentheses.
				if (!StringUtil.isNullOrEmpty(callParameters))
					callParameters = "(" + 
						callParameters.substring(0, callParameters.length() - 1) + ")";
			}

			return "SELECT " + commandText + callParameters;
		}

		// Text that already starts with "?" or "call", in any case, is passed through untouched.
		return commandText;
	}

	public static boolean isPostgreSqlDriver(String driverClass)
	{
		if (StringUtil.isNullOrEmpty(driverClass))
			return false;

		// The driver class is matched by case-insensitive substring, so any class name containing
		// "postgresql" counts.
		return (StringUtil.containsIgnoreCase(driverClass, "postgresql")) || 
			(StringUtil.containsIgnoreCase(driverClass, "org.postgresql.Driver"));
	}

	private String getIdentityColumn(String tableName) throws Exception
	{
		// Escape quotes so the table name stays inside the SQL string literal
		String escapedTableName = tableName == null ? null : tableName.replace("'", "''");
		// Filters by table name only, with no schema, and takes the column_name of the first row
		// whose default draws from a sequence.
		String selectIdentityColumnQuery = StringUtil.format("SELECT column_name, column_default FROM information_schema.columns WHERE table_name = '{0}'", new String[] {
			escapedTableName
		});

		ResultSetReader reader = null;
		try
		{
			reader = createReader(selectIdentityColumnQuery, null);

			// The first row whose default starts with "nextval(" wins, and returning from inside
			// the loop still runs the finally block that closes the reader. Null means no such
			// column was found.
			while (reader.next())
			{
				String columnDefault = reader.getString("column_default");
				if ((columnDefault != null) && columnDefault.startsWith("nextval("))
					return reader.getString("column_name");
			}
		}
		catch (Exception ex)
		{
			// Any failure, from the query or from reading rows, is rethrown as ApiException2
			// carrying only the original message.
			throw new ApiException2("GetIdentityColumn", ErrorUtil.getMessage(ex));
		}
		finally
		{
			if (reader != null)
				reader.close();
		}
		return null;
	}

	@Override
	protected Column createColumnInfo(ResultSetReader reader, List<String> primaryKeys, String dateTimeColumn, String windowType, String windowName) throws Exception
	{
		Column column = super.createColumnInfo(reader, primaryKeys, dateTimeColumn, windowType, windowName);
		// Two cases rebuild the column. A numeric type becomes "decimal" with 3 decimals, and the
		// column named as identityColumn (compared ignoring case) is marked auto-increment.
		boolean isNumeric = StringUtil.equalsIgnoreCase(reader.getString("TYPE_NAME"), "numeric");
		boolean isIdentityColumn = StringUtil.equalsIgnoreCase(column.getName(), identityColumn);

		if (isIdentityColumn || isNumeric)
		{
			String typeName = isNumeric ? "decimal" : column.getTypeName();
			int decimals = isNumeric ? 3 : column.getDecimals();
			// A new Column is built because only the type name, the decimals and the
			// auto-increment flag differ; every other property is copied from the base result.
			column = new Column(column.getOrdinal(), column.getId(), column.getCatalog(), column.getSchema(), column
				.getTableName(), column.getTableAlias(), column.getName(), column.getColumnAlias(), column.getDataType(), column
				.getStorageKind(), column.getLength(), column.getPrecision(), decimals, typeName, column.isDbGenerated(), column
				.isOwnedByDb(), column.isHidden(), column.isNullable(), column.isReadOnly(), column.isPrimaryKey(), column
				.isAutoIncrement() || isIdentityColumn, column.getRemarks(), column.getReference(), column.getExtraInfo());
		}

		return column;
	}

	@Override
	protected Object convertValue(Object value, int jdbcType, int decimals) throws Exception
	{
		if ((value instanceof CalendarDate))
			return new Timestamp(((CalendarDate)value).toUtc().toDate().getTime());
		// Boolean and null values pass through; other Boolean (16) targets are true only for an
		// Integer 1; any other value becomes false.
		if (jdbcType == 16 && (value == null || value instanceof Boolean))
			return value;
		if (jdbcType == 16)
			return value.equals(Integer.valueOf(1));

		return value;
	}

	@Override
	protected Object getResultValue(ResultSet results, int columnIndex, int jdbcType) throws Exception
	{
		Object resultValue = null;

		if (jdbcType == 93)
			resultValue = results.getTimestamp(columnIndex + 1, UTC_CALENDAR);
		else
			resultValue = super.getResultValue(results, columnIndex, jdbcType);

		return resultValue;
	}

	@Override
	protected String resolveIdentifier(String tableName, String columnName, String parameterName, String table) throws Exception
	{
		// {0} and {1} both receive the parameter named tableName, and {2} receives table. For
		// tableName "id" and table "orders", the text is: SELECT MAX("id") AS id FROM "orders".
		String identifierCode = "SELECT MAX(\"{0}\") AS {1} FROM \"{2}\"";
		return StringUtil.format(identifierCode, new String[] {
			tableName, tableName, table
		});
	}

	/**
	 * This field is reset by every getColumns2 call and read by createColumnInfo for the rows of
	 * that same call.
	 */
	private String identityColumn = null;
	private String catalogName;
	private boolean singleCatalog;

	private static final String DRIVER_CLASS_NAME = "org.postgresql.Driver";

	/**
	 * filterStrings maps a type name to three strings, [type, size, scale], where an empty string
	 * means the part is absent. A type with no case here throws DataAccessException.
	 */
	class ColumnTypeMapper extends FieldStripper
	{
		private static final int MAX_PRECISION = 31;
		private static final int MAX_SCALE = 31;

		public ColumnTypeMapper(boolean mapType, boolean removeSpaces)
		{
			super(mapType, removeSpaces);
		}

		@Override
		protected String[] filterStrings(String typeName, String sizes, String additionalInfo, boolean addColumn) throws ApiException2
		{
			String[] result = new String[3];

			result[0] = "";
			result[1] = "";
			result[2] = "";
			int jdbcType = AbstractJdbcConnection.getSqlTypeCode(typeName);
			// A size or scale that cannot be parsed becomes -1, which the branches below treat as
			// not given.
			int size = StringUtil.parseInt(sizes, -1);
			int scale = StringUtil.parseInt(additionalInfo, -1);

			switch (jdbcType)
			{
			case -5:
				result[0] = "bigint";
				break;
			case -2:
				result[0] = "bytea";
				break;
			case -6:
				result[0] = "smallint";
				break;
			case 3:
				result[0] = "decimal";

				// DECIMAL precision is clamped to 1..31 and scale to 0..31, then scale is capped
				// at the precision. Size 40 and scale 35 give (31, 31); size 5 and scale 8 give
				// (5, 5); neither given gives (1, 0).
				if (size < 1)
					size = 1;

				if (size > MAX_PRECISION)
					size = MAX_PRECISION;

				if (scale < 0)
					scale = 0;

				if (scale > MAX_SCALE)
					scale = MAX_SCALE;

				if (scale > size)
					scale = size;

				result[1] = (size+ "");
				result[2] = (scale+ "");
				break;
			case 91:
				result[0] = "date";
				break;
			case 93:
				result[0] = "timestamp";
				break;
			case 16:
				result[0] = "boolean";
				break;
			case 92:
				result[0] = "time";
				break;
			case 4:
				result[0] = "integer";
				break;
			case 2004:
				result[0] = "bytea";
				break;
			case 6:
				result[0] = "float";
				// FLOAT (6) is written as float(24), while DOUBLE (8) is written as plain float.
				result[1] = "24";
				break;
			case 8:
				result[0] = "float";
				break;
			case 12:
				// VARCHAR becomes text when no size is given, or when the size is over 4000 and
				// addColumn is false. So size 5000 gives text outside an add-column and
				// varchar(5000) inside one.
				if ((size == -1) || ((!addColumn) && (size > 4000)))
					result[0] = "text";
				else
				{
					result[0] = "varchar";
					result[1] = (size+ "");
				}
				break;
			case 5:
				result[0] = "smallint";
				break;
			default:
				throw DataAccessException.create("PostgreSQLDataAccess", 
					"The data type {0} is not supported in DDL statement.", new Object[] {
					typeName
				});
			}

			return result;
		}
	}
}
