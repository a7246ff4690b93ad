/*
 * Builds an RSA private key with CRT parts from a parameter holder: each non-null, non-empty byte
 * array is turned into the matching inherited BigInteger field, and any null or empty one is
 * skipped. loadKey then runs with the password once all six have been read.
 */
package LanneTro;

import java.math.BigInteger;

/**
 * RSA CRT private key
 */
class RsaPrivateCrtKey extends RsaKeyMaterial {

  public RsaPrivateCrtKey(KeyParams params, String password) {
    try {
      // decode them
      if (params.publicExponent != null && params.publicExponent.length > 0) {
        // Sign 1 reads the bytes as a positive magnitude, so a leading 0x80 byte still yields a
        // positive value.
        publicExponent = new BigInteger(1, params.publicExponent);
      }

      if (params.modulus != null && params.modulus.length > 0) {
        modulus = new BigInteger(1, params.modulus);
      }

      if (params.privateExponent != null && params.privateExponent.length > 0) {
        privateExponent = new BigInteger(1, params.privateExponent);
      }

      if (params.prime1 != null && params.prime1.length > 0) {
        prime1 = new BigInteger(1, params.prime1);
      }

      if (params.prime2 != null && params.prime2.length > 0) {
        prime2 = new BigInteger(1, params.prime2);
      }

      if (params.coefficient != null && params.coefficient.length > 0) {
        coefficient = new BigInteger(1, params.coefficient);
      }
    } catch (Exception e) {
      throw new Asn1Exception(280, "Error decoding key: password was incorrect.");
    }

    // attempt to load the key
    loadKey(password);
  }
}
