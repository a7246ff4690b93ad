package LanneTro;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * This is the base class for the EC key holder classes.
 */
abstract class EcKeyBase extends AsymmetricKey
{
    /**
     * Create an abstract EC key holder object.
     */
    protected EcKeyBase()
    {
        keyType = 3;
    }

    /**
     * Build JCE public and private key objects from key data.
     *
     * This must be called when the key data is complete to perform any
     * secondary validation on the key data and build the JCE objects from the
     * key parameters.
     *
     * @param curveOid The OID of the curve the key is on.
     *
     * @exception PgpException if the data cannot be initialised.
     */
    protected void buildKeys(String curveOid) throws PgpException
    {
        // Both checks run before any JCE object is built, so a key with no curve or no values
        // fails here rather than inside the wrappers.
        if (curveSpec == null)
            throw new PgpException(280,
                "EC key data contained no EC parameter.");

        // Either value alone is enough; a public-only or private-only key is accepted.
        if (publicPoint == null && privateValue == null)
            throw new PgpException(280,
                "EC key data contained no public or private values.");

        try
        {
            // The OID comes from matching curveSpec against the standard curves, not from
            // curveOid, which this method does not read. An unmatched curve gives -1 and so an
            // empty OID string.
            String oid = EcKeyBase.indexToOid(curveId(curveSpec));

            // Build public key.
            if (publicPoint != null)
                publicKey = new EcPublicKeyWrapper(publicPoint, curveSpec, oid);

            // Build private key.
            if (privateValue != null)
                privateKey = new EcPrivateKeyImpl2(privateValue, curveSpec, oid);
        }
        catch (Exception ex)
        {
            // Every failure from the wrappers, including runtime exceptions, is reported with this
            // one code and message, and the cause is dropped.
            throw new PgpException(280,
                            "Could not validate EC key data.");
        }
    }

    /**
     * Get the size of the key.
     *
     * If the key is not valid, zero will be returned.
     *
     * @return The key size in bits.
     */
    @Override
    public int getKeySize()
    {
        // Zero is returned when neither value is set.
        int keySize = 0;
        // The curve's field size is used when the curve is known; otherwise the bit length of d,
        // then of X.
        if (curveSpec != null && (privateValue != null || publicPoint != null))
            keySize = curveSpec.getCurve().getField().getFieldSize();
        else if (privateValue != null)
            keySize = privateValue.bitLength();
        else if (publicPoint != null)
            keySize = publicPoint.getAffineX().bitLength();

        return keySize;
    }

    /**
     * Encode an EC point in the format defined in SEC 1.
     *
     * @param x The affine X coordinate of the point.
     * @param y The affine Y coordinate of the point.
     * @param curveId The curve ID.
     *
     * @return The binary encoding of the point.
     */
    public static byte[] encodePoint(byte[] x, byte[] y, int curveId)
    {
        // The output is 1 + 2 * field length bytes, for example 65 bytes for a 32-byte field.
        ByteArrayBuilder result = new ByteArrayBuilder();

        // Header byte indicates uncompressed form.
        result.writeByte((byte)0x04);

        // Pad up to the correct byte size of the curve.
        result.writeBytes(
                EcEngine.padToLength(x,
                        EcEngine.curveFieldLength(curveId))
        );
        // X and Y are both padded to the same field length, so a fixed offset splits them again in
        // decodePoint.
        result.writeBytes(
                EcEngine.padToLength(y,
                        EcEngine.curveFieldLength(curveId))
        );

        return result.toByteArray();
    }

    /**
     * Decode an EC point in the format defined in SEC 1.
     *
     * If the curve OID is unknown or the data is not an uncompressed point
     * of the curve's size, a PgpException is thrown.
     *
     * @param data The key data as a binary array in the format defined in
     * SEC 1 section 2.3.3.
     * @param curveOid The OID of the EC curve this point is on.
     *
     * @return The decoded EC point, or null if the data is null.
     */
    public static ECPoint decodePoint(byte[] data,
                                      String curveOid)
    {
        ECPoint result = null;
        if (data != null)
        {
            // A leading zero byte is removed before the 0x04 check, so input with an extra sign
            // byte in front still decodes.
            data = CryptoUtils3.stripLeadingZero(data);

            // Look up the domain parameters for the curve to find the field
            // size.
            int curveId = EcEngine.curveOidIndex(curveOid);
            int bytes = EcEngine.curveFieldLength(curveId);
            // An unknown curve gives a negative length, and this check stops it before the length
            // arithmetic below.
            if (bytes < 0)
                throw new PgpException(280,
                                "Error decoding key: unknown curve information.");

            // Verify point is valid.
            if (data[0] != 0x04 || data.length != 2*bytes+1)
            {
                // Only the uncompressed form is accepted. Compressed points (0x02/0x03) and wrong
                // lengths are rejected.
                throw new PgpException(280,
                                "Error decoding key: invalid EC public key.");
            }

            // Extract field values.
            BigInteger x = new BigInteger(1, ByteUtils.subArray(data, 1, bytes));
            // Y starts just after the header byte and X, at offset bytes + 1. Both coordinates are
            // read as unsigned.
            BigInteger y = new BigInteger(1, ByteUtils.subArray(data, bytes + 1, bytes));
            result = new ECPoint(x, y);
        }

        return result;
    }

    /**
     * Get an ECParameterSpec for a given curve OID.
     *
     * If the curve is not supported, a PgpException is thrown.
     *
     * @param curveOid The OID of the curve.
     *
     * @return ECParameterSpec for the curve OID.
     */
    protected static ECParameterSpec lookupCurveSpec(String curveOid)
    {
        ECParameterSpec result;

        EcCurveParams domainParams = null;

        // An unknown OID is expected to give no domain parameters, which is caught below.
        domainParams = EcEngine.curveByIndex(
                EcEngine.curveOidIndex(curveOid));

        if (domainParams == null)
            throw new PgpException(
                    280,
                            "Error decoding key: unsupported EC curve.");

        // The seed is passed as null, so the curve built here carries no seed.
        EllipticCurve curve = new EllipticCurve(
                new ECFieldFp(new BigInteger(1, domainParams.prime)),
                new BigInteger(1, domainParams.coefA),
                new BigInteger(1, domainParams.coefB),
                null);

        result = new ECParameterSpec(
                curve,
                new ECPoint(
                        new BigInteger(1, domainParams.baseX),
                        new BigInteger(1, domainParams.baseY)),
                new BigInteger(1, domainParams.order),
                domainParams.cofactor);

        return result;
    }

    /**
     * Convert a curve name as used in elliptic curve keys to the equivalent
     * OID.
     *
     * @param curveName  The name of the curve.
     *
     * @return The OID of the curve.
     */
    public static String curveNameToOid(String curveName)
    {
        String result = null;
        if (curveName == null)
            return result;

        // Matching ignores case, and any other name gives null.
        if (curveName.equalsIgnoreCase("nistp256"))
            result = "1.2.840.10045.3.1.7";
        else if (curveName.equalsIgnoreCase("nistp384"))
            result = "1.3.132.0.34";
        else if (curveName.equalsIgnoreCase("nistp521"))
            result = "1.3.132.0.35";

        return result;
    }

    /**
     * Convert a curve OID to the equivalent EC curve name.
     *
     * @param oid  The curve OID.
     *
     * @return The name of the curve.
     */
    public static String oidToCurveName(String oid)
    {
        String result = null;
        if (oid == null)
            return result;

        // Any OID not listed gives null, and so does a null input.
        if (oid.equalsIgnoreCase("1.2.840.10045.3.1.7"))
            result = "nistp256";
        else if (oid.equalsIgnoreCase("1.3.132.0.34"))
            result = "nistp384";
        else if (oid.equalsIgnoreCase("1.3.132.0.35"))
            result = "nistp521";

        return result;
    }

    /**
     * Get the ID for the standard curve that matches the given domain
     * parameters.
     *
     * @param curveSpec The domain parameters.
     *
     * @return The ID of the standard curve if it could be determined, otherwise
     * -1.
     */
    public static int curveId(ECParameterSpec curveSpec)
    {
        if (curveSpec == null)
            return -1;

        // The cast assumes a prime field, so a binary-field spec throws ClassCastException here.
        ECFieldFp field = (ECFieldFp)curveSpec.getCurve().getField();

        // This builds a description that is only used for lookup. The cofactor is not included,
        // and the name is left empty.
        EcCurveParams params = new EcCurveParams(
                toUnsignedBytes(field.getP()),
                toUnsignedBytes(curveSpec.getCurve().getA()),
                toUnsignedBytes(curveSpec.getCurve().getB()),
                toUnsignedBytes(curveSpec.getGenerator().getAffineX()),
                toUnsignedBytes(curveSpec.getGenerator().getAffineY()),
                toUnsignedBytes(curveSpec.getOrder()),
                curveSpec.getCurve().getSeed(),
                "");

        // The bytes are signed two's-complement from toUnsignedBytes, so a match depends on
        // curveIndex comparing values, not raw bytes.
        return EcEngine.curveIndex(params);
    }

    /**
     * Get the ID for the standard curve that matches the given curve OID.
     *
     * @param curveOid Curve OID.
     *
     * @return The ID of the standard curve if it could be determined, otherwise
     * -1.
     */
    public static int curveIndex(String curveOid)
    {
        if (curveOid == null)
            return -1;

        // These indices must stay in step with indexToOid. 0, 1 and 2 map to the same three OIDs
        // there.
        if (curveOid.equalsIgnoreCase("1.2.840.10045.3.1.7"))
            return 0;
        if (curveOid.equalsIgnoreCase("1.3.132.0.34"))
            return 1;
        if (curveOid.equalsIgnoreCase("1.3.132.0.35"))
            return 2;

        // Unrecognised parameter description.
        return -1;
    }

    /**
     * Convert a curve ID to a curve OID.
     *
     * @param curveId Curve ID.
     *
     * @return The OID of the curve, or an empty string if the ID is unknown.
     */
    public static String indexToOid(int curveId)
    {
        // Every unknown ID, not only -1, maps to an empty string.
        if (curveId == -1)
            return "";
        if (curveId == 0)
            return "1.2.840.10045.3.1.7";
        if (curveId == 1)
            return "1.3.132.0.34";
        if (curveId == 2)
            return "1.3.132.0.35";

        return "";
    }

    /**
     * Convert a BigInteger to its two's-complement byte array.
     *
     * @param value  The BigInteger value.
     *
     * @return The byte array value, will be null if the input is null.
     */
    protected static byte[] toUnsignedBytes(BigInteger value)
    {
        if (value == null)
            return null;

        // BigInteger.toByteArray adds a leading 0x00 when the top bit is set, so despite the
        // method name the result can be one byte longer than the magnitude.
        return value.toByteArray();
    }

    // The affine point in a 2D Cartesian system.  This is used to represent
    // elliptic curve public keys.
    protected ECPoint publicPoint = null;

    // The private value d as a BigInteger.  This is used to represent an
    // elliptic curve private key.
    protected BigInteger privateValue = null;

    // The curve domain parameters.
    protected ECParameterSpec curveSpec = null;
}
