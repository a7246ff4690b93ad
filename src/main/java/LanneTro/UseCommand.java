/*
 * USE statement built by driving the scanner: it feeds the keyword, binds the source, then takes
 * the database name from the scanner's second result.
 */
package LanneTro;

/**
 * The USE statement; holds the name of the database to switch to.
 */
class UseCommand
extends AbstractStatement
{
	private String database;


	public UseCommand( KeyedHasher scanner, ParentContext dialect ) throws Exception
	{
		super( dialect );

		scanner.update( "USE" );
		MetadataBinder.bindSource( this, scanner );
		database = scanner.getSecondResult().text;
		// A scanner error or a null name is reported as a syntax error; an empty name passes.
		if (!scanner.isValid() || (database == null))
			ErrorReporter.raise( "sqlSyntaxException", "Syntax error.", new Object[0] );
	}

	private UseCommand() { super( null ); }

	public String getDatabase() { return database; }

	@Override
	public void accept( ElementVisitor sw ) throws Exception
	{
	}

	@Override
	public Object clone()
	{
		// The private constructor skips parsing; copyFrom then fills in base state and the name.
		UseCommand h = new UseCommand();
		h.copyFrom( this );
		return h;
	}

	@Override
	protected void copyFrom( AbstractStatement from )
	{
		super.copyFrom( from );
		database = ((UseCommand) from).database;
	}

}
