package LanneTro;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Base64;

/**
 * ECDSA signing and verification on the curves P-256, P-384 and P-521 (curves 0, 1 and 2, the
 * point formats of EccKeyParams) with SHA-256, SHA-384 or SHA-512 (hash ids 2, 3 and 4). The
 * signature is the fixed-length r and s side by side, as JWS takes it; with OutputEncoded it is
 * given base64 encoded.
 */
class EcdsaSigner {

	private static final String[] CURVES = { "secp256r1", "secp384r1", "secp521r1" };

	private boolean outputEncoded = false;
	private int curve = 0;
	private int hashAlgorithm = 2;
	private EccKeyParams signingKey = null;
	private EccKeyParams verifyKey = null;
	private byte[] inputData = new byte[0];
	private byte[] signature = new byte[0];

	/** The arguments are the owner and the lock the components take; neither is used here. */
	public EcdsaSigner(Object owner, Object lock) {
	}

	public void setOutputEncoded(boolean value) { this.outputEncoded = value; }

	public void setCurve(int value) { this.curve = value; }

	public void setHashAlgorithm(int value) { this.hashAlgorithm = value; }

	public void setSigningKey(EccKeyParams key) { this.signingKey = key; }

	public void setVerifyKey(EccKeyParams key) { this.verifyKey = key; }

	public void setInputData(byte[] value) { this.inputData = value == null ? new byte[0] : value; }

	public void setSignature(byte[] value) { this.signature = value == null ? new byte[0] : value; }

	public byte[] getSignature() {
		return outputEncoded ? Base64.getEncoder().encode(signature) : signature.clone();
	}

	/** Signs the input data with the private part of the signing key. */
	public void sign() {
		if (signingKey == null || signingKey.getPrivateKey().length == 0)
			throw new ConfigException(110, "Missing or invalid private key.");
		try {
			ECParameterSpec spec = curveSpec();
			Signature signer = Signature.getInstance(algorithmName());
			signer.initSign(KeyFactory.getInstance("EC").generatePrivate(
					new ECPrivateKeySpec(new BigInteger(1, signingKey.getPrivateKey()), spec)));
			signer.update(inputData);
			this.signature = signer.sign();
		} catch (GeneralSecurityException e) {
			throw new ConfigException(e, 206, "Error signing: " + ConfigException.describe(e));
		}
	}

	/** True when the signature is a valid signature of the input data by the verify key. */
	public boolean verify() {
		if (verifyKey == null || verifyKey.getPublicX().length == 0)
			throw new ConfigException(110, "Missing or invalid public key.");
		try {
			ECParameterSpec spec = curveSpec();
			Signature verifier = Signature.getInstance(algorithmName());
			verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
					new ECPoint(new BigInteger(1, verifyKey.getPublicX()), new BigInteger(1, verifyKey.getPublicY())), spec)));
			verifier.update(inputData);
			return verifier.verify(signature);
		} catch (java.security.SignatureException e) {
			// A signature of the wrong length or form does not verify.
			return false;
		} catch (GeneralSecurityException e) {
			throw new ConfigException(e, 206, "Error verifying: " + ConfigException.describe(e));
		}
	}

	private String algorithmName() {
		switch (hashAlgorithm) {
		case 2:
			return "SHA256withECDSAinP1363Format";
		case 3:
			return "SHA384withECDSAinP1363Format";
		case 4:
			return "SHA512withECDSAinP1363Format";
		default:
			throw new ConfigException(206, "Unsupported hash algorithm.");
		}
	}

	private ECParameterSpec curveSpec() throws GeneralSecurityException {
		if (curve < 0 || curve >= CURVES.length)
			throw new ConfigException(206, "Unsupported curve.");
		AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
		parameters.init(new ECGenParameterSpec(CURVES[curve]));
		return parameters.getParameterSpec(ECParameterSpec.class);
	}
}
