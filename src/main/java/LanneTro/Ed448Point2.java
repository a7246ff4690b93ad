package LanneTro;

import java.math.BigInteger;

/**
 * An Ed448 point in projective coordinates (x/z, y/z); new points are the neutral element.
 */
class Ed448Point2 {
    BigInteger x = BigInteger.ZERO;
    BigInteger y = BigInteger.ONE;
    BigInteger z = BigInteger.ONE;
}
