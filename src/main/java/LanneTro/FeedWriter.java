package LanneTro;

/**
 * EdDSA public key with its raw bytes and curve.
 */
class FeedWriter extends EdDsaPublicKey6 {

	private byte[] keyBytes = null;
	private EdDsaCurveSpec point = null;

	public FeedWriter(byte[] keyBytes, EdDsaCurveSpec point) {
		this.keyBytes = keyBytes;
		this.point = point;
	}

	public int getKeyLength() {
		return keyBytes == null ? 0 : keyBytes.length;
	}

	/**
	 * The raw key bytes; the SSH key writer puts them after the algorithm name.
	 */
	public byte[] getEncoded() {
		return getKeyBytes();
	}

	@Override
	public byte[] getKeyBytes() {
		return keyBytes;
	}

	@Override
	public EdDsaCurveSpec getPoint() {
		return point;
	}
}
