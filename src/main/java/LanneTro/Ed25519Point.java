package LanneTro;

import java.math.BigInteger;

/**
 * An Ed25519 point in projective coordinates (x/z, y/z); new points are the neutral element.
 */
class Ed25519Point {
    BigInteger x = BigInteger.ZERO;
    BigInteger y = BigInteger.ONE;
    BigInteger z = BigInteger.ONE;
}
