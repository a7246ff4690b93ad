/*
 * Holds RSA key components that subclasses fill in, and turns them into java.security keys with
 * the KeyFactory that getKeyFactory returns for the given string. buildKeys needs the modulus and
 * at least one exponent. It makes a public key from the public exponent and a private key from the
 * private exponent. It uses the CRT form only when the public exponent and both primes are known.
 */
package LanneTro;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

abstract class RsaKeyData2 extends AsymmetricKey {
    protected BigInteger modulus = null;
    protected BigInteger publicExponent = null;
    protected BigInteger privateExponent = null;
    protected BigInteger prime1 = null;
    protected BigInteger prime2 = null;
    protected BigInteger exponent1 = null;
    protected BigInteger exponent2 = null;
    protected BigInteger coefficient = null;

    protected RsaKeyData2() {
        keyType = 1;
    }

    protected void buildKeys(String str) throws ServiceException {
        if (this.modulus == null) {
            throw new ServiceException(280, "RSA key data contained no modulus.");
        } else if (this.publicExponent == null && this.privateExponent == null) {
            throw new ServiceException(280, "RSA key data contained no public or private values.");
        } else {
            try {
                KeyFactory factory = getKeyFactory("RSA", str);
                if (this.publicExponent != null) {
                    this.publicKey = factory.generatePublic(new RSAPublicKeySpec(this.modulus, this.publicExponent));
                }
                if (this.privateExponent != null) {
                    if (this.publicExponent == null || this.prime1 == null || this.prime2 == null) {
                        this.privateKey = factory.generatePrivate(new RSAPrivateKeySpec(this.modulus, this.privateExponent));
                        return;
                    }
                    // Missing CRT values are derived and stored back in the fields: exponent1 = d
                    // mod (p - 1), exponent2 = d mod (q - 1), coefficient = q^-1 mod p; p = 5, q =
                    // 3, d = 3 give 3, 1 and 2.
                    if (this.exponent1 == null) {
                        this.exponent1 = this.privateExponent.mod(this.prime1.subtract(BigInteger.ONE));
                    }
                    if (this.exponent2 == null) {
                        this.exponent2 = this.privateExponent.mod(this.prime2.subtract(BigInteger.ONE));
                    }
                    if (this.coefficient == null) {
                        this.coefficient = this.prime2.modInverse(this.prime1);
                    }
                    this.privateKey = factory.generatePrivate(new RSAPrivateCrtKeySpec(this.modulus, this.publicExponent, this.privateExponent, this.prime1, this.prime2, this.exponent1, this.exponent2, this.coefficient));
                }
            } catch (Exception e) {
                // Every failure, from the KeyFactory or from modInverse, is reported as the same
                // code 280 message.
                throw new ServiceException(280, "Could not validate RSA key data.");
            }
        }
    }

    protected void loadKeys(String str) throws ServiceException { buildKeys(str); }

    @Override
    public int getKeySize() {
        // A 2048-bit modulus gives 2048, and no modulus gives 0.
        return this.modulus != null ? this.modulus.bitLength() : 0;
    }
}
