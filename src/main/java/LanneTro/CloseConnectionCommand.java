/*
 * Reads the required connectionid parameter and has StreamListener close the cached connections
 * for that id; the name string carries descriptive metadata.
 */
package LanneTro;

public class CloseConnectionCommand implements ProcedureCall
{

	@Override
	public String getName()
	{
		return "<rsb:info desc='Close the alive http connections.'><input name='connectionid' desc='The connection id.' required='true' /></rsb:info>";
	}

	@Override
	public void handle(TokenStore params) throws FunctionException
	{
		String connId = params.getStringValue("connectionid");
		StreamListener.closeCachedConnections(connId);
	}

}
