/*
 * Base for RSA keys: subclasses fill the BigInteger components, and buildKeys checks them and
 * turns them into publicKey and privateKey through a KeyFactory from getKeyFactory. A private key
 * is built in CRT form when the public exponent and both primes are present, with any missing CRT
 * values computed first; otherwise it is built from the modulus and private exponent only.
 * getAlgorithmId reports the modulus size in bits.
 */
package GardeZa;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

abstract class RsaKeyHolder extends KeyHolder {
    protected BigInteger modulus = null;
    protected BigInteger publicExponent = null;
    protected BigInteger privateExponent = null;
    protected BigInteger primeP = null;
    protected BigInteger primeQ = null;
    protected BigInteger primeExponentP = null;
    protected BigInteger primeExponentQ = null;
    protected BigInteger crtCoefficient = null;

    protected RsaKeyHolder() {
        keySize = 1;
    }

    protected void buildKeys(String crl) throws ApiException {
        // The modulus is required, and so is at least one of the two exponents; either missing
        // raises error 280 before any KeyFactory work.
        if (modulus == null)
            throw new ApiException(280, "RSA key data contained no modulus.");

        if (publicExponent == null && privateExponent == null)
            throw new ApiException(280, "RSA key data contained no public or private values.");

        try {
            KeyFactory factory = getKeyFactory("RSA", crl);

            // publicKey is set only when a public exponent exists, so a private-only key leaves it
            // unchanged.
            if (publicExponent != null)
                publicKey = factory.generatePublic(
                    new RSAPublicKeySpec(modulus, publicExponent));

            if (privateExponent != null) {
                // Without the public exponent or either prime, the CRT spec cannot be filled, so
                // only the modulus and private exponent are used.
                if (publicExponent == null ||
                    primeP == null ||
                    primeQ == null) {
                    privateKey =
                        factory.generatePrivate(new RSAPrivateKeySpec(modulus, privateExponent));
                }
                else {
                    // Missing CRT values are derived and stored in the fields: dP = d mod (p-1),
                    // dQ = d mod (q-1), qInv = q^-1 mod p. For example, p=5, q=11, d=27 gives
                    // dP=3, dQ=7, qInv=1.
                    if (primeExponentP == null)
                        primeExponentP = privateExponent.mod(primeP.subtract(BigInteger.ONE));

                    if (primeExponentQ == null)
                        primeExponentQ = privateExponent.mod(primeQ.subtract(BigInteger.ONE));

                    if (crtCoefficient == null)
                        crtCoefficient = primeQ.modInverse(primeP);

                    privateKey = factory.generatePrivate(
                        new RSAPrivateCrtKeySpec(modulus, publicExponent,
                                                 privateExponent, primeP, primeQ, primeExponentP,
                                                 primeExponentQ,
                                                 crtCoefficient));
                }
            }
        }
        catch (Exception e) {
            // Any failure, including modInverse when q has no inverse mod p, becomes error 280;
            // the original exception is not attached.
            throw new ApiException(
                280, "Could not validate RSA key data.");
        }
    }

    @Override
    public int getAlgorithmId() {
        // For example, a 2048-bit modulus gives 2048; with no modulus set the result is 0.
        return (modulus != null) ? modulus.bitLength() : 0;
    }
}
