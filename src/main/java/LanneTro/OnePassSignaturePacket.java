/*
 * Holds the fields of a packet with tag 4: version, signature type, hash and public-key algorithm
 * codes, key id and a nested flag. Getters call parse() before returning a field, and setters call
 * beginWrite() only when the value actually changes. encodeBody and parseBody use the same field
 * order, so a written body reads back unchanged.
 */
package LanneTro;

public class OnePassSignaturePacket extends PgpPacket {
	private int version;
	private int signatureType;
	private int publicKeyAlgorithm;
	private int hashAlgorithm;
	private TextBuffer3 keyId = new TextBuffer3();
	private boolean nested;

	public OnePassSignaturePacket() {

		setTag(4);
		// Version 3 is the only one parseBody accepts.
		version = 3;
		signatureType = 0;
		publicKeyAlgorithm = 1;
		hashAlgorithm = 2;
		nested = false;
	}

	public int getVersion() {
		parse();
		return version;
	}

	public int getSignatureType() {
		parse();
		return signatureType;
	}

	public void setSignatureType(int value) {
		if (signatureType != value) {
			signatureType = value;
			beginWrite();
		}
	}

	public int getPublicKeyAlgorithm() {
		parse();
		return publicKeyAlgorithm;
	}

	public void setPublicKeyAlgorithm(int value) {
		if (publicKeyAlgorithm != value) {
			publicKeyAlgorithm = value;
			beginWrite();
		}
	}

	public int getHashAlgorithm() {
		parse();
		return hashAlgorithm;
	}

	public void setHashAlgorithm(int value) {
		if (hashAlgorithm != value) {
			hashAlgorithm = value;
			beginWrite();
		}
	}

	public byte[] getKeyId() {
		parse();
		return keyId.getBytes();
	}

	public void setKeyId(byte[] value, int algorithm) {
		if (!keyId.equalsBytes(value, algorithm)) {
			keyId.setBytes(value, algorithm);
			beginWrite();
		}
	}

	public boolean isNested() {
		parse();
		return nested;
	}

	public void setNested(boolean value) {
		if (nested != value) {
			nested = value;
			beginWrite();
		}
	}

	@Override
	protected void encodeBody(TextBuffer3 writer) throws PgpException {

		// The hash algorithm is written before the public-key algorithm, matching parseBody;
		// swapping the two lines would break the round trip.
		writeUnsigned(writer, version, 1);
		writeUnsigned(writer, signatureType, 1);
		writeUnsigned(writer, hashAlgorithm, 1);
		writeUnsigned(writer, publicKeyAlgorithm, 1);

		// An empty key id stops encoding with error 114, so setKeyId must be called before the
		// packet is written.
		if (keyId.length() > 0) {
			writeKeyId(writer, keyId.getBytes(), keyId.length());
		} else {
			throw new PgpException(114, PgpUtil.errorMessage(114));
		}

		// The flag is stored inverted: 0 means nested, 1 means not nested, the same mapping
		// parseBody applies.
		int b = nested ? 0 : 1;
		writeUnsigned(writer, b, 1);
	}

	@Override
	protected void parseBody() throws PgpException {

		version = readUnsigned(1);
		// Any version other than 3 throws 108 before the remaining fields are read.
		if (version != 3) {
			throw new PgpException(108, "Unsupport version of One-Pass Signature Packet.");
		}

		signatureType = readUnsigned(1);
		hashAlgorithm = readUnsigned(1);
		publicKeyAlgorithm = readUnsigned(1);
		// Clearing first keeps no bytes of an earlier key id.
		keyId.clear();
		copyKeyId(keyId);

		int b = readUnsigned(1);
		nested = (b == 0);
	}

	@Override
	public String toString() {

		// The return value of super.toString() is ignored; the lines below append to textBuffer
		// and return its text.
		super.toString();

		textBuffer.append("\r\n\tVersion: ");
		textBuffer.append(getVersion());

		textBuffer.append("\r\n\tSignature Type: ");
		textBuffer.append(getSignatureType());
		textBuffer.append(", ");
		textBuffer.append(PgpUtil.signatureTypeName(getSignatureType()));

		textBuffer.append("\r\n\tHash Algorithm: ");
		textBuffer.append(PgpUtil.hashAlgorithmName(getHashAlgorithm()));

		textBuffer.append("\r\n\tPublic-key Algorithm: ");
		textBuffer.append(PgpUtil.publicKeyAlgorithmName(getPublicKeyAlgorithm()));

		textBuffer.append("\r\n\tKeyId: ");
		PgpUtil.appendHex(getKeyId(), 8, textBuffer);

		textBuffer.append("\r\n\tNested: ");
		textBuffer.append((isNested() ? "True" : "False"));

		return textBuffer.getText();
	}
}
