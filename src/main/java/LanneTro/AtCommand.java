package LanneTro;

/**
 * A statement naming a variable: @@name or @@scope.name for a system variable, @name or
 * @scope.name for a user variable, optionally followed by LIMIT. The scope is upper-cased, the
 * name keeps its case.
 */
class AtCommand
extends AbstractStatement
{
	private String scope;
	private String variable;
	private int offset = 0;
	private int limit = 0;

	public AtCommand( KeyedHasher scanner, ParentContext dialect ) throws Exception
	{
		super( dialect );

		// The variable token is read first, before any LIMIT.
		String source = scanner.getSecondResult().text;

		// The "@@" test must come before "@", which also matches.
		if (source.startsWith( "@@" ) && source.length() > 2) {
			String[] parts = source.substring( 2 ).split( "\\." );

			if (parts.length == 2) {
				scope = parts[0].toUpperCase();
				variable = parts[1];
			}
			else {
				variable = parts[0];
			}
		}
		else if (source.startsWith( "@" ) && source.length() > 1) {
			source = source.substring( 1 );

			String[] parts = source.split( "\\." );

			if (parts.length == 2) {
				scope = parts[0].toUpperCase();
				variable = parts[1];
			}
			else if (parts.length > 0) {
				variable = parts[0];
			}
			else {
				variable = source;
			}
		}

		// Any failure in parsing LIMIT, including a non-numeric count, is a syntax error.
		try {
			parseLimit( scanner );
		}
		catch (Exception e) {
			ErrorReporter.raise( "sqlSyntaxException", "Syntax error.", new Object[0] );
		}

		if (variable == null)
			ErrorReporter.raise( "sqlSyntaxException", "Syntax error.", new Object[0] );
	}

	/**
	 * Only for clone, which fills the fields through copyFrom.
	 */
	private AtCommand() { super( null ); }

	/**
	 * The scope of the variable (GLOBAL, SESSION...), or null when none was given.
	 */
	@Override
	public String getName() { return scope; }

	/**
	 * The name of the variable.
	 */
	public String getValue() { return variable; }

	/**
	 * Forms accepted: "LIMIT n" (offset 0), "LIMIT off, n", and "LIMIT n OFFSET off".
	 */
	private void parseLimit( KeyedHasher scanner ) throws Exception
	{
		if (scanner.getOutput().equals( "LIMIT" )) {
			int first = Integer.parseInt( scanner.getSecondResult().text );
			SqlToken next = scanner.getSecondResult();

			if (next.equals( "," )) {
				next = scanner.getSecondResult();
				offset = first;
				limit = Integer.parseInt( next.text );
			}
			else if (next.equals( "OFFSET" )) {
				offset = Integer.parseInt( scanner.getSecondResult().text );
				limit = first;
			}
			else {
				offset = 0;
				limit = first;
			}
		}
	}

	/**
	 * Reading a variable has no effect inside execute.
	 */
	@Override
	public void accept( ElementVisitor sw ) throws Exception
	{
	}

	@Override
	public Object clone()
	{
		AtCommand c = new AtCommand();
		c.copyFrom( this );
		return c;
	}

	@Override
	protected void copyFrom( AbstractStatement other )
	{
		super.copyFrom( other );
		AtCommand o = (AtCommand) other;
		this.scope = o.scope;
		this.variable = o.variable;
		this.offset = o.offset;
		this.limit = o.limit;
	}
}
