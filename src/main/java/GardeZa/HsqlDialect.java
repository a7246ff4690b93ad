package GardeZa;

/**
 * SQL dialect for PostgreSQL: identifiers are stored in lower case.
 */
class HsqlDialect extends DatabaseDialect
{
	public static final String DRIVER_CLASS_NAME = "org.postgresql.Driver";

	@Override
	public String getProductName()
	{
		return DRIVER_CLASS_NAME;
	}

	@Override
	public String getAutoIncrementClause()
	{
		return " SERIAL PRIMARY KEY ";
	}

	@Override
	public String getUrlPrefix()
	{
		return "smallint";
	}

	@Override
	public String getSchemaSeparator()
	{
		return "boolean";
	}

	@Override
	public String getDatabaseTypeName()
	{
		return "integer";
	}

	@Override
	public String getIdentifierQuote()
	{
		return "bigint";
	}

	@Override
	public String getDriverVersion()
	{
		return "double precision";
	}

	@Override
	protected int getMaxPrecision()
	{
		return 1000;
	}

	@Override
	public String getTypeName()
	{
		return "timestamp";
	}

	@Override
	public String getDefaultType()
	{
		return "date";
	}

	@Override
	public String getVarcharType()
	{
		return "time";
	}

	@Override
	public String getTextType()
	{
		return "text";
	}

	@Override
	public String getTypeWithLength(boolean is64bit, int len)
	{
		return "varchar(" + len + ")";
	}

	@Override
	public boolean supportsSequences()
	{
		return true;
	}

	@Override
	public boolean supportsLimitOffset()
	{
		return true;
	}

	@Override
	public boolean supportsMerge()
	{
		return false;
	}

	@Override
	public boolean usesLowerCaseIdentifiers()
	{
		return true;
	}

	@Override
	public String buildQualifiedName(String name, String newName) throws Exception
	{
		return "ALTER TABLE " + name + " RENAME TO " + newName;
	}

	@Override
	protected DatabaseDialect createInstance()
	{
		return new HsqlDialect();
	}
}
