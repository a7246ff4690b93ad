/*
 * prepare accepts only a SELECT whose table is one of the six meta tables. executeStatement then
 * opens the cache manager's local connection, lets createMetaTables build and fill the tables from
 * the live connection's table, view and procedure metadata, and runs the original query with its
 * parameters against that copy. Every row is written with INSERT text that buildInsert and
 * columnRefs build from a ColumnSpec array, and each ParameterList names its values p0, p1 and so
 * on in that array's column order. If building or running fails, all six tables are dropped, so a
 * later call finds them missing and rebuilds them.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

// Runs a query against the asys_* meta tables, filling them from the session's metadata first
class MetaQueryStatement extends BaseStatement
{
	/**
	 * Shared SqlBuilder, created on the first resolveIdentifier call and then reused by every
	 * instance for quoting names.
	 */
	private static SqlBuilder engine;
	
	// Meta Tables
	private static String tablesTable = "asys_tables";
	private static String tableColumnsTable = "asys_tablecolumns";
	private static String constraintsTable = "asys_constraints";
	private static String constraintColumnsTable = "asys_constraintcolumns";
	private static String proceduresTable = "asys_procedures";
	private static String procedureParametersTable = "asys_procedureparameters";

	/**
	 * The six meta tables: prepare checks the queried table against this list, and
	 * executeStatement drops each of them after a failure.
	 */
	protected static String[] metaTables = new String[]
	{
		tablesTable,
		tableColumnsTable,
		proceduresTable,
		procedureParametersTable,
		constraintsTable,
		constraintColumnsTable
	};

	/**
	 * Unlike the other definitions, ConstraintId is the key here, so it is the NOT NULL column
	 * while Id may be null.
	 */
	private static ColumnSpec[] constraintColumnDefs = new ColumnSpec[]
	{
		columnDef("Id", "string", false, 200),
		columnDef("ConstraintId", "string", true, 200),
		columnDef("ColumnId", "string", false, 200)
	};

	private static ColumnSpec[] constraintDefs = new ColumnSpec[]
	{
		columnDef("Id", "string", true, 200),
		columnDef("TableName", "string", false, 200),
		columnDef("ConstraintName", "string", false, 200),
		columnDef("ConstraintType", "string", false, 40)
	};

	private static ColumnSpec[] procedureParameterDefs = new ColumnSpec[]
	{
		columnDef("Id", "string", true, 200),
		columnDef("ParentId", "string", false, 200),
		columnDef("CatalogName", "string", false, 200),
		columnDef("SchemaName", "string", false, 200),
		columnDef("ProcedureName", "string", false, 200),
		columnDef("ParameterName", "string", false, 200),
		columnDef("Ordinal", "int", false, 200),
		columnDef("Direction", "string", false, 10),
		columnDef("DataType", "string", false, 200),
		columnDef("Scale", "int", false, 200)
	};

	private static ColumnSpec[] procedureDefs = new ColumnSpec[]
	{
		columnDef("Id", "string", true, 200),
		columnDef("CatalogName", "string", false, 200),
		columnDef("SchemaName", "string", false, 200),
		columnDef("ProcedureName", "string", false, 200),
		columnDef("ProcedureType", "string", false, 200)
	};

	/**
	 * The int columns use size 0, so no size is set for them, unlike the int columns of
	 * procedureParameterDefs, which get 200.
	 */
	private static ColumnSpec[] tableColumnDefs = new ColumnSpec[]
	{
		columnDef("Id", "string", true, 200),
		columnDef("ParentId", "string", false, 200),
		columnDef("CatalogName", "string", false, 200),
		columnDef("SchemaName", "string", false, 200),
		columnDef("ColumnName", "string", false, 200),
		columnDef("Ordinal", "int", false, 0),
		columnDef("IsNullable", "int", false, 0),
		columnDef("DataType", "string", false, 200),
		columnDef("IsDbGenerated", "int", false, 0),
		columnDef("IsOwnedByDB", "int", false, 0),
		columnDef("Scale", "int", false, 0)
	};

	private static ColumnSpec[] tableDefs = new ColumnSpec[]
	{
		columnDef("Id", "string", true, 200),
		columnDef("TableName", "string", false, 200),
		columnDef("TableType", "string", false, 200),
		columnDef("CatalogName", "string", false, 200),
		columnDef("SchemaName", "string", false, 200)
	};

	/**
	 * super.prepare runs first, and the SQL is then parsed only to check its shape. A SELECT on,
	 * say, asys_users fails with the not-supported error, and a statement with no SELECT part
	 * fails with the invalid-query error quoting the whole SQL.
	 */
	@Override
	public void prepare() throws Exception
	{
		super.prepare();

		//
		// Parsed Query
		//

		SqlStatement ztapQ = SqlStatement.parse(query.getSql());

		if(ztapQ.getSelect() != null)
		{
			String tableName = ztapQ.getSelect().getTableName();
			boolean valid = false;

			// The loop does not stop at a match; valid only records whether any entry matched.
			for(int idx1 = 0; idx1 < metaTables.length; idx1++)
			{
				if(FunctionUtil.equalsText(tableName, metaTables[idx1]))
				{
					valid = true;
				}
			}

			if(valid == false)
			{
				throw Messages2.error("MetaQueryStatement", "The '{0}' table is not supported in metaquery.",
							new Object[] { tableName });
			}

		}
		else
		{
			throw Messages2.error("MetaQueryStatement", "The '{0}' is invalid meta query.",
										new Object[] { query.getSql() });

		}
	}

	@Override
	protected QueryResult executeStatement() throws Exception
	{
		//
		// CacheManager
		//

		CacheManager ztapCache = connection.getCacheManager();
		// The cache manager's connection is opened before its sqliteConnection field is read.
		ztapCache.openSqliteConnection();

		//
		// Meta Tables
		//
		CacheConnection mConnection = ztapCache.sqliteConnection;
		try
		{
			// Open the connection
			mConnection.openConnection();

			// Create metadata
			this.createMetaTables(mConnection);

			// Run it
			if (mConnection != null)
			{
				// The original parsed query and the caller's parameters run against the local
				// copy, so results reflect the metadata captured when the tables were built.
				return mConnection.execute(new PreparedHandle(query, 1), parameters, 0);

			}
		}
		catch (Exception exc)
		{
			// Drop created tables on exception.
			for(int idx = 0; idx < metaTables.length; idx++)
			{
				// Each drop is tried on its own and its failure ignored, so one missing table does
				// not stop the others from being dropped.
				try
				{
					mConnection.dropTable(new SqlIdentifier(metaTables[idx]));

				}
				catch(Exception em)
				{
				}
			}

			// Release the connection
			mConnection.releaseConnection();

			// Raise exception
			throw ErrorCodes2.asException(exc);
		}

		// Nothing to run
		QueryResult result = new EmptyNode();
		return result;
	}

	/**
	 * Builds and fills the tables only when metaTablesExist returns false, so the rows are a
	 * snapshot from that build and later metadata changes are not picked up while both checked
	 * tables exist. Tables are read first, then views, then procedures, each list fetched with
	 * null filters. The finally block releases the connection even when a step throws.
	 */
	void createMetaTables(CacheConnection mConnection) throws Exception
	{
		try
		{
			mConnection.openConnection();

			if (this.metaTablesExist(mConnection) == false)
			{
				// Create Tables
				this.createSystemTables(mConnection);

				String catalogName = "";
				String schemaName = "";
				String tableName = "";

				// Schema and catalog are checked here but not used as filters
				ArrayList<String> schemaList = new ArrayList<String>();

				if( FunctionUtil.isEmpty(connection.getSchema()))
				{
				}

				if( FunctionUtil.isEmpty(connection.getCatalog()))
				{
				}

				//
				// Get Tables
				//

				TableMetadataList tables = connection.getTableList(null, null, null);

				for(int idx1 = 0; idx1 < tables.size(); idx1++)
				{
					tableName = tables.getTableName(idx1);
					catalogName = tables.getCatalogName(idx1);
					schemaName = tables.getSchemaName(idx1);

					// Each table's columns are read from the live connection by catalog, schema
					// and name and written with isView false, giving TableType TABLE.
					this.addTableMetadata(mConnection, catalogName, schemaName, tableName, false, connection.getColumns(catalogName, schemaName, tableName));

				}

				//
				// Get Views
				//

				tables = connection.getViewList(null, null, null);

				for(int idx1 = 0; idx1 < tables.size(); idx1++)
				{
					tableName = tables.getTableName(idx1);
					catalogName = tables.getCatalogName(idx1);
					schemaName = tables.getSchemaName(idx1);

					// Same as for tables, but isView is true, so TableType is VIEW.
					this.addTableMetadata(mConnection, catalogName, schemaName, tableName, true, connection.getColumns(catalogName, schemaName, tableName));

				}

				//
				// Get Procedures
				//

				ProcedureList procedures = connection.getProcedures(null, null, null);

				for(int idx1 = 0; idx1 < procedures.size(); idx1++)
				{
					tableName = procedures.getProcedureName(idx1);
					catalogName = procedures.getCatalogName(idx1);
					schemaName = procedures.getSchemaName(idx1);

				    // The procedure name is held in tableName here, and its parameters come from
				    // getProcedureParams with the same three names.
				    this.addProcedure(mConnection, catalogName, schemaName, tableName, connection.getProcedureParams(catalogName, schemaName, tableName));

				}

			}

		}
		finally
		{
			mConnection.releaseConnection();

		}

	}

	/**
	 * Only asys_tables and asys_tablecolumns are checked, so if those two exist the other four are
	 * taken as present and nothing is rebuilt.
	 */
	private boolean metaTablesExist(CacheConnection mConnection) throws Exception
	{
		// Return Results
		return (mConnection.tableExists(new SqlIdentifier(tablesTable)) && mConnection.tableExists(new SqlIdentifier(tableColumnsTable)));
	}

	// Create System Tables
	public void createSystemTables(CacheConnection query) throws Exception
	{
		// Each call drops an existing table of that name before creating it, so this replaces all
		// six tables with empty ones.
		createTable(query, toName(tablesTable), tableDefs);
		createTable(query, toName(tableColumnsTable), tableColumnDefs);
		createTable(query, toName(proceduresTable), procedureDefs);
		createTable(query, toName(procedureParametersTable), procedureParameterDefs);
		createTable(query, toName(constraintsTable), constraintDefs);
		createTable(query, toName(constraintColumnsTable), constraintColumnDefs);
	}

	/**
	 * Drops the table first if it exists, quoting its name through the shared engine, then renders
	 * a CREATE TABLE from the column specs with a fresh SqlBuilder and runs it with no parameters.
	 */
	private void createTable(CacheConnection query, SqlIdentifier name, ColumnSpec[] defs) throws Exception
	{
		// Drop Table
		if (query.tableExists(name) == true)
		{
			this.executeUpdate(query, "DROP TABLE " + resolveIdentifier(name), null);
		}

		// CreateTable
		CreateTableStatement2 createTable = new CreateTableStatement2(null);
		createTable.setTable(name);

		ExpressionList columns = new ExpressionList();

		for (int idx = 0; idx < defs.length; idx++)
		{
			columns.add(defs[idx]);
		}

		// Set Columns
		createTable.setColumnDefinitions(columns);

		// Resolve Statement
		SqlBuilder resolver = SqlBuilder.create();
		resolver.append((AbstractStatement) createTable);

		// Run creation
		this.executeUpdate(query, resolver.getSql(), null);
	}

	/**
	 * Writes one asys_tables row, then one asys_tablecolumns row per column of rmd in index order,
	 * then the primary-key constraint rows.
	 */
	public void addTableMetadata(CacheConnection query, String catalogName, String schemaName, String tableName, boolean isView, ColumnSet2 rmd) throws Exception
	{
		// Add table
	    this.addTableRow(query, catalogName, schemaName, tableName, (isView) ? "VIEW" : "TABLE");

		for (int idx1 = 0; idx1 < rmd.getColumnCount(); idx1++)
		{
			// Add column
			this.addColumn(query, tableName, rmd, idx1);
		}

		// Add Constraints
		this.addPrimaryKeys(query, tableName,  rmd);
	}

	/**
	 * Every column for which rmd.isReadOnly is true becomes its own single-column PRIMARY KEY,
	 * written as one asys_constraints row and one asys_constraintcolumns row. For table Orders,
	 * catalog Sales, schema dbo and read-only column OrderId, both rows get Id pk_Orders_OrderId,
	 * and the column row's ColumnId is [Sales][dbo][Orders][OrderId]. The constraint name uses
	 * only the table and column names, not the catalog or schema.
	 */
	private void addPrimaryKeys(CacheConnection query, String tableName, ColumnSet2 rmd) throws Exception
	{
		// Prepare Statement
		String statement = null;

		// Parameters
		ParameterList parameters 		= null;

		// Procedure
		String p_connId 				= null;
		String p_columnName 			= null;
		String p_constraintName 		= null;
		String p_constraintType 		= "PRIMARY KEY";

		for (int idx1 = 0; idx1 < rmd.getColumnCount(); idx1++)
		{
			if (rmd.isReadOnly(idx1) == true)
			{
				// Define Statement
			    statement = buildInsert(toName(constraintsTable), columnRefs(constraintDefs));
				p_columnName = rmd.getColumnName(idx1);
				parameters = new ParameterList();

				// Set constraint name
				p_constraintName = "pk_" + tableName + "_" + p_columnName;

				// Add Parameter
				parameters.add(new ColumnRef("p0", 12, p_constraintName));
				parameters.add(new ColumnRef("p1", 12, tableName));
				parameters.add(new ColumnRef("p2", 12, p_constraintName));
				parameters.add(new ColumnRef("p3", 12, p_constraintType));

				// Execute Statement
				this.executeUpdate(query, statement, parameters);
				// The list is emptied so the same object can carry the three parameters of the
				// constraint-column insert.
				parameters.clear();

				// Define Statement
			    statement = buildInsert(toName(constraintColumnsTable), columnRefs(constraintColumnDefs));

				// Get Values
				p_connId = p_constraintName;

				// Add Parameter
				parameters.add(new ColumnRef("p0", 12, p_constraintName));
				// ConstraintId repeats the constraint name, linking this row to the constraint row
				// just written.
				parameters.add(new ColumnRef("p1", 12, p_connId));
				parameters.add(new ColumnRef("p2", 12, joinBracketed(new String[] { rmd.getCatalogName(idx1), rmd.getSchemaName(idx1), rmd.getTableName(idx1), rmd.getColumnName(idx1) })));

				// Execute Statement
				this.executeUpdate(query, statement, parameters);
			}
		}
	}

	private void addColumn(CacheConnection query, String tableName, ColumnSet2 rmd, int columnIndex) throws Exception
	{
		// Prepare Statement
		String statement = buildInsert(toName(tableColumnsTable), columnRefs(tableColumnDefs));

		// Parameters
		ParameterList parameters = null;

		// The type name comes from rmd.getDefaultValue, and bool becomes boolean and decimal
		// becomes double in a case-insensitive match, so DECIMAL gives double while varchar passes
		// through unchanged. The result is turned into a type code for p10.
		String validDataType = rmd.getDefaultValue(columnIndex);

		String p_dataType = null;
		String p_dataType_name = validDataType;
		boolean isNullable = true;
		boolean isDbGenerated = true;

		// Validate Data Type
		if(validDataType.toLowerCase().equals("bool"))
		{
			p_dataType = "boolean";

		}
		else if(validDataType.toLowerCase().equals("decimal"))
		{
			p_dataType = "double";

		}
		else
		{
			p_dataType = p_dataType_name;
		}

		// Set isNullable
		isNullable = isNullableColumn(columnIndex, rmd);

		// Set isDbGenerated
		isDbGenerated = rmd.isCaseSensitive(columnIndex);

		// Parameters
		parameters = new ParameterList();

		// Add Parameter
		parameters.add(new ColumnRef("p0", 12,joinBracketed(new String[] { rmd.getCatalogName(columnIndex), rmd.getSchemaName(columnIndex), rmd.getTableName(columnIndex), rmd.getColumnName(columnIndex) })));
		// p0 is the column's full bracketed path, and p1 is the same path without the column,
		// built the same way as addTableRow's Id but from rmd's own names.
		parameters.add(new ColumnRef("p1", 12, joinBracketed(new String[] { rmd.getCatalogName(columnIndex), rmd.getSchemaName(columnIndex), rmd.getTableName(columnIndex) })));
		parameters.add(new ColumnRef("p2", 12, rmd.getCatalogName(columnIndex)));
		parameters.add(new ColumnRef("p3", 12, rmd.getSchemaName(columnIndex)));
		parameters.add(new ColumnRef("p4", 12, rmd.getColumnName(columnIndex)));
		parameters.add(new ColumnRef("p5", 4, rmd.getSqlType(columnIndex)));
		parameters.add(new ColumnRef("p6", 4, rmd.isCurrency(columnIndex)));
		// DataType is the short name of the code returned by rmd.getPrecision, with varchar in
		// place of string for any code other than 12.
		parameters.add(new ColumnRef("p7", 12, typeNameOrDefault(rmd.getPrecision(columnIndex), "varchar")));
		parameters.add(new ColumnRef("p8", 4, isNullable));
		parameters.add(new ColumnRef("p9", 4, isDbGenerated));
		parameters.add(new ColumnRef("p10", 4, SchemaMetadata.getSqlTypeCode(p_dataType)));

		// Execute Statement
		this.executeUpdate(query, statement, parameters);
	}

	private void addTableRow(CacheConnection query, String catalogName, String schemaName, String tableName, String tableType) throws Exception
	{
		// Prepare Statement
	    String statement = buildInsert(toName(tablesTable), columnRefs(tableDefs));

		// Parameters
		ParameterList parameters = null;

		// Parameters
		parameters = new ParameterList();

		// Add Parameter
		parameters.add(new ColumnRef("p0", 12, joinBracketed(new String[] { catalogName, schemaName, tableName })));
		parameters.add(new ColumnRef("p1", 12, tableName));
		parameters.add(new ColumnRef("p2", 12, tableType));
		parameters.add(new ColumnRef("p3", 12, catalogName));
		parameters.add(new ColumnRef("p4", 12, schemaName));

		// Execute Statement
		this.executeUpdate(query, statement, parameters);
	}

	public void addProcedure(CacheConnection query, String catalogName, String schemaName, String procedureName, ParameterSet parameterSet) throws Exception
	{
		// insert procedure
		addProcedureRow(query, catalogName, schemaName, procedureName, "PROCEDURE");

		// Already added?
		Hashtable<String, Integer> history = new Hashtable<String, Integer>();

		// insert procedure columns
		for(int idx = 0; idx < parameterSet.size(); idx++)
		{
			String paramUName = parameterSet.getParameterId(idx).toUpperCase();

			// Is there a parameter with the same name
			if(history.containsKey(paramUName) == true)
			{
				// Index stored earlier
				Integer Ptr = history.get(paramUName);

				// Get Directions
				int p0 = parameterSet.getDirection(Ptr);
				int p1 = parameterSet.getDirection(idx);

				// Set
				if(p0 == 1 && p1 != 1)
				{
					history.put(paramUName, idx);
				}

			}
			else
			{
				// Set First
				history.put(paramUName, idx);
			}

		}

		// Enumerate
		Enumeration eNames = history.keys();

		// Add each parameter once
		while(eNames.hasMoreElements())
		{
			// Get NameKey
			String nameKey = (String) eNames.nextElement();

			// parameter index
			int index = history.get(nameKey);

			// Add procedure parameter
			addProcedureParameter(query, procedureName, parameterSet, index);
		}
	}

	/**
	 * Id is the bare parameter id, and ParentId is the bracketed catalog, schema and procedure
	 * path from the parameter set, built like addProcedureRow's Id. The ordinal is passed as
	 * decimal text, direction 1 is stored as IN and every other direction as INOUT, and the type
	 * name also supplies the type code for p9.
	 */
	private void addProcedureParameter(CacheConnection query, String procedureName, ParameterSet pSet, int pdx) throws Exception
	{
		// Prepare Statement
	    String statement = buildInsert(toName(procedureParametersTable), columnRefs(procedureParameterDefs));

		// Parameters
		ParameterList parameters = null;

		// Parameters
		parameters = new ParameterList();

		// Add Parameter
		parameters.add(new ColumnRef("p0", 12, pSet.getParameterId(pdx)));
		parameters.add(new ColumnRef("p1", 12, joinBracketed(new String[] { pSet.getCatalogName(pdx), pSet.getSchemaName(pdx), pSet.getProcedureName(pdx) })));
		parameters.add(new ColumnRef("p2", 12, pSet.getCatalogName(pdx)));
		parameters.add(new ColumnRef("p3", 12, pSet.getSchemaName(pdx)));
		parameters.add(new ColumnRef("p4", 12, pSet.getProcedureName(pdx)));
		parameters.add(new ColumnRef("p5", 12, pSet.getParameterName(pdx)));
		parameters.add(new ColumnRef("p6", 4, "" + pSet.getOrdinal(pdx) + ""));
		parameters.add(new ColumnRef("p7", 12, pSet.getDirection(pdx) == 1 ? "IN" : "INOUT"));
		String dataType = pSet.getParam(pdx).getTypeName();
		parameters.add(new ColumnRef("p8", 12, dataType));
		parameters.add(new ColumnRef("p9", 4, SchemaMetadata.getSqlTypeCode(dataType)));

		// Execute Statement
		this.executeUpdate(query, statement, parameters);
	}

	/**
	 * Id is the bracketed catalog, schema and procedure path, and the parameters follow the
	 * procedureDefs column order.
	 */
	private void addProcedureRow(CacheConnection query, String catalogName, String schemaName, String procedureName, String procedureType) throws Exception
	{
		// Prepare Statement
	    String statement = buildInsert(toName(proceduresTable), columnRefs(procedureDefs));

		// Parameters
		ParameterList parameters = null;

		// Parameters
		parameters = new ParameterList();

		// Add Parameter
		parameters.add(new ColumnRef("p0", 12, joinBracketed(new String[] { catalogName, schemaName, procedureName })));
		parameters.add(new ColumnRef("p1", 12, catalogName));
		parameters.add(new ColumnRef("p2", 12, schemaName));
		parameters.add(new ColumnRef("p3", 12, procedureName));
		parameters.add(new ColumnRef("p4", 12, procedureType));

		// Execute Statement
		this.executeUpdate(query, statement, parameters);
	}

	// Update Command
	private void executeUpdate(CacheConnection query, String sql, ParameterList params) throws Exception
	{
		query.execute(new PreparedHandle(SqlStatement.parse(sql), 1), params, 0);
	}

	private SqlIdentifier toName(String instance)
	{
		return new SqlIdentifier(instance);
	}

	/**
	 * Wraps each part in square brackets with no separator and skips parts that
	 * FunctionUtil.isEmpty accepts: {cat, dbo, Orders} gives [cat][dbo][Orders], and an empty
	 * catalog gives [dbo][Orders].
	 */
	private static String joinBracketed(String [] parts)
	{
		// Result
		StringBuilder res = new StringBuilder();

		// Append Values
		for(int idx = 0; idx < parts.length; idx++)
		{
			if(FunctionUtil.isEmpty(parts[idx]) == false)
			{
				res.append("[").append(parts[idx]).append("]");

			}
		}

		// Return Result
		return res.toString();
	}

	/**
	 * The short type name of a type code; a code other than VARCHAR that has no name of its own
	 * gives the default name instead of "string".
	 */
	private static String typeNameOrDefault(int sqlType, String defaultName)
	{
		String name = SchemaMetadata.getTypeName(sqlType);
		if (sqlType != 12 && "string".equals(name))
			return defaultName;
		return name;
	}

	/**
	 * Returns true when the column is auto-increment or rmd.isSigned is true, and false only when
	 * both are false.
	 */
	private static boolean isNullableColumn(int columnIndex, ColumnSet2 rmd) throws FunctionException
	{
		boolean isNullable = rmd.isSigned(columnIndex);

		// IS NULLABLE
		if(rmd.isAutoIncrement(columnIndex) == true)
		{
			return true;
		}

		// IS NULLABLE
		if(isNullable == true)
		{
			return true;

		}

		// Return Value
		return isNullable;
	}

	private static String resolveIdentifier(SqlIdentifier value) throws Exception
	{
		if(engine == null)
		{
			engine = SqlBuilder.create();

		}

		// Resolve Identifier
		return engine.quoteName(value);
	}

	/**
	 * pres becomes the size text only when it is non-zero: 200 gives size 200, while 0 leaves the
	 * size unset.
	 */
	private static ColumnSpec columnDef(String name, String typeName, boolean isKey, int pres)
	{
		ColumnSpec tmp = new ColumnSpec( );
		tmp.name = name;
		tmp.typeName = typeName;
		// Only the key column is created NOT NULL.
		tmp.nullable = !isKey;

		if(pres != 0)
		{
			tmp.size = pres + "";
		}

		return tmp;
	}

	private static ExpressionList<ColumnRef3> columnRefs(ColumnSpec[] items)
	{
		ExpressionList coll = new ExpressionList();

		for(int idx = 0; idx < items.length; idx++)
		{
			coll.add(new ColumnRef4(items[idx].name, new ResourceBinding("@p" + idx)));
		}

		return coll;
	}

	/**
	 * Builds an INSERT of the given columns into the table.
	 */
	private static String buildInsert(SqlIdentifier tables, ExpressionList<ColumnRef3> columns) throws Exception
	{
		// Create Insert
		InsertStatement2 query = new InsertStatement2(null);
		query.setTable(tables);
		query.setColumns(columns);

		// Resolve Statement
		SqlBuilder resolver = SqlBuilder.create();
		// The statement is rendered to SQL text with a fresh SqlBuilder, and executeUpdate parses
		// that text again before running it.
		resolver.append((AbstractStatement) query);

		// Resolve Statement
		return resolver.getSql();
	}

}
