/*
 * MySQL dialect that reports its driver class name as the product name and creates copies of
 * itself through createInstance.
 */
package GardeZa;

class CloudSqlDriver extends MySqlDialect {
	public static final String DRIVER_CLASS = "com.google.cloud.sql.Driver";

	public CloudSqlDriver() {
	}

	@Override
	public String getProductName() {
		return DRIVER_CLASS;
	}

	@Override
	protected DatabaseDialect createInstance() {
		return new CloudSqlDriver();
	}
}
