package LanneTro;

/**
 * The DESCRIBE (DESC, EXPLAIN) statement; holds the table whose columns are listed.
 */
class DescribeCommand
extends AbstractStatement
{
	/**
	 * Takes the keyword and then the table name, which may be qualified by its database.
	 */
	public DescribeCommand( KeyedHasher scanner, ParentContext dialect ) throws Exception
	{
		super( dialect );

		scanner.getSecondResult();
		String[] name = MetadataBinder.parseObjectName( scanner, dialect );
		if (name[2] == null || name[2].length() == 0)
			ErrorReporter.raise( "sqlSyntaxException", "Syntax error.", new Object[0] );
		setTable( new SqlIdentifier( name[0], name[1], name[2], name[2] ) );
	}

	/**
	 * Only for clone, which fills the fields through copyFrom.
	 */
	private DescribeCommand() { super( null ); }

	/**
	 * Listing columns has no effect inside execute.
	 */
	@Override
	public void accept( ElementVisitor sw ) throws Exception
	{
	}

	@Override
	public Object clone()
	{
		DescribeCommand c = new DescribeCommand();
		c.copyFrom( this );
		return c;
	}

	@Override
	protected void copyFrom( AbstractStatement other )
	{
		super.copyFrom( other );
	}
}
