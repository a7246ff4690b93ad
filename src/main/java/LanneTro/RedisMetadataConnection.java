/*
 * Serves catalog, schema and column metadata over a JDBC connection opened from the options of the
 * attached data connection. open() resolves the dialect and the connection string, connects, then
 * writes DDL and DML capability strings read from the SYS_SQLINFO table into the settings and logs
 * the driver's identity. Catalogs and schemas come from queries on sys_catalogs and sys_schemas,
 * and columns come from JDBC DatabaseMetaData.getColumns. Timestamps are converted to UTC on the
 * way in and read with a UTC calendar on the way out. Record sets are loaded through a
 * TableSchemaUpdater created on first use.
 */
package LanneTro;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class RedisMetadataConnection extends ConnectionFactory2 implements RecordLoader {
	private static final String DDL_CAPABILITIES_KEY = "ddl_capabilities";
	private static final String DML_CAPABILITIES_KEY = "dml_capabilities";
	private TableSchemaUpdater queryExecutor;
	
	@Override
	public void open() throws Exception {
		if (this.connection != null) return;
		if (this.dataConnection == null) throw this.createDataAccessError("IDataConnection must be set.");
		String s = this.dataConnection.getOption("providername");
		if (StringUtil.isNullOrEmpty(s)) s = this.dataConnection.getOption("cacheprovider");
		String s2 = this.dataConnection.getOption("connectionstring");
		if (StringUtil.isNullOrEmpty(s2)) s2 = this.dataConnection.getOption("cacheconnection");
		this.provider = Dialect2.forDriverName(s);
		this.metaSettings = this.createMetaSettings();
		this.connection = this.provider.connect(s2);
		this.settings = this.applyCapabilities(this.getSettings());
		this.logMessage("Connection Information: Driver Name: " + this.connection.getMetaData().getDriverName(), 5);
		this.logMessage("                        Driver Version: " + this.connection.getMetaData().getDriverVersion(), 5);
		this.logMessage("                        Driver DB Product Name: " + this.connection.getMetaData().getDatabaseProductName(), 5);
		this.logMessage("                        Driver DB Product Version: " + this.connection.getMetaData().getDatabaseProductVersion(), 5);
	}
	
	@Override
	public String[] getCatalogs3() throws Exception {
		this.ensureOpen();
		return this.readCatalogs(this.queryResultSet("SELECT TABLE_CAT FROM sys_catalogs", null));
	}
	
	@Override
	public TableInfo[] getSchemas3(final String s) throws Exception {
		this.ensureOpen();
		return this.readSchemas(this.queryResultSet("SELECT TABLE_SCHEM as TABLE_SCHEM, TABLE_CAT as TABLE_CAT FROM sys_schemas", null), s);
	}
	
	@Override
	public ColumnInfo2[] getColumns3(final String s, final String s2, final String s3) throws Exception {
		this.ensureOpen();
		// The filter arguments are also passed on as defaults for rows that omit catalog, schema
		// or table.
		this.logMessage(StringUtil.format("Invoking getColumns({0}, {1}, {2})", new String[] { s, s2, s3 }), 5);
		final ResultSetReader reader = new ResultSetReader(this.connection.getMetaData().getColumns(s, s2, s3, null));
		return this.readColumns(reader, new ArrayList(), s, s2, s3);
	}
	
	@Override
	protected String getProviderName() {
		if (this.dataConnection != null) {
			final String s = this.dataConnection.getOption("providername");
			if (!StringUtil.isNullOrEmpty(s)) return s;
		}
		return "CDataDriver";
	}
	
	@Override
	protected String buildConnectionString(final HashMap<String, String> hashMap) throws Exception {
		return null;
	}
	
	@Override
	protected Dialect2 createProvider(final String s, final String s2, final HashMap<String, String> hashMap) throws Exception {
		return null;
	}
	
	@Override
	protected ColumnInfo2 readColumnInfo(final ResultSetReader resultSetReader, final List<String> list, final String s, final String s2, final String s3) throws Exception {
		final String catalog = resultSetReader.getString("TABLE_CAT", s);
		final String schema = resultSetReader.getString("TABLE_SCHEM", s2);
		final String table = resultSetReader.getString("TABLE_NAME", s3);
		final String column = resultSetReader.getString("COLUMN_NAME");
		final int normalizeSqlType = this.normalizeSqlType(resultSetReader.getInt("DATA_TYPE", -99));
		final int columnSize = resultSetReader.getInt("COLUMN_SIZE", 2000);
		final String searchable = this.getBooleanLiteral(resultSetReader.getInt("DATA_TYPE", -99), "");
		final Hashtable<String, String> hashtable = new Hashtable<String, String>();
		hashtable.put("isSearchable", searchable);
		return new ColumnInfo2(resultSetReader.getInt("ORDINAL_POSITION"), 
				StringUtil.format("[{0}].[{1}].[{2}].[{3}]", new String[] { catalog, schema, table, column }), 
				catalog, schema, table, null, column, null, normalizeSqlType, columnSize, 
				ColumnSizer.getDisplaySize(normalizeSqlType, columnSize), resultSetReader.getInt("DECIMAL_DIGITS"), this.getSqlTypeName(normalizeSqlType), 
				resultSetReader.getBoolean("IS_GENERATEDCOLUMN"), true, false, StringUtil.parseBoolean(resultSetReader.getString("IS_NULLABLE"), true), 
				resultSetReader.getBoolean("ISREADONLY"), resultSetReader.getBoolean("ISKEY"), StringUtil.parseBoolean(resultSetReader.getString("IS_AUTOINCREMENT"), false), 
				resultSetReader.getString("REMARKS"), null, (Hashtable)hashtable);
	}
	
	@Override
	protected NameFilterTransform createQueryRewriter() {
		return null;
	}
	
	@Override
	protected Object convertParamValue(Object o, final int n, final int n2) throws Exception {
		if (o instanceof Context3) o = new Timestamp(((Context3)o).toUtc().getDate().getTime());
		return o;
	}
	
	@Override
	protected Object getColumnValue(final ResultSet resultSet, final int n, final int n2) throws Exception {
		if (n2 == 93) return resultSet.getTimestamp(n + 1, UTC_CALENDAR);
		return super.getColumnValue(resultSet, n, n2);
	}
	
	@Override
	protected String readTableCatalog(final ResultSetReader resultSetReader) throws Exception {
		return resultSetReader.getString("TABLE_CAT");
	}
	
	@Override
	public RecordSet loadRecordSet(final QueryResult queryResult, final SqlIdentifier fromItem, final ExecutionOptions options) throws Exception {
		if (this.queryExecutor == null) this.queryExecutor = new TableSchemaUpdater(this, this.logger);
		final ExecutionOptions copy = options.clone();
		copy.timeout = 0;
		return this.queryExecutor.sync(queryResult, fromItem, copy);
	}
	
	/**
	 * When the server lists no such entry, DDL capabilities default to an empty string and DML
	 * capabilities to null.
	 */
	private ConfigContext applyCapabilities(final ConfigContext context) {
		final Hashtable<String, NameValuePair> capabilities = this.readCapabilities();
		if (capabilities.containsKey("ddl_capabilities")) context.ddlCapabilities = this.putSetting(capabilities, "ddl_capabilities", ""); else context.ddlCapabilities = "";
		if (capabilities.containsKey("dml_capabilities")) context.dmlCapabilities = this.putSetting(capabilities, "dml_capabilities", null); else context.dmlCapabilities = null;
		return context;
	}
	
	/**
	 * Builds a lookup keyed by lower-cased name from the NAME and VALUE columns, both read as type
	 * 12 (VARCHAR). Rows with an empty name are skipped, and a missing NAME or VALUE column gives
	 * an empty table. Any failure is logged at level 2 and the entries collected so far are
	 * returned; the result is closed in every case, and errors from closing are ignored.
	 */
	private Hashtable<String, NameValuePair> readCapabilities() {
		final Hashtable<String, NameValuePair> hashtable = new Hashtable<String, NameValuePair>();
		final PreparedHandle preparedHandle = new PreparedHandle(SqlStatement.parse("SELECT * FROM SYS_SQLINFO"), 1);
		QueryResult result = null;
		try {
			result = this.execute3(preparedHandle, new ParameterList(), 0);
			final ColumnSet2 columnSet2 = new ColumnSet2(result.getColumnInfo());
			final int nameIndex = columnSet2.indexOf("NAME", null);
			final int valueIndex = columnSet2.indexOf("VALUE", null);
			if (nameIndex > -1 && valueIndex > -1) {
				while (result.next()) {
					final String s = (String) result.getValue(nameIndex, 12);
					final String s2 = (String) result.getValue(valueIndex, 12);
					if (!StringUtil.isNullOrEmpty(s)) hashtable.put(s.toLowerCase(), new NameValuePair(s, s2));
				}
			}
		}
		catch (Exception ex) {
			this.logMessageWithArgs(2, "Unable to get the capabilities from the cdata driver. Error: {0}", new String[] { ex.getMessage() });
		}
		finally {
			try {
				if (result != null) result.close();
			}
			catch (Exception ex4) {}
		}
		return hashtable;
	}
	
	/**
	 * Keys are stored lower-cased, so the name is lower-cased before the lookup; for example, a
	 * row named DDL_Capabilities is found under ddl_capabilities.
	 */
	private String putSetting(final Hashtable<String, NameValuePair> hashtable, final String s, final String s2) {
		final String lowerCase = s.toLowerCase();
		if (hashtable.containsKey(lowerCase)) return hashtable.get(lowerCase).value;
		return s2;
	}
}
