package GardeZa;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * SQL dialect for Microsoft SQL Server: names in square brackets, booleans stored as integers,
 * and datetime values kept within the range SQL Server accepts.
 */
class QuotedNameAdapter extends DatabaseDialect
{
	private static final SqlTranslator typeSystem = new SqlServerDialect2();

	public static final Timestamp MAX_DATETIME = Timestamp.valueOf("9999-12-31 23:59:59");
	public static final Timestamp MIN_DATETIME = Timestamp.valueOf("1753-01-01 00:00:00");

	public static final String DRIVER_CLASS = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

	/**
	 * Generates the text of a statement with the given name settings and dialect helper.
	 */
	public static String render(ParsedStatement statement, IdentifierQuoting nameSettings, SqlTranslator helper)
	throws Exception
	{
		DialectFactory generator = DialectFactory.forTranslator(helper);
		generator.setNameSettings(nameSettings);
		return generator.generate(statement.getBuffer());
	}

	@Override
	public SqlTranslator getHelper()
	{
		return typeSystem;
	}

	@Override
	public String getDefaultType()
	{
		return "date";
	}

	@Override
	public String getTypeName()
	{
		return "datetime";
	}

	@Override
	public String getDriverVersion()
	{
		return "float";
	}

	@Override
	public String getIdentifierQuote()
	{
		return "bigint";
	}

	@Override
	protected int getMaxPrecision()
	{
		return 38;
	}

	@Override
	public String getVarcharType()
	{
		return "time";
	}

	@Override
	public String getDatabaseTypeName()
	{
		return "int";
	}

	@Override
	public String getUrlPrefix()
	{
		return "tinyint";
	}

	@Override
	public String getSchemaSeparator()
	{
		return "bit";
	}

	@Override
	public String getTextType()
	{
		return "nvarchar(max)";
	}

	@Override
	public String getTypeWithLength(boolean supportsMax, int len)
	{
		if (len > 4000)
		{
			return "nvarchar(max)";
		}
		return "nvarchar(" + len + ")";
	}

	@Override
	public String getAutoIncrementClause()
	{
		return " INT IDENTITY(1,1) Primary Key ";
	}

	@Override
	public String getProductName()
	{
		return DRIVER_CLASS;
	}

	@Override
	public boolean supportsSequences()
	{
		return false;
	}

	@Override
	public boolean supportsLimitOffset()
	{
		return false;
	}

	@Override
	public boolean supportsMerge()
	{
		return true;
	}

	@Override
	public String getQuoteFormat()
	{
		return "[%s]";
	}

	@Override
	protected DatabaseDialect createInstance()
	{
		return new QuotedNameAdapter();
	}

	@Override
	public int mapType(int type)
	{
		return type == Types.BOOLEAN ? Types.INTEGER : type;
	}

	/**
	 * Booleans become 1 and 0. A date outside the datetime range is an error, or null once the
	 * dialect has been initialized to replace invalid dates.
	 */
	@Override
	public Object adaptValue(Object javaValue, int expectedType) throws SQLException
	{
		switch (expectedType)
		{
			case Types.BOOLEAN:
				if (javaValue instanceof Boolean)
				{
					return ((Boolean) javaValue).booleanValue() ? 1 : 0;
				}
				break;
			case Types.DATE:
			case Types.TIMESTAMP:
				if (javaValue instanceof Timestamp)
				{
					Timestamp value = (Timestamp) javaValue;
					if (value.after(MAX_DATETIME) || value.before(MIN_DATETIME))
					{
						if (isInitialized())
						{
							return null;
						}
						throw new GeneralSqlException(MessageCatalog.format("Value [{0}] does not fall within the expected range,", value.toString()));
					}
				}
				break;
		}
		return javaValue;
	}

	@Override
	public String buildQualifiedName(String oldName, String newName)
	{
		return "sp_rename " + oldName + "," + newName;
	}
}
