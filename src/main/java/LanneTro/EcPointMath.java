package LanneTro;

import java.math.BigInteger;

/**
 * Point arithmetic on elliptic curves whose coordinates are held in LargeInt values: curves
 * y^2 = x^3 + ax + b over a prime field, and y^2 + xy = x^3 + ax^2 + b over a binary field
 * (whose "prime" is the reduction polynomial). A point at infinity is a result whose x and y have
 * a word count of 0.
 */
public class EcPointMath {
    private static final BigInteger THREE = BigInteger.valueOf(3);

    // ---- prime field ----

    /** (rx, ry) receives k * (gx, gy) on the prime curve with field prime p and coefficient a. */
    public static void multiplyPrime(LargeInt gx, LargeInt gy, LargeInt p, LargeInt a, LargeInt k, int mode,
            LargeInt rx, LargeInt ry) {
        BigInteger P = toBigInteger(p);
        BigInteger A = toBigInteger(a).mod(P);
        BigInteger[] q = toJacobian(gx, gy);
        BigInteger[] r = null;
        BigInteger K = toBigInteger(k);
        for (int i = K.bitLength() - 1; i >= 0; i--) {
            r = doubleJacobian(r, P, A, mode);
            if (K.testBit(i)) {
                r = addJacobian(r, q, P, A, mode);
            }
        }
        storeAffine(r, P, rx, ry);
    }

    /** (rx, ry) receives (x1, y1) + (x2, y2) on the prime curve with field prime p and coefficient a. */
    public static void addPrime(LargeInt x1, LargeInt y1, LargeInt x2, LargeInt y2, LargeInt p, LargeInt a, int mode,
            LargeInt rx, LargeInt ry) {
        BigInteger P = toBigInteger(p);
        BigInteger A = toBigInteger(a).mod(P);
        storeAffine(addJacobian(toJacobian(x1, y1), toJacobian(x2, y2), P, A, mode), P, rx, ry);
    }

    /** True if (x, y) satisfies y^2 = x^3 + ax + b mod p. */
    public static boolean isOnCurvePrime(LargeInt x, LargeInt y, LargeInt a, LargeInt b, LargeInt p, int mode) {
        BigInteger P = toBigInteger(p);
        BigInteger X = toBigInteger(x);
        BigInteger Y = toBigInteger(y);
        BigInteger left = Y.multiply(Y).mod(P);
        BigInteger right = X.multiply(X).multiply(X).add(toBigInteger(a).multiply(X)).add(toBigInteger(b)).mod(P);
        return left.equals(right);
    }

    /** -1, 0 or 1 as x is less than, equal to or greater than y; both are prime field values of p. */
    public static int comparePrime(LargeInt x, LargeInt y, LargeInt p) {
        return toBigInteger(x).compareTo(toBigInteger(y));
    }

    // Jacobian coordinates {X, Y, Z} stand for (X/Z^2, Y/Z^3); null is the point at infinity.

    private static BigInteger[] toJacobian(LargeInt x, LargeInt y) {
        if (x.wordCount == 0 && y.wordCount == 0) {
            return null;
        }
        return new BigInteger[] {toBigInteger(x), toBigInteger(y), BigInteger.ONE};
    }

    private static BigInteger[] doubleJacobian(BigInteger[] pt, BigInteger p, BigInteger a, int mode) {
        if (pt == null || pt[1].signum() == 0) {
            return null;
        }
        BigInteger x = pt[0], y = pt[1], z = pt[2];
        BigInteger yy = y.multiply(y).mod(p);
        BigInteger zz = z.multiply(z).mod(p);
        BigInteger m;
        if (mode == EcCurveParams.MODE_A_MINUS_3) {
            // a = -3: 3x^2 + az^4 = 3(x - z^2)(x + z^2)
            m = THREE.multiply(x.subtract(zz)).multiply(x.add(zz)).mod(p);
        } else {
            m = THREE.multiply(x).multiply(x).add(a.multiply(zz).multiply(zz)).mod(p);
        }
        BigInteger s = x.multiply(yy).shiftLeft(2).mod(p);
        BigInteger x3 = m.multiply(m).subtract(s.shiftLeft(1)).mod(p);
        BigInteger y3 = m.multiply(s.subtract(x3)).subtract(yy.multiply(yy).shiftLeft(3)).mod(p);
        BigInteger z3 = y.multiply(z).shiftLeft(1).mod(p);
        return new BigInteger[] {x3, y3, z3};
    }

    private static BigInteger[] addJacobian(BigInteger[] p1, BigInteger[] p2, BigInteger p, BigInteger a, int mode) {
        if (p1 == null) {
            return p2;
        }
        if (p2 == null) {
            return p1;
        }
        BigInteger z1z1 = p1[2].multiply(p1[2]).mod(p);
        BigInteger z2z2 = p2[2].multiply(p2[2]).mod(p);
        BigInteger u1 = p1[0].multiply(z2z2).mod(p);
        BigInteger u2 = p2[0].multiply(z1z1).mod(p);
        BigInteger s1 = p1[1].multiply(p2[2]).multiply(z2z2).mod(p);
        BigInteger s2 = p2[1].multiply(p1[2]).multiply(z1z1).mod(p);
        BigInteger h = u2.subtract(u1).mod(p);
        BigInteger r = s2.subtract(s1).mod(p);
        if (h.signum() == 0) {
            return r.signum() == 0 ? doubleJacobian(p1, p, a, mode) : null;
        }
        BigInteger hh = h.multiply(h).mod(p);
        BigInteger hhh = hh.multiply(h).mod(p);
        BigInteger v = u1.multiply(hh).mod(p);
        BigInteger x3 = r.multiply(r).subtract(hhh).subtract(v.shiftLeft(1)).mod(p);
        BigInteger y3 = r.multiply(v.subtract(x3)).subtract(s1.multiply(hhh)).mod(p);
        BigInteger z3 = p1[2].multiply(p2[2]).multiply(h).mod(p);
        return new BigInteger[] {x3, y3, z3};
    }

    private static void storeAffine(BigInteger[] pt, BigInteger p, LargeInt rx, LargeInt ry) {
        if (pt == null || pt[2].signum() == 0) {
            storeInfinity(rx, ry);
            return;
        }
        BigInteger zInv = pt[2].modInverse(p);
        BigInteger zInv2 = zInv.multiply(zInv).mod(p);
        fromBigInteger(pt[0].multiply(zInv2).mod(p), rx);
        fromBigInteger(pt[1].multiply(zInv2).multiply(zInv).mod(p), ry);
    }

    // ---- binary field ----

    /** (rx, ry) receives k * (gx, gy) on the binary curve with coefficients a, b and polynomial f. */
    public static void multiplyBinary(LargeInt gx, LargeInt gy, LargeInt a, LargeInt b, LargeInt f, LargeInt k, int mode,
            LargeInt rx, LargeInt ry) {
        BigInteger F = toBigInteger(f);
        BigInteger A = toBigInteger(a);
        BigInteger[] q = toAffine(gx, gy);
        BigInteger[] r = null;
        BigInteger K = toBigInteger(k);
        for (int i = K.bitLength() - 1; i >= 0; i--) {
            r = addBinary(r, r, A, F);
            if (K.testBit(i)) {
                r = addBinary(r, q, A, F);
            }
        }
        storeBinary(r, rx, ry);
    }

    /** (rx, ry) receives (x1, y1) + (x2, y2) on the binary curve with coefficient a and polynomial f. */
    public static void addBinary(LargeInt x1, LargeInt y1, LargeInt x2, LargeInt y2, LargeInt a, LargeInt f, int mode,
            LargeInt rx, LargeInt ry) {
        storeBinary(addBinary(toAffine(x1, y1), toAffine(x2, y2), toBigInteger(a), toBigInteger(f)), rx, ry);
    }

    /** True if (x, y) satisfies y^2 + xy = x^3 + ax^2 + b modulo the polynomial f. */
    public static boolean isOnCurveBinary(LargeInt x, LargeInt y, LargeInt a, LargeInt b, LargeInt f, int mode) {
        BigInteger F = toBigInteger(f);
        BigInteger X = toBigInteger(x);
        BigInteger Y = toBigInteger(y);
        BigInteger xx = polyMul(X, X, F);
        BigInteger left = polyMul(Y, Y, F).xor(polyMul(X, Y, F));
        BigInteger right = polyMul(xx, X, F).xor(polyMul(toBigInteger(a), xx, F)).xor(polyReduce(toBigInteger(b), F));
        return left.equals(right);
    }

    /**
     * 0 if x equals y; -1 if x has a lower degree than y (so comparing with the polynomial tells
     * whether x is a field element); 1 otherwise.
     */
    public static int compareBinary(LargeInt x, LargeInt y, LargeInt f) {
        BigInteger X = toBigInteger(x);
        BigInteger Y = toBigInteger(y);
        if (X.equals(Y)) {
            return 0;
        }
        return X.bitLength() < Y.bitLength() ? -1 : 1;
    }

    private static BigInteger[] toAffine(LargeInt x, LargeInt y) {
        if (x.wordCount == 0 && y.wordCount == 0) {
            return null;
        }
        return new BigInteger[] {toBigInteger(x), toBigInteger(y)};
    }

    private static BigInteger[] addBinary(BigInteger[] p1, BigInteger[] p2, BigInteger a, BigInteger f) {
        if (p1 == null) {
            return p2;
        }
        if (p2 == null) {
            return p1;
        }
        BigInteger x1 = p1[0], y1 = p1[1], x2 = p2[0], y2 = p2[1];
        BigInteger lambda;
        BigInteger x3;
        if (x1.equals(x2)) {
            // -P = (x, x + y): P + (-P) and 2P with x = 0 are the point at infinity
            if (!y1.equals(y2) || x1.signum() == 0) {
                return null;
            }
            lambda = x1.xor(polyMul(y1, polyInverse(x1, f), f));
            x3 = polyMul(lambda, lambda, f).xor(lambda).xor(a);
        } else {
            lambda = polyMul(y1.xor(y2), polyInverse(x1.xor(x2), f), f);
            x3 = polyMul(lambda, lambda, f).xor(lambda).xor(x1).xor(x2).xor(a);
        }
        BigInteger y3 = polyMul(lambda, x1.xor(x3), f).xor(x3).xor(y1);
        return new BigInteger[] {polyReduce(x3, f), polyReduce(y3, f)};
    }

    private static void storeBinary(BigInteger[] pt, LargeInt rx, LargeInt ry) {
        if (pt == null) {
            storeInfinity(rx, ry);
            return;
        }
        fromBigInteger(pt[0], rx);
        fromBigInteger(pt[1], ry);
    }

    private static BigInteger polyReduce(BigInteger v, BigInteger f) {
        int deg = f.bitLength() - 1;
        while (v.bitLength() - 1 >= deg) {
            v = v.xor(f.shiftLeft(v.bitLength() - 1 - deg));
        }
        return v;
    }

    private static BigInteger polyMul(BigInteger x, BigInteger y, BigInteger f) {
        BigInteger r = BigInteger.ZERO;
        for (int i = y.bitLength() - 1; i >= 0; i--) {
            r = r.shiftLeft(1);
            if (y.testBit(i)) {
                r = r.xor(x);
            }
        }
        return polyReduce(r, f);
    }

    private static BigInteger polyInverse(BigInteger x, BigInteger f) {
        BigInteger u = polyReduce(x, f), v = f, g1 = BigInteger.ONE, g2 = BigInteger.ZERO;
        while (!u.equals(BigInteger.ONE)) {
            int j = u.bitLength() - v.bitLength();
            if (j < 0) {
                BigInteger t = u; u = v; v = t;
                t = g1; g1 = g2; g2 = t;
                j = -j;
            }
            u = u.xor(v.shiftLeft(j));
            g1 = g1.xor(g2.shiftLeft(j));
        }
        return polyReduce(g1, f);
    }

    // ---- conversions ----

    /** The value as length unsigned big-endian bytes (its low bytes when it is longer). */
    public static byte[] toBytes(LargeInt value, int length) {
        return toBytes(toBigInteger(value), length);
    }

    static byte[] toBytes(BigInteger value, int length) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[length];
        int n = Math.min(raw.length, length);
        System.arraycopy(raw, raw.length - n, out, length - n, n);
        return out;
    }

    static BigInteger toBigInteger(LargeInt value) {
        BigInteger r = BigInteger.ZERO;
        for (int i = value.wordCount - 1; i >= 0; i--) {
            r = r.shiftLeft(32).or(BigInteger.valueOf(value.words[i] & 0xFFFFFFFFL));
        }
        return value.positive ? r : r.negate();
    }

    /** result receives the non-negative value v; zero is one zero word. */
    static void fromBigInteger(BigInteger v, LargeInt result) {
        int count = Math.max(1, (v.bitLength() + 31) >>> 5);
        if (count > LargeInt.MAX_WORDS) {
            throw new QueryException(LargeInt.TOO_LARGE_MESSAGE);
        }
        int old = result.wordCount;
        for (int i = 0; i < count; i++) {
            result.words[i] = v.shiftRight(32 * i).intValue();
        }
        for (int i = count; i < old; i++) {
            result.words[i] = 0;
        }
        result.wordCount = count;
        result.positive = true;
    }

    private static void storeInfinity(LargeInt rx, LargeInt ry) {
        for (int i = 0; i < rx.wordCount; i++) {
            rx.words[i] = 0;
        }
        for (int i = 0; i < ry.wordCount; i++) {
            ry.words[i] = 0;
        }
        rx.wordCount = 0;
        ry.wordCount = 0;
    }

    // the names the key code of Executor2 calls

    public static void scalarMulPrime(LargeInt gx, LargeInt gy, LargeInt p, LargeInt a, LargeInt k, int mode, LargeInt rx, LargeInt ry) { multiplyPrime(gx, gy, p, a, k, mode, rx, ry); }

    public static void scalarMulBinary(LargeInt gx, LargeInt gy, LargeInt a, LargeInt b, LargeInt f, LargeInt k, int mode, LargeInt rx, LargeInt ry) { multiplyBinary(gx, gy, a, b, f, k, mode, rx, ry); }

    public static void shamirPrime(LargeInt x1, LargeInt y1, LargeInt x2, LargeInt y2, LargeInt p, LargeInt a, int mode, LargeInt rx, LargeInt ry) { addPrime(x1, y1, x2, y2, p, a, mode, rx, ry); }

    public static void shamirBinary(LargeInt x1, LargeInt y1, LargeInt x2, LargeInt y2, LargeInt a, LargeInt f, int mode, LargeInt rx, LargeInt ry) { addBinary(x1, y1, x2, y2, a, f, mode, rx, ry); }

    public static int checkCoordinatePrime(LargeInt x, LargeInt y, LargeInt p) { return comparePrime(x, y, p); }

    public static int checkCoordinateBinary(LargeInt x, LargeInt y, LargeInt f) { return compareBinary(x, y, f); }

    public static boolean validatePointPrime(LargeInt x, LargeInt y, LargeInt a, LargeInt b, LargeInt p, int mode) { return isOnCurvePrime(x, y, a, b, p, mode); }

    public static boolean validatePointBinary(LargeInt x, LargeInt y, LargeInt a, LargeInt b, LargeInt f, int mode) { return isOnCurveBinary(x, y, a, b, f, mode); }

    public static byte[] encodeFixed(LargeInt value, int length) { return toBytes(value, length); }

    /** The value as all its words of unsigned big-endian bytes (wordCount * 4 bytes). */
    public static byte[] toBytes(LargeInt value) { return toBytes(value, value.wordCount * 4); }

    // the same maths on BigInt3 values (the key code of EcCryptoKey): the values are carried over
    // to LargeInt and back

    public static void multiplyPrime(BigInt3 gx, BigInt3 gy, BigInt3 p, BigInt3 a, BigInt3 k, int mode, BigInt3 rx, BigInt3 ry) {
        LargeInt x = new LargeInt(), y = new LargeInt();
        multiplyPrime(large(gx), large(gy), large(p), large(a), large(k), mode, x, y);
        store(x, rx);
        store(y, ry);
    }

    public static void multiplyBinary(BigInt3 gx, BigInt3 gy, BigInt3 a, BigInt3 b, BigInt3 f, BigInt3 k, int mode, BigInt3 rx, BigInt3 ry) {
        LargeInt x = new LargeInt(), y = new LargeInt();
        multiplyBinary(large(gx), large(gy), large(a), large(b), large(f), large(k), mode, x, y);
        store(x, rx);
        store(y, ry);
    }

    public static void addPrime(BigInt3 x1, BigInt3 y1, BigInt3 x2, BigInt3 y2, BigInt3 p, BigInt3 a, int mode, BigInt3 rx, BigInt3 ry) {
        LargeInt x = new LargeInt(), y = new LargeInt();
        addPrime(large(x1), large(y1), large(x2), large(y2), large(p), large(a), mode, x, y);
        store(x, rx);
        store(y, ry);
    }

    public static void addBinary(BigInt3 x1, BigInt3 y1, BigInt3 x2, BigInt3 y2, BigInt3 a, BigInt3 f, int mode, BigInt3 rx, BigInt3 ry) {
        LargeInt x = new LargeInt(), y = new LargeInt();
        addBinary(large(x1), large(y1), large(x2), large(y2), large(a), large(f), mode, x, y);
        store(x, rx);
        store(y, ry);
    }

    public static boolean isOnCurvePrime(BigInt3 x, BigInt3 y, BigInt3 a, BigInt3 b, BigInt3 p, int mode) { return isOnCurvePrime(large(x), large(y), large(a), large(b), large(p), mode); }

    public static boolean isOnCurveBinary(BigInt3 x, BigInt3 y, BigInt3 a, BigInt3 b, BigInt3 f, int mode) { return isOnCurveBinary(large(x), large(y), large(a), large(b), large(f), mode); }

    public static int comparePrime(BigInt3 x, BigInt3 y, BigInt3 p) { return comparePrime(large(x), large(y), large(p)); }

    public static int compareBinary(BigInt3 x, BigInt3 y, BigInt3 f) { return compareBinary(large(x), large(y), large(f)); }

    public static byte[] toBytes(BigInt3 value, int length) { return toBytes(toBigInteger(value), length); }

    static BigInteger toBigInteger(BigInt3 value) {
        BigInteger r = BigInteger.ZERO;
        for (int i = value.length - 1; i >= 0; i--) {
            r = r.shiftLeft(32).or(BigInteger.valueOf(value.words[i] & 0xFFFFFFFFL));
        }
        return value.positive ? r : r.negate();
    }

    /** result receives the non-negative value v; zero is one zero word. */
    static void fromBigInteger(BigInteger v, BigInt3 result) {
        int count = Math.max(1, (v.bitLength() + 31) >>> 5);
        if (count > BigInt3.MAX_WORDS) {
            throw new QueryException(BigInt3.ERR_TOO_LARGE);
        }
        int old = result.length;
        for (int i = 0; i < count; i++) {
            result.words[i] = v.shiftRight(32 * i).intValue();
        }
        for (int i = count; i < old; i++) {
            result.words[i] = 0;
        }
        result.length = count;
        result.positive = true;
    }

    private static LargeInt large(BigInt3 value) {
        LargeInt r = new LargeInt();
        BigInteger v = toBigInteger(value);
        if (v.signum() == 0 && value.length == 0) {
            r.wordCount = 0;
        } else {
            fromBigInteger(v.abs(), r);
            r.positive = v.signum() >= 0;
        }
        return r;
    }

    private static void store(LargeInt value, BigInt3 result) {
        fromBigInteger(toBigInteger(value), result);
        if (value.wordCount == 0) {
            result.length = 0;
        }
    }
}
