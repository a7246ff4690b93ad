package LanneTro;

/**
 * EdDSA (Ed25519 and Ed448) for the EC engine: hands on to EdDsa and reports its failures as
 * CryptoException2. Public keys come first, private keys second, as in EdDsa.
 */
class EdDsaHelper {

	private static CryptoException2 failure(ProcessingException e) {
		return new CryptoException2(e.getMessage());
	}

	public static byte[] derivePublicKey(byte[] privateKey) throws CryptoException2 {
		try { return EdDsa.derivePublicKeyAuto(privateKey); } catch (ProcessingException e) { throw failure(e); }
	}

	public static void generateKeyPair25519(byte[] publicKey, byte[] privateKey) throws CryptoException2 {
		try { EdDsa.generateKeyPair(publicKey, privateKey); } catch (ProcessingException e) { throw failure(e); }
	}

	public static void generateKeyPair448(byte[] publicKey, byte[] privateKey) throws CryptoException2 {
		try { EdDsa.generateKeyPair448(publicKey, privateKey); } catch (ProcessingException e) { throw failure(e); }
	}

	public static boolean validateKeyPair(byte[] publicKey, byte[] privateKey, boolean checkDerivation) throws CryptoException2 {
		try { return EdDsa.checkKeyPair(publicKey, privateKey, checkDerivation); } catch (ProcessingException e) { throw failure(e); }
	}

	public static void sign25519(byte[] message, int offset, int length, byte[] publicKey, byte[] privateKey, byte[] signature) throws CryptoException2 {
		try { EdDsa.sign(message, offset, length, publicKey, privateKey, signature); } catch (ProcessingException e) { throw failure(e); }
	}

	public static void sign25519WithContext(byte[] message, int offset, int length, byte[] context, byte[] publicKey, byte[] privateKey, byte[] signature) throws CryptoException2 {
		try { EdDsa.signWithContext(message, offset, length, context, publicKey, privateKey, signature); } catch (ProcessingException e) { throw failure(e); }
	}

	public static void sign25519Prehashed(byte[] message, int offset, int length, Boolean prehashed, byte[] context, byte[] publicKey, byte[] privateKey, byte[] signature) throws CryptoException2 {
		try { EdDsa.sign(message, offset, length, prehashed, context, publicKey, privateKey, signature); } catch (ProcessingException e) { throw failure(e); }
	}

	public static void sign448(byte[] message, int offset, int length, byte[] context, byte[] publicKey, byte[] privateKey, byte[] signature) throws CryptoException2 {
		try { EdDsa.sign448(message, offset, length, context, publicKey, privateKey, signature); } catch (ProcessingException e) { throw failure(e); }
	}

	public static void sign448Prehashed(byte[] message, int offset, int length, Boolean prehashed, byte[] context, byte[] publicKey, byte[] privateKey, byte[] signature) throws CryptoException2 {
		try { EdDsa.sign448WithFlag(message, offset, length, prehashed, context, publicKey, privateKey, signature); } catch (ProcessingException e) { throw failure(e); }
	}

	public static boolean verify25519(byte[] message, int offset, int length, byte[] publicKey, byte[] signature) throws CryptoException2 {
		try { return EdDsa.verify(message, offset, length, publicKey, signature); } catch (ProcessingException e) { throw failure(e); }
	}

	public static boolean verify25519WithContext(byte[] message, int offset, int length, byte[] context, byte[] publicKey, byte[] signature) throws CryptoException2 {
		try { return EdDsa.verifyWithContext(message, offset, length, context, publicKey, signature); } catch (ProcessingException e) { throw failure(e); }
	}

	public static boolean verify25519Prehashed(byte[] message, int offset, int length, Boolean prehashed, byte[] context, byte[] publicKey, byte[] signature) throws CryptoException2 {
		try { return EdDsa.verifyWithFlag(message, offset, length, prehashed, context, publicKey, signature); } catch (ProcessingException e) { throw failure(e); }
	}

	public static boolean verify448(byte[] message, int offset, int length, byte[] context, byte[] publicKey, byte[] signature) throws CryptoException2 {
		try { return EdDsa.verify448(message, offset, length, context, publicKey, signature); } catch (ProcessingException e) { throw failure(e); }
	}

	public static boolean verify448Prehashed(byte[] message, int offset, int length, Boolean prehashed, byte[] context, byte[] publicKey, byte[] signature) throws CryptoException2 {
		try { return EdDsa.verify448WithFlag(message, offset, length, prehashed, context, publicKey, signature); } catch (ProcessingException e) { throw failure(e); }
	}
}
