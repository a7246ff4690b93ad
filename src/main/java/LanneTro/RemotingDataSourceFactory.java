/*
 * Creates a data source by checking that driver and connection string are non-empty. It copies
 * each pair parsed from the connection string onto a new managed connection as a property, opens
 * it, and wraps it together with the driver and string.
 */
package LanneTro;

public class RemotingDataSourceFactory implements DataSourceFactory {

	@Override
	public StorageDriver createDataSource(String driver, String connectionString, String log) throws Exception {

		if (StringUtil.isEmpty(driver)) {
			throw new FunctionException("MySqlRemotingDSFactory", "The driver can't be empty.");
		}

		if (StringUtil.isEmpty(connectionString)) {
			throw new FunctionException("MySqlRemotingDSFactory", "The connection string can't be empty.");
		}

		// Failures in parsing, opening or wrapping are rethrown as a FunctionException carrying
		// the cause's message; the empty-argument errors above are thrown directly.
		try {
			ConnectionStringParser parser = new ConnectionStringParser(connectionString);
			RedisConnection2 connection = new ManagedResource("MySql Remoting JDBC");
			Triple2 pair;
			while ((pair = parser.nextPair()) != null) {
				connection.setProperty(pair.second, pair.third);
			}
			connection.open();
			return new ConnectionDelegate(connection, driver, connectionString);
		} catch (Exception e) {
			throw new FunctionException("MySqlRemotingDSFactory", ServiceException.messageOf(e));
		}

	}

}
