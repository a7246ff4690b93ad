package LanneTro;

class SqlTypeDialect extends Dialect2
{
	private String typeName;
	private DbConnection options;

	public SqlTypeDialect(String defaultDriverName, DbConnection opt)
	{
		this.typeName = defaultDriverName;
		this.options = opt;
	}

	@Override
	public String defaultDriverName()
	{
		return typeName;
	}

	@Override
	public String getTinyIntTypeName()
	{
		return "SMALLINT";
	}

	@Override
	public String getBitTypeName()
	{
		return "BIT";
	}

	@Override
	public String getIntTypeName()
	{
		return "INTEGER";
	}

	@Override
	public String getBigIntTypeName()
	{
		return "BIGINT";
	}

	@Override
	public String getFloatTypeName()
	{
		return "DOUBLE";
	}

	@Override
	protected int getMaxPrecision()
	{
		return 31;
	}

	@Override
	public String getTimeTypeName()
	{
		return "TIME";
	}

	@Override
	public String getDateTypeName()
	{
		return "DATE";
	}

	@Override
	public String getDateTimeTypeName()
	{
		return "TIMESTAMP";
	}

	@Override
	public String getNVarcharMaxTypeName()
	{
		return "VARCHAR";
	}

	@Override
	public String getVarcharTypeName(boolean wideChar, int size)
	{
		return "VARCHAR";
	}

	@Override
	public boolean supportsIdentity()
	{
		return options.supportsIdentity();
	}

	@Override
	public boolean supportsMerge()
	{
		return options.supportsMerge();
	}

	@Override
	public boolean supportsLimit()
	{
		return options.supportsLimit();
	}

	@Override
	public boolean isUpperCase()
	{
		return options.storesUpperCaseIdentifiers();
	}

	@Override
	public boolean isLowerCase()
	{
		return options.storesLowerCaseIdentifiers();
	}

	@Override
	public DbConnection getOptions()
	{
		return options;
	}

	@Override
	public String renameTable(String oldName, String newName) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		DbConnection opt = getOptions();

		sb.append("ALTER TABLE ");
		sb.append(opt.quote(oldName));
		sb.append(" RENAME TO ");
		sb.append(opt.quote(newName));

		return sb.toString();
	}

	@Override
	protected Dialect2 createDialect()
	{
		return new SqlTypeDialect(typeName,options);
	}
}
