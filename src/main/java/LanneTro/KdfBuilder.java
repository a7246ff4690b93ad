package LanneTro;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;

import javax.crypto.KeyAgreement;

/**
 * ECDH key agreement with the Concat KDF (NIST SP 800-56A), as ECDH-ES of JWE uses it: the shared
 * secret Z of a private and a public key on one of the curves P-256, P-384 and P-521 (point
 * formats 0, 1 and 2 of EccKeyParams) is hashed with a 32-bit counter and the OtherInfo
 * (AlgorithmID, PartyUInfo, PartyVInfo, SuppPubInfo, SuppPrivInfo). Also makes the ephemeral key
 * pair of the sender.
 */
class KdfBuilder {

	private static final String[] CURVES = { "secp256r1", "secp384r1", "secp521r1" };
	private static final int[] FIELD_BYTES = { 32, 48, 66 };

	private byte[] algorithmId = new byte[0];
	private byte[] partyU = new byte[0];
	private byte[] partyV = new byte[0];
	private byte[] suppPubInfo = new byte[0];
	private byte[] suppPrivInfo = new byte[0];
	private int digestId;
	private int curveId;
	private EccKeyParams privateKey;
	private EccKeyParams publicKey;
	private EccKeyParams ephemeralKey = new EccKeyParams();
	private byte[] output = new byte[0];

	/** The arguments are the owner and the lock the components take; neither is used here. */
	public KdfBuilder(Object owner, Object lock) {
	}

	public void setAlgorithmId(byte[] value) { this.algorithmId = orEmpty(value); }

	public void setPartyU(byte[] value) { this.partyU = orEmpty(value); }

	public void setPartyV(byte[] value) { this.partyV = orEmpty(value); }

	/** In JWE the key data length in bits, as a 32-bit big-endian value. */
	public void setSuppPubInfo(byte[] value) { this.suppPubInfo = orEmpty(value); }

	public void setSuppPrivInfo(byte[] value) { this.suppPrivInfo = orEmpty(value); }

	/** The hash of the KDF; ECDH-ES takes 13, SHA-256, the only one JWE defines. */
	public void setDigestId(int value) { this.digestId = value; }

	public void setPrivateKey(EccKeyParams key) { this.privateKey = key; }

	public void setPublicKey(EccKeyParams key) { this.publicKey = key; }

	/** The curve of the key pair made by generateKeyPair: a point format of EccKeyParams. */
	public void setCurveId(int value) { this.curveId = value; }

	public EccKeyParams getEphemeralKey() { return this.ephemeralKey; }

	public byte[] getOutput() { return this.output; }

	/**
	 * Makes a new key pair on the curve set by setCurveId; getEphemeralKey returns it.
	 */
	public void generateKeyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
			generator.initialize(new ECGenParameterSpec(curveName(curveId)));
			KeyPair pair = generator.generateKeyPair();
			ECPoint w = ((ECPublicKey) pair.getPublic()).getW();
			int size = FIELD_BYTES[curveId];
			EccKeyParams key = new EccKeyParams();
			key.setPointFormat(curveId);
			key.setPublicX(fixedLength(w.getAffineX(), size));
			key.setPublicY(fixedLength(w.getAffineY(), size));
			key.setPrivateKey(fixedLength(((ECPrivateKey) pair.getPrivate()).getS(), size));
			this.ephemeralKey = key;
		} catch (GeneralSecurityException e) {
			throw new ConfigException(e, 114, "Error generating the ephemeral key: " + ConfigException.describe(e));
		}
	}

	/**
	 * Agrees on the shared secret of the private and the public key and derives the key data;
	 * getOutput returns it, as long as SuppPubInfo asks for (one hash block when it is not a
	 * 32-bit length).
	 */
	public void compute() {
		if (privateKey == null || publicKey == null)
			throw new ConfigException(110, "Missing or invalid key.");
		if (digestId != 13)
			throw new ConfigException(104, "Unsupported key derivation hash.");
		try {
			int curve = publicKey.getPointFormat();
			ECParameterSpec spec = curveSpec(curve);
			KeyFactory factory = KeyFactory.getInstance("EC");
			PublicKey pub = factory.generatePublic(new ECPublicKeySpec(
					new ECPoint(new BigInteger(1, publicKey.getPublicX()), new BigInteger(1, publicKey.getPublicY())), spec));
			PrivateKey priv = factory.generatePrivate(new ECPrivateKeySpec(new BigInteger(1, privateKey.getPrivateKey()), spec));
			KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
			agreement.init(priv);
			agreement.doPhase(pub, true);
			byte[] z = agreement.generateSecret();

			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			int hashLength = digest.getDigestLength();
			int keyLength = hashLength;
			if (suppPubInfo.length == 4)
				keyLength = (((suppPubInfo[0] & 0xff) << 24) | ((suppPubInfo[1] & 0xff) << 16)
						| ((suppPubInfo[2] & 0xff) << 8) | (suppPubInfo[3] & 0xff)) / 8;
			byte[] result = new byte[keyLength];
			int done = 0;
			for (int counter = 1; done < keyLength; counter++) {
				digest.reset();
				digest.update(new byte[] { (byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter });
				digest.update(z);
				digest.update(algorithmId);
				digest.update(partyU);
				digest.update(partyV);
				digest.update(suppPubInfo);
				digest.update(suppPrivInfo);
				byte[] block = digest.digest();
				int n = Math.min(hashLength, keyLength - done);
				System.arraycopy(block, 0, result, done, n);
				done += n;
			}
			this.output = result;
		} catch (GeneralSecurityException e) {
			throw new ConfigException(e, 114, "Error deriving the key: " + ConfigException.describe(e));
		}
	}

	private static String curveName(int curve) {
		if (curve < 0 || curve >= CURVES.length)
			throw new ConfigException(110, "Unsupported curve.");
		return CURVES[curve];
	}

	private static ECParameterSpec curveSpec(int curve) throws GeneralSecurityException {
		AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
		parameters.init(new ECGenParameterSpec(curveName(curve)));
		return parameters.getParameterSpec(ECParameterSpec.class);
	}

	/** The unsigned big-endian bytes of the value, left-padded with zeros to the field size. */
	private static byte[] fixedLength(BigInteger value, int size) {
		byte[] raw = value.toByteArray();
		byte[] result = new byte[size];
		int copy = Math.min(raw.length, size);
		System.arraycopy(raw, raw.length - copy, result, size - copy, copy);
		return result;
	}

	private static byte[] orEmpty(byte[] value) {
		return value == null ? new byte[0] : value;
	}
}
