package LanneTro;

/**
 * A statement the server answers with OK without running it: LOCK, UNLOCK, COMMIT and ROLLBACK.
 * Any other keyword is refused, so the statement goes to the ordinary parse.
 */
class DefaultCommand
extends AbstractStatement
{
	public DefaultCommand( KeyedHasher scanner, ParentContext dialect ) throws Exception
	{
		super( dialect );

		SqlToken t = scanner.getFirstResult();
		if (t.equals( "LOCK" ) || t.equals( "COMMIT" ) || t.equals( "ROLLBACK" ) || t.equals( "UNLOCK" ))
			return;
		ErrorReporter.raise( "Macro", "Unrecognized keyword: '{0}'.", new Object[] { t.text } );
	}

	/**
	 * Only for clone, which fills the fields through copyFrom.
	 */
	private DefaultCommand() { super( null ); }

	/**
	 * Nothing runs inside execute.
	 */
	@Override
	public void accept( ElementVisitor sw ) throws Exception
	{
	}

	@Override
	public Object clone()
	{
		DefaultCommand c = new DefaultCommand();
		c.copyFrom( this );
		return c;
	}

	@Override
	protected void copyFrom( AbstractStatement other )
	{
		super.copyFrom( other );
	}
}
