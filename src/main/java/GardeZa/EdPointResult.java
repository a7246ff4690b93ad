package GardeZa;

import java.math.BigInteger;

/**
 * An Ed25519 point produced by a double scalar multiplication, in projective coordinates (x/z, y/z).
 */
class EdPointResult {
    BigInteger x = BigInteger.ZERO;
    BigInteger y = BigInteger.ONE;
    BigInteger z = BigInteger.ONE;
}
