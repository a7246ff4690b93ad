package LanneTro;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts the content of a JWE with its content encryption key (CEK), by the "enc"
 * of the header: AES-GCM, or AES-CBC with an HMAC-SHA2 tag. The encoded protected header is the
 * additional authenticated data, and "zip":"DEF" deflates the plain text before encryption.
 */
class ContentCipher {

	/**
	 * Encrypts the payload with the CEK; the IV, cipher text and tag go into the container.
	 */
	public void process(byte[] cek, byte[] payload, JweContainer container) {
		checkKey(cek, container);
		byte[] data = payload;
		String zip = container.header.getZip();
		if (zip.length() > 0)
			data = compress(zip, payload);

		byte[] aad = additionalData(container);
		try {
			if (container.header.isGcmEnc()) {
				// AES-GCM takes a fresh random 12-byte IV on every call and a 128-bit tag.
				byte[] iv = CryptoUtils.generateRandomBytes(12);
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cek, "AES"), new GCMParameterSpec(128, iv));
				cipher.updateAAD(aad);
				byte[] out = cipher.doFinal(data);
				int textLength = out.length - 16;
				container.iv.setBytes(iv);
				container.ciphertext.setBytes(out, textLength);
				byte[] tag = new byte[16];
				System.arraycopy(out, textLength, tag, 0, 16);
				container.authTag.setBytes(tag);
			} else if (container.header.isCbcEnc()) {
				// AES-CBC takes a 16-byte IV, one AES block.
				byte[] iv = CryptoUtils.generateRandomBytes(16);
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secondHalf(cek), "AES"), new IvParameterSpec(iv));
				byte[] cipherText = cipher.doFinal(data);
				container.iv.setBytes(iv);
				container.ciphertext.setBytes(cipherText);
				container.authTag.setBytes(computeAuthTag(cek, aad, iv, cipherText));
			} else
				throw new ConfigException(103, "Unsupported encryption algorithm.");
		} catch (GeneralSecurityException e) {
			throw new ConfigException(e, 114, "Error encrypting: " + ConfigException.describe(e));
		}
	}

	/**
	 * Decrypts the cipher text of the container with the CEK and returns the plain text.
	 */
	public byte[] process(byte[] cek, JweContainer container) {
		if (container.header.isDirect() && container.encryptedKey.length() > 0)
			throw new ConfigException(101, "Error validating JWE parameters. The encrypted key should not be present when using direct encryption.");
		if (container.iv.length() <= 0)
			throw new ConfigException(101, "Error validating JWE parameters. The IV is not present.");
		if (container.ciphertext.length() <= 0)
			throw new ConfigException(101, "Error validating JWE parameters. The cipher text is not present.");
		if (container.authTag.length() <= 0)
			throw new ConfigException(101, "Error validating JWE parameters. The authentication tag is not present.");
		checkKey(cek, container);

		byte[] aad = additionalData(container);
		byte[] iv = container.iv.getBytes();
		byte[] cipherText = container.ciphertext.getBytes();
		byte[] tag = container.authTag.getBytes();
		byte[] data;
		if (container.header.isGcmEnc()) {
			try {
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cek, "AES"), new GCMParameterSpec(tag.length * 8, iv));
				cipher.updateAAD(aad);
				cipher.update(cipherText);
				data = cipher.doFinal(tag);
			} catch (GeneralSecurityException e) {
				throw new ConfigException(115, "Error decrypting: " + ConfigException.describe(e));
			}
		} else if (container.header.isCbcEnc()) {
			// The tag is checked before the padding, over every byte, so a bad tag and a bad
			// padding give the same error.
			byte[] expected = computeAuthTag(cek, aad, iv, cipherText);
			if (!MessageDigest.isEqual(expected, tag))
				throw new ConfigException(115, "Error decrypting: Invalid cipher or tag.");
			try {
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secondHalf(cek), "AES"), new IvParameterSpec(iv));
				data = cipher.doFinal(cipherText);
			} catch (GeneralSecurityException e) {
				throw new ConfigException(115, "Error decrypting: Invalid cipher or tag.");
			}
		} else
			throw new ConfigException(103, "Unsupported decryption algorithm.");

		String zip = container.header.getZip();
		if (zip.length() > 0)
			data = decompress(zip, data);
		return data;
	}

	/**
	 * The CEK length must equal the key length of the content encryption algorithm, for example
	 * 32 bytes for A128CBC-HS256 (MAC key and AES key).
	 */
	private static void checkKey(byte[] cek, JweContainer container) {
		if (cek == null || cek.length != container.header.getKeyLength())
			throw new ConfigException(101, "Invalid Content Encryption Key (CEK). The size of the key is incorrect or missing.");
	}

	/** The additional authenticated data: the ASCII text of the encoded protected header. */
	private static byte[] additionalData(JweContainer container) {
		TextBuilder encoded = new TextBuilder();
		container.header.encodeTo(encoded);
		return encoded.getBytes();
	}

	/**
	 * The tag of AES-CBC with HMAC-SHA2: the HMAC, keyed with the first half of the CEK, of the
	 * AAD, the IV, the cipher text and the AAD length in bits as a 64-bit big-endian value,
	 * truncated to half the CEK length.
	 */
	private static byte[] computeAuthTag(byte[] cek, byte[] aad, byte[] iv, byte[] cipherText) {
		int tagLength = cek.length / 2;
		String macName = tagLength == 16 ? "HmacSHA256" : (tagLength == 24 ? "HmacSHA384" : "HmacSHA512");
		byte[] aadLength = new byte[8];
		long bits = (long) aad.length * 8;
		for (int i = 7; i >= 0; --i) {
			aadLength[i] = (byte) (bits & 0xff);
			bits >>>= 8;
		}
		try {
			Mac mac = Mac.getInstance(macName);
			mac.init(new SecretKeySpec(firstHalf(cek), macName));
			mac.update(aad);
			mac.update(iv);
			mac.update(cipherText);
			byte[] full = mac.doFinal(aadLength);
			byte[] tag = new byte[tagLength];
			System.arraycopy(full, 0, tag, 0, tagLength);
			return tag;
		} catch (GeneralSecurityException e) {
			throw new ConfigException(e, 114, "Error computing the authentication tag: " + ConfigException.describe(e));
		}
	}

	private static byte[] firstHalf(byte[] x) {
		byte[] result = new byte[x.length / 2];
		System.arraycopy(x, 0, result, 0, result.length);
		return result;
	}

	private static byte[] secondHalf(byte[] x) {
		byte[] result = new byte[x.length / 2];
		System.arraycopy(x, x.length / 2, result, 0, result.length);
		return result;
	}

	/** "DEF" is raw DEFLATE, without the zlib header and checksum. */
	private static byte[] compress(String zip, byte[] data) {
		if (!zip.equals("DEF"))
			throw new ConfigException(102, "Unsupported compression algorithm.");
		Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (!deflater.finished()) {
			int n = deflater.deflate(buffer);
			out.write(buffer, 0, n);
		}
		deflater.end();
		return out.toByteArray();
	}

	private static byte[] decompress(String zip, byte[] data) {
		if (!zip.equals("DEF"))
			throw new ConfigException(102, "Unsupported compression algorithm.");
		Inflater inflater = new Inflater(true);
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buffer);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					break;
				out.write(buffer, 0, n);
			}
		} catch (DataFormatException e) {
			throw new ConfigException(102, "Cannot decompress plain text: " + e.getMessage());
		} finally {
			inflater.end();
		}
		return out.toByteArray();
	}
}
