package LanneTro;

import java.security.KeyFactory;

class EdDsaKey3 extends AsymmetricKey  {

	protected EdCurveParameterSpec curveSpec = null;

	public EdDsaKey3() {
	}

	/**
	 * Constructs an EdDSA key from key data.
	 * 
	 * @param curve
	 *            Curve identifier.
	 * @param publicKey
	 *            Public key bytes, or null.
	 * @param privateKey
	 *            Private key bytes, or null.
	 * @param algorithm
	 *            Algorithm name.
	 * @param providerName
	 *            If set to a non-empty string, uses the provider name to find
	 *            and use an appropriate provider. If set to an empty string,
	 *            uses the internal implementation.
	 */
	public EdDsaKey3(int curve, byte[] publicKey, byte[] privateKey, String algorithm,
			String providerName) {
		// Either key may be null, but not both.
		initKey(curve, publicKey, privateKey, algorithm, providerName);
	}

	@Override
	public int getKeySize() {

		// Key size is taken from the public key when present, otherwise from the private key, and
		// is 0 when neither is set.
		if (this.publicKey != null)
			return ((EdDsaPublicKey2) this.publicKey).getKeyLength();

		if (this.privateKey != null)
			return ((EncodedKey) this.privateKey).getKeyLength();
		return 0;

	}

	public void initKey(int curve, byte[] publicKey, byte[] privateKey, String algorithm,
			String providerName) {

		if (privateKey == null && publicKey == null)
			throw new ConfigException(
					"EdDsa key data contained no public or private values.");

		// The key type is set before the key is built, so it stays set even when construction
		// fails.
		this.keyType = 4;

		try {

			curveSpec = new EdCurveParameterSpec(curve);

			// A non-empty provider name builds the keys through the JCA KeyFactory; an empty name
			// uses the internal classes.
			if (!StringUtil3.isNullOrEmpty(providerName)) {

				KeyFactory keyFactory = getKeyFactory("EdDSA", providerName);

				if (publicKey != null) {
					KeyMaterialSpec3 pubSpec = new KeyMaterialSpec3(publicKey, curveSpec);
					this.publicKey = keyFactory.generatePublic(pubSpec);
				}

				if (privateKey != null) {
					KeyMaterialSpec3 privSpec = new KeyMaterialSpec3(privateKey, curveSpec);
					this.privateKey = keyFactory.generatePrivate(privSpec);
				}
			} else { // internal implementation
				if (publicKey != null)
					this.publicKey = new EdDsaPublicKey2(publicKey, curveSpec);

				if (privateKey != null)
					this.privateKey = new EncodedKey(privateKey, publicKey, algorithm, curveSpec);

			}

		} catch (Exception e) {

			// Any construction failure, including a failure in the provider lookup, is reported as
			// error 280, and the original cause is dropped.
			throw new ConfigException(280,
					"Could not validate EdDSA key data.");
		}

	}

}
