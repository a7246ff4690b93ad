package LanneTro;

public class Sha1Digest4 extends Hmac {
	// initialize a new message Digest using the SHA-1 algorithm

	public Sha1Digest4() throws CryptoException3 {
		// A null init buffer is passed so the digest starts from its standard initial state.
		this((byte[]) null);
	}

	public Sha1Digest4(byte[] initData) throws CryptoException3 {
		super("SHA1", initData);
	}

}
