package LanneTro;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Maps the server's schema-rowset procedure calls onto metadata read through a StorageDriver.
 * Each public method parses its call arguments, builds rows as Vectors in the column order fixed
 * by the matching RowsetSchemas layout, and wraps them in a VectorResultSet. Any failure while
 * the rows are being built surfaces as a ProtocolException with code 20.
 */
class SqlServerSchemaRowsets
{

	public static String TABLES_PROC = "sp_tables";
	public static String TABLES_ROWSET = "sp_tables_rowset";
	public static String TABLE_NAME_PARAM = "@table_name";
	public static String TABLE_SCHEMA_PARAM = "@table_schema";
	public static String TABLE_TYPE_PARAM = "@table_type";

	
	/**
	 * The _ALT and _2 names below hold the same strings as the originals, so a call matches the
	 * same way whichever constant a method checks.
	 */
	public static String TABLES_ROWSET2 = "sp_tables_rowset2";
	public static String TABLE_SCHEMA_PARAM_ALT = "@table_schema";
	public static String TABLE_TYPE_PARAM_ALT = "@table_type";
	
	
	public static String FOREIGN_KEYS_PROC = "sp_foreign_keys_rowset";
	public static String PK_TABLE_NAME_PARAM = "@pk_table_name";
	public static String PK_TABLE_SCHEMA_PARAM = "@pk_table_schema";
	public static String FK_TABLE_NAME_PARAM = "@foreignkey_tab_name";
	public static String FK_TABLE_SCHEMA_PARAM = "@foreignkey_tab_schema";
	public static String FK_TABLE_CATALOG_PARAM = "@foreignkey_tab_catalog";

	public static String FOREIGN_KEYS_PROC2 = "sp_foreign_keys_rowset2";
	public static String FOREIGN_KEYS_PROC_V2 = "sp_foreign_keys_rowset;2";
	public static String FK_TABLE_NAME_PARAM_ALT = "@foreignkey_tab_name";
	public static String FK_TABLE_SCHEMA_PARAM_ALT = "@foreignkey_tab_schema";
	public static String PK_TABLE_NAME_PARAM_ALT = "@pk_table_name";
	public static String PK_TABLE_SCHEMA_PARAM_ALT = "@pk_table_schema";
	public static String PK_TABLE_CATALOG_PARAM = "@pk_table_catalog";

	public static String FOREIGN_KEYS_PROC3 = "sp_foreign_keys_rowset3";
	public static String FOREIGN_KEYS_PROC_V3 = "sp_foreign_keys_rowset;3";
	public static String FK_TABLE_SCHEMA_PARAM_2 = "@foreignkey_tab_schema";
	public static String FK_TABLE_CATALOG_PARAM_2 = "@foreignkey_tab_catalog";
	public static String PK_TABLE_SCHEMA_PARAM_2 = "@pk_table_schema";
	public static String PK_TABLE_CATALOG_PARAM_2 = "@pk_table_catalog";

	public static String CATALOGS_PROC2 = "sp_catalogs_rowset2";
	public static String CATALOGS_PROC = "sp_catalogs_rowset";
	public static String TABLES_INFO_PROC = "sp_tables_info_90_rowset";
	public static String TABLES_INFO_PROC_64 = "sp_tables_info_90_rowset_64";
	public static String TABLE_NAME_PARAM_2 = "@table_name";
	public static String TABLE_SCHEMA_PARAM_2 = "@table_schema";
	public static String TABLE_TYPE_PARAM_2 = "@table_type";

	public static String INDEXES_PROC = "sp_indexes_100_rowset";
	public static String INDEXES_PROC2 = "sp_indexes_100_rowset2";
	
	
	public static String COLUMNS_PROC = "sp_columns_100_rowset";
	public static String COLUMN_TABLE_NAME_PARAM = "@table_name";
	public static String COLUMN_TABLE_SCHEMA_PARAM = "@table_schema";
	public static String COLUMN_NAME_PARAM = "@column_name";
	
	public static String COLUMNS_PROC2 = "sp_columns_100_rowset2";
	public static String TABLE_STATISTICS_PROC = "sp_table_statistics2_rowset";
	public static String PROVIDER_TYPES_PROC = "sp_provider_types_100_rowset";
	public static String DATA_TYPE_PARAM = "@data_type";
	public static String BEST_MATCH_PARAM = "@best_match";
	public static String CONSTRAINTS_PROC = "sp_check_constbytable_rowset";
	public static String CONSTRAINT_TABLE_NAME_PARAM = "@table_name";
	public static String CONSTRAINT_TABLE_SCHEMA_PARAM = "@table_schema";
	public static String CONSTRAINT_NAME_PARAM = "@constraint_name";
	public static String CONSTRAINT_SCHEMA_PARAM = "@constraint_schema";
	public static String RESET_CONNECTION_PROC = "sp_reset_connection";
	public static String GET_SCHEMA_LOCK_PROC = "sp_getschemalock";
	public static String RELEASE_SCHEMA_LOCK_PROC = "sp_releaseschemalock";
	
	public static String REFERENCED_TABLE_NAME_KEY = "ReferencedTableName";
	public static String REFERENCED_COLUMN_NAME_KEY = "ReferencedColumnName";

	
	public static String EXECUTE_SQL_PROC = "sp_executesql";

	/**
	 * The procedures as BuiltinCallHandler names them, each with the method that answers it.
	 */
	public static String SERVER_INFO = CATALOGS_PROC2;          // getServerInfo
	public static String SERVER_PROPERTIES = CATALOGS_PROC;     // getServerInfo
	public static String CATALOGS = INDEXES_PROC;               // getCatalogs
	public static String SCHEMAS = INDEXES_PROC2;               // getSchemas
	public static String PROCEDURES = TABLE_STATISTICS_PROC;    // getProcedures
	public static String DATA_TYPES = PROVIDER_TYPES_PROC;      // getDataTypes
	public static String TABLE_TYPES = CONSTRAINTS_PROC;        // getTableTypes
	public static String PRIMARY_KEYS = RESET_CONNECTION_PROC;  // no rows
	public static String FOREIGN_KEYS = GET_SCHEMA_LOCK_PROC;   // no rows
	public static String CONSTRAINTS = RELEASE_SCHEMA_LOCK_PROC; // no rows
	public static String TABLES = TABLES_ROWSET;                // getTables
	public static String VIEWS = TABLES_PROC;                   // getViews
	public static String SYSTEM_TABLES = TABLES_ROWSET2;        // getSystemTables
	public static String COLUMNS = FOREIGN_KEYS_PROC;           // getColumns
	public static String INDEXES = FOREIGN_KEYS_PROC2;          // getIndexes
	public static String PROCEDURE_PARAMETERS = FOREIGN_KEYS_PROC3; // getProcedureParameters
	public static String TABLE_PRIVILEGES = TABLES_INFO_PROC;   // getPrivileges
	public static String COLUMN_PRIVILEGES = TABLES_INFO_PROC_64; // getPrivileges, extended
	public static String USERS = COLUMNS_PROC;                  // getUsers
	public static String ROLES = COLUMNS_PROC2;                 // getRoles
	public static String STATISTICS = EXECUTE_SQL_PROC;         // getStatistics

	/**
	 * The message of a call that lacks a parameter the procedure needs.
	 */
	private static String missingParameter(String procedure, String parameter)
	{
		return Messages2.format("The parameter {1} of the procedure {0} must be specified.", procedure, parameter);
	}

	/**
	 * Type codes written into the column and provider-type rowsets. Only the codes that mapSqlType
	 * returns can appear in column rows.
	 */
	private static int TYPE_STRING = 130;
	private static int TYPE_INT = 3;
	private static int TYPE_BIGINT = 20;
	private static int TYPE_BIT = 11;
	private static int TYPE_REAL = 4;
	private static int TYPE_FLOAT = 5;
	private static int TYPE_DECIMAL = 131;
	private static int TYPE_DATETIME = 135;

	private static int INT_PRECISION = 10;
	private static int BIGINT_PRECISION = 19;
	
	/**
	 * This is the scale reported for every date and time column, whatever the actual column
	 * precision is.
	 */
	private static int DEFAULT_SCALE = 3;

	private static ProviderTypeInfo TYPE_INFO[] =
	{
			new ProviderTypeInfo("nvarchar", TYPE_STRING, 4000, "N'", "'", "max length", 1, 0, 4, -1, 0, 0, "nvarchar", -1, -1, null, null, null, 0, 1, 0),
			new ProviderTypeInfo("int", TYPE_INT, 10, null, null, null, 1, 0, 3, 0, 1, 1, "int", -1, -1, null, null, null, 0, 1, 1),
			new ProviderTypeInfo("bigint", TYPE_BIGINT, 19, null, null, null, 1, 0, 3, 0, 1, 1, "bigint", -1, -1, null, null, null, 0, 1, 1),
			new ProviderTypeInfo("bit", TYPE_BIT, 1, null, null, null, 1, 0, 3, -1, 0, 0, "bit", -1, -1, null, null, null, 0, 1, 1),
			new ProviderTypeInfo("real", TYPE_REAL, 7, null, null, null, 1, 0, 3, 0, 0, 0, "real", -1, -1, null, null, null, 0, 1, 1),
			new ProviderTypeInfo("float", TYPE_FLOAT, 15, null, null, null, 1, 0, 3, 0, 0, 0, "real", -1, -1, null, null, null, 0, 1, 1),
			new ProviderTypeInfo("decimal", TYPE_DECIMAL, 38, null, null, "precision,scale", 1, 0, 3, 0, 1, 1, "decimal", 0, 38, null, null, null, 0, 0, 1),
			new ProviderTypeInfo("numeric", TYPE_DECIMAL, 38, null, null, "precision,scale", 1, 0, 3, 0, 1, 1, "numeric", 0, 38, null, null, null, 0, 1, 1),
			new ProviderTypeInfo("date", TYPE_DATETIME, 10, "'", "'", null, 1, 0, 4, -1, 0, 0, "date", -1, -1, null, null, null, 0, 0, 1),
			new ProviderTypeInfo("smalldatetime", TYPE_DATETIME, 16, "'", "'", null, 1, 0, 4, -1, 0, 0, "smalldatetime", -1, -1, null, null, null, 0, 0, 1),
			new ProviderTypeInfo("datetime2", TYPE_DATETIME, 27, "'", "'", "scale", 1, 0, 4, -1, 0, 0, "datetime2", 0, 7, null, null, null, 0, 1, 1),
			new ProviderTypeInfo("datetime", TYPE_DATETIME, 23, "'", "'", null, 1, 0, 4, -1, 0, 0, "datetime", -1, -1, null, null, null, 0, 0, 1),
	};
	
	/**
	 * Reads the schema and type from the arguments, then lists the catalog with no name filter.
	 * Unnamed arguments count only at positions 0 and 1, and unnamed arguments at later positions
	 * are dropped. When a name repeats, the last argument wins because the loop runs in order.
	 */
	public static ValueSource getSystemTables(StorageDriver md, RestrictionValue args[], Date requestedAt, SqlIdentifier tableRef) throws ProtocolException
	{
		String schema = null;
		String type = null;

		/*
		  Schema is 1st parameter and type is 2nd parameter.
		*/
		for (int i = 0; i < args.length; ++i)
		{
			String argName = args[i].name;

			if (StringUtil.isNullOrEmpty(argName))
			{
				if (i == 0)
				{
					schema = (String)args[i].value;
				}
				else if (i == 1)
				{
					type = (String)args[i].value;
				}
			}
			else if (argName.equalsIgnoreCase(SqlServerSchemaRowsets.TABLE_SCHEMA_PARAM_ALT))
			{
				schema = (String)args[i].value;
			}
			else if (argName.equalsIgnoreCase(SqlServerSchemaRowsets.TABLE_TYPE_PARAM_ALT))
			{
				type = (String)args[i].value;
			}
		}
		
		
		
		ValueSource view = fetchTables(md, tableRef.getSchema(), null, schema, type, requestedAt);

		return view;
	}

	
	
	public static ValueSource getViews(StorageDriver md, RestrictionValue args[], Date requestedAt, SqlIdentifier tableRef) throws ProtocolException
	{

		String procedure = null;
		String schema = null;
		String type = null;

		// Process parameter list
		for (int i = 0; i < args.length; ++i)
		{
			if (args[i].name.equalsIgnoreCase(SqlServerSchemaRowsets.TABLE_TYPE_PARAM))
			{
				type = (String)args[i].value;
			}
		}

		ValueSource view = fetchTables(md, tableRef.getSchema(), procedure, schema, type, requestedAt);

		return view;
	}

	/**
	 * Unnamed arguments are positional (0 = name pattern, 1 = schema, 2 = type). Named arguments
	 * can appear anywhere, and a later one overrides an earlier one.
	 */
	public static ValueSource getTables(StorageDriver md, RestrictionValue args[], Date requestedAt, SqlIdentifier tableRef) throws ProtocolException
	{
		String procedure = null;
		String schema = null;
		String type = null;

		/*
		  Get procedure name or wildcard expression.  Per SQL Server,
		  schema is 2nd parameter and type is 3rd parameter.
		*/
		for (int i = 0; i < args.length; ++i)
		{
			String argName = args[i].name;

			if (StringUtil.isNullOrEmpty(argName))
			{
				if (i == 0)
				{
					procedure = (String)args[i].value;
				}
				else if (i == 1)
				{
					schema = (String)args[i].value;
				}
				else if (i == 2)
				{
					type = (String)args[i].value;
				}
			}
			else if (argName.equalsIgnoreCase(SqlServerSchemaRowsets.TABLE_NAME_PARAM))
			{
				procedure = (String)args[i].value;
			}
			else if (argName.equalsIgnoreCase(SqlServerSchemaRowsets.TABLE_SCHEMA_PARAM))
			{
				schema = (String)args[i].value;
			}
			else if (argName.equalsIgnoreCase(SqlServerSchemaRowsets.TABLE_TYPE_PARAM))
			{
				type = (String)args[i].value;
			}
		}

		ValueSource view = fetchTables(md, tableRef.getSchema(), procedure, schema, type, requestedAt);

		return view;
	}

	
	/**
	 * A null type lists both groups. "table" lists only the tables (getRecords), and "view" lists
	 * only the views (getHistory), both compared without case. Any other type returns the
	 * column layout with no rows.
	 */
	private static ValueSource fetchTables(StorageDriver conn, String catalog, String procedure, String schema, String type, Date requestedAt) throws ProtocolException
	{
		try
		{
			Vector columns = RowsetSchemas.createMetadata(RowsetSchemas.TABLES_SCHEMA, null);
			Vector values = new Vector();

			Vector procties = new Vector();
			Vector functies = new Vector();	

			TableInfo schemas[] = conn.getEntries(null);

			// A pattern whose type is 0 means no filtering, so a null or plain procedure leaves
			// every entry in place.
			PercentPattern wildcard = PercentPattern.parse(procedure);

			if (type == null)
			{
				
				for (TableInfo schemaEntry : schemas)
				{
					// A caller-given schema labels the rows, and only the matching schema entry
					// is listed.
					String listSchemaId = schema;

					if (StringUtil.isNullOrEmpty(listSchemaId))
					{
						listSchemaId = schemaEntry.getSchema();
					}

					if (!StringUtil.equalsIgnoreCase(listSchemaId, schemaEntry.getSchema()))
					{
						continue;
					}

					// In this branch each listing sits in its own try block, so a failing schema
					// or group is skipped and the others are still reported.
					try
					{
						TableMetadataList info = new TableMetadataList(conn.getRecords(null, schemaEntry.getSchema()));
						
						if (wildcard.type != 0)
						{
							info.filter(wildcard.type, wildcard.path);
						}
						
						procties.addAll(buildCatalogRows(info, catalog, listSchemaId, requestedAt));
					}
					catch (Exception ignore)
					{
					}

					try
					{
						TableMetadataList info2 = new TableMetadataList(conn.getHistory(null, schemaEntry.getSchema()));

						if (wildcard.type != 0)
						{
							info2.filter(wildcard.type, wildcard.path);
						}

						functies.addAll(buildCatalogRows(info2, catalog, listSchemaId, requestedAt));
					}
					catch (Exception ignore)
					{
					}
				}
			}
			else if (type.equalsIgnoreCase("table"))
			{
				
				

				for (TableInfo schemaEntry : schemas)
				{
					String listSchemaId = schema;

					if (StringUtil.isNullOrEmpty(listSchemaId))
					{
						listSchemaId = schemaEntry.getSchema();
					}
					
					if (!StringUtil.equalsIgnoreCase(listSchemaId, schemaEntry.getSchema()))
					{
						continue;
					}

					// In this branch the listing uses listSchemaId and is outside the try block. A
					// failure here ends the whole call with code 20, not just this schema.
					TableMetadataList info = new TableMetadataList(conn.getRecords(null, listSchemaId));

					if (wildcard.type != 0)
					{
						info.filter(wildcard.type, wildcard.path);
					}
					
					try
					{

						procties.addAll(buildCatalogRows(info, catalog, listSchemaId, requestedAt));
					}
					catch (Exception ignore)
					{
					}

				}

			}
			else if (type.equalsIgnoreCase("view"))
			{
				

				for (TableInfo schemaEntry : schemas)
				{
					String listSchemaId = schema;

					if (StringUtil.isNullOrEmpty(listSchemaId))
					{
						listSchemaId = schemaEntry.getSchema();
					}

					if (!StringUtil.equalsIgnoreCase(listSchemaId, schemaEntry.getSchema()))
					{
						continue;
					}

					// As in the table branch, a listing failure here propagates and is not
					// skipped.
					TableMetadataList info2 = new TableMetadataList(conn.getHistory(null, listSchemaId));

					if (wildcard.type != 0)
					{
						info2.filter(wildcard.type, wildcard.path);
					}
					
					try
					{

						functies.addAll(buildCatalogRows(info2, catalog, listSchemaId, requestedAt));
					}
					catch (Exception ignore)
					{
					}

					
				}
			}

			// The view rows always come before the table rows, whichever
			// branch ran.
			values.addAll(functies);
			values.addAll(procties);

			ValueSource view = new VectorResultSet(columns, values);

			return view;
		}
		catch (Exception e)
		{
			throw new ProtocolException(20, ServiceException.messageOf(e));
		}



	}

	
	
	/**
	 * Unnamed arguments are positional in the order pk table, pk schema, fk table, fk schema,
	 * catalog. The pk table name is the only required one. Rows are kept only when the referenced
	 * table equals it, compared without case.
	 */
	public static ValueSource getColumns(StorageDriver conn, RestrictionValue args[], SqlIdentifier tableRef) throws ProtocolException
	{
		String pkSchemaId = null;
		String fkSchemaId = null;
		String pkTableName = null;
		String fkTableName = null;
		String pkTableCatalogId = null;

		/*
		 * Must specify pk_table_name -- other parameters may
		 * be wildcard expressions
		 */
		
		for (int i = 0; i < args.length; ++i)
		{
			String argName = args[i].name;

			if (StringUtil.isNullOrEmpty(argName))
			{
				if (i == 0)
				{
					pkTableName = (String)args[i].value;
				}
				else if (i == 1)
				{
					pkSchemaId = (String)args[i].value;
				}
				else if (i == 2)
				{
					fkTableName = (String)args[i].value;
				}
				else if (i == 3)
				{
					fkSchemaId = (String)args[i].value;
				}
				else if (i == 4)
				{
					pkTableCatalogId = (String)args[i].value;
				}
			}
			else if (argName.equalsIgnoreCase(FK_TABLE_NAME_PARAM))
			{
				fkTableName = (String)args[i].value;
			}
			else if (argName.equalsIgnoreCase(FK_TABLE_SCHEMA_PARAM))
			{
				fkSchemaId = (String)args[i].value;
			}
			else if (argName.equalsIgnoreCase(FK_TABLE_CATALOG_PARAM))
			{
				String catalogId = (String)args[i].value;
			}
			else if (argName.equalsIgnoreCase(PK_TABLE_SCHEMA_PARAM))
			{
				pkSchemaId = (String)args[i].value;
			}
			else if (argName.equalsIgnoreCase(PK_TABLE_NAME_PARAM))
			{
				pkTableName = (String)args[i].value;
			}
		}

		// An empty or missing pk table name is rejected before any metadata is read.
		if (StringUtil.isNullOrEmpty(pkTableName))
		{
			throw new ProtocolException(20, missingParameter(FOREIGN_KEYS_PROC, PK_TABLE_NAME_PARAM));
		}
		
		

		try
		{
			/*
			 Fetch table and column metadata for tables.
			*/
			Vector columns = RowsetSchemas.createMetadata(RowsetSchemas.FOREIGN_KEYS_SCHEMA, null);
			Vector values = new Vector();

			// Every table is scanned. Only the fk name pattern narrows the scan, and type 0 keeps
			// every table.
			TableMetadataList info = new TableMetadataList(conn.getRecords(null, null));

			PercentPattern fkWildcard = PercentPattern.parse(fkTableName);

			if (fkWildcard.type != 0)
			{
				info.filter(fkWildcard.type, fkWildcard.path);
			}
			
			
			for (int i = 0; i < info.size(); ++i)
			{
				String tableName = info.getTable(i).getName();

				ColumnSet2 fkTableColumns = ColumnLister.getReferencedColumns(conn, tableName);

				for (int j = 0; j < fkTableColumns.size(); ++j)
				{
					ColumnInfo2 thisColumn = fkTableColumns.get(j);

					// getReferencedColumns also returns required columns that have no reference,
					// so only columns with a reference become rows.
					if (!StringUtil.isNullOrEmpty(thisColumn.getReference()))
					{
						Vector buffer = new Vector();

						// The PK and FK sides both take their catalog from tableRef and their
						// schema from the referencing column, so the two sides always report the
						// same catalog and schema.
						buffer.add(tableRef.getSchema()); // [0] PKTABLE_CAT 

						buffer.add(thisColumn.getSchemaName()); //[1] PKTABLE_SCHEM

						String tok = thisColumn.getExtraInfo(REFERENCED_TABLE_NAME_KEY);

						if (tok.equalsIgnoreCase(pkTableName))
						{
							buffer.add(tok); //[2] PKTABLE_NAME 
							buffer.add(thisColumn.getExtraInfo(REFERENCED_COLUMN_NAME_KEY)); // [3] PKCOLUMN_NAME
							buffer.add(null);// [4] PKCOLUMN_COLUMN_ID
							buffer.add(null);// [5] PKCOLUMN_TYPE_ID
							
							buffer.add(tableRef.getSchema()); //[6] FKTABLE_CAT 
							buffer.add(thisColumn.getSchemaName()); // [7] FKTABLE_SCHEM
							buffer.add(thisColumn.getTableName()); //[8] FKTABLE_NAME 
							buffer.add(thisColumn.getColumnName()); // [9] FKCOLUMN_NAME
							buffer.add(null); // [10] FKCOLUMN_COLUMN_ID
							buffer.add(null); // [11] FKCOLUMN_TYPE_ID

							// Every row is reported as a single-column key (sequence 1) with "NO
							// ACTION" for both update and delete.
							buffer.add(1); // [12] KEY_SEQUENCE
							buffer.add("NO ACTION"); //[13] UPDATE_REFERENTIAL_ACTION
							buffer.add("NO ACTION"); //[14] DELETE_REFERENTIAL_ACTION

							// The constraint names are built from the parts. For example, column
							// OrderId in table Lines that references Orders.Id gives PK_Orders_Id
							// and FK_Lines_Orders_OrderId.
							String pkName = "PK_" + thisColumn.getExtraInfo(REFERENCED_TABLE_NAME_KEY) + "_" + thisColumn.getExtraInfo(REFERENCED_COLUMN_NAME_KEY);
							String fkName = "FK_" + thisColumn.getTableName() + "_" + thisColumn.getExtraInfo(REFERENCED_TABLE_NAME_KEY) + "_" + thisColumn.getColumnName();

							buffer.add(pkName); //[15] PK_NAME
							buffer.add(fkName); //[16] FK_NAME
							buffer.add(3); // [17] DEFERRABILITY

							values.add(buffer);
						}
					}
				}
			}

			ValueSource view = new VectorResultSet(columns, values);

			return view;

		}
		catch (Exception e)
		{
			throw new ProtocolException(20, ServiceException.messageOf(e));
		}


	}
	
	/**
	 * Unnamed arguments are positional in the order fk table, fk schema, pk table, (position 3
	 * read, unused), pk catalog. The fk table name is required.
	 */
	public static ValueSource getIndexes(StorageDriver conn, RestrictionValue args[], SqlIdentifier tableRef) throws ProtocolException
	{
		String fkSchemaId = null;
		String fkTableName = null;
		String pkTableName = null;
		String pkTableCatalogId = null;

		/*
		 * Must specify foreignkey_tab_name
		 */
		for (int i = 0; i < args.length; ++i)
		{
			String argName = args[i].name;

			if (StringUtil.isNullOrEmpty(argName))
			{
				if (i == 0)
				{
					fkTableName = (String)args[i].value;
				}
				else if (i == 1)
				{
					fkSchemaId = (String)args[i].value;
				}
				else if (i == 2)
				{
					pkTableName = (String)args[i].value;
				}
				else if (i == 3)
				{
					String ptcnId = (String)args[i].value;
				}
				else if (i == 4)
				{
					pkTableCatalogId = (String)args[i].value;
				}
			}
			else if (argName.equalsIgnoreCase(FK_TABLE_NAME_PARAM_ALT))
			{
				fkTableName = (String)args[i].value;
			}
			else if (argName.equalsIgnoreCase(FK_TABLE_SCHEMA_PARAM_ALT))
			{
				fkSchemaId = (String)args[i].value;
			}
			else if (argName.equalsIgnoreCase(PK_TABLE_NAME_PARAM_ALT))
			{
				pkTableName = (String)args[i].value;
			}
			else if (argName.equalsIgnoreCase(PK_TABLE_SCHEMA_PARAM_ALT))
			{
				String scId = (String)args[i].value;
			}
			else if (argName.equalsIgnoreCase(PK_TABLE_CATALOG_PARAM))
			{
				pkTableCatalogId = (String)args[i].value;
			}
		}

		// An empty or missing fk table name is rejected before any metadata is read.
		if (StringUtil.isNullOrEmpty(fkTableName))
		{
			throw new ProtocolException(20, missingParameter(FOREIGN_KEYS_PROC2, FK_TABLE_NAME_PARAM_ALT));
		}

		try
		{
			
			/**
			 * Fetch table and column metadata for tables.
			 */
			Vector columns = RowsetSchemas.createMetadata(RowsetSchemas.FOREIGN_KEYS_SCHEMA, null);
			Vector values = new Vector();

			// The column lookup is passed fkTableName as its table-name argument.
			ColumnSet2 fkTableColumns = ColumnLister.getReferencedColumns(conn, fkTableName);

			for (int j = 0; j < fkTableColumns.size(); ++j)
			{
				ColumnInfo2 thisColumn = fkTableColumns.get(j);

				if (!StringUtil.isNullOrEmpty(thisColumn.getReference()))
				{
					Vector buffer = new Vector();

					buffer.add(tableRef.getSchema()); // [0] PKTABLE_CAT 
					buffer.add(thisColumn.getSchemaName()); //[1] PKTABLE_SCHEM  
					buffer.add(thisColumn.getExtraInfo(REFERENCED_TABLE_NAME_KEY)); //[2] PKTABLE_NAME 
					buffer.add(thisColumn.getExtraInfo(REFERENCED_COLUMN_NAME_KEY)); // [3] PKCOLUMN_NAME
					buffer.add(null);// [4] PKCOLUMN_COLUMN_ID
					buffer.add(null);// [5] PKCOLUMN_TYPE_ID
					buffer.add(tableRef.getSchema());  //[6] FKTABLE_CAT 
					buffer.add(thisColumn.getSchemaName()); // [7] FKTABLE_SCHEM
					buffer.add(thisColumn.getTableName()); //[8] FKTABLE_NAME 
					buffer.add(thisColumn.getColumnName()); // [9] FKCOLUMN_NAME
					buffer.add(null); // [10] FKCOLUMN_COLUMN_ID
					buffer.add(null); // [11] FKCOLUMN_TYPE_ID
					buffer.add(1); // [12] KEY_SEQUENCE
					buffer.add("NO ACTION"); //[13] UPDATE_REFERENTIAL_ACTION
					buffer.add("NO ACTION"); //[14] DELETE_REFERENTIAL_ACTION

					String pkName = "PK_" + thisColumn.getExtraInfo(REFERENCED_TABLE_NAME_KEY) + "_" + thisColumn.getExtraInfo(REFERENCED_COLUMN_NAME_KEY);
					String fkName = "FK_" + thisColumn.getTableName() + "_" + thisColumn.getExtraInfo(REFERENCED_TABLE_NAME_KEY) + "_" + thisColumn.getColumnName();

					buffer.add(pkName); //[15] PK_NAME
					buffer.add(fkName); //[16] FK_NAME
					buffer.add(3); // [17] DEFERRABILITY



					String pkTable_name = thisColumn.getExtraInfo(REFERENCED_TABLE_NAME_KEY);

					// With no pk table name given, every referencing column is kept. With one given,
					// only rows whose referenced table equals @pk_table_name, compared without
					// case, are kept.
					if (StringUtil.isNullOrEmpty(pkTableName))
					{
						values.add(buffer);
					}
					else
					{
						if (pkTable_name.equalsIgnoreCase(pkTableName))
						{
							values.add(buffer);
						}
					}
				}
			}

			ValueSource view = new VectorResultSet(columns, values);

			return view;

		}
		catch (Exception e)
		{
			throw new ProtocolException(20, ServiceException.messageOf(e));
		}
	}

	
	
	/**
	 * Reports every referencing column of every table and view. The arguments are parsed, but no
	 * filter uses them.
	 */
	public static ValueSource getProcedureParameters(StorageDriver conn, RestrictionValue args[], SqlIdentifier tableRef) throws ProtocolException
	{
		String pkCatalog = null;
		String pkSchemaId = null;
		String fkCatalog = null;
		String fkSchemaId = null;

		/*
		 * Get arguments (though we don't look to their
		 * values).
		 */
		for (int i = 0; i < args.length; ++i)
		{
			String argName = args[i].name;

			if (StringUtil.isNullOrEmpty(argName))
			{
				if (i == 0)
				{
					pkCatalog = (String)args[i].value;
				}
				else if (i == 1)
				{
					pkSchemaId = (String)args[i].value;
				}
				else if (i == 2)
				{
					fkCatalog = (String)args[i].value;
				}
				else if (i == 3)
				{
					fkSchemaId = (String)args[i].value;
				}
			}
			else if (argName.equalsIgnoreCase(FK_TABLE_CATALOG_PARAM_2))
			{
				fkCatalog = (String)args[i].value;
			}
			else if (argName.equalsIgnoreCase(FK_TABLE_SCHEMA_PARAM_2))
			{
				fkSchemaId = (String)args[i].value;
			}
			else if (argName.equalsIgnoreCase(PK_TABLE_CATALOG_PARAM_2))
			{
				pkCatalog = (String)args[i].value;
			}
			else if (argName.equalsIgnoreCase(PK_TABLE_SCHEMA_PARAM_2))
			{
				pkSchemaId = (String)args[i].value;
			}
		}

		try
		{
			/*
			 Fetch table and column metadata for tables and views
			 and report every column that references another table.
			 */
			Vector columns = RowsetSchemas.createMetadata(RowsetSchemas.FOREIGN_KEYS_SCHEMA, null);
			Vector values = new Vector();

			TableInfo3 tables[] = conn.getRecords(null, null);
			TableInfo3 views[] = conn.getHistory(null, null);

			Vector allTables = new Vector();

			// Tables are gathered first and then views, and that order carries through to the
			// output rows.
			for (TableInfo3 table : tables)
			{
				allTables.add(table);
			}

			for (TableInfo3 view : views)
			{
				allTables.add(view);
			}

			for (int i = 0; i < allTables.size(); ++i)
			{
				String tableName = ((TableInfo3)allTables.get(i)).getName();

				ColumnSet2 fkTableColumns = ColumnLister.getReferencedColumns(conn, tableName);

				for (int j = 0; j < fkTableColumns.size(); ++j)
				{
					ColumnInfo2 thisColumn = fkTableColumns.get(j);
					
					if (!StringUtil.isNullOrEmpty(thisColumn.getReference()))
					{
						Vector buffer = new Vector();

						buffer.add(tableRef.getSchema()); // [0] PKTABLE_CAT
						buffer.add(thisColumn.getSchemaName()); //[1] PKTABLE_SCHEM  
						buffer.add(thisColumn.getExtraInfo(REFERENCED_TABLE_NAME_KEY)); //[2] PKTABLE_NAME 
						buffer.add(thisColumn.getExtraInfo(REFERENCED_COLUMN_NAME_KEY)); // [3] PKCOLUMN_NAME
						buffer.add(null);// [4] PKCOLUMN_COLUMN_ID
						buffer.add(null);// [5] PKCOLUMN_TYPE_ID
						buffer.add(tableRef.getSchema()); //[6] FKTABLE_CAT 
						buffer.add(thisColumn.getSchemaName()); // [7] FKTABLE_SCHEM
						buffer.add(thisColumn.getTableName()); //[8] FKTABLE_NAME 
						buffer.add(thisColumn.getColumnName()); // [9] FKCOLUMN_NAME
						buffer.add(null); // [10] FKCOLUMN_COLUMN_ID
						buffer.add(null); // [11] FKCOLUMN_TYPE_ID
						buffer.add(1); // [12] KEY_SEQUENCE
						buffer.add("NO ACTION"); //[13] UPDATE_REFERENTIAL_ACTION
						buffer.add("NO ACTION"); //[14] DELETE_REFERENTIAL_ACTION

						String pkName = "PK_" + thisColumn.getExtraInfo(REFERENCED_TABLE_NAME_KEY) + "_" + thisColumn.getExtraInfo(REFERENCED_COLUMN_NAME_KEY);
						String fkName = "FK_" + thisColumn.getTableName() + "_" + thisColumn.getExtraInfo(REFERENCED_TABLE_NAME_KEY) + "_" + thisColumn.getColumnName();

						buffer.add(pkName); //[15] PK_NAME
						buffer.add(fkName); //[16] FK_NAME
						buffer.add(3); // [17] DEFERRABILITY

						values.add(buffer);
					}

				}
			}

			ValueSource view = new VectorResultSet(columns, values);

			return view;

		}
		catch (Exception e)
		{
			throw new ProtocolException(20, ServiceException.messageOf(e));
		}
	
	}

	public static ValueSource getPrivileges(StorageDriver conn, RestrictionValue args[], SqlIdentifier tableRef, boolean extended) throws ProtocolException
	{
		
		
		
		Vector columns = RowsetSchemas.createMetadata(RowsetSchemas.TABLE_LIST_SCHEMA, null);
		Vector values = new Vector();

		String procedure = null;
		String schema = null;
		String type = null;

		/*
		  Get procedure name or wildcard expression.  Per SQL Server,
		  schema is 2nd parameter and type is 3rd parameter.
		*/
		for (int i = 0; i < args.length; ++i)
		{
			String argName = args[i].name;

			if (StringUtil.isNullOrEmpty(argName))
			{
				if (i == 0)
				{
					procedure = (String)args[i].value;
				}
				else if (i == 1)
				{
					schema = (String)args[i].value;
				}
				else if (i == 2)
				{
					type = (String)args[i].value;
				}
			}
			else if (argName.equalsIgnoreCase(TABLE_NAME_PARAM_2))
			{
				procedure = (String)args[i].value;
			}
			else if (argName.equalsIgnoreCase(TABLE_SCHEMA_PARAM_2))
			{
				schema = (String)args[i].value;
			}
			else if (argName.equalsIgnoreCase(TABLE_TYPE_PARAM_2))
			{
				type = (String)args[i].value;
			}
		}

		if (StringUtil.isNullOrEmpty(procedure))
		{
			throw new ProtocolException(20, missingParameter(TABLES_INFO_PROC_64, TABLE_NAME_PARAM_2));
		}

		try
		{
			
			Vector procties = new Vector();
			Vector functies = new Vector();

			TableInfo schemas[] = conn.getEntries(null);

			if (type == null)
			{
			
				
				for (TableInfo schemaEntry : schemas)
				{
					String listSchemaId = schema;

					if (StringUtil.isNullOrEmpty(listSchemaId))
					{
						listSchemaId = schemaEntry.getSchema();
					}
					
					// A schema is listed only when it matches the requested schema. With no schema
					// given, listSchemaId equals the entry itself, so every schema matches.
					if (StringUtil.equalsIgnoreCase(listSchemaId, schemaEntry.getSchema()))
					{

						TableMetadataList info = new TableMetadataList(conn.getRecords(null, schemaEntry.getSchema()));
						
						// The pattern is parsed inside the loop but comes from the same procedure
						// value each time, so every schema gets the same filter.
						PercentPattern wildcard = PercentPattern.parse(procedure);
						
						if (wildcard.type != 0)
						{
							info.filter(wildcard.type, wildcard.path);
						}
						
						
						// A failure while building rows skips that group only. A failure in the
						// listing call above it ends the whole call with code 20.
						try
						{
							
							procties.addAll(buildTableRows(info, listSchemaId, tableRef, extended));
							
						}
						catch (Exception ignore)
						{
							// ignore
						}
						
						TableMetadataList info2 = new TableMetadataList(conn.getHistory(null, schemaEntry.getSchema()));
						
						
						if (wildcard.type != 0)
						{
							info2.filter(wildcard.type, wildcard.path);
						}
						
						try
						{
							
							functies.addAll(buildTableRows(info2, listSchemaId, tableRef, extended));
						}
						catch (Exception ignore)
						{
							//ignore
						}
						
					
					}
				}
				

			}
			else if (type.equalsIgnoreCase("table"))
			{
				

				for (TableInfo schemaEntry : schemas)
				{
					String listSchemaId = schema;

					if (StringUtil.isNullOrEmpty(listSchemaId))
					{
						listSchemaId = schemaEntry.getSchema();
					}
					
					if (StringUtil.equalsIgnoreCase(listSchemaId, schemaEntry.getSchema()))
					{

					TableMetadataList info = new TableMetadataList(conn.getRecords(null, schemaEntry.getSchema()));
					
						PercentPattern wildcard = PercentPattern.parse(procedure);
						
						if (wildcard.type != 0)
						{
							info.filter(wildcard.type, wildcard.path);
						}
						
						try
					{

							procties.addAll(buildTableRows(info, listSchemaId, tableRef, extended));
							
							
					}
					catch (Exception ignore)
					{
						// ignore
					}

				}

				}
				
			}
			else if (type.equalsIgnoreCase("view"))
			{
				

				for (TableInfo schemaEntry : schemas)
				{
					String listSchemaId = schema;

					if (StringUtil.isNullOrEmpty(listSchemaId))
					{
						listSchemaId = schemaEntry.getSchema();
					}
					
					if (StringUtil.equalsIgnoreCase(listSchemaId, schemaEntry.getSchema()))
					{

					TableMetadataList info2 = new TableMetadataList(conn.getHistory(null, schemaEntry.getSchema()));

						PercentPattern wildcard = PercentPattern.parse(procedure);
						
						if (wildcard.type != 0)
						{
							info2.filter(wildcard.type, wildcard.path);
						}
						
						try
					{
						
						functies.addAll(buildTableRows(info2, listSchemaId, tableRef, extended));
					}
					catch (Exception ignore)
					{
						// ignore
					}

				}
			}
			}

			// As in fetchTables, the view rows always come before the
			// table rows.
			values.addAll(functies);
			values.addAll(procties);
			
		
		}
		catch (Exception exception)
		{
			throw new ProtocolException(20, ServiceException.messageOf(exception));
		}

		ValueSource view = new VectorResultSet(columns, values);

		return view;
	}

	/**
	 * Returns the DUMMY_SCHEMA column layout with no rows.
	 */
	public static ValueSource getProcedures() throws ProtocolException
	{
		
		Vector columns = RowsetSchemas.createMetadata(RowsetSchemas.DUMMY_SCHEMA, null);
		Vector values = new Vector();
		
		ValueSource view = new VectorResultSet(columns, values);

		return view;
	}
	
	/**
	 * The table name is required. The schema is optional and is passed as given, null included, to
	 * getIndexes. The column-name argument is read but does not filter the rows.
	 */
	public static ValueSource getUsers(StorageDriver md, Collation connector, RestrictionValue args[], SqlIdentifier tableRef) throws ProtocolException
	{

		Vector columns = RowsetSchemas.createMetadata(RowsetSchemas.COLUMNS_SCHEMA, null);
		Vector values = new Vector();

		String procedure = null;
		String schema = null;

		for (int i = 0; i < args.length; ++i)
		{
			String argName = args[i].name;

			if (StringUtil.isNullOrEmpty(argName))
			{
				if (i == 0)
				{
					procedure = (String)args[i].value;
				}
				else if (i == 1)
				{
					schema = (String)args[i].value;
				}
				else if (i == 2)
				{
					String columnName = (String)args[i].value;
				}
			}
			else if (argName.equalsIgnoreCase(COLUMN_TABLE_NAME_PARAM))
			{
				procedure = (String)args[i].value;
			}
			else if (argName.equalsIgnoreCase(COLUMN_TABLE_SCHEMA_PARAM))
			{
				schema = (String)args[i].value;
			}
			else if (argName.equalsIgnoreCase(COLUMN_NAME_PARAM))
			{
				String cName = (String)args[i].value;
			}
		}

		if (StringUtil.isNullOrEmpty(procedure))
		{
			throw new ProtocolException(20, missingParameter(COLUMNS_PROC, COLUMN_TABLE_NAME_PARAM));
		}

		try
		{
			values = buildColumnRows(procedure, tableRef.getSchema(), schema, md, connector);
		}
		catch (Exception exception)
		{
			throw new ProtocolException(20, ServiceException.messageOf(exception));
		}

		ValueSource view = new VectorResultSet(columns, values);

		return view;

	}

	/**
	 * Lists the columns of every table and view. When no schema argument is given, each table is
	 * looked up in its own schema, not a shared one.
	 */
	public static ValueSource getRoles(StorageDriver md, Collation connector, RestrictionValue args[], SqlIdentifier tableRef) throws ProtocolException
	{
		Vector columns = RowsetSchemas.createMetadata(RowsetSchemas.COLUMNS_SCHEMA, null);
		Vector values = new Vector();

		String schema = null;

		for (int i = 0; i < args.length; ++i)
		{
			String argName = args[i].name;

			if (StringUtil.isNullOrEmpty(argName))
			{
				if (i == 0)
				{
					schema = (String)args[i].value;
				}
				else if (i == 1)
				{
					String columnName = (String)args[i].value;
				}
			}
			else if (argName.equalsIgnoreCase(COLUMN_TABLE_SCHEMA_PARAM))
			{
				schema = (String)args[i].value;
			}
			else if (argName.equalsIgnoreCase(COLUMN_NAME_PARAM))
			{
				String cName = (String)args[i].value;
			}
		}

		try
		{
			TableMetadataList info = new TableMetadataList();
			info.addAll(new TableMetadataList(md.getRecords(null, null)));
			info.addAll(new TableMetadataList(md.getHistory(null, null)));

			for (int i = 0; i < info.size(); ++i)
			{
				String tab = info.getTable(i).getName();
				String sch = schema;

				if (StringUtil.isNullOrEmpty(sch))
				{
					sch = info.getTable(i).getSchema();
				}

				// A failure for any one table aborts the whole listing with code 20. No table is
				// skipped.
				Vector table_columns = buildColumnRows(tab, tableRef.getSchema(), sch, md, connector);

				values.addAll(table_columns);
			}
		}
		catch (Exception exception)
		{
			throw new ProtocolException(20, ServiceException.messageOf(exception));
		}

		ValueSource view = new VectorResultSet(columns, values);

		return view;
	}

	/*
	 * The first argument is the statement, the second the parameter
	 * declarations; all further arguments are named parameter values.
	 */
	public static ValueSource executeQuery(BuiltinCallHandler context, StorageDriver conn, RestrictionValue args[], long statementId) throws ProtocolException
	{
		// When there are no arguments, the result is a rowset with no columns and no rows, not an
		// error.
		if (args != null && args.length >= 1)
		{
			try
			{
				// The statement is parsed as inbound SQL first. It is then translated only when
				// parsing produced SQL text.
				SqlStatement query = SqlStatement.parse((String)args[0].value, TdsDaemon.sharedPool);

				// Translate the statement into the configured dialect
				if (query.getSql() != null)
				{
					// The configured dialect can be absent, a ParentContext, or a name. Any other
					// object type fails at the String cast and is reported as code 20.
					Object dialect = ClassCache.current.get(ConfigKey.Dialect);
					SqlBuilder translator;

					if (dialect == null)
					{
						translator = SqlBuilder.getDefault();
					}
					else if (dialect instanceof ParentContext)
					{
						translator = SqlBuilder.forContext((ParentContext)dialect);
					}
					else
					{
						translator = SqlBuilder.forName((String)dialect);
					}

					String sql = translator.render(query.getStatement());

					// A dialect given by name is reparsed with the default parser, because only a
					// ParentContext instance can be passed to parse.
					if (dialect instanceof ParentContext)
					{
						query = SqlStatement.parseWith(sql, (ParentContext)dialect);
					}
					else
					{
						query = SqlStatement.parse(sql);
					}
				}

				ParameterList params = new ParameterList();

				if (args.length >= 2)
				{
					// Parameter values start at index 2. Each one keeps its own argument name, and
					// an unnamed argument is passed with whatever name it holds.
					String paramDeclarations = (String)args[1].value;

					for (int i = 2; i < args.length; ++i)
					{
						String name = args[i].name;
						Object value = args[i].value;

						params.add(new ParamValue(name, value));
					}
				}

				QueryResult result = conn.execute(query, params, 0);

				// The returned source describes the statement after translation, not the text as
				// received.
				return new ResultSetAdapter(query.getParsed(), result, statementId);
			}
			catch (Exception exception)
			{
				throw new ProtocolException(20, ServiceException.messageOf(exception));
			}
		}

		return new VectorResultSet(new Vector(), new Vector());
	}
	
	/**
	 * sp_executesql as BuiltinCallHandler names it.
	 */
	public static ValueSource getStatistics(BuiltinCallHandler context, StorageDriver conn, RestrictionValue args[], long statementId) throws ProtocolException
	{
		return executeQuery(context, conn, args, statementId);
	}

	public static ValueSource getCatalogs() throws ProtocolException
	{
		Vector columns = RowsetSchemas.createMetadata(RowsetSchemas.EMPTY_SCHEMA, null);
		Vector values = new Vector();

		ValueSource view = new VectorResultSet(columns, values);

		return view;
	}

	public static ValueSource getSchemas() throws ProtocolException
	{
		Vector columns = RowsetSchemas.createMetadata(RowsetSchemas.EMPTY_SCHEMA, null);
		Vector values = new Vector();

		ValueSource view = new VectorResultSet(columns, values);

		return view;
	}

	/**
	 * Always returns one fixed row, "Y" and "dbo", whatever the connection holds.
	 */
	public static ValueSource getSchemaOwners() throws ProtocolException
	{
		Vector columns = RowsetSchemas.createMetadata(RowsetSchemas.SCHEMA_OWNERS_SCHEMA, null);
		Vector values = new Vector();

		Vector record = new Vector();
		record.add("Y");
		record.add("dbo");

		values.add(record);

		ValueSource view = new VectorResultSet(columns, values);

		return view;
	}

	/**
	 * One row per entry, with the prefix first and the second column always null. An empty array
	 * gives no rows.
	 */
	public static ValueSource getServerInfo(CaseInsensitiveList names[]) throws ProtocolException
	{
		Vector columns = RowsetSchemas.createMetadata(RowsetSchemas.TYPE_LIST_SCHEMA, null);
		Vector values = new Vector();

		for (int i = 0; i < names.length; ++i)
		{
			Vector v = new Vector();

			v.add(names[i].name);
			v.add(null);

			values.add(v);
		}

		ValueSource view = new VectorResultSet(columns, values);

		return view;
	}

	
	
	public static ValueSource getTableTypes() throws ProtocolException
	{
		Vector columns = RowsetSchemas.createMetadata(RowsetSchemas.EMPTY_RESULT_SCHEMA, null);
		Vector values = new Vector();

		ValueSource view = new VectorResultSet(columns, values);

		return view;
	}

	
	/**
	 * Lists the provider types, optionally filtered by @data_type
	 * and @best_match.
    	 * @param args
    	 * @return
    	 * @throws ProtocolException
    	 */
    	public static ValueSource getDataTypes(RestrictionValue args[]) throws ProtocolException
    	{
    		// A value of 0 means "not given". An argument that does not parse is also treated as
    		// 0, so it filters nothing.
    		int data_type = 0;
    		int best_match = 0;
    		

    		Vector columns = RowsetSchemas.createMetadata(RowsetSchemas.DATA_TYPES_SCHEMA, null);
    		Vector values = new Vector();

    		try
    		{
        		

    			for (int i = 0; i < args.length; ++i)
    			{
    				String name = args[i].name;

    				if (name.equalsIgnoreCase(SqlServerSchemaRowsets.DATA_TYPE_PARAM))
    				{
    					data_type = StringUtil.toInt((String)args[i].value, 0);
    				}
    				else if (name.equalsIgnoreCase(SqlServerSchemaRowsets.BEST_MATCH_PARAM))
    				{
    					best_match = StringUtil.toInt((String)args[i].value, 0);
    					
    					
    				}
    			}
    			
    			
    			// Pass 2 : Create Filter
    			
    			for (int i = 0; i < TYPE_INFO.length; ++i)
    			{
    				// With neither value given, every type is returned. With one given, only that
    				// one must match. With both given, both must match. For example,
    				// @data_type=135 alone returns all four date entries.
    				if (data_type == 0 || best_match == 0)
    				{
    					if (data_type != 0)
    	    				{
    	    					if (TYPE_INFO[i].getDataType() == data_type)
    	    					{
    	    						values.add(TYPE_INFO[i].toVector());
    	    					}
    	    				}
    	    				else if (best_match != 0)
    	    				{
    	    					if (TYPE_INFO[i].getBestMatch() == best_match)
    	    					{
    	    						values.add(TYPE_INFO[i].toVector());
    	    					}
    	    				}
    	    				else
    	    				{
    	    					values.add(TYPE_INFO[i].toVector());
    	    				}
    				}
    				else
    				{
    					if (TYPE_INFO[i].getDataType() == data_type && TYPE_INFO[i].getBestMatch() == best_match)
        				{
        					values.add(TYPE_INFO[i].toVector());
        				}
    				}
    			
    			}
    		}
    		catch (Exception exception)
    		{
    			throw new ProtocolException(20, ServiceException.messageOf(exception));
    		}

    		ValueSource view = new VectorResultSet(columns, values);

    		return view;
    	}
	
	/**
	 * Returns the column flag bits. For example, signed and writeable gives 0x04 | 0x20 = 0x24,
	 * and neither gives 0.
	 */
	private static int buildColumnFlags(boolean signed, boolean writeable)
	{
		int flags = 0x00;
		
		if (signed)
		{
			flags |= 0x04;
		}

		if (writeable)
		{
			flags |= 0x20;
		}

		return flags;
	}

	/**
	 * Converts the driver's type code into the codes above. Any code not listed falls back to
	 * TYPE_STRING, so unknown types are reported as strings.
	 */
	private static int mapSqlType(int sql_type)
	{
		if (sql_type == 12)
		{
			return TYPE_STRING;

		}

		if (sql_type == 4)
		{
			return TYPE_INT;

		}

		if (sql_type == -5)
		{
			return TYPE_BIGINT;

		}

		if (sql_type == 16)
		{
			return TYPE_BIT;

		}

		if (sql_type == 6)
		{
			return TYPE_REAL;

		}

		if (sql_type == 8)
		{
			return TYPE_FLOAT;

		}

		if (sql_type == 3)
		{
			return TYPE_DECIMAL;

		}

		if (sql_type == 91 || sql_type == 93)
		{
			return TYPE_DATETIME;

		}

		if (sql_type == 92)
		{
			return TYPE_DATETIME;

		}

		return TYPE_STRING;
	}

	/**
	 * Builds one nine-column row per entry. Every row carries the same catalog, schema and read
	 * time, and a null list gives no rows.
	 */
	private static Vector buildCatalogRows(TableMetadataList info, String catalog, String schema, Date readAt)
			throws Exception
	{
		Vector values = new Vector();

		if (info != null)
		{
			for (int i = 0; i < info.size(); ++i)
			{
				TableInfo3 table = info.getTable(i);
				Vector buffer = new Vector();

				buffer.add(catalog); //[0]
				buffer.add(schema); //[1]
				buffer.add(table.getName()); //[2]
				buffer.add(table.getType()); //[3]
				buffer.add(null); //[4]

				buffer.add(null); //[5]
				buffer.add(null); //[6]
				buffer.add(readAt); //[7]
				buffer.add(null); //[8]
				
				
				values.add(buffer);
			}
		}
		return values;
	}
	
	/**
	 * Builds one fixed-layout row per entry, with only the name and type taken from the entry. A
	 * null list gives no rows.
	 */
	private static Vector buildTableRows(TableMetadataList info, String schema, SqlIdentifier tableRef, boolean extended)
			throws Exception
	{
		Vector values = new Vector();

		if (info != null)
		{
			for (int i = 0; i < info.size(); ++i)
			{
				TableInfo3 table = info.getTable(i);
				Vector buffer = new Vector();


				buffer.add(tableRef.getSchema());
				buffer.add(schema);
				buffer.add(table.getName());
				buffer.add(table.getType());
				
				buffer.add(null);
				buffer.add(1);
				buffer.add(1);
				
				// The extended variant changes only these two values in the row.
				if (extended)
				{
					buffer.add(21);
					buffer.add(8);
				}
				else
				{
					buffer.add(19);
					buffer.add(4);
				}
				
				buffer.add(0);
				buffer.add(0);
				
				
				buffer.add(0);
				
				buffer.add(null);
				buffer.add(null);
				buffer.add(0);
				
				values.add(buffer);
			}
		}
		return values;
	}

	private static Vector buildColumnRows(String table, String catalog, String schema, StorageDriver conn, Collation connector)
			throws Exception
	{
		Vector values = new Vector();

		ColumnSet2 ti = new ColumnSet2(conn.getIndexes(null, schema, table));

		for (int i = 0; i < ti.size(); ++i)
		{
			ColumnInfo2 current = ti.getColumn(i);

			Vector buffer = new Vector();

			String columnName = current.getColumnName();
			String tableName = current.getTableName();
			
			
			buffer.add(catalog); //[0]
			buffer.add(schema); //[1]
			buffer.add(tableName); //[2]
			buffer.add(columnName); //[3]

			// A column counts as writeable exactly when it is not required. Slots 9 and 10 both
			// come from that rule.
			boolean isRequired = !current.isNullable();
			
			buffer.add(null); //[4]
			buffer.add(null); //[5]

			// The driver's ordinal position is 0-based, and this slot reports it 1-based as a
			// string. For example, position 0 gives "1".
			buffer.add(current.getOrdinal() + 1 + ""); //[6] ordinal position, 1-based
			buffer.add(0); //[7]
			buffer.add(null); //[8]
			
			

			boolean isSigned = current.isSigned();
			boolean isRW = !isRequired;

			
			buffer.add(buildColumnFlags(isSigned, isRW)); //[9]
			
			if (isRW)
			{
				buffer.add(1);//10
			}
			else
			{
				buffer.add(0);//10
			}

			int sqlType = current.getSqlType();
			
			
			// After this point sqlType holds the mapped code, so every later check compares
			// against the TYPE_ constants.
			sqlType = mapSqlType(sqlType);
			
			buffer.add(sqlType); //[11]
			
			buffer.add(null); // [12]

			if (sqlType == TYPE_STRING)
			{
				int columnSize = current.getColumnSize();

				buffer.add(columnSize);// [13]
				// The octet length is twice the character length. For example, a 50-character
				// column reports 100.
				buffer.add(columnSize * 2); //[14]

			}
			else if (sqlType == TYPE_BIT)
			{

				buffer.add(1);// [13]
				buffer.add(1); //[14]
			}
			else
			{
				buffer.add(null);// [13]
				buffer.add(null); //[14]
			}

			// Precision is fixed for integers. For decimals, both precision and scale come from
			// the column itself.
			if (sqlType == TYPE_BIGINT)
			{
				buffer.add(BIGINT_PRECISION);// [15] -- precision
				buffer.add(null); //[16] -- scale

			}
			else if (sqlType == TYPE_INT)
			{
				buffer.add(INT_PRECISION);// [15] -- precision
				buffer.add(null); //[16] -- scale

			}
			else if (sqlType == TYPE_DECIMAL)
			{
				int precision = current.getPrecision();
				int s = current.getScale();

				buffer.add(precision);// [15] -- precision
				buffer.add(s); //[16] -- scale

			}
			else
			{
				buffer.add(null);// [15] -- precision
				buffer.add(null); //[16] -- scale

			}

			if (sqlType == TYPE_DATETIME)
			{
				buffer.add(DEFAULT_SCALE); //[17] -- DateTime Scale

			}

			else
			{
				buffer.add(null); //[17] -- DateTime Scale

			}

		
			
			
			buffer.add(null); //[18]
			buffer.add(null); //[19]
			buffer.add(null); // [20]
			buffer.add(null); // [21]
			buffer.add(null); // [22]
			// Only string columns take their collation name from the connector.
			if (sqlType == TYPE_STRING)
			{
				buffer.add(connector.getFileName()); // [23]
			}
			else
			{
				buffer.add(null); // [23]
			}

			buffer.add(null); //[24]
			buffer.add(null); //[25]
			buffer.add(null); //[26]
			buffer.add(null); //[27]
			
			
			
			// These string-only slots take their values from the connector and fixed numbers.
			// Other types get a fixed flag value in slot 30.
			if (sqlType == TYPE_STRING)
			{
				
				
				buffer.add(connector.getLowBits()); //[28]
				buffer.add(196609); //[29]

				
				buffer.add(connector.getFlags()); //[30]
				
				buffer.add(38735446068L); //[31]
				
			}
			else
			{
				buffer.add(null); //[28]
				buffer.add(null); //[29]
				
				buffer.add(52); //[30]
				buffer.add(null); //[31]
			}
			
			buffer.add(0); // 32
			
			
			buffer.add(null); // 33
			buffer.add(null);// 34
			buffer.add(null); // 35
			buffer.add(null); // 36

			buffer.add(null);// 37
			
			buffer.add(null);// 38
			buffer.add(null);// 39
			
				buffer.add(0);// 40
				buffer.add(0);// 41
			
			values.add(buffer);
		}

		return values;
	}
	


	/**
	 * Collects the columns of a table that are required or carry a reference. Each reference must
	 * have the form table.column, and a reference without a dot fails the whole lookup.
	 */
	static class ColumnLister
	{

		public static ColumnSet2 getReferencedColumns(StorageDriver conn, String tableName) throws Exception
		{
			
			// getIndexes is called with a null schema, so a table name that exists in more than
			// one schema returns columns from all of them.
			ColumnSet2 info = new ColumnSet2(conn.getIndexes(null, null, tableName));
			
	
			List columns = new ArrayList();

			for (int i = 0; i < info.size(); ++i)
			{
				ColumnInfo2 column = info.getColumn(i);
				
				
				
				boolean isRequired = !column.isNullable();
	
				String reference = column.getReference();
				
				
				
				
				
				boolean isFK = !StringUtil.isNullOrEmpty(reference);
				
				if (isFK)
				{
					// A reference without a '.' throws and aborts the caller's whole rowset. It is
					// not skipped.
					if (reference.indexOf('.') == -1)
					{
						throw Messages2.create("ConnectionException", "Reference [{0}] does not contain table name and column name.", new Object[] {reference});
					}
				}

				if (isRequired || isFK)
				{
					columns.add(column);
				}

			}

			return new ColumnSet2((ColumnInfo2[])columns.toArray(new ColumnInfo2[columns.size()]));
		}

	}
}
