package LanneTro;

/**
 * SHOW statement of the MySQL remoting server: what is shown (getCommandType), the FULL, GLOBAL,
 * SESSION or LOCAL modifier (getModifier), the table it is about (getName), the database named by
 * FROM or IN (getDatabaseName) and the LIKE pattern or WHERE condition that filters the rows
 * (getFilter). The command types are the cases MessageFormatter.handleShow answers.
 */
class ShowCommand
extends AbstractStatement
{
	public static final int UNKNOWN = 0;
	public static final int CHARACTER_SET = 2;
	public static final int COLLATION = 3;
	public static final int COLUMNS = 4;
	public static final int CREATE_TABLE = 8;
	public static final int DATABASES = 10;
	public static final int FUNCTION_STATUS = 15;
	public static final int INDEX = 17;
	public static final int PROCEDURE_STATUS = 25;
	public static final int STATUS = 31;
	public static final int TABLE_STATUS = 32;
	public static final int TABLES = 33;
	public static final int PROCESSLIST = 34;
	public static final int VARIABLES = 35;
	public static final int WARNINGS = 36;

	private int commandType = UNKNOWN;
	private String scope;
	private String databaseName;
	private Expression filter;

	public ShowCommand( KeyedHasher scanner, ParentContext dialect ) throws Exception
	{
		super( dialect );

		scanner.update( "SHOW" );
		SqlToken t = scanner.getSecondResult();
		while (t.equals( "FULL" ) || t.equals( "GLOBAL" ) || t.equals( "SESSION" ) || t.equals( "LOCAL" ))
		{
			scope = t.text.toUpperCase();
			t = scanner.getSecondResult();
		}

		if (t.equals( "CHARACTER" ))
		{
			scanner.update( "SET" );
			commandType = CHARACTER_SET;
		}
		else if (t.equals( "CHARSET" ))
			commandType = CHARACTER_SET;
		else if (t.equals( "COLLATION" ))
			commandType = COLLATION;
		else if (t.equals( "COLUMNS" ) || t.equals( "FIELDS" ))
		{
			commandType = COLUMNS;
			readTable( scanner );
		}
		else if (t.equals( "CREATE" ))
		{
			scanner.update( "TABLE" );
			commandType = CREATE_TABLE;
			tableName = readName( scanner );
		}
		else if (t.equals( "DATABASES" ) || t.equals( "SCHEMAS" ))
			commandType = DATABASES;
		else if (t.equals( "FUNCTION" ))
		{
			scanner.update( "STATUS" );
			commandType = FUNCTION_STATUS;
		}
		else if (t.equals( "INDEX" ) || t.equals( "INDEXES" ) || t.equals( "KEYS" ))
		{
			commandType = INDEX;
			readTable( scanner );
		}
		else if (t.equals( "PROCEDURE" ))
		{
			scanner.update( "STATUS" );
			commandType = PROCEDURE_STATUS;
		}
		else if (t.equals( "STATUS" ))
			commandType = STATUS;
		else if (t.equals( "TABLE" ))
		{
			scanner.update( "STATUS" );
			commandType = TABLE_STATUS;
		}
		else if (t.equals( "TABLES" ))
			commandType = TABLES;
		else if (t.equals( "PROCESSLIST" ))
			commandType = PROCESSLIST;
		else if (t.equals( "VARIABLES" ))
			commandType = VARIABLES;
		else if (t.equals( "WARNINGS" ) || t.equals( "ERRORS" ))
			commandType = WARNINGS;
		else
			throw scanner.computeError( "Syntax error near [" + t.text + "]. Unsupported statement." );

		SqlToken next = scanner.getFirstResult();
		if (next.equals( "FROM" ) || next.equals( "IN" ))
		{
			scanner.getSecondResult();
			databaseName = readName( scanner );
			next = scanner.getFirstResult();
		}
		if (next.equals( "LIKE" ))
		{
			scanner.getSecondResult();
			SqlToken pattern = scanner.getSecondResult();
			filter = new BinaryExpression2( null, ComparisonOperator.LIKE, new ResourceBinding( new ColumnValue( DataType2.STRING, pattern.text ) ) );
		}
		else if (next.equals( "WHERE" ))
		{
			scanner.getSecondResult();
			filter = MetadataBinder.parseCondition( scanner, this );
		}
		MetadataBinder.checkEnd( this, scanner );
	}

	/**
	 * Only for clone, which fills the fields through copyFrom.
	 */
	private ShowCommand() { super( null ); }

	/** FROM or IN and the table, which may be written database.table. */
	private void readTable( KeyedHasher scanner ) throws Exception
	{
		SqlToken from = scanner.getSecondResult();
		if (!from.equals( "FROM" ) && !from.equals( "IN" ))
			throw scanner.computeError( "Syntax error near [" + from.text + "]. Unsupported statement." );
		tableName = readName( scanner );
	}

	/** A name, of which only the last part is kept when it is written database.name. */
	private String readName( KeyedHasher scanner ) throws Exception
	{
		String name = scanner.getSecondResult().text;
		while (scanner.getFirstResult().equals( "." ))
		{
			scanner.getSecondResult();
			if (databaseName == null)
				databaseName = name;
			name = scanner.getSecondResult().text;
		}
		return name;
	}

	public int getCommandType() { return commandType; }

	public String getModifier() { return scope; }

	public String getDatabaseName() { return databaseName; }

	public Expression getFilter() { return filter; }

	/**
	 * The filter is matched against the rows the server builds itself.
	 */
	@Override
	public void accept( ElementVisitor sw ) throws Exception
	{
	}

	@Override
	public Object clone()
	{
		ShowCommand c = new ShowCommand();
		c.copyFrom( this );
		return c;
	}

	@Override
	protected void copyFrom( AbstractStatement other )
	{
		super.copyFrom( other );
		ShowCommand o = (ShowCommand) other;
		this.commandType = o.commandType;
		this.scope = o.scope;
		this.databaseName = o.databaseName;
		this.filter = o.filter;
	}
}
