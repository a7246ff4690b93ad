package LanneTro;

import java.math.BigInteger;

/**
 * An Ed448 working point in projective coordinates (x/z, y/z), used on both sides of the verification equation.
 */
class Field448Element {
    BigInteger x = BigInteger.ZERO;
    BigInteger y = BigInteger.ONE;
    BigInteger z = BigInteger.ONE;
}
