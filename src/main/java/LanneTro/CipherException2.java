/*
 * Checked exception with an optional message and no extra state.
 */
package LanneTro;

public class CipherException2 extends Exception
{

	public CipherException2()
		{ super(); }

	public CipherException2( String message )
		{ super( message ); }


} // CipherException2
