package GardeZa;

import java.math.BigInteger;

/**
 * The point of a {@link Holder}: an Ed448 point in projective coordinates (x/z, y/z), held as the
 * addend of EdCurveOps.add; new points are the neutral element.
 */
class Entry {
    BigInteger x = BigInteger.ZERO;
    BigInteger y = BigInteger.ONE;
    BigInteger z = BigInteger.ONE;
}
