/*
 * Builds in-memory rowsets that answer catalog procedure calls: table lists, table info, columns,
 * foreign keys, provider types and a few fixed or empty rowsets. It also runs statement text with
 * parameter values. Each public method reads its arguments by position when they are unnamed, or
 * by parameter name compared without case. It then queries the DatabaseDriver for metadata and
 * packs each row into a Vector whose slot order must match the column layout ColumnBinder.bind
 * returns for that rowset. Columns and rows are wrapped in a ResultSetMetaAdapter, and any failure
 * inside the main work is rethrown as CodecException code 20 with ErrorUtil's description.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * All members are static, so callers use the class directly; the shown methods only read its
 * static fields.
 */
class SqlSchemaRowsets
{

	/**
	 * Procedure and parameter names; the get* methods compare incoming argument names against
	 * these with equalsIgnoreCase.
	 */
	public static String TABLES_PROC = "sp_tables";
	public static String TABLES_ROWSET = "sp_tables_rowset";
	public static String TABLE_NAME_PARAM = "@table_name";
	public static String TABLE_SCHEMA_PARAM = "@table_schema";
	public static String TABLE_TYPE_PARAM = "@table_type";

	
	/**
	 * The _ALT schema and type names hold the same text as the primary ones, so matching by either
	 * gives the same result.
	 */
	public static String TABLES_ROWSET2 = "sp_tables_rowset2";
	public static String TABLE_SCHEMA_PARAM_ALT = "@table_schema";
	public static String TABLE_TYPE_PARAM_ALT = "@table_type";
	
	
	/**
	 * Parameter names read by getForeignKeys; FOREIGN_KEYS_PROC also names the procedure in its
	 * missing-argument error.
	 */
	public static String FOREIGN_KEYS_PROC = "sp_foreign_keys_rowset";
	public static String PK_TABLE_NAME_PARAM = "@pk_table_name";
	public static String PK_TABLE_SCHEMA_PARAM = "@pk_table_schema";
	public static String FK_TABLE_NAME_PARAM = "@foreignkey_tab_name";
	public static String FK_TABLE_SCHEMA_PARAM = "@foreignkey_tab_schema";
	public static String FK_TABLE_CATALOG_PARAM = "@foreignkey_tab_catalog";

	/**
	 * FOREIGN_KEYS_PROC2 names the procedure in getForeignKeysByFk's error, and the _ALT names are
	 * the ones that method matches.
	 */
	public static String FOREIGN_KEYS_PROC2 = "sp_foreign_keys_rowset2";
	public static String FOREIGN_KEYS_PROC_V2 = "sp_foreign_keys_rowset;2";
	public static String FK_TABLE_NAME_PARAM_ALT = "@foreignkey_tab_name";
	public static String FK_TABLE_SCHEMA_PARAM_ALT = "@foreignkey_tab_schema";
	public static String PK_TABLE_NAME_PARAM_ALT = "@pk_table_name";
	public static String PK_TABLE_SCHEMA_PARAM_ALT = "@pk_table_schema";
	public static String PK_TABLE_CATALOG_PARAM = "@pk_table_catalog";

	/**
	 * The _2 names are the ones getAllForeignKeys matches.
	 */
	public static String FOREIGN_KEYS_PROC3 = "sp_foreign_keys_rowset3";
	public static String FOREIGN_KEYS_PROC_V3 = "sp_foreign_keys_rowset;3";
	public static String FK_TABLE_SCHEMA_PARAM_2 = "@foreignkey_tab_schema";
	public static String FK_TABLE_CATALOG_PARAM_2 = "@foreignkey_tab_catalog";
	public static String PK_TABLE_SCHEMA_PARAM_2 = "@pk_table_schema";
	public static String PK_TABLE_CATALOG_PARAM_2 = "@pk_table_catalog";

	public static String CATALOGS_PROC2 = "sp_catalogs_rowset2";
	public static String CATALOGS_PROC = "sp_catalogs_rowset";
	/**
	 * TABLES_INFO_PROC_64 names the procedure in getTablesInfo's error, whichever variant was
	 * called; the _2 names below are its parameters.
	 */
	public static String TABLES_INFO_PROC = "sp_tables_info_90_rowset";
	public static String TABLES_INFO_PROC_64 = "sp_tables_info_90_rowset_64";
	public static String TABLE_NAME_PARAM_2 = "@table_name";
	public static String TABLE_SCHEMA_PARAM_2 = "@table_schema";
	public static String TABLE_TYPE_PARAM_2 = "@table_type";

	public static String INDEXES_PROC = "sp_indexes_100_rowset";
	public static String INDEXES_PROC2 = "sp_indexes_100_rowset2";
	
	
	/**
	 * Parameter names read by getColumns and getAllColumns.
	 */
	public static String COLUMNS_PROC = "sp_columns_100_rowset";
	public static String COLUMN_TABLE_NAME_PARAM = "@table_name";
	public static String COLUMN_TABLE_SCHEMA_PARAM = "@table_schema";
	public static String COLUMN_NAME_PARAM = "@column_name";
	
	public static String COLUMNS_PROC2 = "sp_columns_100_rowset2";
	public static String TABLE_STATISTICS_PROC = "sp_table_statistics2_rowset";
	public static String PROVIDER_TYPES_PROC = "sp_provider_types_100_rowset";
	/**
	 * Parameter names read by getDataTypes to filter TYPE_INFO.
	 */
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
	
	/**
	 * Keys passed to Column.getExtraInfo to read the referenced table and column that fill
	 * PKTABLE_NAME, PKCOLUMN_NAME and the synthesized key names.
	 */
	public static String REFERENCED_TABLE_NAME_KEY = "ReferencedTableName";
	public static String REFERENCED_COLUMN_NAME_KEY = "ReferencedColumnName";

	
	public static String EXECUTE_SQL_PROC = "sp_executesql";

	/**
	 * Type codes written into column rows by buildColumnRows and carried by TYPE_INFO; mapSqlType
	 * converts a column's SQL type into one of these.
	 */
	private static int TYPE_STRING = 130;
	private static int TYPE_INT = 3;
	private static int TYPE_BIGINT = 20;
	private static int TYPE_BIT = 11;
	private static int TYPE_REAL = 4;
	private static int TYPE_FLOAT = 5;
	private static int TYPE_DECIMAL = 131;
	private static int TYPE_DATETIME = 135;

	/**
	 * Precision reported in slot 15 for columns mapped to TYPE_INT or TYPE_BIGINT; other
	 * non-decimal types get null there.
	 */
	private static int INT_PRECISION = 10;
	private static int BIGINT_PRECISION = 19;
	
	/**
	 * Scale reported in slot 17 for every column mapped to TYPE_DATETIME.
	 */
	private static int DEFAULT_SCALE = 3;

	/**
	 * One entry per provider type listed by getDataTypes, in output order. Type codes repeat:
	 * decimal and numeric share TYPE_DECIMAL, and four entries share TYPE_DATETIME, so filtering
	 * by one code can return several rows.
	 */
	private static ByteSink4 TYPE_INFO[] =
	{
			new ByteSink4("nvarchar", TYPE_STRING, 4000, "N'", "'", "max length", 1, 0, 4, -1, 0, 0, "nvarchar", -1, -1, null, null, null, 0, 1, 0),
			new ByteSink4("int", TYPE_INT, 10, null, null, null, 1, 0, 3, 0, 1, 1, "int", -1, -1, null, null, null, 0, 1, 1),
			new ByteSink4("bigint", TYPE_BIGINT, 19, null, null, null, 1, 0, 3, 0, 1, 1, "bigint", -1, -1, null, null, null, 0, 1, 1),
			new ByteSink4("bit", TYPE_BIT, 1, null, null, null, 1, 0, 3, -1, 0, 0, "bit", -1, -1, null, null, null, 0, 1, 1),
			new ByteSink4("real", TYPE_REAL, 7, null, null, null, 1, 0, 3, 0, 0, 0, "real", -1, -1, null, null, null, 0, 1, 1),
			new ByteSink4("float", TYPE_FLOAT, 15, null, null, null, 1, 0, 3, 0, 0, 0, "real", -1, -1, null, null, null, 0, 1, 1),
			new ByteSink4("decimal", TYPE_DECIMAL, 38, null, null, "precision,scale", 1, 0, 3, 0, 1, 1, "decimal", 0, 38, null, null, null, 0, 0, 1),
			new ByteSink4("numeric", TYPE_DECIMAL, 38, null, null, "precision,scale", 1, 0, 3, 0, 1, 1, "numeric", 0, 38, null, null, null, 0, 1, 1),
			new ByteSink4("date", TYPE_DATETIME, 10, "'", "'", null, 1, 0, 4, -1, 0, 0, "date", -1, -1, null, null, null, 0, 0, 1),
			new ByteSink4("samlldatetime", TYPE_DATETIME, 16, "'", "'", null, 1, 0, 4, -1, 0, 0, "samlldatetime", -1, -1, null, null, null, 0, 0, 1),
			new ByteSink4("datetime2", TYPE_DATETIME, 27, "'", "'", "scale", 1, 0, 4, -1, 0, 0, "datetime2", 0, 7, null, null, null, 0, 1, 1),
			new ByteSink4("datetime", TYPE_DATETIME, 23, "'", "'", null, 1, 0, 4, -1, 0, 0, "datetime", -1, -1, null, null, null, 0, 0, 1),
	};
	
	/**
	 * Unnamed arguments are taken by position: the first is the schema and the second the type,
	 * and any later unnamed one is ignored. A later argument for the same slot overwrites an
	 * earlier one. The name pattern passed on is null, and the catalog comes from tableRef, never
	 * from the arguments.
	 */
	public static ValueSource getTables(DatabaseDriver md, FlaggedValue args[], Date requestedAt, TableRef tableRef) throws CodecException
	{
		String schema = null;
		String type = null;

		/*
		  Schema is 1st parameter and type is 2nd parameter.
		*/
		for (int i = 0; i < args.length; ++i)
		{
			String argName = args[i].name;

			// A null or empty name marks a positional argument, so its index decides which value
			// it sets.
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
			else if (argName.equalsIgnoreCase(SqlSchemaRowsets.TABLE_SCHEMA_PARAM_ALT))
			{
				schema = (String)args[i].value;
			}
			else if (argName.equalsIgnoreCase(SqlSchemaRowsets.TABLE_TYPE_PARAM_ALT))
			{
				type = (String)args[i].value;
			}
		}
		
		
		
		ValueSource view = fetchTables(md, tableRef.getCatalog(), null, schema, type, requestedAt);

		return view;
	}

	
	
	public static ValueSource getTablesByType(DatabaseDriver md, FlaggedValue args[], Date requestedAt, TableRef tableRef) throws CodecException
	{

		String procedure = null;
		String schema = null;
		String type = null;

		// Process parameter list
		for (int i = 0; i < args.length; ++i)
		{
			if (args[i].name.equalsIgnoreCase(SqlSchemaRowsets.TABLE_TYPE_PARAM))
			{
				type = (String)args[i].value;
			}
		}

		ValueSource view = fetchTables(md, tableRef.getCatalog(), procedure, schema, type, requestedAt);

		return view;
	}

	/**
	 * The first positional argument is the table-name pattern, held in procedure; it is passed to
	 * fetchTables, where WildcardPattern.parse turns it into the filter applied to each schema's
	 * listing.
	 */
	public static ValueSource getTableList(DatabaseDriver md, FlaggedValue args[], Date requestedAt, TableRef tableRef) throws CodecException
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
			else if (argName.equalsIgnoreCase(SqlSchemaRowsets.TABLE_NAME_PARAM))
			{
				procedure = (String)args[i].value;
			}
			else if (argName.equalsIgnoreCase(SqlSchemaRowsets.TABLE_SCHEMA_PARAM))
			{
				schema = (String)args[i].value;
			}
			else if (argName.equalsIgnoreCase(SqlSchemaRowsets.TABLE_TYPE_PARAM))
			{
				type = (String)args[i].value;
			}
		}

		ValueSource view = fetchTables(md, tableRef.getCatalog(), procedure, schema, type, requestedAt);

		return view;
	}

	
	/**
	 * Lists schemas via listColumns, keeps those matching the requested schema, and per schema
	 * turns listProcedures results, listProcedureColumns results or both into catalog rows,
	 * depending on type. Type null takes both, "table" takes only listProcedures, "view" takes
	 * only listProcedureColumns, compared without case. Any other type value produces no rows but
	 * still returns the column layout. Rows from listProcedureColumns are placed ahead of rows
	 * from listProcedures.
	 */
	private static ValueSource fetchTables(DatabaseDriver conn, String catalog, String procedure, String schema, String type, Date requestedAt) throws CodecException
	{
		try
		{
			Vector columns = ColumnBinder.bind(ColumnBinder.TABLES_SCHEMA, null);
			Vector values = new Vector();

			Vector procties = new Vector();
			Vector functies = new Vector();	

			ParameterSet schemas[] = conn.listColumns(null);

			// The pattern is parsed once and reused for every schema; a filter is applied only
			// when its mode is non-zero.
			WildcardPattern wildcard = WildcardPattern.parse(procedure);

			if (type == null)
			{
				
				for (ParameterSet schemaEntry : schemas)
				{
					// A caller-given schema labels the rows, and only the matching schema entry
					// is listed.
					String listSchemaId = schema;

					// With no caller schema, listSchemaId falls back to the entry's own name, so
					// each entry is tested against itself.
					if (StringUtil.isNullOrEmpty(listSchemaId))
					{
						listSchemaId = schemaEntry.getValue();
					}

					if (!StringUtil.matchesName(listSchemaId, schemaEntry.getValue()))
					{
						continue;
					}

					// Each listing has its own try, so a failure for one schema drops only that
					// kind of row for that schema, and the loop goes on to the next entry.
					try
					{
						// The driver is queried with the entry's own name, while rows are labeled
						// with listSchemaId; if matchesName accepts a caller spelling that differs
						// from the entry, the rows carry the caller's spelling.
						TableInfoList info = new TableInfoList(conn.listProcedures(null, schemaEntry.getValue()));
						
						if (wildcard.mode != 0)
						{
							info.filter(wildcard.mode, wildcard.text);
						}
						
						procties.addAll(buildCatalogRows(info, catalog, listSchemaId, requestedAt));
					}
					catch (Exception ignore)
					{
					}

					try
					{
						TableInfoList info2 = new TableInfoList(conn.listProcedureColumns(null, schemaEntry.getValue()));

						if (wildcard.mode != 0)
						{
							info2.filter(wildcard.mode, wildcard.text);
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
				
				

				// Unlike the null-type branch, the listing below sits outside the inner try, so a
				// driver failure here reaches the outer catch and fails the whole call with code
				// 20.
				for (ParameterSet schemaEntry : schemas)
				{
					String listSchemaId = schema;

					if (StringUtil.isNullOrEmpty(listSchemaId))
					{
						listSchemaId = schemaEntry.getValue();
					}
					
					if (!StringUtil.matchesName(listSchemaId, schemaEntry.getValue()))
					{
						continue;
					}

					// This branch queries the driver with listSchemaId rather than the entry's own
					// value.
					TableInfoList info = new TableInfoList(conn.listProcedures(null, listSchemaId));

					if (wildcard.mode != 0)
					{
						info.filter(wildcard.mode, wildcard.text);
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
				

				// As in the table branch, the listing call is outside the inner try; only row
				// building failures are dropped.
				for (ParameterSet schemaEntry : schemas)
				{
					String listSchemaId = schema;

					if (StringUtil.isNullOrEmpty(listSchemaId))
					{
						listSchemaId = schemaEntry.getValue();
					}

					if (!StringUtil.matchesName(listSchemaId, schemaEntry.getValue()))
					{
						continue;
					}

					TableInfoList info2 = new TableInfoList(conn.listProcedureColumns(null, listSchemaId));

					if (wildcard.mode != 0)
					{
						info2.filter(wildcard.mode, wildcard.text);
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

			// Order of addAll fixes output order: all listProcedureColumns rows first, then all
			// listProcedures rows.
			values.addAll(functies);
			values.addAll(procties);

			ValueSource view = new ResultSetMetaAdapter(columns, values);

			return view;
		}
		catch (Exception e)
		{
			// Any failure outside the inner try blocks, including bind or listColumns, surfaces as
			// code 20.
			throw new CodecException(20, ErrorUtil.describe(e));
		}



	}

	
	
	/**
	 * Positional order is pk table name, pk schema, fk table name, fk schema, pk catalog. A pk
	 * table name is required. Every table in every schema is listed, optionally narrowed by the fk
	 * table pattern, and each referencing column whose referenced table equals the pk table name,
	 * ignoring case, gives one 18-value row. The pk and fk schema arguments do not narrow the
	 * rows.
	 */
	public static ValueSource getForeignKeys(DatabaseDriver conn, FlaggedValue args[], TableRef tableRef) throws CodecException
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
				// This value stays in a local; both catalog slots in the rows come from tableRef.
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

		// A null or empty pk table name fails with code 20 before any driver call.
		if (StringUtil.isNullOrEmpty(pkTableName))
		{
			throw new CodecException(20, MessageFormatter2.format(FOREIGN_KEYS_PROC, PK_TABLE_NAME_PARAM));
		}
		
		

		try
		{
			/*
			 Fetch table and column metadata for tables.
			*/
			Vector columns = ColumnBinder.bind(ColumnBinder.FOREIGN_KEYS_SCHEMA, null);
			Vector values = new Vector();

			// Both arguments are null, so tables from all schemas are listed before the fk pattern
			// narrows them.
			TableInfoList info = new TableInfoList(conn.listProcedures(null, null));

			WildcardPattern fkWildcard = WildcardPattern.parse(fkTableName);

			if (fkWildcard.mode != 0)
			{
				info.filter(fkWildcard.mode, fkWildcard.text);
			}
			
			
			for (int i = 0; i < info.size(); ++i)
			{
				String tableName = info.getColumn(i).getName();

				// ColumnLister returns required columns as well as referencing ones; the reference
				// check below drops the columns that reference nothing.
				NegatedSelector fkTableColumns = ColumnLister.getReferencedColumns(conn, tableName);

				for (int j = 0; j < fkTableColumns.size(); ++j)
				{
					Column thisColumn = fkTableColumns.get(j);

					if (!StringUtil.isNullOrEmpty(thisColumn.getReference()))
					{
						Vector buffer = new Vector();

						// PK and FK catalogs both come from tableRef, and PKTABLE_SCHEM copies the
						// referencing column's own schema.
						buffer.add(tableRef.getCatalog()); // [0] PKTABLE_CAT 

						buffer.add(thisColumn.getSchemaName()); //[1] PKTABLE_SCHEM

						String tok = thisColumn.getExtraInfo(REFERENCED_TABLE_NAME_KEY);

						// Only this comparison filters by pk table; a referencing column that
						// points at another table adds no row.
						if (tok.equalsIgnoreCase(pkTableName))
						{
							buffer.add(tok); //[2] PKTABLE_NAME 
							buffer.add(thisColumn.getExtraInfo(REFERENCED_COLUMN_NAME_KEY)); // [3] PKCOLUMN_NAME
							buffer.add(null);// [4] PKCOLUMN_COLUMN_ID
							buffer.add(null);// [5] PKCOLUMN_TYPE_ID
							
							buffer.add(tableRef.getCatalog()); //[6] FKTABLE_CAT 
							buffer.add(thisColumn.getSchemaName()); // [7] FKTABLE_SCHEM
							buffer.add(thisColumn.getTableName()); //[8] FKTABLE_NAME 
							buffer.add(thisColumn.getColumnName()); // [9] FKCOLUMN_NAME
							buffer.add(null); // [10] FKCOLUMN_COLUMN_ID
							buffer.add(null); // [11] FKCOLUMN_TYPE_ID

							// KEY_SEQUENCE is always 1, so each column of a multi-column key
							// appears as its own row; update and delete rules and deferrability
							// are fixed values.
							buffer.add(1); // [12] KEY_SEQUENCE
							buffer.add("NO ACTION"); //[13] UPDATE_REFERENTIAL_ACTION
							buffer.add("NO ACTION"); //[14] DELETE_REFERENTIAL_ACTION

							// Key names are synthesized, not read from the database: column
							// CustomerId of table Orders referencing Customers.Id gives
							// PK_Customers_Id and FK_Orders_Customers_CustomerId.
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

			ValueSource view = new ResultSetMetaAdapter(columns, values);

			return view;

		}
		catch (Exception e)
		{
			throw new CodecException(20, ErrorUtil.describe(e));
		}


	}
	
	/**
	 * Positional order is fk table name, fk schema, pk table name, a fourth value held only in a
	 * local, then pk catalog. An fk table name is required. Only that one table's columns are
	 * read, and each referencing column yields a row in the same 18-value layout as
	 * getForeignKeys. The fk schema argument does not narrow the rows.
	 */
	public static ValueSource getForeignKeysByFk(DatabaseDriver conn, FlaggedValue args[], TableRef tableRef) throws CodecException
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

		// A null or empty fk table name fails with code 20 before any driver call.
		if (StringUtil.isNullOrEmpty(fkTableName))
		{
			throw new CodecException(20, MessageFormatter2.format(FOREIGN_KEYS_PROC2, FK_TABLE_NAME_PARAM_ALT));
		}

		try
		{
			
			/**
			 * Fetch table and column metadata for tables.
			 */
			Vector columns = ColumnBinder.bind(ColumnBinder.FOREIGN_KEYS_SCHEMA, null);
			Vector values = new Vector();

			// The column lookup is passed fkTableName as its table-name argument.
			NegatedSelector fkTableColumns = ColumnLister.getReferencedColumns(conn, fkTableName);

			for (int j = 0; j < fkTableColumns.size(); ++j)
			{
				Column thisColumn = fkTableColumns.get(j);

				if (!StringUtil.isNullOrEmpty(thisColumn.getReference()))
				{
					Vector buffer = new Vector();

					// Both catalog slots come from tableRef, and the referencing column's schema
					// fills both schema slots.
					buffer.add(tableRef.getCatalog()); // [0] PKTABLE_CAT 
					buffer.add(thisColumn.getSchemaName()); //[1] PKTABLE_SCHEM  
					buffer.add(thisColumn.getExtraInfo(REFERENCED_TABLE_NAME_KEY)); //[2] PKTABLE_NAME 
					buffer.add(thisColumn.getExtraInfo(REFERENCED_COLUMN_NAME_KEY)); // [3] PKCOLUMN_NAME
					buffer.add(null);// [4] PKCOLUMN_COLUMN_ID
					buffer.add(null);// [5] PKCOLUMN_TYPE_ID
					buffer.add(tableRef.getCatalog());  //[6] FKTABLE_CAT 
					buffer.add(thisColumn.getSchemaName()); // [7] FKTABLE_SCHEM
					buffer.add(thisColumn.getTableName()); //[8] FKTABLE_NAME 
					buffer.add(thisColumn.getColumnName()); // [9] FKCOLUMN_NAME
					buffer.add(null); // [10] FKCOLUMN_COLUMN_ID
					buffer.add(null); // [11] FKCOLUMN_TYPE_ID
					buffer.add(1); // [12] KEY_SEQUENCE
					buffer.add("NO ACTION"); //[13] UPDATE_REFERENTIAL_ACTION
					buffer.add("NO ACTION"); //[14] DELETE_REFERENTIAL_ACTION

					// Same naming as getForeignKeys: table Orders, column CustomerId, referencing
					// Customers.Id gives PK_Customers_Id and FK_Orders_Customers_CustomerId.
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

			ValueSource view = new ResultSetMetaAdapter(columns, values);

			return view;

		}
		catch (Exception e)
		{
			throw new CodecException(20, ErrorUtil.describe(e));
		}
	}

	
	
	/**
	 * Collects every referencing column of every table returned by both driver listings, across
	 * all schemas, with no filter. The row layout and synthesized names match getForeignKeys.
	 */
	public static ValueSource getAllForeignKeys(DatabaseDriver conn, FlaggedValue args[], TableRef tableRef) throws CodecException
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
			Vector columns = ColumnBinder.bind(ColumnBinder.FOREIGN_KEYS_SCHEMA, null);
			Vector values = new Vector();

			// Both listings are called with null arguments, so all schemas are covered.
			RowSet tables[] = conn.listProcedures(null, null);
			RowSet views[] = conn.listProcedureColumns(null, null);

			// allTables puts listProcedures entries first, then listProcedureColumns entries,
			// which fixes the output order.
			Vector allTables = new Vector();

			for (RowSet table : tables)
			{
				allTables.add(table);
			}

			for (RowSet view : views)
			{
				allTables.add(view);
			}

			for (int i = 0; i < allTables.size(); ++i)
			{
				String tableName = ((RowSet)allTables.get(i)).getName();

				// The lookup is by table name alone, with no schema argument.
				NegatedSelector fkTableColumns = ColumnLister.getReferencedColumns(conn, tableName);

				for (int j = 0; j < fkTableColumns.size(); ++j)
				{
					Column thisColumn = fkTableColumns.get(j);
					
					if (!StringUtil.isNullOrEmpty(thisColumn.getReference()))
					{
						Vector buffer = new Vector();

						buffer.add(tableRef.getCatalog()); // [0] PKTABLE_CAT
						buffer.add(thisColumn.getSchemaName()); //[1] PKTABLE_SCHEM  
						buffer.add(thisColumn.getExtraInfo(REFERENCED_TABLE_NAME_KEY)); //[2] PKTABLE_NAME 
						buffer.add(thisColumn.getExtraInfo(REFERENCED_COLUMN_NAME_KEY)); // [3] PKCOLUMN_NAME
						buffer.add(null);// [4] PKCOLUMN_COLUMN_ID
						buffer.add(null);// [5] PKCOLUMN_TYPE_ID
						buffer.add(tableRef.getCatalog()); //[6] FKTABLE_CAT 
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

			ValueSource view = new ResultSetMetaAdapter(columns, values);

			return view;

		}
		catch (Exception e)
		{
			throw new CodecException(20, ErrorUtil.describe(e));
		}
	
	}

	/**
	 * Same schema and type selection as fetchTables, but rows come from buildTableRows and use the
	 * TABLE_LIST_SCHEMA layout. A table-name pattern is required here. extended only changes two
	 * fixed slots in each row.
	 */
	public static ValueSource getTablesInfo(DatabaseDriver conn, FlaggedValue args[], TableRef tableRef, boolean extended) throws CodecException
	{
		
		
		
		Vector columns = ColumnBinder.bind(ColumnBinder.TABLE_LIST_SCHEMA, null);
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

		// A null or empty name pattern fails with code 20 before the driver is queried; the error
		// text names TABLES_INFO_PROC_64 whatever the extended flag.
		if (StringUtil.isNullOrEmpty(procedure))
		{
			throw new CodecException(20, MessageFormatter2.format(TABLES_INFO_PROC_64, TABLE_NAME_PARAM_2));
		}

		try
		{
			
			Vector procties = new Vector();
			Vector functies = new Vector();

			// The driver's schema list drives every branch below; with a caller schema, only
			// entries that matchesName accepts are read.
			ParameterSet schemas[] = conn.listColumns(null);

			// In this branch both listing calls sit outside the inner try blocks, so a driver
			// failure aborts the whole call, while buildTableRows failures only drop that schema's
			// rows.
			if (type == null)
			{
			
				
				for (ParameterSet schemaEntry : schemas)
				{
					String listSchemaId = schema;

					if (StringUtil.isNullOrEmpty(listSchemaId))
					{
						listSchemaId = schemaEntry.getValue();
					}
					
					if (StringUtil.matchesName(listSchemaId, schemaEntry.getValue()))
					{

						TableInfoList info = new TableInfoList(conn.listProcedures(null, schemaEntry.getValue()));
						
						// The pattern is parsed afresh for each matching schema and shared by both
						// listings of that schema.
						WildcardPattern wildcard = WildcardPattern.parse(procedure);
						
						if (wildcard.mode != 0)
						{
							info.filter(wildcard.mode, wildcard.text);
						}
						
						
						try
						{
							
							procties.addAll(buildTableRows(info, listSchemaId, tableRef, extended));
							
						}
						catch (Exception ignore)
						{
							// ignore
						}
						
						TableInfoList info2 = new TableInfoList(conn.listProcedureColumns(null, schemaEntry.getValue()));
						
						
						if (wildcard.mode != 0)
						{
							info2.filter(wildcard.mode, wildcard.text);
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
				

				for (ParameterSet schemaEntry : schemas)
				{
					String listSchemaId = schema;

					if (StringUtil.isNullOrEmpty(listSchemaId))
					{
						listSchemaId = schemaEntry.getValue();
					}
					
					if (StringUtil.matchesName(listSchemaId, schemaEntry.getValue()))
					{

					// With type "table", only listProcedures is read, and the rows go to procties.
					TableInfoList info = new TableInfoList(conn.listProcedures(null, schemaEntry.getValue()));
					
						WildcardPattern wildcard = WildcardPattern.parse(procedure);
						
						if (wildcard.mode != 0)
						{
							info.filter(wildcard.mode, wildcard.text);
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
				

				for (ParameterSet schemaEntry : schemas)
				{
					String listSchemaId = schema;

					if (StringUtil.isNullOrEmpty(listSchemaId))
					{
						listSchemaId = schemaEntry.getValue();
					}
					
					if (StringUtil.matchesName(listSchemaId, schemaEntry.getValue()))
					{

					// With type "view", only listProcedureColumns is read, and the rows go to
					// functies.
					TableInfoList info2 = new TableInfoList(conn.listProcedureColumns(null, schemaEntry.getValue()));

						WildcardPattern wildcard = WildcardPattern.parse(procedure);
						
						if (wildcard.mode != 0)
						{
							info2.filter(wildcard.mode, wildcard.text);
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

			// listProcedureColumns rows come first, then listProcedures rows, as in fetchTables.
			values.addAll(functies);
			values.addAll(procties);
			
		
		}
		catch (Exception exception)
		{
			throw new CodecException(20, ErrorUtil.describe(exception));
		}

		// The adapter is built outside the try, so an unrecognized type still returns the column
		// layout with no rows.
		ValueSource view = new ResultSetMetaAdapter(columns, values);

		return view;
	}

	/**
	 * Returns the DUMMY_SCHEMA column layout with no rows.
	 */
	public static ValueSource getDummyRowset() throws CodecException
	{
		
		Vector columns = ColumnBinder.bind(ColumnBinder.DUMMY_SCHEMA, null);
		Vector values = new Vector();
		
		ValueSource view = new ResultSetMetaAdapter(columns, values);

		return view;
	}
	
	public static ValueSource getColumns(DatabaseDriver md, Asn1Encodable connector, FlaggedValue args[], TableRef tableRef) throws CodecException
	{

		Vector columns = ColumnBinder.bind(ColumnBinder.COLUMNS_SCHEMA, null);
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

		// A null or empty table name fails with code 20 before the driver is queried.
		if (StringUtil.isNullOrEmpty(procedure))
		{
			throw new CodecException(20, MessageFormatter2.format(COLUMNS_PROC, COLUMN_TABLE_NAME_PARAM));
		}

		try
		{
			values = buildColumnRows(procedure, tableRef.getCatalog(), schema, md, connector);
		}
		catch (Exception exception)
		{
			throw new CodecException(20, ErrorUtil.describe(exception));
		}

		ValueSource view = new ResultSetMetaAdapter(columns, values);

		return view;

	}

	public static ValueSource getAllColumns(DatabaseDriver md, Asn1Encodable connector, FlaggedValue args[], TableRef tableRef) throws CodecException
	{
		Vector columns = ColumnBinder.bind(ColumnBinder.COLUMNS_SCHEMA, null);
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
			// The list starts empty, then gains listProcedures entries, then listProcedureColumns
			// entries, which sets the output order.
			TableInfoList info = new TableInfoList();
			info.addAll(new TableInfoList(md.listProcedures(null, null)));
			info.addAll(new TableInfoList(md.listProcedureColumns(null, null)));

			for (int i = 0; i < info.size(); ++i)
			{
				String tab = info.getColumn(i).getName();
				String sch = schema;

				if (StringUtil.isNullOrEmpty(sch))
				{
					sch = info.getColumn(i).getSchema();
				}

				// A failure for any one table aborts the whole call with code 20; there is no
				// per-table catch.
				Vector table_columns = buildColumnRows(tab, tableRef.getCatalog(), sch, md, connector);

				values.addAll(table_columns);
			}
		}
		catch (Exception exception)
		{
			throw new CodecException(20, ErrorUtil.describe(exception));
		}

		ValueSource view = new ResultSetMetaAdapter(columns, values);

		return view;
	}

	/*
	 * The first argument is the statement, the second the parameter
	 * declarations; all further arguments are named parameter values.
	 */
	public static ValueSource executeQuery(ExecutionHandler context, DatabaseDriver conn, FlaggedValue args[], long statementId) throws CodecException
	{
		// With null or empty args, no statement is run and an adapter with no columns and no rows
		// is returned.
		if (args != null && args.length >= 1)
		{
			try
			{
				// The first argument is cast to String and parsed with the server log; a
				// non-String value fails the cast and is reported as code 20.
				SqlText query = SqlText.parseWith((String)args[0].value, Server.log);

				// Translate the statement into the configured dialect
				if (query.getSql() != null)
				{
					// The configured dialect can be absent, a SqlTranslator, or a name. Any other
					// object type fails at the String cast and is reported as code 20.
					Object dialect = CsvProviderRegistry.current.get(ConnectionProperty.Dialect);
					// The translator renders the parsed statement into text, which is then parsed
					// again below.
					DialectFactory translator;

					if (dialect == null)
					{
						translator = DialectFactory.getDefault();
					}
					else if (dialect instanceof SqlTranslator)
					{
						translator = DialectFactory.forConfig((SqlTranslator)dialect);
					}
					else
					{
						translator = DialectFactory.forName((String)dialect);
					}

					String sql = translator.render(query.getStatement());

					// A dialect given by name is reparsed with the default parser, because only a
					// SqlTranslator instance can be passed to parse.
					if (dialect instanceof SqlTranslator)
					{
						query = SqlText.parseWith(sql, (SqlTranslator)dialect);
					}
					else
					{
						query = SqlText.parse(sql);
					}
				}

				// Parameter values are collected only when a declarations argument is present.
				ExecutionContext params = new ExecutionContext();

				if (args.length >= 2)
				{
					String paramDeclarations = (String)args[1].value;

					// Each argument from index 2 on becomes one ParameterDeclaration in order:
					// args [stmt, "@id int", @id=5] give one declaration named "@id" with value 5,
					// and exactly two args give none.
					for (int i = 2; i < args.length; ++i)
					{
						String name = args[i].name;
						Object value = args[i].value;

						params.add(new ParameterDeclaration(name, value));
					}
				}

				ResultCursor result = conn.prepareCursor(query, params, 0);

				// The returned source describes the statement after translation, not the text as
				// received.
				return new RowCursorAdapter(query.getBuffer(), result, statementId);
			}
			catch (Exception exception)
			{
				throw new CodecException(20, ErrorUtil.describe(exception));
			}
		}

		// Reached only when there is no statement argument.
		return new ResultSetMetaAdapter(new Vector(), new Vector());
	}
	
	/**
	 * Returns the EMPTY_SCHEMA column layout with no rows.
	 */
	public static ValueSource getEmptyCatalogs() throws CodecException
	{
		Vector columns = ColumnBinder.bind(ColumnBinder.EMPTY_SCHEMA, null);
		Vector values = new Vector();

		ValueSource view = new ResultSetMetaAdapter(columns, values);

		return view;
	}

	/**
	 * Uses the same EMPTY_SCHEMA layout as getEmptyCatalogs and also has no rows.
	 */
	public static ValueSource getEmptySchemas() throws CodecException
	{
		Vector columns = ColumnBinder.bind(ColumnBinder.EMPTY_SCHEMA, null);
		Vector values = new Vector();

		ValueSource view = new ResultSetMetaAdapter(columns, values);

		return view;
	}

	/**
	 * Returns one fixed row, "Y" then "dbo", whatever the connection holds.
	 */
	public static ValueSource getSchemaOwners() throws CodecException
	{
		Vector columns = ColumnBinder.bind(ColumnBinder.SCHEMA_OWNERS_SCHEMA, null);
		Vector values = new Vector();

		Vector record = new Vector();
		record.add("Y");
		record.add("dbo");

		values.add(record);

		ValueSource view = new ResultSetMetaAdapter(columns, values);

		return view;
	}

	/**
	 * One row per element: its prefix, then null. An empty array gives no rows.
	 */
	public static ValueSource getNamedList(CaseInsensitiveList names[]) throws CodecException
	{
		Vector columns = ColumnBinder.bind(ColumnBinder.TYPE_LIST_SCHEMA, null);
		Vector values = new Vector();

		for (int i = 0; i < names.length; ++i)
		{
			Vector v = new Vector();

			v.add(names[i].prefix);
			v.add(null);

			values.add(v);
		}

		ValueSource view = new ResultSetMetaAdapter(columns, values);

		return view;
	}

	
	
	/**
	 * Returns the EMPTY_RESULT_SCHEMA column layout with no rows.
	 */
	public static ValueSource getEmptyResult() throws CodecException
	{
		Vector columns = ColumnBinder.bind(ColumnBinder.EMPTY_RESULT_SCHEMA, null);
		Vector values = new Vector();

		ValueSource view = new ResultSetMetaAdapter(columns, values);

		return view;
	}

	
	/**
	 * Lists the provider types, optionally filtered by @data_type
	 * and @best_match.
    	 * @param args
    	 * @return
    	 * @throws CodecException
    	 */
    	public static ValueSource getDataTypes(FlaggedValue args[]) throws CodecException
    	{
    		// Zero stands for "no filter", so a passed value of 0 also applies no filter on that
    		// field.
    		int data_type = 0;
    		int best_match = 0;
    		

    		Vector columns = ColumnBinder.bind(ColumnBinder.DATA_TYPES_SCHEMA, null);
    		Vector values = new Vector();

    		try
    		{
        		

    			for (int i = 0; i < args.length; ++i)
    			{
    				// Each argument must carry a name here, since equalsIgnoreCase is called on it
    				// directly.
    				String name = args[i].name;

    				if (name.equalsIgnoreCase(SqlSchemaRowsets.DATA_TYPE_PARAM))
    				{
    					data_type = StringUtil.parseIntOrDefault((String)args[i].value, 0);
    				}
    				else if (name.equalsIgnoreCase(SqlSchemaRowsets.BEST_MATCH_PARAM))
    				{
    					best_match = StringUtil.parseIntOrDefault((String)args[i].value, 0);
    					
    					
    				}
    			}
    			
    			
    			// Pass 2 : Create Filter
    			
    			for (int i = 0; i < TYPE_INFO.length; ++i)
    			{
    				// The filter rules: with neither value set, all entries are listed; with one
    				// set, only that field is compared; with both set, both must match. For
    				// example, @data_type 135 alone returns date, samlldatetime, datetime2 and
    				// datetime; 131 alone returns decimal and numeric.
    				if (data_type == 0 || best_match == 0)
    				{
    					if (data_type != 0)
    	    				{
    	    					if (TYPE_INFO[i].getTypeCode() == data_type)
    	    					{
    	    						values.add(TYPE_INFO[i].toRow());
    	    					}
    	    				}
    	    				else if (best_match != 0)
    	    				{
    	    					if (TYPE_INFO[i].getBestMatch() == best_match)
    	    					{
    	    						values.add(TYPE_INFO[i].toRow());
    	    					}
    	    				}
    	    				else
    	    				{
    	    					values.add(TYPE_INFO[i].toRow());
    	    				}
    				}
    				else
    				{
    					if (TYPE_INFO[i].getTypeCode() == data_type && TYPE_INFO[i].getBestMatch() == best_match)
        				{
        					values.add(TYPE_INFO[i].toRow());
        				}
    				}
    			
    			}
    		}
    		catch (Exception exception)
    		{
    			// Covers argument casts and row building, so a non-String argument value is
    			// reported as code 20.
    			throw new CodecException(20, ErrorUtil.describe(exception));
    		}

    		ValueSource view = new ResultSetMetaAdapter(columns, values);

    		return view;
    	}
	
	/**
	 * Combines bits: signed adds 0x04 and writeable adds 0x20. A signed writeable column gives
	 * 0x24 (36); neither gives 0.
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
	 * Maps the column's SQL type code to one of the TYPE_* constants. Codes 91, 92 and 93 all map
	 * to TYPE_DATETIME. Any code not listed falls back to TYPE_STRING, so such a column is
	 * reported as a string and gets its size from getColumnSize.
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
	 * Nine values per row: catalog, schema, name, type, three nulls, the read time, and a null. A
	 * null info gives an empty vector.
	 */
	private static Vector buildCatalogRows(TableInfoList info, String catalog, String schema, Date readAt)
			throws Exception
	{
		Vector values = new Vector();

		if (info != null)
		{
			for (int i = 0; i < info.size(); ++i)
			{
				RowSet table = info.getColumn(i);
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
	 * Fifteen values per row. extended only changes slots 7 and 8, from 19 and 4 to 21 and 8; the
	 * other slots are fixed or come from the catalog, schema and table entry. A null info gives an
	 * empty vector.
	 */
	private static Vector buildTableRows(TableInfoList info, String schema, TableRef tableRef, boolean extended)
			throws Exception
	{
		Vector values = new Vector();

		if (info != null)
		{
			for (int i = 0; i < info.size(); ++i)
			{
				RowSet table = info.getColumn(i);
				Vector buffer = new Vector();


				buffer.add(tableRef.getCatalog());
				buffer.add(schema);
				buffer.add(table.getName());
				buffer.add(table.getType());
				
				buffer.add(null);
				buffer.add(1);
				buffer.add(1);
				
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

	/**
	 * Forty-two values per column, slots 0 to 41, in the COLUMNS_SCHEMA order. The schema slot
	 * repeats the schema argument, while the table name comes from each column's own metadata.
	 * Every later branch uses the mapped type, not the raw SQL type.
	 */
	private static Vector buildColumnRows(String table, String catalog, String schema, DatabaseDriver conn, Asn1Encodable connector)
			throws Exception
	{
		Vector values = new Vector();

		// The schema argument is passed as given, so a null schema leaves the lookup to the
		// driver.
		ColumnMetaDataList ti = new ColumnMetaDataList(conn.listTables(null, schema, table));

		for (int i = 0; i < ti.size(); ++i)
		{
			Column current = ti.getColumn(i);

			Vector buffer = new Vector();

			String columnName = current.getColumnName();
			String tableName = current.getTableName();
			
			
			buffer.add(catalog); //[0]
			buffer.add(schema); //[1]
			buffer.add(tableName); //[2]
			buffer.add(columnName); //[3]

			boolean isRequired = current.isRequired();
			
			buffer.add(null); //[4]
			buffer.add(null); //[5]

			// The sum is taken before the string concatenation, so slot 6 holds a String: an
			// ordinal of 2 is stored as "3".
			buffer.add(current.getOrdinalPosition() + 1 + ""); //[6] ordinal position, 1-based
			buffer.add(0); //[7]
			buffer.add(null); //[8]
			
			

			boolean isSigned = current.isSigned();
			// Writable is simply "not required": a required column gets flags without 0x20 and 0
			// in slot 10.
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
			
			
			sqlType = mapSqlType(sqlType);
			
			buffer.add(sqlType); //[11]
			
			buffer.add(null); // [12]

			// Only string and bit columns report sizes. For strings, slot 14 is twice slot 13, so
			// size 50 gives 50 and 100. Bit gives 1 and 1, and all other types give nulls.
			if (sqlType == TYPE_STRING)
			{
				int columnSize = current.getColumnSize();

				buffer.add(columnSize);// [13]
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
				// Only decimal columns report their own precision and scale; int and bigint use
				// the fixed precisions with a null scale.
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

			// Every type mapped to TYPE_DATETIME, including the date-only and time-only codes,
			// reports the same scale, 3.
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
			// Only string columns carry the connector's character set in slot 23.
			if (sqlType == TYPE_STRING)
			{
				buffer.add(connector.getCharacterSet()); // [23]
			}
			else
			{
				buffer.add(null); // [23]
			}

			buffer.add(null); //[24]
			buffer.add(null); //[25]
			buffer.add(null); //[26]
			buffer.add(null); //[27]
			
			
			
			// String columns take slots 28 and 30 from the connector and fixed values in 29 and
			// 31; all other types get nulls there except a fixed 52 in slot 30.
			if (sqlType == TYPE_STRING)
			{
				
				
				buffer.add(connector.getPrecision()); //[28]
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
	 * Groups the referenced-column lookup shared by the three foreign-key methods.
	 */
	static class ColumnLister
	{

		/**
		 * Reads the named table's columns with no schema argument. It keeps each column that is
		 * required or carries a reference, in listing order. A reference without a '.' throws, so
		 * one bad reference fails the whole foreign-key call: "Customers.Id" passes, while
		 * "Customers" throws. The kept columns are returned wrapped in a NegatedSelector.
		 */
		public static NegatedSelector getReferencedColumns(DatabaseDriver conn, String tableName) throws Exception
		{
			
			ColumnMetaDataList info = new ColumnMetaDataList(conn.listTables(null, null, tableName));
			
	
			List columns = new ArrayList();

			for (int i = 0; i < info.size(); ++i)
			{
				Column column = info.getColumn(i);
				
				
				
				boolean isRequired = column.isRequired();
	
				String reference = column.getReference();
				
				
				
				
				
				boolean isFK = !StringUtil.isNullOrEmpty(reference);
				
				if (isFK)
				{
					if (reference.indexOf('.') == -1)
					{
						throw ErrorFactory2.create("ConnectionException", "Reference [{0}] does not contain table name and column name.", new Object[] {reference});
					}
				}

				// Required columns are kept even without a reference; callers recheck getReference
				// before building rows.
				if (isRequired || isFK)
				{
					columns.add(column);
				}

			}

			return new NegatedSelector((Column[])columns.toArray(new Column[columns.size()]));
		}

	}
}
