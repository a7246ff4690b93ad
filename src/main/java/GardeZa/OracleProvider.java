/*
 * Oracle dialect: uses OracleSyntax and Oracle identifier quoting, and reports the name "Oracle".
 */
package GardeZa;

/**
 * Oracle database dialect.
 */
class OracleProvider extends DialectFactory
{
	/**
	 * Initializes a new instance.
	 */
	public OracleProvider()
	{
		super(new OracleSyntax());
		handler.setDatabaseType(IdentifierQuoting.ORACLE.clone());
	}

	@Override
	public String getDialectName()
	{
		return ("Oracle");
	}

	@Override
	public DialectFactory clone()
	{
		// Builds a new instance through the constructor, so no field changed on this instance is
		// carried over.
		return (new OracleProvider());
	}
}
