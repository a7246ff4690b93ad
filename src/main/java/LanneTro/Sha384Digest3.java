/*
 * Mac subclass that passes the name SHA384 and an optional state to its base.
 */
package LanneTro;

public class Sha384Digest3 extends Mac
{
	public Sha384Digest3() throws QueryException { this(null); }

	public Sha384Digest3(byte[] state) throws QueryException
	{
		super("SHA384", state);
	}
}
