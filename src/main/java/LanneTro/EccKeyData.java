/*
 * Holds EC key material as a public point, a private scalar and curve parameters, and turns them
 * into Java keys. Subclasses fill the three protected fields and then call generateKeys, which
 * needs the curve spec and at least one of the two values. Static helpers translate between curve
 * names, OIDs, EccEngine curve indexes, parameter specs and the uncompressed point encoding, and
 * take their curve data from EccEngine lookups by name or index.
 */
package LanneTro;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;

abstract class EccKeyData extends AsymmetricKey
{
    /**
     * Any of these three may stay null; generateKeys checks them before building keys.
     */
    protected ECPoint publicPoint;
    protected BigInteger privateValue;
    protected ECParameterSpec curveSpec;

    protected EccKeyData()
    {
        publicPoint = null;
        privateValue = null;
        curveSpec = null;
        keyType = 3;
    }

    protected void generateKeys(String s)
        throws ServiceException
    {
        if(curveSpec == null)
            throw new ServiceException(280, "EC key data contained no EC parameter.");
        if(publicPoint == null && privateValue == null)
            throw new ServiceException(280, "EC key data contained no public or private values.");
        // Only the values that are present become keys, so a public-only set leaves privateKey
        // untouched; any provider error becomes a ServiceException with code 280 and a generic
        // message, dropping the cause.
        try
        {
            KeyFactory keyfactory = getKeyFactory("EC", s);
            if(publicPoint != null)
                publicKey = keyfactory.generatePublic(new ECPublicKeySpec(publicPoint, curveSpec));
            if(privateValue != null)
                privateKey = keyfactory.generatePrivate(new ECPrivateKeySpec(privateValue, curveSpec));
        }
        catch(Exception exception)
        {
            throw new ServiceException(280, "Could not validate EC key data.");
        }
    }

    @Override
    public int getKeySize()
    {
        // The size is the curve's field size when the curve is known, else the bit length of the
        // private value or of X.
        if(curveSpec != null && (privateValue != null || publicPoint != null))
            return curveSpec.getCurve().getField().getFieldSize();
        // Without a curve the size is inferred from a value, so a private value of 2^255 gives
        // 256.
        if(privateValue != null)
            return privateValue.bitLength();
        if(publicPoint != null)
            return publicPoint.getAffineX().bitLength();
        else
            return 0;
    }

    /**
     * Writes a leading 4 followed by X and Y, each fitted to the coordinate size for curve index
     * i; with a size of 32 the result is 1 + 32 + 32 = 65 bytes.
     */
    public static byte[] encodeUncompressedPoint(byte x[], byte y[], int i)
    {
        ByteBuffer3 bytebuffernextgen = new ByteBuffer3();
        bytebuffernextgen.writeByte((byte)4);
        bytebuffernextgen.writeBytes(EccEngine.fitToLength(x, EccEngine.coordinateSize(i)));
        bytebuffernextgen.writeBytes(EccEngine.fitToLength(y, EccEngine.coordinateSize(i)));
        return bytebuffernextgen.toByteArray();
    }

    public static ECPoint decodePoint(byte encoded[], String s)
    {
        if(encoded == null)
            return null;
        // A leading zero byte is removed before the length check.
        byte data[] = BigIntegerUtils.stripLeadingZero(encoded);
        int j = -1;
        // i is the byte size of one coordinate for the named curve; a negative size means the name
        // is not known.
        int i = EccEngine.coordinateSize(EccEngine.namedCurveIndex(s));
        if(i < 0)
            throw new ServiceException(280, "Error decoding key: unknown curve information.");
        // Only the uncompressed form is accepted, marker 4 and exactly 2i + 1 bytes; X and Y are
        // read as unsigned numbers from the slices starting at offsets 1 and i + 1.
        if(data[0] == 4 && data.length == 2 * i + 1)
            return new ECPoint(new BigInteger(1, StringUtil4.copyOfRange(data, 1, i)), new BigInteger(1, StringUtil4.copyOfRange(data, i + 1, i)));
        else
            throw new ServiceException(280, "Error decoding key: invalid EC public key.");
    }

    protected static ECParameterSpec getNamedCurveSpec(String s)
    {
        EcCurveParams eccdomain = EccEngine.domainFromIndex(EccEngine.namedCurveIndex(s));
        // A name with no table entry is rejected here.
        if(eccdomain == null)
            throw new ServiceException(280, "Error decoding key: unsupported EC curve.");
        String s1 = null;
        // Builds a prime-field curve from the table's bytes read as unsigned numbers, with the
        // table's seed, and pairs it with the generator point, the order and a cofactor of 1.
        EllipticCurve ellipticcurve = new EllipticCurve(new ECFieldFp(new BigInteger(1, eccdomain.prime)), new BigInteger(1, eccdomain.coefA), new BigInteger(1, eccdomain.coefB), eccdomain.seed);
        return new ECParameterSpec(ellipticcurve, new ECPoint(new BigInteger(1, eccdomain.baseX), new BigInteger(1, eccdomain.baseY)), new BigInteger(1, eccdomain.order), 1);
    }

    public static String curveNameToOid(String s)
    {
        if(s == null)
            return null;
        String s1 = null;
        // Names are compared case-insensitively; any other name, like null, yields null.
        if(s.equalsIgnoreCase("nistp256"))
            s1 = "1.2.840.10045.3.1.7";
        else
        if(s.equalsIgnoreCase("nistp384"))
            s1 = "1.3.132.0.34";
        else
        if(s.equalsIgnoreCase("nistp521"))
            s1 = "1.3.132.0.35";
        return s1;
    }

    public static String oidToCurveName(String s)
    {
        if(s == null)
            return null;
        String s1 = null;
        // The inverse of curveNameToOid over the same three pairs; an unknown OID yields null.
        if(s.equalsIgnoreCase("1.2.840.10045.3.1.7"))
            s1 = "nistp256";
        else
        if(s.equalsIgnoreCase("1.3.132.0.34"))
            s1 = "nistp384";
        else
        if(s.equalsIgnoreCase("1.3.132.0.35"))
            s1 = "nistp521";
        return s1;
    }

    public static int getCurveIndex(ECParameterSpec ecparameterspec)
    {
        if(ecparameterspec == null)
            return -1;
        // Only prime-field specs are handled; a spec over another field type fails this cast with
        // a ClassCastException.
        ECFieldFp ecfieldfp = (ECFieldFp)ecparameterspec.getCurve().getField();
        // Rebuilds a table entry from the spec, with an empty name, and lets
        // EccEngine.indexOfDomain decide which index, if any, it matches.
        int i = EccEngine.indexOfDomain(new EcCurveParams(toByteArray(ecfieldfp.getP()), toByteArray(ecparameterspec.getCurve().getA()), toByteArray(ecparameterspec.getCurve().getB()), toByteArray(ecparameterspec.getGenerator().getAffineX()), toByteArray(ecparameterspec.getGenerator().getAffineY()), toByteArray(ecparameterspec.getOrder()), ecparameterspec.getCurve().getSeed(), ""));
        return i;
    }

    protected static byte[] toByteArray(BigInteger biginteger)
    {
        if(biginteger == null)
            return null;
        else
            return biginteger.toByteArray();
    }

}
