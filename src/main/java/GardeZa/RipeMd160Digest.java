package GardeZa;

/**
 * HMAC base keyed with RIPEMD160; a null key is passed on to the base.
 */
public class RipeMd160Digest extends HmacBase2 {
	public RipeMd160Digest() throws CryptoException3 {
		this(null);
	}
	
	public RipeMd160Digest(byte[] key) throws CryptoException3 {
		super("RIPEMD160", key);
	}
}
