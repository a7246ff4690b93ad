/*
 * Edwards-curve public key that holds the raw key bytes and curve parameters. getEncoded builds
 * the SSH wire form: the name "ssh-ed25519" for curve id 3, else "ssh-ed448", then the key as a
 * blob. getEncoded2 returns the stored bytes.
 */
package LanneTro;

class EdPublicKey extends EdDsaPublicKey3 {

	private byte[] pubKey = null;
	private EdCurveParameterSpec sp = null;

	public EdPublicKey(byte[] pub, EdCurveParameterSpec sp) {

		this.sp = sp;
		pubKey = pub;
	}

	public int length() {
		return pubKey == null ? 0 : pubKey.length;
	}

	public byte[] getEncoded() {
		PacketBuffer2 baw = new PacketBuffer2();
		baw.writeString(sp.getCurveId() == 3 ? "ssh-ed25519" : "ssh-ed448");
		baw.writeBlob(pubKey);
		return baw.toByteArray();
	}

	@Override
	public EdCurveParameterSpec getParams() {
		return sp;
	}

	@Override
	public byte[] getEncoded2() {
		return pubKey;
	}

}
