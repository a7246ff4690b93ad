/*
 * SHA512Digest subclass whose constructor sets w to 256 and calls a(), ignoring any exception. a()
 * runs the base a() and then overwrites the eight entries of b with fixed values. clone builds a
 * fresh instance and passes it to a(digest).
 */
package LanneTro;

public class Sha512Digest extends SHA512Digest
{

	public Sha512Digest()
	{
		this.w = 256;
		try {
			this.a();
		} catch (Exception exception) {}
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		Sha512Digest digest = new Sha512Digest();
		this.a(digest);
		return digest;
	}

	@Override
	public void a() throws QueryException
	{
		super.a();

		// initial hash values
		this.b[0] = 2463787394917988140L;
		this.b[1] = -6965556091613846334L;
		this.b[2] = 2563595384472711505L;
		this.b[3] = -7622211418569250115L;
		this.b[4] = -7626776825740460061L;
		this.b[5] = -4729309413028513390L;
		this.b[6] = 3098927326965381290L;
		this.b[7] = 1060366662362279074L;
	}

}
