package GardeZa;

/**
 * The Oracle dialect under the name of the older Oracle JDBC driver class.
 */
class OracleDriverDialect extends PlainAdapter
{
	public static final String DRIVER_CLASS_NAME = "oracle.jdbc.driver.OracleDriver";

	public OracleDriverDialect()
	{
		super(DRIVER_CLASS_NAME);
	}

	@Override
	protected DatabaseDialect createInstance()
	{
		return new OracleDriverDialect();
	}
}
