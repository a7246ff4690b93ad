/*
 * Builds a key from a length-prefixed password and salt read from two packet buffers. Any read
 * failure becomes DriverException 280; otherwise initKey receives both.
 */
package LanneTro;

class PasswordCipherKey extends EdDsaKey2 {

	public PasswordCipherKey(PacketBuffer saltBuffer, PacketBuffer passwordBuffer, int keySize, String algorithm) {
		byte[] rawKey = null;
		byte[] salt = null;
		try {
			rawKey = passwordBuffer.readLengthPrefixedBytes();
			salt = saltBuffer.readLengthPrefixedBytes();
		} catch (Exception ex) {
			throw new DriverException(280, "Error decoding key: password was incorrect.");
		}
		initKey(keySize, salt, rawKey, "", algorithm);
	}

}
