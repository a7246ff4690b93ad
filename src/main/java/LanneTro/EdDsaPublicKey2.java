/*
 * Holds a raw Ed25519 or Ed448 public key with its curve parameters and encodes it as an SSH-style
 * blob: the algorithm name, then the key bytes with a length prefix.
 */
package LanneTro;

class EdDsaPublicKey2 extends EdDsaPublicKey {
	private byte[] keyBytes;
	private EdCurveParameterSpec params;

	public EdDsaPublicKey2(byte[] keyBytes, EdCurveParameterSpec params) {
		this.params = params;
		this.keyBytes = keyBytes;
	}

	public int getKeyLength() {
		return keyBytes == null ? 0 : keyBytes.length;
	}

	public byte[] getEncoded() {
		PacketBuffer3 buffer = new PacketBuffer3();
		// Curve type 3 selects the ed25519 name; any other type writes ssh-ed448.
		buffer.writeString(params.getCurveType() == 3 ? "ssh-ed25519" : "ssh-ed448");
		buffer.writeLengthPrefixed(keyBytes);

		return buffer.toByteArray();
	}

	@Override
	public EdCurveParameterSpec getPoint() {
		return params;
	}

	@Override
	public byte[] toBytes() {
		return keyBytes;
	}
}
