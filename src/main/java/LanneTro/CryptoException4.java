package LanneTro;

/**
 * Makes the session of a remoting protocol: given the address and the protocol name, it returns
 * the sink the daemon writes through.
 */
abstract class CryptoException4
{
	public abstract XmlWriterSink openConnection(String address, String protocol, LogListener2 listener)
			throws FunctionException;

	public XmlWriterSink createSession(String address, String protocol, LogListener2 listener) throws FunctionException { return openConnection(address, protocol, listener); }
}
