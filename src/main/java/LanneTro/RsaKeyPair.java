package LanneTro;

import java.math.BigInteger;

/**
 * Builds an RSA key pair from unsigned big-endian byte arrays; null or empty arrays leave the
 * matching field unset.
 */
class RsaKeyPair extends RsaKeyBase {

    public RsaKeyPair(RsaKey3 key, String provider) {
        try {
            if (key.modulus != null && key.modulus.length > 0) {
                modulus = new BigInteger(1, key.modulus);
            }
            if (key.publicExponent != null && key.publicExponent.length > 0) {
                publicExponent = new BigInteger(1, key.publicExponent);
            }
            if (key.privateExponent != null && key.privateExponent.length > 0) {
                privateExponent = new BigInteger(1, key.privateExponent);
            }
            if (key.primeP != null && key.primeP.length > 0) {
                prime1 = new BigInteger(1, key.primeP);
            }
            if (key.primeQ != null && key.primeQ.length > 0) {
                prime2 = new BigInteger(1, key.primeQ);
            }
            if (key.exponentP != null && key.exponentP.length > 0) {
                exponent1 = new BigInteger(1, key.exponentP);
            }
            if (key.exponentQ != null && key.exponentQ.length > 0) {
                exponent2 = new BigInteger(1, key.exponentQ);
            }
            if (key.coefficient != null && key.coefficient.length > 0) {
                crtCoefficient = new BigInteger(1, key.coefficient);
            }
        } catch (Exception cause) {
            // Any conversion failure is reported as a wrong password, since bad decrypted bytes
            // are the expected cause.
            throw new EncodingException(280,
                    "Error decoding key: password was incorrect.");
        }
        // Runs after every field is assigned, outside the try, so its own errors are not recast as
        // password errors.
        initKeys(provider);
    }
}
