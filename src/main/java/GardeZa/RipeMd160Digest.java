package GardeZa;

/**
 * HMAC base keyed with RIPEMD160; a null key is passed on to the base.
 */
public class RipeMd160Digest extends Hmac {
	public RipeMd160Digest() throws CryptoException {
		this(null);
	}
	
	public RipeMd160Digest(byte[] key) throws CryptoException {
		super("RIPEMD160", key);
	}

	/** The hash comes from Bouncy Castle, as the JDK has no RIPEMD160. */
	@Override
	protected HashAlgorithm createDigest(String algorithmName) throws CryptoException {
		return new Ripemd160Hash();
	}
}
