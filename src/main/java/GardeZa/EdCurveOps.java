package GardeZa;

import java.math.BigInteger;

/**
 * Point and scalar arithmetic of the Edwards curves Ed25519 (RFC 8032 5.1) and Ed448
 * (RFC 8032 5.2). Points are kept in projective coordinates (X:Y:Z) with x = X/Z, y = Y/Z;
 * the addition law is complete on both curves, so it also doubles.
 * Ed25519 scalars are 32 little-endian bytes, Ed448 scalars 14 little-endian 32-bit words.
 */
class EdCurveOps {

    private static final BigInteger TWO = BigInteger.valueOf(2);

    // Ed25519: -x^2 + y^2 = 1 + d x^2 y^2 over 2^255 - 19
    private static final BigInteger P25519 = TWO.pow(255).subtract(BigInteger.valueOf(19));
    private static final BigInteger A25519 = P25519.subtract(BigInteger.ONE);
    private static final BigInteger D25519 = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P25519)).mod(P25519);
    private static final BigInteger L25519 = TWO.pow(252).add(new BigInteger("27742317777372353535851937790883648493"));
    private static final BigInteger SQRT_M1 = TWO.modPow(P25519.subtract(BigInteger.ONE).shiftRight(2), P25519);
    private static final BigInteger[] B25519 = decode(P25519, A25519, D25519, 32, new byte[]{
        0x58, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66,
        0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66});

    // Ed448: x^2 + y^2 = 1 + d x^2 y^2 over 2^448 - 2^224 - 1
    private static final BigInteger P448 = TWO.pow(448).subtract(TWO.pow(224)).subtract(BigInteger.ONE);
    private static final BigInteger A448 = BigInteger.ONE;
    private static final BigInteger D448 = BigInteger.valueOf(-39081).mod(P448);
    private static final BigInteger L448 = TWO.pow(446).subtract(new BigInteger("13818066809895115352007386748515426880336692474882178609894547503885"));
    private static final BigInteger[] B448 = {
        new BigInteger("224580040295924300187604334099896036246789641632564134246125461686950415467406032909029192869357953282578032075146446173674602635247710"),
        new BigInteger("298819210078481492676017930443930673437544040154080242095928241372331506189835876003536878655418784733982303233503462500531545062832660"),
        BigInteger.ONE};

    // ---- Ed25519 ----

    /** Reduces the 64-byte little-endian value in s modulo the group order into s[0..31]. */
    public static void reduceScalar(byte[] s) {
        toBytes(fromBytes(s, 0, s.length).mod(L25519), s, 0, 32);
    }

    /** p = a * B, a taken from a[0..31]. */
    public static void scalarMultBase(EdPoint p, byte[] a) {
        set(p, mul(P25519, A25519, D25519, B25519, fromBytes(a, 0, 32)));
    }

    /** Writes (h * a + r) mod L as 32 bytes at s[offset]; h, a and r are read from their first 32 bytes. */
    public static void mulAdd(byte[] s, int offset, byte[] h, byte[] a, byte[] r) {
        BigInteger v = fromBytes(h, 0, 32).multiply(fromBytes(a, 0, 32)).add(fromBytes(r, 0, 32)).mod(L25519);
        toBytes(v, s, offset, 32);
    }

    /** Decodes a 32-byte point; false if the bytes are no point of the curve. */
    public static boolean decodePoint(EdPoint p, byte[] in) {
        BigInteger[] q = decode(P25519, A25519, D25519, 32, in);
        if (q == null) {
            return false;
        }
        set(p, q);
        return true;
    }

    /** r = s * B - h * A, the left side of the Ed25519 check R = s * B - h * A. */
    public static void doubleScalarMult(EdPointResult r, byte[] h, EdPoint a, byte[] s) {
        BigInteger[] ha = mul(P25519, A25519, D25519, new BigInteger[]{a.x, a.y, a.z}, fromBytes(h, 0, 32));
        BigInteger[] sb = mul(P25519, A25519, D25519, B25519, fromBytes(s, 0, 32));
        BigInteger[] q = add(P25519, A25519, D25519, sb, new BigInteger[]{ha[0].negate().mod(P25519), ha[1], ha[2]});
        r.x = q[0];
        r.y = q[1];
        r.z = q[2];
    }

    /** Writes the 32-byte encoding of p at out[0..31]. */
    public static void encodePoint(byte[] out, EdPoint p) {
        encode(P25519, p.x, p.y, p.z, out, 32);
    }

    public static void encodePoint(byte[] out, EdPointResult p) {
        encode(P25519, p.x, p.y, p.z, out, 32);
    }

    // ---- Ed448 ----

    /**
     * Reads the 56 bytes in[0..55] into the 14 words of s. Returns 1 if the value is below the
     * group order (a valid signature scalar), else 0.
     */
    public static int decodeScalar(int[] s, byte[] in) {
        BigInteger v = fromBytes(in, 0, 56);
        toWords(v, s);
        return v.compareTo(L448) < 0 ? 1 : 0;
    }

    /** Reduces the len-byte little-endian value in modulo the group order into the 14 words of k. */
    public static void reduceScalar(int[] k, byte[] in, int len) {
        toWords(fromBytes(in, 0, len).mod(L448), k);
    }

    /** p = k * B. */
    public static void scalarMultBase(Field448Element p, int[] k) {
        BigInteger[] q = mul(P448, A448, D448, B448, fromWords(k, k.length));
        p.x = q[0];
        p.y = q[1];
        p.z = q[2];
    }

    /** p = s * B, s taken from its low bits. */
    public static void scalarMultBase(Field448Wide p, int[] s, int bits) {
        set(p, mul(P448, A448, D448, B448, fromWords(s, s.length).mod(TWO.pow(bits))));
    }

    /**
     * acc = (acc + a * b) mod L, with the first n words of each operand. The product is added
     * where mask is all ones.
     */
    public static void mulAdd(int[] acc, int accLen, int[] a, int aLen, int[] b, int bLen, int mask) {
        BigInteger v = fromWords(acc, accLen);
        if (mask != 0) {
            v = v.add(fromWords(a, aLen).multiply(fromWords(b, bLen)));
        }
        toWords(v.mod(L448), acc);
    }

    /** Writes len little-endian bytes of the words of k into out. */
    public static void encodeScalar(byte[] out, int[] k, int len) {
        toBytes(fromWords(k, k.length), out, 0, len);
    }

    /** Writes the 57-byte encoding of p at out[0..56]. */
    public static void encodePoint(byte[] out, Field448Element p) {
        encode(P448, p.x, p.y, p.z, out, 57);
    }

    /** Decodes the 57-byte point at in[0..56]; false if the bytes are no point of the curve. */
    public static boolean decodePoint(Field448Element p, byte[] in) {
        BigInteger[] q = decode(P448, A448, D448, 57, in);
        if (q == null) {
            return false;
        }
        p.x = q[0];
        p.y = q[1];
        p.z = q[2];
        return true;
    }

    public static void toExtended(Field448Wide w, Field448Element p) {
        w.x = p.x;
        w.y = p.y;
        w.z = p.z;
    }

    /** w = k * w. */
    public static void scalarMult(Field448Wide w, int[] k) {
        set(w, mul(P448, A448, D448, new BigInteger[]{w.x, w.y, w.z}, fromWords(k, k.length)));
    }

    /** Holds p in c as the addend of a later {@link #add(Field448Wide, Holder)}. */
    public static void prepareAddend(Holder c, Field448Wide p) {
        c.point.x = p.x;
        c.point.y = p.y;
        c.point.z = p.z;
    }

    /** w = w + c. */
    public static void add(Field448Wide w, Holder c) {
        set(w, add(P448, A448, D448, new BigInteger[]{w.x, w.y, w.z}, new BigInteger[]{c.point.x, c.point.y, c.point.z}));
    }

    /** Scales w to z = 1. */
    public static void normalize(Field448Wide w) {
        BigInteger zi = w.z.modInverse(P448);
        w.x = w.x.multiply(zi).mod(P448);
        w.y = w.y.multiply(zi).mod(P448);
        w.z = BigInteger.ONE;
    }

    public static boolean pointsEqual(Field448Wide a, Field448Wide b) {
        return a.x.multiply(b.z).subtract(b.x.multiply(a.z)).mod(P448).signum() == 0
            && a.y.multiply(b.z).subtract(b.y.multiply(a.z)).mod(P448).signum() == 0;
    }

    // ---- Ed448 fixed-base tables (Tables) ----
    // Field elements there are 16 little-endian limbs of 28 bits; scalars are 32-bit words.

    /** Puts the affine x of the Ed448 base point in b.words and its y in b.keys. */
    public static void initBuffers(WorkBuffers b) {
        toLimbs(B448[0], b.words);
        toLimbs(B448[1], b.keys);
    }

    /** e = the affine point (b.words, b.keys). */
    public static void loadElement(Field448Element e, WorkBuffers b) {
        e.x = fromLimbs(b.words);
        e.y = fromLimbs(b.keys);
        e.z = BigInteger.ONE;
    }

    public static void toWide(Field448Wide w, Field448Element p) { toExtended(w, p); }

    public static void copyElement(Field448Element dst, Field448Element src) {
        dst.x = src.x;
        dst.y = src.y;
        dst.z = src.z;
    }

    public static void doubleElement(Field448Element e) {
        BigInteger[] q = add(P448, A448, D448, new BigInteger[]{e.x, e.y, e.z}, new BigInteger[]{e.x, e.y, e.z});
        e.x = q[0];
        e.y = q[1];
        e.z = q[2];
    }

    public static void copyWide(Field448Wide dst, Field448Wide src) {
        dst.x = src.x;
        dst.y = src.y;
        dst.z = src.z;
    }

    public static void doubleWide(Field448Wide w) {
        set(w, add(P448, A448, D448, new BigInteger[]{w.x, w.y, w.z}, new BigInteger[]{w.x, w.y, w.z}));
    }

    /**
     * Holds p in c as an addend, with c.values = Z^2, the value whose inverse turns the table
     * entry that copyPoint makes of c.point into affine form.
     */
    public static void toHolder(Holder c, Field448Wide p) {
        prepareAddend(c, p);
        toLimbs(p.z.multiply(p.z), c.values);
    }

    public static void addHolder(Field448Wide w, Holder c) { add(w, c); }

    /** w = w - c. */
    public static void subtractHolder(Field448Wide w, Holder c) {
        set(w, add(P448, A448, D448, new BigInteger[]{w.x, w.y, w.z}, new BigInteger[]{c.point.x.negate().mod(P448), c.point.y, c.point.z}));
    }

    /** b = (X*Z, Y*Z, X*Y) of the point (X:Y:Z); times 1/Z^2 these are x, y and x*y. */
    public static void copyPoint(Block b, Entry p) {
        toLimbs(p.x.multiply(p.z), b.first);
        toLimbs(p.y.multiply(p.z), b.second);
        toLimbs(p.x.multiply(p.y), b.third);
    }

    public static void copyWords(int[] dst, int[] src) {
        System.arraycopy(src, 0, dst, 0, src.length);
    }

    /** out = a * b. */
    public static void multiply(int[] out, int[] a, int[] b) {
        toLimbs(fromLimbs(a).multiply(fromLimbs(b)), out);
    }

    /** Brings a to its canonical limbs, below 2^448 - 2^224 - 1. */
    public static void reduce(int[] a) {
        toLimbs(fromLimbs(a), a);
    }

    /**
     * out[i] = 1 / in[i] for the first n elements, with one inversion for all of them. If any
     * element is zero every result is zero.
     */
    public static void invertAll(int[][] out, int[][] in, int n) {
        BigInteger[] acc = new BigInteger[n];
        BigInteger product = BigInteger.ONE;
        for (int i = 0; i < n; i++) {
            product = product.multiply(fromLimbs(in[i])).mod(P448);
            acc[i] = product;
        }
        BigInteger inv = product.modPow(P448.subtract(TWO), P448);
        for (int i = n - 1; i > 0; i--) {
            toLimbs(inv.multiply(acc[i - 1]), out[i]);
            inv = inv.multiply(fromLimbs(in[i])).mod(P448);
        }
        if (n > 0) {
            toLimbs(inv, out[0]);
        }
    }

    /** 1 when the element is zero (no valid inverse), else 0. */
    public static int validate(int[] a) {
        return fromLimbs(a).mod(P448).signum() == 0 ? 1 : 0;
    }

    /**
     * Reduces the len words of w, with carry as one more word above them, modulo the table's
     * modulus; the result fills w[0..len).
     */
    public static void normalizeWords(int[] w, int len, int carry, ReductionTable t) {
        BigInteger v = fromWords(w, len).add(BigInteger.valueOf(carry & 0xffffffffL).shiftLeft(32 * len));
        int bits = 32 * (t.length - 1) + (t.shift == 0 ? 32 : t.shift);
        BigInteger m = TWO.pow(bits).subtract(fromWords(t.data, t.count));
        v = v.mod(m);
        for (int i = 0; i < len; i++) {
            w[i] = v.shiftRight(32 * i).intValue();
        }
    }

    /**
     * out[off..off+aLen) = a - (b & mask), modulo 2^(32*aLen); b has bLen words. The mask is all
     * ones to subtract b and zero to copy a.
     */
    public static void combineWords(int[] out, int off, int[] a, int aLen, int[] b, int bLen, int mask) {
        long borrow = 0;
        for (int i = 0; i < aLen; i++) {
            long v = (a[i] & 0xffffffffL) - ((i < bLen ? b[i] & mask : 0) & 0xffffffffL) + borrow;
            out[off + i] = (int) v;
            borrow = v >> 32;
        }
    }

    // ---- shared ----

    private static void set(EdPoint p, BigInteger[] q) {
        p.x = q[0];
        p.y = q[1];
        p.z = q[2];
    }

    private static void set(Field448Wide p, BigInteger[] q) {
        p.x = q[0];
        p.y = q[1];
        p.z = q[2];
    }

    /** Complete projective addition on a x^2 + y^2 = 1 + d x^2 y^2 (RFC 8032 5.2.4 with a). */
    private static BigInteger[] add(BigInteger p, BigInteger a, BigInteger d, BigInteger[] u, BigInteger[] v) {
        BigInteger zz = u[2].multiply(v[2]).mod(p);
        BigInteger b = zz.multiply(zz).mod(p);
        BigInteger c = u[0].multiply(v[0]).mod(p);
        BigInteger dd = u[1].multiply(v[1]).mod(p);
        BigInteger e = d.multiply(c).mod(p).multiply(dd).mod(p);
        BigInteger f = b.subtract(e);
        BigInteger g = b.add(e);
        BigInteger h = u[0].add(u[1]).multiply(v[0].add(v[1])).mod(p);
        BigInteger x = zz.multiply(f).mod(p).multiply(h.subtract(c).subtract(dd)).mod(p);
        BigInteger y = zz.multiply(g).mod(p).multiply(dd.subtract(a.multiply(c))).mod(p);
        BigInteger z = f.multiply(g).mod(p);
        return new BigInteger[]{x, y, z};
    }

    private static BigInteger[] mul(BigInteger p, BigInteger a, BigInteger d, BigInteger[] q, BigInteger k) {
        BigInteger[] r = {BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE};
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            r = add(p, a, d, r, r);
            if (k.testBit(i)) {
                r = add(p, a, d, r, q);
            }
        }
        return r;
    }

    /** Little-endian y with the low bit of x in the top bit of the last byte. */
    private static void encode(BigInteger p, BigInteger x, BigInteger y, BigInteger z, byte[] out, int len) {
        BigInteger zi = z.modInverse(p);
        BigInteger ax = x.multiply(zi).mod(p);
        toBytes(y.multiply(zi).mod(p), out, 0, len);
        if (ax.testBit(0)) {
            out[len - 1] |= (byte) 0x80;
        }
    }

    private static BigInteger[] decode(BigInteger p, BigInteger a, BigInteger d, int len, byte[] in) {
        if (in.length < len) {
            return null;
        }
        boolean sign = (in[len - 1] & 0x80) != 0;
        byte[] t = new byte[len];
        System.arraycopy(in, 0, t, 0, len);
        t[len - 1] &= 0x7f;
        BigInteger y = fromBytes(t, 0, len);
        if (y.compareTo(p) >= 0) {
            return null;
        }
        // x^2 = (y^2 - 1) / (d y^2 - a)
        BigInteger yy = y.multiply(y).mod(p);
        BigInteger u = yy.subtract(BigInteger.ONE).mod(p);
        BigInteger v = d.multiply(yy).subtract(a).mod(p);
        if (v.signum() == 0) {
            return null;
        }
        BigInteger w = u.multiply(v.modInverse(p)).mod(p);
        BigInteger x;
        if (p.testBit(1)) {
            // p = 3 mod 4
            x = w.modPow(p.add(BigInteger.ONE).shiftRight(2), p);
        } else {
            // p = 5 mod 8
            x = w.modPow(p.add(BigInteger.valueOf(3)).shiftRight(3), p);
            if (x.multiply(x).subtract(w).mod(p).signum() != 0) {
                x = x.multiply(SQRT_M1).mod(p);
            }
        }
        if (x.multiply(x).subtract(w).mod(p).signum() != 0) {
            return null;
        }
        if (x.signum() == 0 && sign) {
            return null;
        }
        if (x.testBit(0) != sign) {
            x = p.subtract(x);
        }
        return new BigInteger[]{x, y, BigInteger.ONE};
    }

    private static BigInteger fromBytes(byte[] in, int offset, int len) {
        byte[] be = new byte[len + 1];
        for (int i = 0; i < len; i++) {
            be[len - i] = in[offset + i];
        }
        return new BigInteger(be);
    }

    private static void toBytes(BigInteger v, byte[] out, int offset, int len) {
        for (int i = 0; i < len; i++) {
            out[offset + i] = v.shiftRight(8 * i).byteValue();
        }
    }

    private static BigInteger fromWords(int[] w, int n) {
        BigInteger v = BigInteger.ZERO;
        for (int i = n - 1; i >= 0; i--) {
            v = v.shiftLeft(32).or(BigInteger.valueOf(w[i] & 0xffffffffL));
        }
        return v;
    }

    private static BigInteger fromLimbs(int[] a) {
        BigInteger v = BigInteger.ZERO;
        for (int i = a.length - 1; i >= 0; i--) {
            v = v.shiftLeft(28).add(BigInteger.valueOf(a[i] & 0xffffffffL));
        }
        return v;
    }

    /** Writes v mod 2^448 - 2^224 - 1 as 16 limbs of 28 bits. */
    private static void toLimbs(BigInteger v, int[] a) {
        v = v.mod(P448);
        for (int i = 0; i < 16; i++) {
            a[i] = v.shiftRight(28 * i).intValue() & 0x0fffffff;
        }
    }

    private static void toWords(BigInteger v, int[] w) {
        for (int i = 0; i < w.length; i++) {
            w[i] = v.shiftRight(32 * i).intValue();
        }
    }
}
