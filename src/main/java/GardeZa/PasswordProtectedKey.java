package GardeZa;

/** A variant of EdDsaKey that loads a key encrypted with a passphrase.
 * 
 */
class PasswordProtectedKey extends EdDsaKey {
	/** Creates a new PasswordProtectedKey.
	 *
	 * @param keyBytes The buffer containing the (encrypted) key.
	 * @param saltBytes The buffer containing the salt value.
	 * @param password The encryption password.
	 */
	public PasswordProtectedKey(ByteStream keyBytes, ByteStream saltBytes, int cipher, String password) {
		byte[] saltData, keyData;
		try {
			saltData = saltBytes.getBytes();
			keyData = keyBytes.getBytes();
		}
		catch (Exception ex) {
			// Any failure reading either buffer is reported as a wrong password.
			throw new ProtocolException(280, "Error decoding key: password was incorrect.");
		}
		// The empty string is passed in the third position, between the salt and the password.
		initialize(cipher, keyData, saltData, "", password);
	}
}
