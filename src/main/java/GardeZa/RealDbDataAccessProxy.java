/*
 * Implements ConnectionProperties by choosing a database-specific delegate from the providername
 * setting and forwarding calls to it. setContext must run first. It closes any earlier delegate,
 * picks the new one, and records whether that backend reports catalogs and schemas and, for some
 * backends, a default schema. It then passes a lowercase-keyed settings table to the delegate.
 * Metadata calls fill in the default schema when the caller gives none and blank out the catalog
 * or schema fields the backend does not support. Most calls throw through ensureDelegate until a
 * delegate exists.
 */
package GardeZa;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class RealDbDataAccessProxy implements
		ConnectionProperties {

	/**
	 * Null until setContext picks a backend, and replaced on each later setContext call.
	 */
	private ConnectionProperties delegate = null;
	/**
	 * Set per backend in setContext. When false, getCatalogs2 or getSchemas2 return empty arrays,
	 * and the strip helpers null out the matching field in metadata rows.
	 */
	private boolean supportsCatalogs, supportsSchemas;
	/**
	 * Only the Oracle, DB2 and Teradata branches set this; it stands in for a null schema argument
	 * in the metadata calls.
	 */
	private String defaultSchema;

	@Override
	public void setContext(RemoteFileService url) {

		String schema = null, dataProvider = null,
				connectionString = null;

		// An earlier delegate is closed before being replaced, and any failure to close is ignored
		// so the new context can still be applied.
		if (delegate != null)
			try {
				delegate.close();
			} catch (Exception ex) {
				// not a big deal
			}

		String[] settings = url.listNames();

		// delegate to the correct class type
		// Unknown defaults to having schemas and catalogs

		HashMap<String, String> connectionPropertiesHash = new HashMap<String, String>();
		// Every setting is copied into the map under its normalized name for the schema helpers,
		// while the three settings the selection needs are matched by case-insensitive name. When
		// two names match the same setting, the later one wins.
		for (String s : settings) {

			String v = url.getProperty(s);
			connectionPropertiesHash.put(
					StringUtil2.normalizeKey(s), v);

			if (StringUtil2.equalsIgnoreCase(s, "providername"))
				dataProvider = v;

			// rest are optional.
			else if (StringUtil2.equalsIgnoreCase(s, "schema"))
				schema = v;
			else if (StringUtil2.equalsIgnoreCase(s, "connectionstring"))
				connectionString = v;
		}

		// store most important settings.
		Hashtable hash = new Hashtable();

		// Cleared so that a default schema from a previous context cannot carry over to a backend
		// that computes none. The branches below are tried in order and the first match wins, so a
		// provider accepted by two checks, such as the MySQL and MariaDB tests, goes to the
		// earlier branch.
		defaultSchema = null;

		// based on the provider, set the delegate.
		if (SqlServerDialect
				.isSqlServerDriver(dataProvider)) {
			supportsCatalogs = true;
			supportsSchemas = true;
			delegate = new SqlServerDialect();
		}

		// Oracle
		else if (OracleDialect
				.isOracleDriver(dataProvider)) {
			supportsCatalogs = false;
			supportsSchemas = true;
			// Oracle takes its default schema from the user part of the connection string when no
			// explicit schema or user entry exists.
			defaultSchema = resolveUserFromPath(connectionString,
					connectionPropertiesHash, schema);

			delegate = new OracleDialect();
		}

		// Sqlite
		else if (SqliteDatabase
				.isSqliteDriver(dataProvider)) {
			supportsCatalogs = false;
			supportsSchemas = false;
			delegate = new SqliteDatabase();
		}

		// mysql
		else if (ConnectionPoolProvider
				.isMySqlDriver(dataProvider)) {
			supportsCatalogs = true;
			supportsSchemas = false;
			delegate = new ConnectionPoolProvider();
		}

		// postgres
		else if (PostgreSqlDatabase
				.isPostgreSqlDriver(dataProvider)) {

			supportsCatalogs = true;
			supportsSchemas = true;

			delegate = new PostgreSqlDatabase();
		} else if (RedshiftDatabaseMetaData
				.isRedshiftUrl(dataProvider)) {

			supportsCatalogs = true;
			supportsSchemas = true;

			delegate = new RedshiftDatabaseMetaData();
		}

		// db2.
		else if (Db2Adapter.acceptsUrl(dataProvider)) {

			supportsCatalogs = false;
			supportsSchemas = true;

			// note we need default schema.
			defaultSchema = resolveUser(connectionString,
					connectionPropertiesHash, schema);

			delegate = new Db2Adapter();
		}

		// derby
		else if (DerbyAdapter
				.acceptsUrl(dataProvider)) {

			supportsCatalogs = false;
			supportsSchemas = true;
			delegate = new DerbyAdapter();
		}

		// maria db.
		else if (MariaDbMetaData
				.isMariaDriver(dataProvider)) {

			supportsCatalogs = true;
			supportsSchemas = false;
			delegate = new MariaDbMetaData();
		}

		// teradata
		else if (TeradataDatabase
				.acceptsUrl(dataProvider)) {
			supportsCatalogs = false;
			supportsSchemas = true;

			// note we need default schema.
			defaultSchema = resolveDatabase(connectionString,
					connectionPropertiesHash, schema);

			// The Teradata delegate is the only one here given the provider name at construction.
			delegate = new TeradataDatabase(dataProvider);

		}

		// cdata
		else if (dataProvider.startsWith("cdata.jdbc.")) {
			// supports both catalog and schema.
			supportsCatalogs = true;
			supportsSchemas = true;
			delegate = new DriverMetaDataProvider();
		}

		// generic
		else {

			// Any provider that no earlier check accepts falls through to a generic delegate that
			// reports both catalogs and schemas.
			supportsCatalogs = true;
			supportsSchemas = true;

			delegate = new GenericDataAccessProvider(
					dataProvider);
		}

		// set important settings
		putOption(hash, "convertdatetimetogmt",
				url.getProperty("convertdatetimetogmt"));

		// putOption lowercases each name, so this one reaches the delegate as
		// "datetimestringformat". Only the settings added in this run, plus provider name,
		// connection string and command timeout, are passed on.
		putOption(hash, "DateTimeStringFormat",
				url.getProperty("DateTimeStringFormat"));

		putOption(hash, "BooleanAsBit",
				url.getProperty("BooleanAsBit"));

		putOption(hash, "QueryPassthrough",
				url.getProperty(ConnectionKeys.QueryPassthrough));

		putOption(hash, "ignoretypeerrors",
				url.getProperty("ignoretypeerrors"));

		// add for internal
		putOption(hash, "providername", dataProvider);
		putOption(hash, "connectionstring",
				connectionString);

		// and commandtimeout
		putOption(hash, "commandtimeout",
				url.getProperty("commandtimeout"));

		// apply settings.
		delegate.setSettings(new SettingsProvider(hash,
				url.getRegistry()));
	}

	@Override
	public void setEventHandler(EventSink2 value) {
		// Unlike most members, the event-handler and settings accessors and getAutoCommit do not
		// throw before setContext: the setter does nothing and the getters return null or false.
		if (delegate != null)
			delegate.setEventHandler(value);
	}

	@Override
	public EventSink2 getEventHandler() {

		return this.delegate == null ? null
				: this.delegate.getEventHandler();
	}

	@Override
	public ConfigSource2 getSettings() {

		return this.delegate == null ? null
				: this.delegate.getSettings();
	}

	@Override
	public boolean getAutoCommit() throws Exception {

		return this.delegate == null ? false
				: this.delegate.getAutoCommit();
	}

	@Override
	public void setAutoCommit(boolean value)
			throws Exception {
		ensureDelegate();
		this.delegate.setAutoCommit(value);
	}

	@Override
	public List<String> getPrimaryKeys2(String catalog,
			String schema, String table) throws Exception {
		ensureDelegate();

		// A null schema is replaced by the default schema; an empty string is passed through
		// unchanged.
		if (schema == null
				&& this.defaultSchema != null)
			schema = this.defaultSchema;

		return this.delegate.getPrimaryKeys2(catalog, schema, table);
	}

	@Override
	public void beginTransaction() throws Exception {
		ensureDelegate();
		this.delegate.beginTransaction();
	}

	@Override
	public void commitTransaction() throws Exception {
		ensureDelegate();
		this.delegate.commitTransaction();

	}

	@Override
	public void rollbackTransaction() throws Exception {
		ensureDelegate();
		this.delegate.rollbackTransaction();

	}

	@Override
	public int getTransactionIsolation()
			throws Exception {
		ensureDelegate();
		return this.delegate.getTransactionIsolation();

	}

	@Override
	public void setTransactionIsolation(int value)
			throws Exception {
		ensureDelegate();
		this.delegate.setTransactionIsolation(value);

	}

	/**
	 * Does nothing; only close reaches the delegate.
	 */
	@Override
	public void releaseResources() throws Exception {

		// not needed for us.

	}

	@Override
	public String[] getCatalogs2() throws Exception {
		ensureDelegate();

		// When catalogs are unsupported, the delegate is not asked at all and an empty array is
		// returned.
		return supportsCatalogs ? this.delegate
				.getCatalogs2() : new String[0];
	}

	@Override
	public ParameterSet[] getSchemas2(String catalog)
			throws Exception {
		ensureDelegate();
		return supportsSchemas ? this.delegate
				.getSchemas2(catalog)
				: new ParameterSet[0];
	}

	@Override
	public RowSet[] getTables2(String catalog,
			String schema, String table) throws Exception {
		ensureDelegate();

		// override if we have one.
		if (schema == null
				&& this.defaultSchema != null)
			schema = this.defaultSchema;

		RowSet[] tables = this.delegate.getTables2(
				catalog, schema, table);

		// The rows come back from the delegate and are then adjusted within the same array.
		return stripTables(tables,
				this.supportsCatalogs,
				this.supportsSchemas);
	}

	/**
	 * Rebuilds each row in place with the catalog and/or schema set to null when the backend lacks
	 * them, copying every other field. For SQLite both become null; for MySQL only the schema
	 * does. A null array is returned as is, and nothing changes when both are supported.
	 */
	private RowSet[] stripTables(
			RowSet[] tables,
			boolean supportsCatalogs,
			boolean supportsSchemas) {
		// fix it, if needed.

		if (tables != null && (!supportsCatalogs
				|| !supportsSchemas)) {
			for (int i = 0; i < tables.length; i++) {

				RowSet t = tables[i];

				tables[i] = new RowSet(
						supportsCatalogs ? t.getCatalog()
								: null,
						supportsSchemas ? t.getSchema()
								: null,
						t.getName(), t.getType(), t.getRemarks(),
						t.getTypeCatalog(), t.getTypeSchema(), t.getTypeName());
			}

		}
		return tables;
	}

	@Override
	public RowSet[] getViews2(String catalog,
			String schema, String view) throws Exception {
		ensureDelegate();
		if (schema == null
				&& this.defaultSchema != null)
			schema = this.defaultSchema;

		RowSet[] tables = this.delegate.getViews2(
				catalog, schema, view);

		return stripTables(tables,
				this.supportsCatalogs,
				this.supportsSchemas);
	}

	@Override
	public Column[] getColumns2(String catalog,
			String schema, String table) throws Exception {
		ensureDelegate();

		if (schema == null
				&& this.defaultSchema != null)
			schema = this.defaultSchema;

		Column[] tables = this.delegate.getColumns2(
				catalog, schema, table);

		return stripColumns(tables,
				this.supportsCatalogs,
				this.supportsSchemas);
	}

	private Column[] stripColumns(
			Column[] tables,
			boolean supportsCatalogs,
			boolean supportsSchemas) {
		// fix it, if needed.

		if (tables != null && (!supportsCatalogs
				|| !supportsSchemas)) {
			for (int i = 0; i < tables.length; i++) {

				Column t = tables[i];

				// This constructor takes the table and column names before the catalog and schema.
				tables[i] = new Column(t.getTableName(),
						t.getColumnName(),
						supportsCatalogs
								? t.getCatalog() : null,
						supportsSchemas ? t.getSchema()
								: null,
						t.getDataType(), t.getTypeName(), t.getColumnSize(),
						t.getBufferLength(), t.getDecimalDigits(), t.getRadix(),
						t.getNullable(), t.getRemarks(), t.getDefaultValue(),
						t.getSqlDataType(), t.getDatetimeSub(), t.getCharOctetLength(),
						t.getOrdinalPosition(), t.getIsNullable(), t.getScopeCatalog(),
						t.getScopeSchema(), t.getScopeTable(), t.getSourceDataType(),
						t.getIsAutoIncrement(), t.getIsGenerated());
			}

		}
		return tables;
	}

	@Override
	public IndexInfo[] getProcedures2(
			String catalog, String schema,
			String procedureNamePattern)
			throws Exception {
		ensureDelegate();

		if (schema == null
				&& this.defaultSchema != null)
			schema = this.defaultSchema;
		IndexInfo[] procedures = this.delegate
				.getProcedures2(catalog, schema,
						procedureNamePattern);

		return stripProcedures(procedures,
				this.supportsCatalogs,
				this.supportsSchemas);
	}

	/**
	 * Same in-place rewrite as stripTables, applied to procedure rows.
	 */
	private IndexInfo[] stripProcedures(
			IndexInfo[] procedures,
			boolean supportsCatalogs,
			boolean supportsSchemas) {

		// fix it, if needed.
		if (procedures != null)
			if (!supportsCatalogs
					|| !supportsSchemas) {
				for (int i = 0; i < procedures.length; i++) {

					IndexInfo t = procedures[i];

					procedures[i] = new IndexInfo(
							supportsCatalogs
									? t.getCatalog()
									: null,
							supportsSchemas
									? t.getSchema()
									: null,
							t.getName(), t.getRemarks(),
							t.getProcedureType(), t.getSpecificName());
				}

			}
		return procedures;
	}

	@Override
	public ProcedureColumnInfo[] getProcedureParameters2(
			String catalog, String schema,
			String procedure) throws Exception {
		ensureDelegate();

		if (schema == null
				&& this.defaultSchema != null)
			schema = this.defaultSchema;

		ProcedureColumnInfo[] errors = this.delegate
				.getProcedureParameters2(catalog,
						schema, procedure);

		return stripProcedureParameters(errors,
				this.supportsCatalogs,
				this.supportsSchemas);
	}

	/**
	 * Same in-place rewrite for procedure parameter rows, copying every field except an
	 * unsupported catalog or schema.
	 */
	private ProcedureColumnInfo[] stripProcedureParameters(
			ProcedureColumnInfo[] errors,
			boolean supportsCatalogs,
			boolean supportsSchemas) {

		if (errors != null)
			if (!supportsCatalogs
					|| !supportsSchemas) {
				for (int i = 0; i < errors.length; i++) {

					ProcedureColumnInfo t = errors[i];

					errors[i] = new ProcedureColumnInfo(
							t.getProcedureName(), t.getColumnName(),
							supportsCatalogs
									? t.getCatalog()
									: null,
							supportsSchemas
									? t.getSchema()
									: null,
							t.getColumnType(), t.getDataType(), t.getTypeName(),
							t.getPrecision(), t.getLength(), t.getScale(),
							t.getRadix(), t.getNullable(), t.getRemarks(),
							t.getDefaultValue(), t.getOrdinalPosition());
				}

			}
		return errors;
	}

	@Override
	public ResultCursor execute(Query command)
			throws Exception {
		ensureDelegate();

		return this.delegate.execute(command);
	}

	@Override
	public ResultCursor executeQuery(
			Query command, ExecutionContext getNext,
			int getNextLen) throws Exception {
		// A RESET statement is answered with an empty cursor without reaching the delegate. The
		// exception is a delegate that is a ConnectionPoolProvider, GenericDataAccessProvider or
		// DriverMetaDataProvider instance, which receives the statement itself.
		ensureDelegate();

		// Handle connection reset in a proxy, except for passthrough mode
		if (command.getStatement().getAction() == DialectKind.RESET
				&& !isPassThroughProvider())
			return new EmptyCursor(0);
		else
			return this.delegate.executeQuery(command, getNext, getNextLen);
	}

	@Override
	public void testConnection() throws Exception {
		ensureDelegate();

		this.delegate.testConnection();
	}

	@Override
	public void connect() throws Exception {
		ensureDelegate();

		// just passthrough.
		this.delegate.connect();
	}

	@Override
	public void close() throws Exception {
		// Closing before setContext throws. The closed delegate stays referenced and is closed
		// again, with errors ignored, by the next setContext.
		ensureDelegate();

		// just passthrough.
		this.delegate.close();
	}

	@Override
	public ConnectionProperties getDelegate()
			throws Exception {
		ensureDelegate();
		// Returns whatever the delegate reports as its own delegate, not the delegate object
		// itself.
		return this.delegate.getDelegate();
	}

	/**
	 * Guard for every member that must reach the backend; it fails with ApiException2 while no
	 * setContext call has chosen one.
	 */
	private void ensureDelegate() throws Exception {
		if (this.delegate == null)
			throw new ApiException2(
					"RealDbDataAccessProxy",
					"Unknown DataAccess type.");
	}

	private String resolveUser(
			String constr,
			HashMap<String, String> options,
			String schema) {

		String schemaName = schema;

		// try to find it
		// if its not explicitly defined.
		if (schemaName == null) {
			if (options.containsKey("user"))
				schemaName = options
						.get("user");

			else if (options.containsKey("userid"))
				schemaName = options
						.get("userid");
		}

		// get the username from constr
		if (schemaName == null && constr != null
				&& constr.indexOf("/") > 0) {

			String path = constr
					.substring(constr.indexOf(
							"/"));

			// The text between "user=" and "password=" is taken. Without password= it runs to the
			// next ";" or the end.
			if (!StringUtil2.isNullOrEmpty(path)
					&& path.indexOf("user=") > 0) {
				int start = path.indexOf("user=") + 5;
				int end = path.indexOf("password=") - 1;
				// Without password= the index is -1, so end becomes -2, and the value instead runs
				// to the next ";" after start or to the end of the path.
				if (end < 0) {
					end = path.indexOf(";", start);
					if (end < 0)
						end = path.length();
				}
				schemaName = path.substring(start, end);
			}
		}

		// do we have a literal ?
		if (schemaName != null)
			if (schemaName.startsWith("\"")
					&& schemaName
							.endsWith("\"")) {

				// A double-quoted name longer than two characters loses its quotes and keeps its
				// case, so "\"app\"" gives app; an unquoted name is uppercased, so app gives APP.
				if (schemaName.length() > 2)
					schemaName = schemaName
							.substring(1,
									schemaName
											.length()
											- 1);
			}

			else
				schemaName = schemaName
						.toUpperCase();

		return schemaName;
	}

	// Oracle only supports Schema (Owner).
	private String resolveUserFromPath(
			String constr,
			HashMap<String, String> options,
			String schema) {

		// Oracle variant: uses the explicit schema, then the "user" or "user id" entry, and
		// otherwise the text between the last ":" and the first "/" of the connection string. The
		// result then goes through the same quote-or-uppercase step.
		String schemaName = schema;

		// try to find it
		// if its not explicitly defined.
		if (schemaName == null) {
			if (options.containsKey("user"))
				schemaName = options
						.get("user");

			else if (options.containsKey(
					"user id"))
				schemaName = options.get(
						"user id");
		}

		// get the username from constr
		if (schemaName == null && constr != null) {
			int usernameIndex = constr
					.indexOf("/");

			if (usernameIndex > 0) {

				String connectionString = constr
						.substring(0,
								usernameIndex);

				// For "jdbc:oracle:thin:app/pw@host", the part before "/" is
				// "jdbc:oracle:thin:app", whose last ":" precedes app, so the result becomes APP.
				usernameIndex = connectionString
						.lastIndexOf(":");

				if (usernameIndex > 0)
					schemaName = connectionString
							.substring(
									usernameIndex
											+ 1);
			}
		}

		// do we have a literal ?
		if (schemaName != null)
			if (schemaName.startsWith("\"")
					&& schemaName
							.endsWith("\"")) {

				if (schemaName.length() > 2)
					schemaName = schemaName
							.substring(1,
									schemaName
											.length()
											- 1);
			}

			else
				schemaName = schemaName
						.toUpperCase();

		return schemaName;
	}

	/**
	 * Teradata variant: prefers the explicit schema, then the "database" entry, then "user", then
	 * comma-separated modifiers after the last "/" of the connection string. Unlike the other two
	 * variants, it neither strips quotes nor changes case.
	 */
	private String resolveDatabase(
			String constr,
			HashMap<String, String> options,
			String schema) {

		String schemaName = schema;

		// try to find it
		// if its not explicitly defined.
		if (schemaName == null) {
			if (options
					.containsKey("database"))
				schemaName = options
						.get("database");

			else if (options.containsKey(
					"user"))
				schemaName = options
						.get("user");
		}

		// get the database or user from constr
		if (schemaName == null && constr != null) {
			int usernameIndex = constr
					.lastIndexOf("/");

			if (usernameIndex > 0) {
				String modifiers = constr
						.substring(usernameIndex,
								constr.length());

				for (String symbol : modifiers
						.split(",")) {
					if (!StringUtil2
							.isNullOrEmpty(symbol)
							&& symbol.startsWith(
									"/database="))
						schemaName = symbol
								.substring(
										10,
										symbol
												.length());
					else if (!StringUtil2
							.isNullOrEmpty(symbol)
							&& symbol.startsWith(
									"user="))
						schemaName = symbol
								.substring(
										5,
										symbol
												.length());

					// done.
					if (schemaName != null)
						break;
				}
			}
		}

		return schemaName;
	}

	/**
	 * True for delegates that are instances of the three types the MySQL, cdata and generic
	 * branches create; only executeQuery consults it.
	 */
	private boolean isPassThroughProvider() {

		if (this.delegate instanceof ConnectionPoolProvider
				|| this.delegate instanceof GenericDataAccessProvider
				|| this.delegate instanceof DriverMetaDataProvider)
			return true;
		else
			return false;

	}

	/**
	 * Keys are lowercased. A null value is kept out by removal, since Hashtable cannot store null
	 * values, so the delegate sees a missing setting rather than an error.
	 */
	private static void putOption(
			Hashtable hash, String name,
			String value) {

		String key = name.toLowerCase();

		if (value == null) {
			if (hash.containsKey(key))
				hash.remove(key);
		} else

			// just set it.
			hash.put(key, value);

	}

}
