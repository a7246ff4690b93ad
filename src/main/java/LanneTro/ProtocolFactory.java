/*
 * Opens a sink for a protocol name, picking MySqlServer for MYSQL or TdsDaemon for TDS. Each is
 * built with the listener and given a new RemotingDataSourceFactory.
 */
package LanneTro;

class ProtocolFactory extends CryptoException4
{
	public static String MYSQL_PROTOCOL = "MYSQL";
	public static String TDS_PROTOCOL = "TDS";

	@Override
	public XmlWriterSink openConnection(String address, String protocol, LogListener2 listener)
			throws FunctionException
	{
		XmlWriterSink sink;
		// Protocol match ignores case; each sink is initialised with the address here.
		if (protocol.equalsIgnoreCase(MYSQL_PROTOCOL)) {
			sink = new MySqlServer(listener);
			sink.registerDriver(address, new RemotingDataSourceFactory());
		} else if (protocol.equalsIgnoreCase(TDS_PROTOCOL)) {
			sink = new TdsDaemon(listener);
			sink.registerDriver(address, new RemotingDataSourceFactory());
		} else {
			// Any other name, such as FOO, raises an error naming FOO and FOO Remoting JDBC. A
			// null protocol throws NullPointerException before reaching this point.
			throw RemotingMessages.createError("", RemotingMessages.format("The {0} protocol is not supported in this version of {1}.", new Object[] { protocol, protocol + " Remoting JDBC" }), new Object[0]);
		}
		return sink;
	}
}
