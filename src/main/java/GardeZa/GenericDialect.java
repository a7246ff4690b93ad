package GardeZa;

/**
 * Dialect for a database of no known kind: the SQLite forms, with names in double quotes and
 * varchar columns of the given length.
 */
class GenericDialect extends SqliteDialect
{
	@Override
	public String getProductName()
	{
		return "";
	}

	@Override
	public String getTypeWithLength(boolean unicode, int length)
	{
		return "varchar(" + length + ")";
	}

	@Override
	public String getQuoteFormat()
	{
		return "\"%s\"";
	}

	@Override
	public String buildQualifiedName(String oldName, String newName) throws Exception
	{
		return "ALTER TABLE " + oldName + " RENAME TO " + newName;
	}

	@Override
	protected DatabaseDialect createInstance()
	{
		return new GenericDialect();
	}
}
