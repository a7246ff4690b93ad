package GardeZa;

/**
 * Translator hooks of the MySQL dialect: MySQL statements keep the base translator's formatting;
 * only the quoting context is MySQL's own, with names in back quotes.
 */
class MySqlSyntax extends SqlTranslator
{
	/**
	 * Returns a copy of the MySQL quoting settings, so the caller may change its own copy.
	 */
	@Override
	public IdentifierQuoting createContext()
	{
		return IdentifierQuoting.MYSQL.clone();
	}
}
