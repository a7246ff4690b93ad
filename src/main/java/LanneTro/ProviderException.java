/*
 * Checked exception that carries only a message, with no cause or code.
 */
package LanneTro;

class ProviderException extends Exception
{
	public ProviderException(String message)
	{
		super(message);
	}
}
