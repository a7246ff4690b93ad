package LanneTro;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * The dialect of the JDBC-ODBC bridge (Access): bracketed names, written as the SQL Server
 * dialect writes its queries.
 */
class ViewTable extends Dialect2
{
	public static final String DRIVER_CLASS_NAME = "sun.jdbc.odbc.JdbcOdbcDriver";

	@Override
	public String defaultDriverName()
	{
		return DRIVER_CLASS_NAME;
	}

	@Override
	public String getBigIntTypeName()
	{
		return "DOUBLE";
	}

	@Override
	public String getDateTypeName()
	{
		return "DATE";
	}

	@Override
	public String getTimeTypeName()
	{
		return "DATETIME";
	}

	@Override
	public String getDateTimeTypeName()
	{
		return "DATETIME";
	}

	@Override
	public String getDecimalTypeName(int precision, int scale)
	{
		return "CURRENCY";
	}

	@Override
	protected int getMaxPrecision()
	{
		return 31;
	}

	@Override
	public String getFloatTypeName()
	{
		return "DOUBLE";
	}

	@Override
	public String getIntTypeName()
	{
		return "LONG";
	}

	@Override
	public String getTinyIntTypeName()
	{
		return "LONG";
	}

	@Override
	public String getBitTypeName()
	{
		return "BIT";
	}

	@Override
	public String getNVarcharMaxTypeName()
	{
		return "LONGTEXT";
	}

	// Only variable-length text over 255 characters becomes LONGTEXT.
	@Override
	public String getVarcharTypeName(boolean fixed, int length)
	{
		if (!fixed && length > 255)
		{
			return "LONGTEXT";
		}
		return "VARCHAR(" + length + ")";
	}

	@Override
	public String quoteFormat()
	{
		return "[%s]";
	}

	@Override
	protected Dialect2 createDialect()
	{
		return new ViewTable();
	}

	/**
	 * Timestamps before the year 1753 are out of range: they become null when invalid dates are
	 * replaced with null, else they raise an error.
	 */
	@Override
	public Object convertValue(Object value, int type) throws SQLException
	{
		if (value instanceof Timestamp)
		{
			Calendar cal = Calendar.getInstance();
			cal.clear();
			cal.setTimeInMillis(((Timestamp) value).getTime());
			if (cal.get(Calendar.YEAR) < 1753)
			{
				if (isSomething())
				{
					return null;
				}
				throw new DataException(Messages2.format("Value [{0}] does not fall within the expected range,", new Object[] { value.toString() }));
			}
		}
		return value;
	}

	@Override
	public boolean supportsSequences()
	{
		return false;
	}

	@Override
	public boolean supportsIdentity()
	{
		return false;
	}

	@Override
	public boolean supportsMerge()
	{
		return false;
	}

	@Override
	public boolean supportsLimit()
	{
		return true;
	}

	@Override
	public String renameTable(String name, String newName) throws Exception
	{
		throw ErrorCodes2.createException(404);
	}

	@Override
	public String buildQuery(SqlStatement statement) throws Exception
	{
		return LegacyDialect.buildSelectSql(statement, getOptions(), getCatalog());
	}
}
