/*
 * Looks up fixed sizes for SSH algorithm names: block and key sizes for ciphers and output lengths
 * for MACs. Cipher names must match exactly, MAC names match by prefix, and any unmatched name
 * raises SshException with code 1005.
 */
package LanneTro;

public class CipherAlgorithms {

	/**
	 * A null name throws NullPointerException from equals; the arcfour stream ciphers report 0 and
	 * the two GCM names report 12.
	 */
	public static int blockSize(String algorithm) throws SshException {
		if (algorithm.equals("aes256-cbc") || algorithm.equals("aes256-ctr") || algorithm.equals("aes192-cbc")
				|| algorithm.equals("aes192-ctr") || algorithm.equals("aes128-cbc") || algorithm.equals("aes128-ctr"))
			return 16;
		if (algorithm.equals("3des-cbc") || algorithm.equals("3des-ctr"))
			return 8;
		if (algorithm.equals("cast128-cbc"))
			return 8;
		if (algorithm.equals("blowfish-cbc"))
			return 8;
		if (algorithm.equals("arcfour") || algorithm.equals("arcfour128") || algorithm.equals("arcfour256"))
			return 0;
		if (algorithm.equals("aes128-gcm@openssh.com") || algorithm.equals("aes256-gcm@openssh.com"))
			return 12;
		else
			throw new SshException(1005, "Cipher algorithm \"" + algorithm + "\" not supported.");
	}

	public static int keySize(String algorithm) throws SshException {
		if (algorithm.equals("aes256-cbc") || algorithm.equals("aes256-ctr") || algorithm.equals("aes256-gcm@openssh.com"))
			return 32;
		if (algorithm.equals("aes192-cbc") || algorithm.equals("aes192-ctr"))
			return 24;
		if (algorithm.equals("aes128-cbc") || algorithm.equals("aes128-ctr") || algorithm.equals("aes128-gcm@openssh.com"))
			return 16;
		if (algorithm.equals("3des-cbc") || algorithm.equals("3des-ctr"))
			return 24;
		if (algorithm.equals("cast128-cbc"))
			return 16;
		if (algorithm.equals("blowfish-cbc"))
			return 16;
		if (algorithm.equals("arcfour") || algorithm.equals("arcfour128"))
			return 16;
		// arcfour256 is tested on its own because it needs 32 bytes, where arcfour and arcfour128
		// need 16.
		if (algorithm.equals("arcfour256"))
			return 32;
		else
			throw new SshException(1005, "Cipher algorithm \"" + algorithm + "\" not supported.");
	}

	public static int macLength(String algorithm, boolean etm) throws SshException {
		if (algorithm.startsWith("hmac-sha1"))
			return etm ? 16 : 20;
		if (algorithm.startsWith("hmac-md5"))
			return 16;
		if (algorithm.startsWith("hmac-sha2-256"))
			return 32;
		if (algorithm.startsWith("hmac-sha2-512"))
			return 64;
		if (algorithm.startsWith("hmac-ripemd160"))
			return 20;
		else
			throw new SshException(1005, "HMAC algorithm \"" + algorithm + "\" not supported.");
	}
}
