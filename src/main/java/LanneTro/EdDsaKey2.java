/*
 * EdDSA key holder. initKey records the curve parameters and builds public and private key objects
 * from raw bytes, through a KeyFactory when a provider name is given and through FeedWriter and
 * EdDsaPublicKey4 otherwise. getKeySize reads the length from whichever key object exists,
 * preferring the public one.
 */
package LanneTro;

import java.security.KeyFactory;

class EdDsaKey2 extends CryptoKey {
	protected EdDsaCurveSpec keyParams = null;

	public EdDsaKey2() {
	}

	public EdDsaKey2(int curve, byte[] pub, byte[] priv, String alg, String provider) {
		this.initKey(curve, pub, priv, alg, provider);
	}

	@Override
	public int getKeySize() {
		// With neither key set, the size is 0.
		return publicKey != null ?((FeedWriter)publicKey).getKeyLength() :(privateKey != null ? ((EdDsaPublicKey4)privateKey).getLeadingLength() :0);
	}

	public void initKey(int curve, byte[] pub, byte[] priv, String alg, String provider) {
		// At least one of pub or priv must be supplied.
		if (priv == null && pub == null) {
			throw new DriverException("EdDsa key data contained no public or private values.");
		} else {
			this.keyType = 4;
			this.keyParams = new EdDsaCurveSpec(curve);

			try {
				// The provider path wraps each array in an EdDsaKeySpec with the curve parameters.
				if (!StringUtil5.isNullOrEmpty(provider)) {
					KeyFactory factory = getKeyFactory("EdDSA", provider);
					if (pub != null) {
						this.publicKey = factory.generatePublic(new EdDsaKeySpec(pub, this.keyParams));
					}

					if (priv != null) {
						this.privateKey = factory.generatePrivate(new EdDsaKeySpec(priv, this.keyParams));
					}
				} else {
					if (pub != null) {
						this.publicKey = new FeedWriter(pub, this.keyParams);
					}

					if (priv != null) {
						// The private-key object also receives pub, which is null when only
						// private data was supplied.
						this.privateKey = new EdDsaPublicKey4(priv, pub, alg, this.keyParams);
					}
				}

			} catch (Exception e) {
				// Any failure in either path becomes a DriverException with a fixed code and
				// message, and the cause is dropped; keyType and keyParams are already set by
				// then.
				throw new DriverException(280, "Could not validate EdDSA key data.");
			}
		}
	}
}
