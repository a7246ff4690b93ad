package LanneTro;

/**
 * Labels and helpers of the TLS handshake (RFC 5246, RFC 8446).
 */
public class TlsUtils
{
	// SSL 3.0 Finished sender codes "CLNT" and "SRVR"
	public static final byte[] clientLabel = {0x43, 0x4C, 0x4E, 0x54};
	public static final byte[] serverLabel = {0x53, 0x52, 0x56, 0x52};

	// TLS 1.0-1.2 Finished PRF labels
	public static final byte[] clientFinished = ByteUtils.getBytes("client finished");
	public static final byte[] serverFinished = ByteUtils.getBytes("server finished");

	// TLS 1.3 CertificateVerify context strings (RFC 8446 4.4.3)
	public static final byte[] clientCertificateVerifyContext = ByteUtils.getBytes("TLS 1.3, client CertificateVerify");
	public static final byte[] serverCertificateVerifyContext = ByteUtils.getBytes("TLS 1.3, server CertificateVerify");

	public static byte[] concat(byte[] a, byte[] b)
	{
		byte[] ret = new byte[a.length + b.length];
		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	public static byte[] concat(byte[] a, byte[] b, byte[] c)
	{
		return concat(concat(a, b), c);
	}

	public static byte[] append(byte[] a, byte[] b) { return concat(a, b); }

	/**
	 * The name of the hash of a TLS signature scheme (RFC 8446 4.2.3): for the schemes 0x0201 to
	 * 0x0603 the high byte names the hash, and the RSA-PSS schemes 0x0804 to 0x080b use SHA-256,
	 * SHA-384 and SHA-512 in turn.
	 */
	public static String signatureSchemeHash(int scheme) throws ProcessingException
	{
		switch (scheme)
		{
			case 0x0804:
			case 0x0809:
				return "sha256";
			case 0x0805:
			case 0x080a:
				return "sha384";
			case 0x0806:
			case 0x080b:
				return "sha512";
		}
		switch ((scheme >> 8) & 0xff)
		{
			case 1: return "md5";
			case 2: return "sha1";
			case 3: return "sha224";
			case 4: return "sha256";
			case 5: return "sha384";
			case 6: return "sha512";
		}
		throw new ProcessingException("Unsupported signature scheme " + scheme + ".");
	}

	/**
	 * The key size in bits of a named group (RFC 8446 4.2.7); 0 for a group this code does not
	 * know, which leaves the caller's default group in place.
	 */
	public static int namedGroupKeyBits(int group)
	{
		switch (group)
		{
			case 23: return 256;   // secp256r1
			case 24: return 384;   // secp384r1
			case 25: return 521;   // secp521r1
			case 29: return 255;   // x25519
			case 30: return 448;   // x448
			case 256: return 2048; // ffdhe2048
			case 257: return 3072; // ffdhe3072
			case 258: return 4096; // ffdhe4096
			case 259: return 6144; // ffdhe6144
			case 260: return 8192; // ffdhe8192
		}
		return 0;
	}
}
