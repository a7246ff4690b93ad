package GardeZa;

import java.math.BigInteger;

/**
 * An Ed448 point in projective coordinates (x/z, y/z); new points are the neutral element.
 */
class Field448Element {
    BigInteger x = BigInteger.ZERO;
    BigInteger y = BigInteger.ONE;
    BigInteger z = BigInteger.ONE;
}
