/*
 * Holds the ElGamal parameters p, g, y and the private value x as byte buffers, and converts them
 * to and from PEM text. Export writes p, g, y and, for a private key, x as length-prefixed fields,
 * then wraps them in PEM under an ELGAMAL PUBLIC KEY or ELGAMAL PRIVATE KEY label. Import checks
 * the header, decodes, and reads the fields back in the same order. readFrom and writeTo copy all
 * four parameters between this object and an ElGamalKey2.
 */
package LanneTro;

public class ElGamalKey extends CertificateBase {
	private TextBuffer3 p;
	private TextBuffer3 g;
	private TextBuffer3 y;
	private TextBuffer3 x;

	/**
	 * Hold the text of the latest public and private PEM export; each non-empty export clears and
	 * refills its buffer.
	 */
	private TextBuffer3 publicBuffer;
	private TextBuffer3 privateBuffer;

	public ElGamalKey() {
		p = new TextBuffer3();
		g = new TextBuffer3();
		y = new TextBuffer3();
		x = new TextBuffer3();

		publicBuffer = new TextBuffer3();
		privateBuffer = new TextBuffer3();
	}

	public ElGamalKey(byte[] pValue, byte[] gValue, byte[] yValue) {
		this();

		// reset runs after this() so every buffer starts cleared; x is not set here, so
		// isPrivateEmpty reports true for a key built this way.
		reset();
		p.setBytes(pValue);
		g.setBytes(gValue);
		y.setBytes(yValue);
	}

	public ElGamalKey(byte[] pValue, byte[] gValue, byte[] yValue, byte[] xValue) {
		this();

		reset();
		p.setBytes(pValue);
		g.setBytes(gValue);
		y.setBytes(yValue);
		x.setBytes(xValue);
	}

	public byte[] getG() {
		return toBytes(g);
	}

	public void setG(byte[] value) {
		setParameter(g, value, 0, value == null ? 0 : value.length);
	}

	public byte[] getP() {
		return toBytes(p);
	}

	public void setP(byte[] value) {
		setParameter(p, value, 0, value == null ? 0 : value.length);
	}

	public byte[] getX() {
		return toBytes(x);
	}

	public void setX(byte[] value) {
		setParameter(x, value, 0, value == null ? 0 : value.length);
	}

	public byte[] getY() {
		return toBytes(y);
	}

	public void setY(byte[] value) {
		setParameter(y, value, 0, value == null ? 0 : value.length);
	}

	public String getPublicKeyPem() {
		if (isPublicEmpty()) {
			return "";
		}

		publicBuffer.clear();
		exportKey(false, publicBuffer);

		return publicBuffer.getText();
	}

	public void importPublicKeyPem(String pem) {
		if (pem == null || pem.length() <= 0) {
			return;
		}

		// The header check comes first, so text without the expected BEGIN line throws
		// PgpException 122 before any decoding.
		validatePem(pem, false);
		importKey(pem, false);
	}

	public String getPrivateKeyPem() {
		if (isPrivateEmpty()) {
			return "";
		}

		privateBuffer.clear();
		exportKey(true, privateBuffer);

		return privateBuffer.getText();
	}

	public void importPrivateKeyPem(String pem) {
		if (pem == null || pem.length() <= 0) {
			return;
		}

		validatePem(pem, true);
		importKey(pem, true);
	}

	/**
	 * Going through the setters means a null field in key clears the matching parameter instead of
	 * failing.
	 */
	public void readFrom(ElGamalKey2 key) {
		setP(key.p);
		setG(key.g);
		setY(key.y);
		setX(key.x);
	}

	public int writeTo(ElGamalKey2 key) {
		key.p = getP();
		key.g = getG();
		key.y = getY();
		key.x = getX();
		return 0;
	}

	public void reset() {
		p.clear();
		g.clear();
		y.clear();
		x.clear();
		publicBuffer.clear();
		privateBuffer.clear();
	}

	/**
	 * Reports empty only when all four parameters, x included, have zero length.
	 */
	public boolean isPublicEmpty() {
		if (p.length() <= 0 && y.length() <= 0 && g.length() <= 0 && x.length() <= 0)
			return true;
		return false;
	}

	public boolean isPrivateEmpty() {
		return isPublicEmpty() || x.length() <= 0;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies field references, so each buffer is replaced with a fresh copy and
		// the clone shares no buffer with this key.
		ElGamalKey copy = (ElGamalKey) super.clone();
		copy.p = copyBuffer(p);
		copy.g = copyBuffer(g);
		copy.y = copyBuffer(y);
		copy.x = copyBuffer(x);
		copy.publicBuffer = copyBuffer(publicBuffer);
		copy.privateBuffer = copyBuffer(privateBuffer);
		return copy;
	}

	private static TextBuffer3 copyBuffer(TextBuffer3 source) {
		TextBuffer3 result = new TextBuffer3();
		result.copyFrom(source);
		return result;
	}

	private byte[] toBytes(TextBuffer3 buffer) {
		return buffer.getBytes();
	}

	/**
	 * A null source or non-positive length clears the target, and a range past the end of source
	 * throws PgpException 105. Otherwise only source[offset, offset+length) is stored. The setters
	 * pass offset 0 and the full array length, so through them the throw is not reached.
	 */
	private void setParameter(TextBuffer3 target, byte[] source, int offset, int length) {
		if (source == null || length <= 0) {
			target.clear();
		} else if (offset + length > source.length) {
			throw new PgpException(105, "ElGamal key parameters incorrect.");
		} else {
			target.setBytes(ByteUtils.slice(source, offset, length));
		}
	}

	private void exportKey(boolean includePrivate, TextBuffer3 output) {
		TextBuffer3 encoded = new TextBuffer3();
		// The order p, g, y, then x is the order importKey reads them back in; changing one side
		// alone breaks round trips.
		CodecUtil.writeLengthPrefixed(encoded, p);
		CodecUtil.writeLengthPrefixed(encoded, g);
		CodecUtil.writeLengthPrefixed(encoded, y);

		if (includePrivate) {
			CodecUtil.writeLengthPrefixed(encoded, x);
		}

		output.clear();
		CodecUtil.encodePem(encoded.getBytes(), encoded.length(),
				includePrivate ? "ELGAMAL PRIVATE KEY" : "ELGAMAL PUBLIC KEY", output);
	}

	private void importKey(String pem, boolean includePrivate) {
		TextBuffer3 decoded = new TextBuffer3();
		CodecUtil.decodePem(pem, includePrivate ? "ELGAMAL PRIVATE KEY"
				: "ELGAMAL PUBLIC KEY", decoded);

		// An empty decode leaves every parameter as it was; a public import does not touch x,
		// which keeps any earlier value.
		if (decoded.length() > 0) {
			CodecUtil.readLengthPrefixed(decoded, p);
			CodecUtil.readLengthPrefixed(decoded, g);
			CodecUtil.readLengthPrefixed(decoded, y);

			if (includePrivate) {
				CodecUtil.readLengthPrefixed(decoded, x);
			}
		}
	}

	private void validatePem(String pem, boolean isPrivate) {
		TextBuffer3 buffer = new TextBuffer3();
		buffer.setText(pem);
		buffer.normalize();

		// The public check accepts any header that starts with this prefix, a private one
		// included; the private check also requires the word PRIVATE.
		String header = "-----BEGIN ELGAMAL";
		if (isPrivate) {
			header = "-----BEGIN ELGAMAL PRIVATE";
		}

		if (!buffer.startsWith(header)) {
			throw new PgpException(122, "The specified key is invalid.");
		}
	}
}
