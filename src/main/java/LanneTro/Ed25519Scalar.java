package LanneTro;

import java.math.BigInteger;

/**
 * An Ed25519 point produced by the double scalar multiplication of verification, in projective coordinates (x/z, y/z).
 */
class Ed25519Scalar {
    BigInteger x = BigInteger.ZERO;
    BigInteger y = BigInteger.ONE;
    BigInteger z = BigInteger.ONE;
}
