package LanneTro;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * Abstract base class for EC key formats.
 */
abstract class EcKeyData2 extends CryptoKey
{
	protected EcKeyData2()
	{
		super();
		// Every EC key format reports key type 3.
		keyType = 3;
	}

	protected void loadKey(String keyData) throws DriverException
	{
		// Create new keys as per the key values in the data
		if (curveParams == null)
			throw new DriverException(280,
					"EC key data contained no EC parameter.");

		// Check if at least one key value is present
		if (publicPoint == null && privateValue == null)
			throw new DriverException(280,
					"EC key data contained no public or private values.");

		// Create and assign keys
		try
		{
			// A curve not in the known table yields index -1, which maps to an empty OID string
			// rather than an error here.
			int curveIndex = EcKeyData2.curveIdOf(curveParams);
			String oid = EcKeyData2.oidForCurveId(curveIndex);

			if (publicPoint != null)
				publicKey = new EcPublicKeyImpl(publicPoint, curveParams, oid);

			if (privateValue != null)
				privateKey = new EcPrivateKey6(privateValue, curveParams, oid);
		}
		catch (Exception ex)
		{
			// Any failure while building the key objects is reported as the same generic
			// validation error, dropping the cause.
			throw new DriverException(280,
					"Could not validate EC key data.");
		}
	}

	/**
	 * Gets the bit length of this key, if applicable.
	 *
	 */
	@Override
	public int getBitLength()
	{
		// The curve's field size is preferred; without a curve the private scalar's length, then
		// the bit length of X, is used.
		if (curveParams != null && (privateValue != null || publicPoint != null))
			return curveParams.getCurve().getField().getFieldSize();
		else if (privateValue != null)
			return privateValue.bitLength();
		else if (publicPoint != null)
			return publicPoint.getAffineX().bitLength();
		else
			return 0;
	}

	/**
	 * Creates a data octet string representing the given point.
	 *
	 */
	public static byte[] encodeCoordinates(byte[] x, byte[] y, int fieldBits)
	{
		ByteAccumulator out = new ByteAccumulator();
		// Leading 0x04 marks an uncompressed point; both coordinates are padded or trimmed to the
		// same field length.
		out.appendByte((byte)0x04);

		// X coordinate
		out.appendBytes(Executor2.resizeBytes(x, Executor2.fieldLengthOf(fieldBits)));

		// Y coordinate
		out.appendBytes(Executor2.resizeBytes(y, Executor2.fieldLengthOf(fieldBits)));

		return out.toByteArray();
	}

	/**
	 * Creates a new ECPoint object from the given uncompressed octet string.
	 *
	 */
	public static ECPoint decodePoint(byte[] encoded, String oid)
	{
		if (encoded == null)
			return null;

		encoded = DigestFactory.toRawBytes(encoded);
		int fieldLength = Executor2.fieldLengthOf(Executor2.curveTypeFromOid(oid));
		if (fieldLength < 0)
			throw new DriverException(280,
					"Error decoding key: unknown curve information.");

		// Only uncompressed points are accepted, e.g. a 32-byte field needs exactly 65 bytes:
		// 0x04, X, Y.
		if (encoded[0] != 0x04 || encoded.length != 2*fieldLength + 1)
			throw new DriverException(280,
					"Error decoding key: invalid EC public key.");

		return new ECPoint(
				new BigInteger(1, StringUtil5.subArray(encoded, 1, fieldLength)),
				new BigInteger(1, StringUtil5.subArray(encoded, fieldLength + 1, fieldLength)));
	}

	/**
	 * Gets elliptic curve information from well-known OIDs.
	 *
	 */
	protected static ECParameterSpec getCurveSpec(String oid)
	{
		int curveIndex = Executor2.curveTypeFromOid(oid);
		EcCurveParams curveData = Executor2.getCurveParams(curveIndex);
		if (curveData == null)
			throw new DriverException(280,
					"Error decoding key: unsupported EC curve.");

		// Create elliptic curve information
		ECFieldFp curveField = new ECFieldFp(new BigInteger(1, curveData.prime));
		EllipticCurve curve = new EllipticCurve(
				curveField, new BigInteger(1, curveData.coefA),
				new BigInteger(1, curveData.coefB), null);

		ECParameterSpec curveParams = new ECParameterSpec(curve,
				new ECPoint(new BigInteger(1, curveData.baseX),
						new BigInteger(1, curveData.baseY)),
				new BigInteger(1, curveData.order), curveData.cofactor);

		return curveParams;
	}

	/**
	 * Returns the OID corresponding to the given printable curve name.
	 * 
	 */
	public static String oidForCurveName(String name)
	{
		if (name == null)
			return null;

		String oid = null;

		if (name.equalsIgnoreCase("nistp256"))
			oid = "1.2.840.10045.3.1.7";

		else if (name.equalsIgnoreCase("nistp384"))
			oid = "1.3.132.0.34";

		else if (name.equalsIgnoreCase("nistp521"))
			oid = "1.3.132.0.35";

		return oid;
	}

	/**
	 * Returns the printable curve name for the given OID.
	 * 
	 */
	public static String curveNameForOid(String oid)
	{
		if (oid == null)
			return null;

		String name = null;

		if (oid.equalsIgnoreCase("1.2.840.10045.3.1.7"))
			name = "nistp256";

		else if (oid.equalsIgnoreCase("1.3.132.0.34"))
			name = "nistp384";

		else if (oid.equalsIgnoreCase("1.3.132.0.35"))
			name = "nistp521";

		return name;
	}

	/**
	 * Returns the curve index for the given elliptic curve information.
	 *
	 */
	public static int curveIdOf(ECParameterSpec curveSpec)
	{
		if (curveSpec == null)
			return -1;

		ECFieldFp field = (ECFieldFp)curveSpec.getCurve().getField();
		// Parameters are compared as two's-complement bytes from BigInteger, so they can carry a
		// leading zero byte; the seed is taken from the spec and the name is left empty.
		return Executor2.getCurveType(new EcCurveParams(
				toBytes(field.getP()),
				toBytes(curveSpec.getCurve().getA()),
				toBytes(curveSpec.getCurve().getB()),
				toBytes(curveSpec.getGenerator().getAffineX()),
				toBytes(curveSpec.getGenerator().getAffineY()),
				toBytes(curveSpec.getOrder()),
				curveSpec.getCurve().getSeed(), ""));
	}

	/**
	 * Returns the curve index for the given curve OID.
	 *
	 */
	public static int curveIdForOid(String oid)
	{
		if (oid == null)
			return -1;

		if (oid.equalsIgnoreCase("1.2.840.10045.3.1.7"))
			return 0;
		else if (oid.equalsIgnoreCase("1.3.132.0.34"))
			return 1;
		else if (oid.equalsIgnoreCase("1.3.132.0.35"))
			return 2;
		else
			return -1;
	}

	/**
	 * Returns the OID corresponding to the given curve index.
	 *
	 */
	public static String oidForCurveId(int curveId)
	{
		// Both -1 and any unknown index give an empty string, never null.
		if (curveId == -1)
			return "";
		else if (curveId == 0)
			return "1.2.840.10045.3.1.7";
		else if (curveId == 1)
			return "1.3.132.0.34";
		else if (curveId == 2)
			return "1.3.132.0.35";
		else
			return "";
	}

	/**
	 * Converts a BigInteger to its two's-complement byte representation.
	 *
	 */
	protected static byte[] toBytes(BigInteger bigint)
	{
		if (bigint == null)
			return null;

		return bigint.toByteArray();
	}

	protected ECPoint publicPoint = null;
	protected BigInteger privateValue = null;
	protected ECParameterSpec curveParams = null;
}
