package LanneTro;

/**
 * MD5 in the Digest3 family, computed by the JDK's message digest (Md5Digest holds MD4).
 */
public class Md5Digest6 extends SHA512Digest
{
	public Md5Digest6()
	{
		super("MD5", 128);
	}
}
