package LanneTro;

import java.math.BigInteger;

/**
 * An Ed448 point held as the addend of EdArithmetic.addPoint448, in projective coordinates (x/z, y/z).
 */
class Field448Temp {
    BigInteger x = BigInteger.ZERO;
    BigInteger y = BigInteger.ONE;
    BigInteger z = BigInteger.ONE;
}
