/*
 * Holds elliptic-curve key material over a prime field and turns it into JCA keys. curveSpec and
 * at least one of publicPoint and privateValue must be set before importKey, which builds the
 * public key, the private key or both through a KeyFactory. The static helpers convert between
 * uncompressed point bytes and ECPoint, between curve names and OIDs, and from ECParameterSpec to
 * the curve table's index.
 */
package GardeZa;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;

/**
 * Base for EC keys built from a public point and/or a private value on a named curve.
 */
abstract class EcKeyBase extends BaseFunction
{
	protected ECPoint publicPoint = null;
	protected BigInteger privateValue = null;
	protected ECParameterSpec curveSpec = null;

	protected EcKeyBase()
	{
		keyType = 3;
	}

	protected void importKey(String sProviderName)
		throws ErrorUtil
	{
		// Both checks run before any provider call, so missing data gets its own message instead
		// of the generic validation error below.
		if (curveSpec == null)
			throw new ErrorUtil(280, "EC key data contained no EC parameter.");

		if (publicPoint == null && privateValue == null)
			throw new ErrorUtil(280, "EC key data contained no public or private values.");

		// Any exception from the key factory becomes a single ErrorUtil with code 280, and the
		// cause is not kept.
		try
		{
			KeyFactory keyFactory = getKeyFactory("EC", sProviderName);
			if (publicPoint != null)
				this.publicKey= keyFactory.generatePublic(new ECPublicKeySpec(publicPoint, curveSpec));
			if (privateValue != null)
				privateKey= keyFactory.generatePrivate(new ECPrivateKeySpec(privateValue, curveSpec));
		}
		catch(Exception e)
		{
			throw new ErrorUtil(280, "Could not validate EC key data.");
		}
	}

	@Override
	public int getKeySize()
	{
		// When a curve is known, the size is its field size in bits, for example 256 for nistp256.
		// Without a curve, the size falls back to the bit length of the private value and then of
		// the public X coordinate, and either can come out smaller when the leading bits are zero.
		if (curveSpec != null && (privateValue != null || publicPoint != null))
			return curveSpec.getCurve().getField().getFieldSize();
		else if (privateValue != null)
			return privateValue.bitLength();
		else if (publicPoint != null)
			return publicPoint.getAffineX().bitLength();
		else
			return 0;
	}

	/**
	 * Simple octet string of the coordinates.
	 */
	public static byte[] encodeUncompressedPoint(byte[] x, byte[] y, int curveIndex)
	{
		// Builds 0x04 || X || Y, with each coordinate passed through toFixedLength for the curve's
		// coordinate size, so a 32-byte curve gives 65 bytes.
		ByteBuilder2 buf = new ByteBuilder2();

		buf.appendByte((byte)4);
		buf.appendBytes(TableMetadataBase.toFixedLength(x, TableMetadataBase.coordinateSize(curveIndex)));
		buf.appendBytes(TableMetadataBase.toFixedLength(y, TableMetadataBase.coordinateSize(curveIndex)));

		return buf.toByteArray();
	}

	public static ECPoint decodePoint(byte[] encodedValue, String curve)
	{
		if (encodedValue == null)
			return null;

		encodedValue= CryptoUtils3.stripLeadingZero(encodedValue);

		int curveIndex = TableMetadataBase.curveIndexOfOid(curve);

		int coordinateSize = TableMetadataBase.coordinateSize(curveIndex);
		// A negative size means the OID maps to no known curve.
		if (coordinateSize < 0)
			throw new ErrorUtil(280, "Error decoding key: unknown curve information.");

		// only the uncompressed form (0x04 || X || Y) is accepted
		if (encodedValue[0] != 4 || encodedValue.length != coordinateSize * 2 + 1)
			throw new ErrorUtil(280, "Error decoding key: invalid EC public key.");

		// Both coordinates are read as unsigned big-endian numbers. For n = 32, a 65-byte input
		// gives X from offset 1 and Y from offset 33.
		BigInteger x = new BigInteger(1, ByteUtil.subArray(encodedValue, 1, coordinateSize));
		BigInteger y = new BigInteger(1, ByteUtil.subArray(encodedValue, coordinateSize + 1, coordinateSize));
		java.security.spec.ECPoint ecPoint = new java.security.spec.ECPoint(x, y);

		return ecPoint;
	}

	protected static ECParameterSpec getCurveSpec(String sCurve)
	{
		int nCurve= TableMetadataBase.curveIndexOfOid(sCurve);
		CurveParams params;
		params= TableMetadataBase.curveOf(nCurve);

		if (params == null)
			throw new ErrorUtil(280, "Error decoding key: unsupported EC curve.");

		java.security.spec.ECParameterSpec pspec = null;
		// The table stores parameters as byte arrays, and signum 1 stops a high first byte from
		// being read as negative. The cofactor is fixed at 1.
		java.security.spec.ECField ecField = new ECFieldFp(new BigInteger(1, params.prime));
		java.security.spec.EllipticCurve ellipticCurve= new java.security.spec.EllipticCurve(
			ecField,
			new BigInteger(1, params.coeffA),
			new BigInteger(1, params.coeffB),
			params.seed);

		pspec = new java.security.spec.ECParameterSpec(
			ellipticCurve,
			new java.security.spec.ECPoint(new BigInteger(1, params.baseX), new BigInteger(1, params.baseY)),
			new BigInteger(1, params.order),
			1);

		return pspec;
	}

	public static String curveNameToOid(String sCurve)
	{
		if (sCurve == null)
			return null;

		String sOid= null;

		if (sCurve.equalsIgnoreCase("nistp256"))
			sOid= "1.2.840.10045.3.1.7";
		else if (sCurve.equalsIgnoreCase("nistp384"))
			sOid= "1.3.132.0.34";
		else if (sCurve.equalsIgnoreCase("nistp521"))
			sOid= "1.3.132.0.35";

		return sOid;
	}

	public static String oidToCurveName(String sOid)
	{
		if (sOid == null)
			return null;

		String sCurve= null;

		if (sOid.equalsIgnoreCase("1.2.840.10045.3.1.7"))
			sCurve= "nistp256";
		else if (sOid.equalsIgnoreCase("1.3.132.0.34"))
			sCurve= "nistp384";
		else if (sOid.equalsIgnoreCase("1.3.132.0.35"))
			sCurve= "nistp521";

		return sCurve;
	}

	/**
	 * Returns -1 for null; otherwise it rebuilds a CurveParams from the spec and asks the table
	 * for its index. The cast requires a prime-field curve.
	 */
	public static int encodeCurveParams(ECParameterSpec params)
	{
		if (params == null)
			return -1;

		ECFieldFp field= (ECFieldFp)params.getCurve().getField();

		return TableMetadataBase.curveIndex(new CurveParams(
		toUnsignedBytes(field.getP()),
		toUnsignedBytes(params.getCurve().getA()),
		toUnsignedBytes(params.getCurve().getB()),

		toUnsignedBytes(params.getGenerator().getAffineX()),
		toUnsignedBytes(params.getGenerator().getAffineY()),

		toUnsignedBytes(params.getOrder()),
		params.getCurve().getSeed(),
		""));
	}

	protected static byte[] toUnsignedBytes(BigInteger n)
	{
		if (n == null)
			return null;

		return n.toByteArray(); // FIXME: Java should return unsigned
	}
}
