/*
 * Decodes a DER SEQUENCE holding an algorithm identifier and a key field, then builds a key object
 * chosen by the algorithm OID. encodeTo writes the algorithm and the raw parameters back inside
 * tag 48.
 */
package LanneTro;

class PublicKeyInfo2 extends AbstractEncoder {
	SignatureAlgorithmParser algorithm = new SignatureAlgorithmParser();

	RawBytesWriter  parameters = new RawBytesWriter();

	AbstractEncoder            publicKey = null;

	public PublicKeyInfo2() {
		expectedTag = 48; // SEQUENCE
	}

	@Override
	public void encodeTo(DerEncoder out)
			throws SshException {
		DerEncoder inner = new DerEncoder();

		// X.509 SubjectPublicKeyInfo
		this.algorithm.encodeTo(inner);
		this.parameters.encodeTo(inner);
		inner.setTag(expectedTag);

		// Only algorithm and parameters are encoded; publicKey is not consulted here.
		out.writeRawBytes (inner.buildEncoded());
	}

	@Override
	protected int decodeContent(byte[] data, int pos) {
		pos = this.algorithm.decode(data, pos);
		// When a part is not yet complete, the position reached is returned early and no key
		// object is built.
		if (!this.algorithm.complete) return pos;

		pos = this.parameters.decode(data, pos);
		if (!this.parameters.complete) return pos;

		byte[] keyBuffer = this.parameters.content;
		// The first content byte must be 0, meaning no unused bits; any other value is rejected
		// with code 225.
		if (keyBuffer[0] != 0) {
			throw new SshException(225,
				"Unrecognized public key format.");
		}

		// Strip the leading unused-bits byte.
		byte[] publicKeyBytes = new byte[keyBuffer.length - 1];
		System.arraycopy(keyBuffer, 1, publicKeyBytes, 0, publicKeyBytes.length);
		keyBuffer = publicKeyBytes;

		// The RSA encryption OID is decoded by PairedCodec and the DSA OID by EcSupport. The EC
		// public key OID and the Ed25519 and Ed448 OIDs keep the stripped bytes as they are in a
		// RawBytesWriter. Any other OID is rejected with code 225.
		if (this.algorithm.parser.oid.equals("1.2.840.113549.1.1.1")) {
			this.publicKey = new PairedCodec();
			this.publicKey.decode(keyBuffer, 0);
		} else if (this.algorithm.parser.oid.equals("1.2.840.10040.4.1")) {
			this.publicKey = new EcSupport();
			this.publicKey.decode(keyBuffer, 0);
		} else if (this.algorithm.parser.oid.equals("1.2.840.10045.2.1")) {
			this.publicKey = new RawBytesWriter(keyBuffer);
		} else if (this.algorithm.parser.oid.equals("1.3.101.112") ||
				   this.algorithm.parser.oid.equals("1.3.101.113")) {
			this.publicKey = new RawBytesWriter(keyBuffer);
		} else {
			throw new SshException(225,
				"Unrecognized public key format.");
		}
		return finishDecode(data, pos);
	}
}
