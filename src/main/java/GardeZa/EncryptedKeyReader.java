package GardeZa;

import java.math.BigInteger;

/**
 * This carries a set of key pieces to a matching crypto engine implementation.
 */
class EncryptedKeyReader extends RsaKeyData {
    /**
     * This creates a reader to hold private key pieces for an RSA crypto engine
     * implementation.
     * 
     * @param pieces   A set of key pieces to convert.
     * @param password A secret used to convert the key.
     */
    public EncryptedKeyReader(EncryptedKeyParts pieces, String password) {
        try {
            // Each piece is optional; null or empty arrays leave the matching field unset, and
            // bytes are read as unsigned big-endian magnitudes.
            if (pieces.publicExponent != null && pieces.publicExponent.length > 0)
                publicExponent = new BigInteger(1, pieces.publicExponent);

            if (pieces.modulus != null && pieces.modulus.length > 0)
                modulus = new BigInteger(1, pieces.modulus);

            if (pieces.privateExponent != null && pieces.privateExponent.length > 0)
                privateExponent = new BigInteger(1, pieces.privateExponent);

            if (pieces.prime1 != null && pieces.prime1.length > 0)
                prime1 = new BigInteger(1, pieces.prime1);

            if (pieces.prime2 != null && pieces.prime2.length > 0)
                prime2 = new BigInteger(1, pieces.prime2);

            if (pieces.coefficient != null && pieces.coefficient.length > 0)
                coefficient = new BigInteger(1, pieces.coefficient);
        } catch (Exception exc) {
            // Any failure while reading the pieces is reported as a wrong password with code 280.
            throw new CodedException2(280, "Error decoding key: password was incorrect.");
        }

        // Runs after the pieces are read, so the keys are built from whichever fields were set.
        buildKeys(password);
    }
}
