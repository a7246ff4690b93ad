package GardeZa;

/**
 * Translator hooks of the Oracle dialect: Oracle statements keep the base translator's
 * formatting; only the quoting context is Oracle's own.
 */
class OracleSyntax extends SqlTranslator
{
	/**
	 * Returns a copy of the Oracle quoting settings, so the caller may change its own copy.
	 */
	@Override
	public IdentifierQuoting createContext()
	{
		return IdentifierQuoting.ORACLE.clone();
	}
}
