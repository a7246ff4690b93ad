package GardeZa;

/**
 * The PostgreSQL dialect under the name of the Amazon Redshift JDBC driver.
 */
class RedshiftDialect extends HsqlDialect
{
	public static final String DRIVER_CLASS_NAME = "com.amazon.redshift.jdbc.Driver";

	@Override
	public String getProductName()
	{
		return DRIVER_CLASS_NAME;
	}

	@Override
	protected DatabaseDialect createInstance()
	{
		return new RedshiftDialect();
	}
}
