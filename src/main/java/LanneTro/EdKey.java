package LanneTro;

/**
 * EdDSA key of a PuTTY key file: the public key bytes follow the key type in the public blob, and
 * the private key bytes come first in the decrypted private blob. The file keeps its comment in
 * its header, so the key carries none.
 */
class EdKey extends EdDsaKey {

	/**
	 * @param curve 3 for Ed25519, 4 for Ed448.
	 */
	public EdKey(PacketBuffer3 publicData, PacketBuffer3 clearData, int curve, String provider) {
		byte[] pub;
		byte[] priv;
		// Any decode failure is reported as a wrong password, as for the other key types.
		try {
			pub = publicData.readLengthPrefixedBytes();
			priv = clearData.readLengthPrefixedBytes();
		} catch ( Exception ex ) {
			throw new ConfigException(280, "Error decoding key: password was incorrect.");
		}

		initKey(curve, pub, priv, "", provider);
	}
}
