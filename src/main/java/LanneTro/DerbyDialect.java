package LanneTro;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

class DerbyDialect extends Dialect2
{
	/**
	 * Shared by all instances since it is static and holds no per-connection state.
	 */
	private static final ParentContext typeMapper = new DefaultSqlTypeMapper();

	public static final String EMBEDDED_DRIVER_CLASS = "org.apache.derby.jdbc.EmbeddedDriver";
	public static final String CLIENT_DRIVER_CLASS = "org.apache.derby.jdbc.ClientDriver";

	private boolean shutdownHookRegistered;

	// default constructor
	public DerbyDialect() 
	{
	  super();
	}
	
	@Override
	public ParentContext getCatalog() 
	{
		return(typeMapper);
	}

	// Support DDL for identity columns, these need to appear after any mandatory clause.
	@Override
	public String getAutoIncrementSyntax() 
	{
		// Only INTEGER identity columns are produced, matching the check in translate.
		return(" INTEGER GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1)");
	}

	// convert a Java boolean to a Derby integer value.
	@Override
	public Object convertValue(Object jdbcValue, int jQueryType) throws SQLException 
	{
		// Derby has no boolean type here, so true and false are stored as 1 and 0; other types
		// pass through unchanged.
		if (jQueryType == java.sql.Types.BOOLEAN && jdbcValue instanceof Boolean) {
			return(((Boolean)jdbcValue).booleanValue() ? 1 : 0);
		}

		return jdbcValue;
	}

	// return the type of a database column given a jQueryType.
	@Override
	public int mapJdbcType(int jQueryType)
	{
		switch(jQueryType) 
		{
			case java.sql.Types.BOOLEAN: 
			{
				return(java.sql.Types.INTEGER);
			}

			default: return(jQueryType);
		}
	}

	@Override
	public String getDateTimeTypeName() {
		return("timestamp");
	}

	@Override
	public String getFloatTypeName() {
		return("double");
	}

	@Override
	public String getTimeTypeName() {
		return("time");
	}

	@Override
	protected int getMaxPrecision() 
	{
		return(31);
	}

	@Override
	public String getIntTypeName() {
		return("integer");
	}

	@Override
	public String getBigIntTypeName() {
		return("bigint");
	}

	@Override
	public String getBitTypeName() {
		return("smallint");
	}

	@Override
	public String getTinyIntTypeName() {
		// Derby has no tinyint type, so smallint is used.
		return("smallint");
	}

	@Override
	public String getNVarcharMaxTypeName() {
		return("CLOB");
	}

	@Override
	public String getVarcharTypeName(boolean isText, int size) {
		// Plain varchar above 32672 is turned into a CLOB; text columns keep varchar at any size.
		if( !isText && size>32672 ) {
			return("CLOB");
		}
		return("varchar("+size+")");
	}

	@Override
	public String defaultDriverName() {
		return(EMBEDDED_DRIVER_CLASS);
	}

	@Override
	public boolean supportsIdentity() {
		return(false);
	}

	@Override
	public boolean supportsMerge() {
		return(false);
	}

	@Override
	public boolean supportsLimit() {
		return(false);
	}

	@Override
	public boolean isUpperCase() {
		return(true);
	}

	@Override
	protected Dialect2 createDialect() 
	{
		return(new DerbyDialect());
	}

    @Override
	public String renameTable(String tableName, String newColumn) throws Exception
    {
		// Reuses the MySQL rename builder with this dialect's options.
		return(MySqlDialect.buildRenameSql(tableName, newColumn, getOptions()));
   }

	// Derby needs some statements rewritten to match its column types and
	// paging syntax.
	@Override
	public String buildQuery(SqlStatement node) throws Exception 
	{
		if( node.getCreate() != null ) 
		{
			ColumnSpec identityColumn = null;
			int identityCount = 0;
			// The loop both checks identity columns and rewrites column types in place on the
			// statement.
			for( ColumnSpec col : node.getCreate().getColumnDefinitions() ) 
			{

				// they are trying to create an identity column.
				if( col.identityClause != null && col.identityClause.length()>0 ) {
					// An identity column must be the primary key, must be the only identity column
					// and must be INTEGER; error codes 406 to 408 cover these.
					if( !col.primaryKey ) {
						throw ErrorCodes2.createException(406);
					}
					if ( identityColumn != null ) {
						throw ErrorCodes2.createException(407);
					}
					if ( !col.typeName.equalsIgnoreCase("INTEGER") ) {
						throw ErrorCodes2.createException(408);
					}
					identityColumn=col;
				} 
				
				// Not an identity column, need to map the types.
				else if( col.typeName.equalsIgnoreCase("DATETIME") ) 
				{
					col.typeName = getDateTimeTypeName();
				}
				
				else if( col.typeName.equalsIgnoreCase("TEXT") ) 
				{
					col.typeName = "CLOB";
				}
				
				if( col.primaryKey ) {
					// identityCount counts primary key columns, not identity columns, despite its
					// name.
					identityCount++;
				}
			}

			// The identity column must be embedded in the create table statement.
			if( identityColumn != null ) 
			{ //make this an identity column.
				// An identity column cannot sit in a composite primary key.
				if(identityCount>1) 
				{
					throw ErrorCodes2.createException(409);
				}
				// The primary key flag is cleared because the identity clause set below replaces
				// it.
				identityColumn.primaryKey = false;
				identityColumn.identityClause =  "GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1)";
			}
		}

		else if( node.getSelect() != null ) 
		{
			AbstractSelectQuery select = node.getSelect();
			// Paging is appended as OFFSET and FETCH FIRST clauses after the built statement.
			if (select.getSourceIndex()>0 || select.getSortIndex()>0 ) 
			{
				StringBuilder sql = new StringBuilder();
				SqlBuilder builder = SqlBuilder.newInstance();
				builder.setOptions(getOptions());
				sql.append(builder.build(node.getParsed()));
				if (select.getSortIndex()>0)
				{
					// Offset must precede fetch in Derby, so this order must be kept.
					sql.append(" OFFSET "+select.getSortIndex()+" ROWS ");
				}

				if (select.getSourceIndex()>0)
				{
					sql.append(" FETCH FIRST "+select.getSourceIndex()+" ROWS ONLY");
				}

				return(sql.toString());
			}
		}

		// uses the default sql processor.
		SqlBuilder builder = SqlBuilder.forCatalog(getCatalog());
		builder.setOptions(getOptions());
		return(builder.build(node.getParsed()));
	}

	// Registers the Derby shutdown hook before connecting.
	@Override
	public Connection connect(String url) throws SQLException {
		registerShutdownHook();
		return(super.connect(url));
	}

	public void shutdownDerby() throws SQLException {
		try {
			// Derby always reports shutdown through an SQLException; any other error is ignored
			// too.
			DriverManager.getConnection("jdbc:derby:;shutdown=true");		
		} catch( SQLException s ) {
			// Error 50000 with state XJ015 is the normal sign of a full engine shutdown.
			if( s.getErrorCode() == 50000 && "XJ015".equals(s.getSQLState())) {
				// Shutdown successful.
			}
		}
	}

	private void registerShutdownHook() {
		// Ensures one hook per dialect instance, so repeated connects add no extra hooks.
		if( shutdownHookRegistered ) { 
			return;
		}

		// register a shutdown job using Shutdown hook, which will be called at jvm shutdown.
		Runtime.getRuntime().addShutdownHook(new ShutdownTask(this));
		shutdownHookRegistered = true;
	}

	@Override
	public String formatQuoted(String name)
	{
		// Empty or null names are passed to the format without escaping.
		if( StringUtil.isEmpty(name) == false ){
			name = StringUtil.escape(name);
		}

		return(String.format(quoteFormat(), name));
	}
	
	@Override
	public String buildMergeSql(String targetTableName, String sourceTableName, List<String> coreColumnNames, int[] keyColumnIndexes) 
	throws Exception
	{
		// MERGE INTO [target-table] AS [target-alias] USING [source-table] AS [source-alias] ON [join-criteria-list]
		// WHEN [MATCHED|NOT MATCHED] [THEN] [UPDATE|DELETE|INSERT] [column-list]
		StringBuilder on = new StringBuilder();
		StringBuilder update = new StringBuilder();
		StringBuilder columns = new StringBuilder();
		StringBuilder values = new StringBuilder();
		for( int i=0; i< coreColumnNames.size(); i++) 
		{
			// collect the columns for insert into clause
			String name = coreColumnNames.get(i);
			if( columns.length() > 0 ) {
				columns.append(",");
			}
			columns.append(formatIdentifier(name));

			// check if this is a primary key, insert to ON clause
			boolean found = false;
			// A column listed in keyColumnIndexes goes into the ON join instead of the update
			// list.
			for( int j=0; j<keyColumnIndexes.length; j++ ) {
				if( keyColumnIndexes[j] == i ) {
					found = true;
					if( on.length() > 0 ) {
						on.append(" AND ");
					}
					on.append("A.").append(formatIdentifier(name)).append("=B.").append(formatIdentifier(name));
				}
			}
			if( found == false ) {
				// set A.Col = B.Col in the update
				if( update.length() > 0 ) {
					update.append(",");
				}
				update.append("A.").append(formatIdentifier(name)).append("=B.").append(formatIdentifier(name));
			}

			// values for insert into clause
			if( values.length() > 0 ) {
				values.append(",");
			}
			values.append("B.").append(formatIdentifier(name));
		}

		// With only key columns the WHEN MATCHED clause is left out, since the update list is
		// empty; an empty key list yields "ON ()".
		String r = "MERGE INTO " + targetTableName + " AS A"
				+" USING " + sourceTableName + " AS B"
				+" ON (" + on.toString() + ")"
				+ (update.length()>0 ? " WHEN MATCHED THEN UPDATE SET "+update.toString() : "" )
				+ " WHEN NOT MATCHED THEN INSERT (" + columns.toString() +") VALUES (" + values.toString() + ")";
		return(r);
	}

	@Override
	public String getSchema() throws Exception
	{
		return("10.11");
	}
}
