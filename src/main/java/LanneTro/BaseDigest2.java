package LanneTro;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keyed hash (HMAC) over the named hash algorithm, handing on to the JDK's HMAC. The key is the
 * byte array of ByteArrayHolder; it is taken when hashing starts.
 */
abstract class BaseDigest2 extends ByteArrayHolder {

	private Mac mac;
	private boolean started = false;

	protected BaseDigest2(String algorithm, byte[] key) throws CryptoException2 {
		try {
			mac = Mac.getInstance("Hmac" + algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException2("Keyed hash algorithm " + algorithm + " is not supported.");
		}
		hashSize = mac.getMacLength() * 8;
		if (key != null)
			setBytes(key);
	}

	public void setKey(byte[] key) throws CryptoException2 {
		setBytes(key);
		started = false;
	}

	@Override
	public void reset() {
		started = false;
		mac.reset();
	}

	private void start() throws CryptoException2 {
		// An empty key pads to the same all-zero block as a single zero byte.
		byte[] key = buffer.length == 0 ? new byte[1] : buffer;
		try {
			mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
		} catch (InvalidKeyException e) {
			throw new CryptoException2(e.getMessage());
		}
		started = true;
	}

	@Override
	protected void updateDigest(byte[] input, int offset, int length) throws CryptoException2 {
		if (!started)
			start();
		mac.update(input, offset, length);
	}

	@Override
	protected byte[] finishDigest() throws CryptoException2 {
		if (!started)
			start();
		started = false;
		return mac.doFinal();
	}
}
