/*
 * Derives a key of the given size from a password and a salt, and reports any failure to read
 * either one as an incorrect password.
 */
package LanneTro;

class PasswordKeyedStream extends PasswordDerivedKey
{
	public PasswordKeyedStream(ByteWriter2 password, ByteWriter2 key_salt, int size, String s)
	{
		byte[] salt = null;
		byte[] pwb = null;
		try
		{
			salt = key_salt.toByteArray();
			pwb = password.toByteArray();
		}
		catch (Exception ex)
		{
			throw new SshException(280, "Error decoding key: password was incorrect.");
		}

		deriveKey(size, pwb, salt, "", s);
	}
}
