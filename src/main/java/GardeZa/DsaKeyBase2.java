/*
 * Holds the DSA domain parameters p2, q and g, together with the private value x and the public
 * value y. buildKey turns these into JCA public and private key objects through a KeyFactory from
 * the given provider. The fields must be set before buildKey is called.
 */
package GardeZa;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

abstract class DsaKeyBase2 extends BaseFunction {
  //~ Instance fields --------------------------------------------------------------------------------------------------

  protected BigInteger x =      null;
  protected BigInteger p2 =     null;
  protected BigInteger q =      null;
  protected BigInteger g =      null;
  protected BigInteger y =      null;

  //~ Constructors -----------------------------------------------------------------------------------------------------

  protected DsaKeyBase2() {
    super.keyType = 2;
  }

  protected void buildKey(String provider) {
    if ((p2 == null) || (q == null) || (g == null)) {
      throw new ErrorUtil(280,
          "DSA key data is missing one or more parameters.");
    }

    if ((y == null) && (x == null)) {
      throw new ErrorUtil(280,
          "DSA key data contained no public or private values.");
    }

    // When only x is present, y is derived as g^x mod p2, so a private-only key also yields a
    // public key.
    if (y == null) {
      y = g.modPow(x, p2);
    }

    try {
      KeyFactory dsaKeyFactory = getKeyFactory("DSA", provider);

      if (y != null) {
        DSAPublicKeySpec publicKeySpec = new DSAPublicKeySpec(y, p2, q, g);
        publicKey = dsaKeyFactory.generatePublic(publicKeySpec);
      }

      if (x != null) {
        DSAPrivateKeySpec privateKeySpec = new DSAPrivateKeySpec(x, p2, q, g);
        privateKey = dsaKeyFactory.generatePrivate(privateKeySpec);
      }
    } catch (Exception e) {
      // Any exception from the key factory is rethrown as error 280, the same code used for
      // missing parameters.
      throw new ErrorUtil(280,"Could not validate DSA key data.");
    }
  }

  @Override
  public int getBitLength() {
    // The bit length is the bit length of the modulus p2, or 0 while p2 is unset.
    return (p2 == null) ? 0 : p2.bitLength();
  }
} // end class DsaKeyBase2
