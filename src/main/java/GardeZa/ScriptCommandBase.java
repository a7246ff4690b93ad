/*
 * Abstract base for commands that run by name for a client, given values.
 */
package GardeZa;

abstract class ScriptCommandBase extends SecurityConfig
{
    public ScriptCommandBase(Object providerLock)
	{
		super(providerLock);
	}


	public abstract void execute(String name, String clientId, String[] values);
}
