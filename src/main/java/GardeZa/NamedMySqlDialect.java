package GardeZa;

/**
 * The MySQL dialect under the class name of another MySQL JDBC driver, given when it is made.
 */
class NamedMySqlDialect extends MySqlDialect
{
	private final String driverClassName;

	public NamedMySqlDialect(String driverClassName)
	{
		this.driverClassName = driverClassName;
	}

	@Override
	public String getProductName()
	{
		return driverClassName;
	}

	@Override
	protected DatabaseDialect createInstance()
	{
		return new NamedMySqlDialect(driverClassName);
	}
}
