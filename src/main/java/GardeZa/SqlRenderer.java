package GardeZa;

/**
 * Translator that renders statements with the quoting settings it is given, such as those of the
 * connected database.
 */
class SqlRenderer extends SqlTranslator
{
	private IdentifierQuoting identifierFormat;

	public void setIdentifierFormat(IdentifierQuoting identifierFormat)
	{
		this.identifierFormat = identifierFormat;
	}

	/**
	 * Returns a copy of the given quoting settings, so the caller may change its own copy; with
	 * none given, the base translator's settings.
	 */
	@Override
	public IdentifierQuoting createContext()
	{
		if (identifierFormat == null)
			return super.createContext();
		return identifierFormat.clone();
	}
}
