package GardeZa;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

/** A generic RSA key without any identifying information.
  */
abstract class RsaKeyData extends BaseFunction
{
  // The key data. If the public exponent, the private exponent and both
  // primes are specified, a CRT private key is created. Otherwise, the
  // private key is created from the modulus and private exponent only.
  protected BigInteger modulus = null;
  protected BigInteger publicExponent = null;
  protected BigInteger privateExponent = null;
  protected BigInteger prime1 = null;
  protected BigInteger prime2 = null;
  protected BigInteger exponent1 = null;
  protected BigInteger exponent2 = null;
  protected BigInteger coefficient = null;

  protected RsaKeyData()
  {
    // Key type 1 marks an RSA key.
    this.keyType = 1;
  }

  /** This takes the key data and uses it to populate the private
    * and public keys, using the specified provider.
    */
  protected void buildKeys(String providerName)
    throws CodedException2
  {
    if (this.modulus == null)
      throw new CodedException2(280,
        "RSA key data contained no modulus.");

    // At least one exponent is needed; either key may be built without the other.
    if (this.publicExponent == null
      && this.privateExponent == null)
      throw new CodedException2(280,
        "RSA key data contained no public or private values.");

    // Now, actually create the objects. Any failure is reported
    // as a validation error.
    try {
      KeyFactory keyFactory = getKeyFactory("RSA", providerName);

      // Construct the public key.
      if (this.publicExponent != null)
      {
        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(
          this.modulus, this.publicExponent);
        this.publicKey = keyFactory.generatePublic(keySpec);
      }

      // Construct the private key (using CRT if possible).
      if (this.privateExponent != null)
      {
        // The CRT form needs the public exponent and both primes; any missing CRT value is derived
        // here.
        if (this.publicExponent != null
          && this.prime1 != null && this.prime2 != null)
        {
          // Use CRT to create the private key, computing the
          // exponents and coefficient if they are missing.
          if (this.exponent1 == null)
            this.exponent1 = this.privateExponent.mod(this.prime1.subtract(BigInteger.ONE));
          if (this.exponent2 == null)
            this.exponent2 = this.privateExponent.mod(this.prime2.subtract(BigInteger.ONE));
          if (this.coefficient == null)
            this.coefficient = this.prime2.modInverse(this.prime1);

          RSAPrivateCrtKeySpec keySpec = new RSAPrivateCrtKeySpec(
            this.modulus, this.publicExponent,
            this.privateExponent, this.prime1, this.prime2,
            this.exponent1, this.exponent2, this.coefficient);
          this.privateKey = keyFactory.generatePrivate(keySpec);
        }
        else
        {
          // Otherwise, use a simpler specification that omits the
          // key values needed for CRT keys.
          RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(
            this.modulus, this.privateExponent);
          this.privateKey = keyFactory.generatePrivate(keySpec);
        }
      }
    } catch (Exception cause) {
      throw new CodedException2(280, "Could not validate RSA key data.");
    }
  }

  @Override
  public int getKeySize()
  {
    // 0 when no modulus is set; otherwise the modulus bit length, such as 2048.
    return (this.modulus != null ? this.modulus.bitLength() : 0);
  }
}
