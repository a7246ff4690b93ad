package LanneTro;

import java.math.BigInteger;

/**
 * The domain parameters of an elliptic curve (field, coefficients, base point, order and
 * cofactor) as unsigned big-endian bytes, with the built-in NIST prime curves P-256, P-384 and
 * P-521 under the curve indexes 0, 1 and 2.
 */
public class EcCurveParams {
    /** fieldType of a curve over a prime field; prime holds the field prime. */
    public static final int FIELD_PRIME = 24577;
    /** fieldType of a curve over a binary field; prime holds the reduction polynomial. */
    public static final int FIELD_BINARY = 24578;

    /** coefficientMode of a prime curve whose coefficient a is p - 3. */
    public static final int MODE_A_MINUS_3 = 1;
    /** coefficientMode of any other curve. */
    public static final int MODE_GENERAL = 0;

    public static final EcCurveParams P256 = new EcCurveParams(0,
            "ffffffff00000001000000000000000000000000ffffffffffffffffffffffff",
            "ffffffff00000001000000000000000000000000fffffffffffffffffffffffc",
            "5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b",
            "6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296",
            "4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5",
            "ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551",
            "ECDSA_P256");

    public static final EcCurveParams P384 = new EcCurveParams(1,
            "fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffeffffffff0000000000000000ffffffff",
            "fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffeffffffff0000000000000000fffffffc",
            "b3312fa7e23ee7e4988e056be3f82d19181d9c6efe8141120314088f5013875ac656398d8a2ed19d2a85c8edd3ec2aef",
            "aa87ca22be8b05378eb1c71ef320ad746e1d3b628ba79b9859f741e082542a385502f25dbf55296c3a545e3872760ab7",
            "3617de4a96262c6f5d9e98bf9292dc29f8f41dbd289a147ce9da3113b5f0b8c00a60b1ce1d7e819d7a431d7c90ea0e5f",
            "ffffffffffffffffffffffffffffffffffffffffffffffffc7634d81f4372ddf581a0db248b0a77aecec196accc52973",
            "ECDSA_P384");

    public static final EcCurveParams P521 = new EcCurveParams(2,
            "01ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff",
            "01fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffc",
            "0051953eb9618e1c9a1f929a21a0b68540eea2da725b99b315f3b8b489918ef109e156193951ec7e937b1652c0bd3bb1bf073573df883d2c34f1ef451fd46b503f00",
            "00c6858e06b70404e9cd9e3ecb662395b4429c648139053fb521f828af606b4d3dbaa14b5e77efe75928fe1dc127a2ffa8de3348b3c1856a429bf97e7e31c2e5bd66",
            "011839296a789a3bc0045c8a5fb42c7d1bd998f54449579b446817afbd17273e662c97ee72995ef42640c550b9013fad0761353c7086a272c24088be94769fd16650",
            "01fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffa51868783bf2f966b7fcc0148f709a5d03bb5c9b8899c47aebb6fb71e91386409",
            "ECDSA_P521");

    public byte[] prime;
    public byte[] coefA;
    public byte[] coefB;
    public byte[] baseX;
    public byte[] baseY;
    public byte[] order;
    public byte[] seed;
    public String name;
    public int cofactor = 1;
    public int fieldType = FIELD_PRIME;
    public int coefficientMode = MODE_GENERAL;

    private int curveIndex = -1;

    /** Empty parameters; setCurveIndex loads a built-in curve. */
    public EcCurveParams() {
    }

    /** Parameters of a prime curve given in full; the curve index stays -1. */
    public EcCurveParams(byte[] prime, byte[] coefA, byte[] coefB, byte[] baseX, byte[] baseY, byte[] order,
            byte[] seed, String name) {
        this.prime = prime;
        this.coefA = coefA;
        this.coefB = coefB;
        this.baseX = baseX;
        this.baseY = baseY;
        this.order = order;
        this.seed = seed;
        this.name = name;
        this.coefficientMode = modeOf(prime, coefA);
    }

    private EcCurveParams(int curveIndex, String p, String a, String b, String gx, String gy, String n, String name) {
        this(fromHex(p), fromHex(a), fromHex(b), fromHex(gx), fromHex(gy), fromHex(n), null, name);
        this.curveIndex = curveIndex;
    }

    /** The index of the built-in curve these parameters hold, or -1. */
    public int getCurveIndex() {
        return curveIndex;
    }

    /** Loads the built-in curve of the index (0 = P-256, 1 = P-384, 2 = P-521). */
    public void setCurveIndex(int index) {
        EcCurveParams src;
        if (index == 0) {
            src = P256;
        } else if (index == 1) {
            src = P384;
        } else if (index == 2) {
            src = P521;
        } else {
            throw new QueryException("Unknown curve index: " + index);
        }
        prime = src.prime;
        coefA = src.coefA;
        coefB = src.coefB;
        baseX = src.baseX;
        baseY = src.baseY;
        order = src.order;
        seed = src.seed;
        name = src.name;
        cofactor = src.cofactor;
        fieldType = src.fieldType;
        coefficientMode = src.coefficientMode;
        curveIndex = index;
    }

    public void setCurve(int index) { setCurveIndex(index); }

    /** True when every parameter the curve arithmetic reads is present. */
    public boolean isValid() {
        return present(prime) && present(coefA) && present(coefB) && present(baseX) && present(baseY)
                && present(order) && (fieldType == FIELD_PRIME || fieldType == FIELD_BINARY);
    }

    /** The bit size of a field element: the size of the prime, or the degree of the polynomial. */
    public int fieldBitLength() {
        int bits = bitLength(prime);
        return fieldType == FIELD_BINARY ? bits - 1 : bits;
    }

    public int getFieldBits() { return fieldBitLength(); }

    /** The number of significant bits of an unsigned big-endian value. */
    public static int bitLength(byte[] value) {
        return value == null ? 0 : new BigInteger(1, value).bitLength();
    }

    /**
     * Loads an unsigned big-endian field element into result, reduced below the modulus
     * (the field prime, or for a binary field the reduction polynomial).
     */
    public static void reduceField(byte[] value, LargeInt modulus, LargeInt result) {
        BigInteger v = new BigInteger(1, value);
        BigInteger m = EcPointMath.toBigInteger(modulus);
        if (v.compareTo(m) >= 0) {
            v = v.mod(m);
        }
        EcPointMath.fromBigInteger(v, result);
    }

    public static void loadFieldElement(byte[] value, LargeInt modulus, LargeInt result) { reduceField(value, modulus, result); }

    public static void loadFieldElement(byte[] value, BigInt3 modulus, BigInt3 result) {
        BigInteger v = new BigInteger(1, value);
        BigInteger m = EcPointMath.toBigInteger(modulus);
        if (v.compareTo(m) >= 0) {
            v = v.mod(m);
        }
        EcPointMath.fromBigInteger(v, result);
    }

    /**
     * The SEC 1 uncompressed encoding 0x04 || X || Y of a point of the curve, each coordinate
     * padded to the field length. The compressed and hybrid forms are not supported.
     */
    public static byte[] encodePoint(byte[] x, byte[] y, EcCurveParams curve, boolean compressed, boolean hybrid) {
        if (compressed || hybrid) {
            throw new QueryException("Unsupported compressed point.");
        }
        int len = (curve.fieldBitLength() + 7) >>> 3;
        byte[] result = new byte[1 + 2 * len];
        result[0] = 0x04;
        System.arraycopy(EcPointMath.toBytes(new BigInteger(1, x), len), 0, result, 1, len);
        System.arraycopy(EcPointMath.toBytes(new BigInteger(1, y), len), 0, result, 1 + len, len);
        return result;
    }

    private static int modeOf(byte[] prime, byte[] coefA) {
        if (!present(prime) || !present(coefA)) {
            return MODE_GENERAL;
        }
        BigInteger p = new BigInteger(1, prime);
        return new BigInteger(1, coefA).equals(p.subtract(BigInteger.valueOf(3))) ? MODE_A_MINUS_3 : MODE_GENERAL;
    }

    private static boolean present(byte[] value) {
        return value != null && value.length > 0;
    }

    private static byte[] fromHex(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
