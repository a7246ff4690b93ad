/*
 * Extends MysqlDialect, reports the MariaDB JDBC driver class, and creates fresh MariaDbDriver
 * instances as dialects.
 */
package LanneTro;

class MariaDbDriver extends MysqlDialect {
	
	public static final String DRIVER_CLASS_NAME3 = "org.mariadb.jdbc.Driver";
	
	@Override
	public String defaultDriverName() {
		return DRIVER_CLASS_NAME3;
	}

	@Override
	protected Dialect2 createDialect() {
		return new MariaDbDriver();
	}

}
