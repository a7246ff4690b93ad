package GardeZa;

import java.math.BigInteger;

/**
 * Point arithmetic on elliptic curves whose coordinates are held in FixedBigNum or BigNum values:
 * curves y^2 = x^3 + ax + b over a prime field, and y^2 + xy = x^3 + ax^2 + b over a binary field
 * (whose "prime" is the reduction polynomial). A point at infinity is a result whose x and y have
 * a word count of 0; an input point (0, 0) is taken as the point at infinity.
 */
public class EcMath {
    private static final BigInteger THREE = BigInteger.valueOf(3);

    // ---- prime field ----

    /** (rx, ry) receives k * (gx, gy) on the prime curve with field prime p and coefficient a. */
    public static void multiplyPrime(FixedBigNum gx, FixedBigNum gy, FixedBigNum p, FixedBigNum a, FixedBigNum k,
            int mode, FixedBigNum rx, FixedBigNum ry) {
        BigInteger[] r = multiplyPrime(toBigInteger(gx), toBigInteger(gy), toBigInteger(p), toBigInteger(a),
                toBigInteger(k), mode);
        store(r, rx, ry);
    }

    public static void multiplyPrime(BigNum gx, BigNum gy, BigNum p, BigNum a, BigNum k, int mode, BigNum rx,
            BigNum ry) {
        BigInteger[] r = multiplyPrime(toBigInteger(gx), toBigInteger(gy), toBigInteger(p), toBigInteger(a),
                toBigInteger(k), mode);
        store(r, rx, ry);
    }

    /** (rx, ry) receives (x1, y1) + (x2, y2) on the prime curve with field prime p and coefficient a. */
    public static void addPrime(FixedBigNum x1, FixedBigNum y1, FixedBigNum x2, FixedBigNum y2, FixedBigNum p,
            FixedBigNum a, int mode, FixedBigNum rx, FixedBigNum ry) {
        BigInteger[] r = addPrime(toBigInteger(x1), toBigInteger(y1), toBigInteger(x2), toBigInteger(y2),
                toBigInteger(p), toBigInteger(a), mode);
        store(r, rx, ry);
    }

    public static void addPrime(BigNum x1, BigNum y1, BigNum x2, BigNum y2, BigNum p, BigNum a, int mode, BigNum rx,
            BigNum ry) {
        BigInteger[] r = addPrime(toBigInteger(x1), toBigInteger(y1), toBigInteger(x2), toBigInteger(y2),
                toBigInteger(p), toBigInteger(a), mode);
        store(r, rx, ry);
    }

    /** True if (x, y) satisfies y^2 = x^3 + ax + b mod p. */
    public static boolean isOnCurvePrime(FixedBigNum x, FixedBigNum y, FixedBigNum a, FixedBigNum b, FixedBigNum p,
            int mode) {
        return isOnCurvePrime(toBigInteger(x), toBigInteger(y), toBigInteger(a), toBigInteger(b), toBigInteger(p));
    }

    public static boolean isOnCurvePrime(BigNum x, BigNum y, BigNum a, BigNum b, BigNum p, int mode) {
        return isOnCurvePrime(toBigInteger(x), toBigInteger(y), toBigInteger(a), toBigInteger(b), toBigInteger(p));
    }

    /** -1, 0 or 1 as x is less than, equal to or greater than y; both are prime field values of p. */
    public static int comparePrime(FixedBigNum x, FixedBigNum y, FixedBigNum p) {
        return toBigInteger(x).compareTo(toBigInteger(y));
    }

    public static int comparePrime(BigNum x, BigNum y, BigNum p) {
        return toBigInteger(x).compareTo(toBigInteger(y));
    }

    public static int compareModPrime(FixedBigNum x, FixedBigNum y, FixedBigNum p) { return comparePrime(x, y, p); }

    private static BigInteger[] multiplyPrime(BigInteger gx, BigInteger gy, BigInteger p, BigInteger a, BigInteger k,
            int mode) {
        BigInteger A = a.mod(p);
        BigInteger[] q = toJacobian(gx, gy);
        BigInteger[] r = null;
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            r = doubleJacobian(r, p, A, mode);
            if (k.testBit(i)) {
                r = addJacobian(r, q, p, A, mode);
            }
        }
        return toAffine(r, p);
    }

    private static BigInteger[] addPrime(BigInteger x1, BigInteger y1, BigInteger x2, BigInteger y2, BigInteger p,
            BigInteger a, int mode) {
        return toAffine(addJacobian(toJacobian(x1, y1), toJacobian(x2, y2), p, a.mod(p), mode), p);
    }

    private static boolean isOnCurvePrime(BigInteger x, BigInteger y, BigInteger a, BigInteger b, BigInteger p) {
        BigInteger left = y.multiply(y).mod(p);
        BigInteger right = x.multiply(x).multiply(x).add(a.multiply(x)).add(b).mod(p);
        return left.equals(right);
    }

    // Jacobian coordinates {X, Y, Z} stand for (X/Z^2, Y/Z^3); null is the point at infinity.

    private static BigInteger[] toJacobian(BigInteger x, BigInteger y) {
        if (x.signum() == 0 && y.signum() == 0) {
            return null;
        }
        return new BigInteger[] {x, y, BigInteger.ONE};
    }

    private static BigInteger[] doubleJacobian(BigInteger[] pt, BigInteger p, BigInteger a, int mode) {
        if (pt == null || pt[1].signum() == 0) {
            return null;
        }
        BigInteger x = pt[0], y = pt[1], z = pt[2];
        BigInteger yy = y.multiply(y).mod(p);
        BigInteger zz = z.multiply(z).mod(p);
        BigInteger m;
        if (mode == CurveParams.MODE_A_MINUS_3) {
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

    private static BigInteger[] toAffine(BigInteger[] pt, BigInteger p) {
        if (pt == null || pt[2].signum() == 0) {
            return null;
        }
        BigInteger zInv = pt[2].modInverse(p);
        BigInteger zInv2 = zInv.multiply(zInv).mod(p);
        return new BigInteger[] {pt[0].multiply(zInv2).mod(p), pt[1].multiply(zInv2).multiply(zInv).mod(p)};
    }

    // ---- binary field ----

    /** (rx, ry) receives k * (gx, gy) on the binary curve with coefficients a, b and polynomial f. */
    public static void multiplyBinary(FixedBigNum gx, FixedBigNum gy, FixedBigNum a, FixedBigNum b, FixedBigNum f,
            FixedBigNum k, int mode, FixedBigNum rx, FixedBigNum ry) {
        BigInteger[] r = multiplyBinary(toBigInteger(gx), toBigInteger(gy), toBigInteger(a), toBigInteger(f),
                toBigInteger(k));
        store(r, rx, ry);
    }

    public static void multiplyBinary(BigNum gx, BigNum gy, BigNum a, BigNum b, BigNum f, BigNum k, int mode,
            BigNum rx, BigNum ry) {
        BigInteger[] r = multiplyBinary(toBigInteger(gx), toBigInteger(gy), toBigInteger(a), toBigInteger(f),
                toBigInteger(k));
        store(r, rx, ry);
    }

    /** (rx, ry) receives (x1, y1) + (x2, y2) on the binary curve with coefficient a and polynomial f. */
    public static void addBinary(FixedBigNum x1, FixedBigNum y1, FixedBigNum x2, FixedBigNum y2, FixedBigNum a,
            FixedBigNum f, int mode, FixedBigNum rx, FixedBigNum ry) {
        BigInteger[] r = addBinary(toAffine(toBigInteger(x1), toBigInteger(y1)),
                toAffine(toBigInteger(x2), toBigInteger(y2)), toBigInteger(a), toBigInteger(f));
        store(r, rx, ry);
    }

    public static void addBinary(BigNum x1, BigNum y1, BigNum x2, BigNum y2, BigNum a, BigNum f, int mode,
            BigNum rx, BigNum ry) {
        BigInteger[] r = addBinary(toAffine(toBigInteger(x1), toBigInteger(y1)),
                toAffine(toBigInteger(x2), toBigInteger(y2)), toBigInteger(a), toBigInteger(f));
        store(r, rx, ry);
    }

    /** True if (x, y) satisfies y^2 + xy = x^3 + ax^2 + b modulo the polynomial f. */
    public static boolean isOnCurveBinary(FixedBigNum x, FixedBigNum y, FixedBigNum a, FixedBigNum b, FixedBigNum f,
            int mode) {
        return isOnCurveBinary(toBigInteger(x), toBigInteger(y), toBigInteger(a), toBigInteger(b), toBigInteger(f));
    }

    public static boolean isOnCurveBinary(BigNum x, BigNum y, BigNum a, BigNum b, BigNum f, int mode) {
        return isOnCurveBinary(toBigInteger(x), toBigInteger(y), toBigInteger(a), toBigInteger(b), toBigInteger(f));
    }

    /**
     * 0 if x equals y; -1 if x has a lower degree than y (so comparing with the polynomial tells
     * whether x is a field element); 1 otherwise.
     */
    public static int compareBinary(FixedBigNum x, FixedBigNum y, FixedBigNum f) {
        return compareBinary(toBigInteger(x), toBigInteger(y));
    }

    public static int compareBinary(BigNum x, BigNum y, BigNum f) {
        return compareBinary(toBigInteger(x), toBigInteger(y));
    }

    public static int compareModBinary(FixedBigNum x, FixedBigNum y, FixedBigNum f) { return compareBinary(x, y, f); }

    private static int compareBinary(BigInteger x, BigInteger y) {
        if (x.equals(y)) {
            return 0;
        }
        return x.bitLength() < y.bitLength() ? -1 : 1;
    }

    private static boolean isOnCurveBinary(BigInteger x, BigInteger y, BigInteger a, BigInteger b, BigInteger f) {
        BigInteger xx = polyMul(x, x, f);
        BigInteger left = polyMul(y, y, f).xor(polyMul(x, y, f));
        BigInteger right = polyMul(xx, x, f).xor(polyMul(a, xx, f)).xor(polyReduce(b, f));
        return left.equals(right);
    }

    private static BigInteger[] multiplyBinary(BigInteger gx, BigInteger gy, BigInteger a, BigInteger f,
            BigInteger k) {
        BigInteger[] q = toAffine(gx, gy);
        BigInteger[] r = null;
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            r = addBinary(r, r, a, f);
            if (k.testBit(i)) {
                r = addBinary(r, q, a, f);
            }
        }
        return r;
    }

    private static BigInteger[] toAffine(BigInteger x, BigInteger y) {
        if (x.signum() == 0 && y.signum() == 0) {
            return null;
        }
        return new BigInteger[] {x, y};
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
    public static byte[] toBytes(FixedBigNum value, int length) {
        return toBytes(toBigInteger(value), length);
    }

    public static byte[] toBytes(BigNum value, int length) {
        return toBytes(toBigInteger(value), length);
    }

    /** The value as unsigned big-endian bytes with no leading zero bytes (one byte for zero). */
    public static byte[] toBytes(BigNum value) {
        BigInteger v = toBigInteger(value);
        return toBytes(v, Math.max(1, (v.bitLength() + 7) / 8));
    }

    static byte[] toBytes(BigInteger value, int length) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[length];
        int n = Math.min(raw.length, length);
        System.arraycopy(raw, raw.length - n, out, length - n, n);
        return out;
    }

    static BigInteger toBigInteger(FixedBigNum value) {
        BigInteger r = BigInteger.ZERO;
        for (int i = value.wordCount - 1; i >= 0; i--) {
            r = r.shiftLeft(32).or(BigInteger.valueOf(value.words[i] & 0xFFFFFFFFL));
        }
        // FixedBigNum.negative is true for a non-negative value
        return value.negative ? r : r.negate();
    }

    static BigInteger toBigInteger(BigNum value) {
        BigInteger r = BigInteger.ZERO;
        for (int i = value.wordCount - 1; i >= 0; i--) {
            r = r.shiftLeft(32).or(BigInteger.valueOf(value.words[i] & 0xFFFFFFFFL));
        }
        return value.positive ? r : r.negate();
    }

    /** (rx, ry) receives the point r, or the point at infinity (word count 0) when r is null. */
    private static void store(BigInteger[] r, FixedBigNum rx, FixedBigNum ry) {
        if (r != null) {
            fromBigInteger(r[0], rx);
            fromBigInteger(r[1], ry);
            return;
        }
        for (int i = 0; i < rx.wordCount; i++) {
            rx.words[i] = 0;
        }
        for (int i = 0; i < ry.wordCount; i++) {
            ry.words[i] = 0;
        }
        rx.wordCount = 0;
        ry.wordCount = 0;
    }

    private static void store(BigInteger[] r, BigNum rx, BigNum ry) {
        if (r != null) {
            fromBigInteger(r[0], rx);
            fromBigInteger(r[1], ry);
            return;
        }
        for (int i = 0; i < rx.wordCount; i++) {
            rx.words[i] = 0;
        }
        for (int i = 0; i < ry.wordCount; i++) {
            ry.words[i] = 0;
        }
        rx.wordCount = 0;
        ry.wordCount = 0;
    }

    /** result receives the non-negative value v; zero is one zero word. */
    static void fromBigInteger(BigInteger v, FixedBigNum result) {
        int count = Math.max(1, (v.bitLength() + 31) >>> 5);
        if (count > FixedBigNum.MAX_WORDS) {
            throw new CryptoException6(FixedBigNum.ERR_TOO_LARGE);
        }
        int old = result.wordCount;
        for (int i = 0; i < count; i++) {
            result.words[i] = v.shiftRight(32 * i).intValue();
        }
        for (int i = count; i < old; i++) {
            result.words[i] = 0;
        }
        result.wordCount = count;
        result.negative = true;
    }

    static void fromBigInteger(BigInteger v, BigNum result) {
        int count = Math.max(1, (v.bitLength() + 31) >>> 5);
        if (count > BigNum.maxWords) {
            throw new CryptoException6(BigNum.tooLargeMessage);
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
}
