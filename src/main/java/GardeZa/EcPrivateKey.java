/*
 * Reads an elliptic-curve private key from BER/DER bytes into the privateKey, parameters and key
 * fields inherited from AbstractEcKey. The public constructor calls loadKey. loadKey reads the
 * version and the private scalar, then an optional constructed element numbered 0 holding the
 * curve parameters. Those are either an explicit sequence decoded by decodeParameters or a named
 * identifier resolved by parametersFor. It then reads an optional constructed element numbered 1
 * holding the public point, and finally applies the password.
 */
package GardeZa;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * Elliptic Curve private key.
 */
class EcPrivateKey extends AbstractEcKey {

	/**
	 * Constructs an empty EC key.
	 */
	protected EcPrivateKey()
	{
	}

	/**
	 * Loads the given private key using the given password.
	 * 
	 * @param data     The key in DER format.
	 * @param password The key's password.
	 */
	public EcPrivateKey(byte[] data, String password)
	{
		loadKey(data, password, null);
	}

	/**
	 * Reads, in order: version, field definition (type skipped, then prime), curve a and b with an
	 * optional seed, base point, order n and an optional cofactor.
	 */
	protected static ECParameterSpec decodeParameters(byte[] data)
	{
		// Decode the parameters
		BerCodec params = new BerCodec(data);
		params.readInt();

		BerCodec fieldDef = new BerCodec(params.readValue());
		fieldDef.skip();
		BigInteger prime = new BigInteger(1, fieldDef.readValue());
		ECFieldFp field = new ECFieldFp(prime);

		BerCodec curveDef = new BerCodec(params.readValue());
		BigInteger _a = new BigInteger(1, curveDef.readValue());
		BigInteger _b = new BigInteger(1, curveDef.readValue());
		byte[] seed = null;
		if (!curveDef.isEnd())
			seed = curveDef.readBits();

		EllipticCurve curve = new EllipticCurve(field, _a, _b, seed);

		byte[] point = params.readValue();
		// Assumes one leading format byte followed by equal-length X and Y, so a 65-byte point
		// gives two 32-byte coordinates.
		byte[] x = new byte[(point.length - 1) / 2];
		byte[] y = new byte[(point.length - 1) / 2];
		EcCodec.splitPoint(point, x, y);
		ECPoint G1 = new ECPoint(new BigInteger(1, x), new BigInteger(1, y));

		BigInteger n = new BigInteger(1, params.readValue());

		// The cofactor defaults to 1 when the sequence ends after the order.
		int h = 1;
		if (!params.isEnd())
			h = params.readInt();

		return new ECParameterSpec(curve, G1, n, h);
	}

	protected void loadKey(byte[] data, String password, String algId)
	{
		BerCodec reader = new BerCodec(data);
		byte[] parameters = null;
		try {
			reader.readHeader();
			reader.readInt();
		} catch (Exception e) {
			throw new BerException(280, "Error decoding key: password was incorrect.");
		}

		try {
			privateKey = new BigInteger(1, reader.readValue());
		} catch (Exception e) {
			throw new BerException(280, "Error decoding key: password was incorrect.");
		}

		if (!reader.isEnd()) {
			parameters = reader.readValue();
		}

		// Bit 0x20 marks a constructed element and the low nibble gives its number; 0 means curve
		// parameters.
		if (parameters != null && (reader.lastTag() & 0x20) == 0x20 && (reader.lastTag() & 0x0f) == 0) {
			BerCodec r = new BerCodec(parameters);
			// A sequence tag means explicit parameters, whose identifier is derived by re-encoding
			// them; otherwise the element is read as a curve name.
			if ((r.peekTag() & 0x10) == 0x10) {
				this.parameters = decodeParameters(r.readValue());
				algId = EcCodec.curveIdOf(AbstractEcKey.encodeParameters(this.parameters));
			} else {
				algId = r.readString();
				this.parameters = parametersFor(algId);
			}

			// Reading the next element updates lastTag, so the check below can see a public-key
			// element that follows the parameters.
			if (!reader.isEnd())
				parameters = reader.readValue();
		}

		// Number 1 marks the public point; algId stays as passed in when no parameters element was
		// found.
		if (parameters != null && (reader.lastTag() & 0x20) == 0x20 && (reader.lastTag() & 0x0f) == 1)
			key = decodeKey(new BerCodec(parameters).readBits(), algId);

		applyPassword(password);
	}
}
