/*
 * Picks the statement class for a SQL-like command by looking at its leading token. getInstance
 * hands out one shared instance that is created the first time it is asked for.
 */
package GardeZa;

public class StatementParserFactory extends SqlTranslator
{

	/**
	 * The instance is created lazily by getInstance and then reused for every later call.
	 */
	private static StatementParserFactory instance = null ;

	public static SqlTranslator getInstance()
	{
		if ( instance == null )
		  {
			instance = new StatementParserFactory() ;
		  }

		return instance ;
	}

	@Override
	public AbstractFieldNode visitStatement(StatefulParser parser) throws Exception
	{
		AbstractFieldNode q = null ;

		// The statement parser calls this before it takes the leading keyword: look at it.
		Token token = parser.peek() ;

		// Tokens starting with "@" are tested before any keyword, so they always produce a
		// LimitClause.
		if ( token.text.startsWith( "@" ) )
		  {
			q = new LimitClause( parser , this ) ;
		  }
		else if ( token.equals( "SHOW" ) )
		  {
			q = new ShowStatement( parser , this ) ;
		  }
		else if ( token.equals( "DESCRIBE" ) || token.equals( "DESC" ) || token.equals( "EXPLAIN" ) )
		  {
			// DESCRIBE, DESC and EXPLAIN all produce the same SqlStatement type.
			q = new SqlStatement( parser , this ) ;
		  }
		else if ( token.equals( "SET" ) )
		  {
			q = new SetCommand( parser , this ) ;
		  }
		else if ( token.equals( "USE" ) )
		  {
			q = new NamedEntry( parser , this ) ;
		  }
		else if ( token.equals( "HELP" ) )
		  {
			q = new HelpCommand( parser , this ) ;
		  }
		else if ( isComment( token ) )
		  {
			// The comment's text is stored as-is, and the parser is not passed along.
			q = new CloneableCommand( token.text ) ;
		  }
		else 
		  {
			try
			  {
				// Any token that matches no case is tried as an AccountStatement. A failure
				// returns null rather than an exception.
				q = new AccountStatement( parser , this ) ;
			  }
			catch (Exception e)
			  {
				q = null ;
			  }
		  }

		return q ;
	}

	private boolean isComment(Token token)
	{
		// Both conditions are required, so a comment token that does not start with "!" falls
		// through to the AccountStatement attempt.
		return ( ( token.type == TokenType.Comment ) && token.text.startsWith( "!" ) ) ;
	}
}
