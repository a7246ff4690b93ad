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
	public String getSmallIntType()
	{
		return "SMALLINT";
	}

	@Override
	public String getBitType()
	{
		return "BIT";
	}

	@Override
	public String getIntegerType()
	{
		return "INTEGER";
	}

	@Override
	public String getBigIntType()
	{
		return "BIGINT";
	}

	@Override
	public String getDoubleType()
	{
		return "DOUBLE";
	}

	@Override
	protected int getMaxPrecision()
	{
		return 31;
	}

	@Override
	public String getTimeType()
	{
		return "TIME";
	}

	@Override
	public String getDateType()
	{
		return "DATE";
	}

	@Override
	public String getVarcharType()
	{
		return "VARCHAR";
	}

	@Override
	public String getVarcharTypeFor(boolean wideChar, int size)
	{
		return "VARCHAR";
	}

	@Override
	public boolean isAutoIncrement()
	{
		return options.isAutoIncrement();
	}

	@Override
	public boolean isCaseSensitive()
	{
		return options.isCaseSensitive();
	}

	@Override
	public boolean isSearchable()
	{
		return options.isSearchable();
	}

	@Override
	public boolean isUpperCase()
	{
		return options.isUpperCase();
	}

	@Override
	public boolean isLowerCase()
	{
		return options.isLowerCase();
	}

	@Override
	public DbConnection getOptions()
	{
		return options;
	}

	@Override
	public String renameTableSql(String oldName, String newName) throws Exception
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
	protected Dialect2 copy()
	{
		return new SqlTypeDialect(typeName,options);
	}
}
