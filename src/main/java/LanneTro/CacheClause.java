/*
 * Parses one cache clause from a Request and keeps the result in two fields: either a schema-wide
 * scope flag or a maximum connection count. The public constructor parses at once, while the
 * private one skips parsing so clone can build a blank copy and fill it through copyFrom. Visiting
 * the clause does nothing.
 */
package LanneTro;

public class CacheClause extends AbstractStatement
{
	private boolean schemaScope = false;
	/**
	 * Stays -1 unless the MAX CONNECTIONS form was parsed.
	 */
	private int maxConnections = -1;

	public CacheClause(Request request, CommandFactoryBase commandText) throws Exception
	{
		super(commandText);
		parse(request);
	}

	// For Cloning
	private CacheClause(CommandFactoryBase commandText)
	{
		super(commandText);
	}

	public void parse(Request request) throws Exception
	{
		// Current
		SqlToken currentToken = request.getSecondResult();

		// Get Token
		currentToken = request.getFirstResult();

		// SCHEMA
		if(currentToken.equals("SCHEMA") == true)
		{
			// Go Next
			currentToken = request.getSecondResult();

			// Next
			request.update("CACHE");

			// SchemaScope
			this.schemaScope = true;
		}
		else if(currentToken.equals("MAX") == true)
		{
			// Go Next
			currentToken = request.getSecondResult();

			// Next
			request.update("CONNECTIONS");

			// Any failure while reading or converting the count, as in MAX CONNECTIONS abc, is
			// reported as a single syntax error naming the current token's text.
			try
			{
				// Go Next
				currentToken = request.getSecondResult();

				// Parse Value
				this.maxConnections = Integer.parseInt(currentToken.text);

			}
			catch(Exception dummy)
			{
				throw request.createError(Messages3.format("Syntax error near [{0}]. Expected an integer value.", new Object[] { currentToken.text }));

			}

		}
		else
		{
			throw request.createError(Messages3.format("Syntax error near [{0}]", new Object[] { currentToken.text }));

		}
	}

	public boolean isSchemaScope()
	{
		return schemaScope;
	}

	public int getMaxConnections()
	{
		return this.maxConnections;
	}

	@Override
	public Object clone()
	{
		CacheClause newClause = new CacheClause(null);
		newClause.copyFrom(this);

		return newClause;
	}

	@Override
	protected void copyFrom(AbstractStatement from)
	{
		// Base Call
		super.copyFrom(from);

		// Set IdentityScope
		CacheClause fromClause = (CacheClause) from;
		this.schemaScope = fromClause.schemaScope;
		this.maxConnections = fromClause.maxConnections;

	}

	@Override
	public void accept(ElementVisitor visitor) throws Exception
	{
	}
}
