/*
 * Models a tag-3 packet carrying a version, a symmetric algorithm id, an S2K specifier and
 * optional session-key bytes. Each getter calls parse() before returning its field, and
 * setAlgorithm calls beginWrite() only when the value changes; encodeBody and parseBody write and
 * read the fields in the same order.
 */
package LanneTro;

public class SymmetricKeyEncryptedPacket extends PgpPacket {
	private int version;
	private byte algorithm;
	private S2kSpecifier s2k = new S2kSpecifier();
	private TextBuffer3 encryptedSessionKeyBuffer = new TextBuffer3();

	public SymmetricKeyEncryptedPacket() {
		setTag(3);
		version = 4;
		algorithm = 3;
	}

	public int getVersion() {
		parse();
		return version;
	}

	public byte getAlgorithm() {
		parse();
		return algorithm;
	}

	public void setAlgorithm(byte algorithm) {
		if (this.algorithm != algorithm) {
			this.algorithm = algorithm;
			beginWrite();
		}
	}

	public S2kSpecifier getS2k() {
		parse();
		return s2k;
	}

	public byte[] getEncryptedSessionKey() {
		parse();
		return encryptedSessionKeyBuffer.getData();
	}

	public int getEncryptedSessionKeyLength() {
		parse();
		return encryptedSessionKeyBuffer.length();
	}

	public void encrypt(String passphrase, TextBuffer3 key) throws PgpException {
		try {
			// Derives a key of the algorithm's size from the passphrase into key; when session-key
			// bytes exist, the cipher in mode 4 with padding 1 and a zero-filled IV of
			// getBlockSize/8 bytes runs over them and its output replaces key's contents.
			getS2k().deriveKey(key, passphrase, PgpUtil.getKeySize(algorithm));
			if (getEncryptedSessionKey() != null && getEncryptedSessionKeyLength() > 0) {
				SymmetricAlgorithm cipher = PgpUtil.createCipher(algorithm);
				PgpUtil.setMode(cipher, 4);
				PgpUtil.setPadding(cipher, 1);
				byte[] derivedKey = key.getData();
				key.set(cipher.init(derivedKey, new byte[PgpUtil.getBlockSize(cipher) / 8])
						.doFinal(getEncryptedSessionKey(), 0, getEncryptedSessionKeyLength()));
			}
		} catch (Exception ex) {
			// Any failure, from derivation or from the cipher, surfaces as error code 130.
			throw new PgpException(ex, 130, PgpUtil.getErrorMessage(130));
		}
	}

	@Override
	protected void encodeBody(TextBuffer3 out) throws PgpException {
		writeUnsigned(out, version, 1);
		writeUnsigned(out, algorithm & 255, 1);
		encodeNested(out, s2k);
		if (encryptedSessionKeyBuffer.length() >= 0) {
			out.append(encryptedSessionKeyBuffer.getData(), encryptedSessionKeyBuffer.length());
		}

	}

	@Override
	protected void parseBody() throws PgpException {
		version = readUnsigned(1);
		algorithm = (byte) readUnsigned(1);
		decodeNested(s2k);
		encryptedSessionKeyBuffer.clear();
		copyBytes(encryptedSessionKeyBuffer, -1);
		// The version is checked only after all fields are read, so a rejected packet has already
		// overwritten them before error 108 is thrown.
		if (version != 4) {
			TextBuffer3 message = new TextBuffer3();
			message.set("Do not support version ");
			message.append(version);
			message.append(" symmetric key encrypted session key packet.");
			throw new PgpException(108, message.asString());
		}
	}

	@Override
	public String toString() {
		super.toString();
		textBuffer.append("\r\n\tVersion: ");
		textBuffer.append(getVersion());
		textBuffer.append("\r\n\tSymmetric Algorithm: ");
		textBuffer.append(PgpUtil.getAlgorithmName(getAlgorithm()));
		textBuffer.append("\r\n\tS2K: ");
		textBuffer.append(s2k.toString());
		textBuffer.append("\r\n\tEncrypted Session Key: ");
		PgpUtil.appendHex(getEncryptedSessionKey(), this.getEncryptedSessionKeyLength(), textBuffer);
		return textBuffer.asString();
	}
}
