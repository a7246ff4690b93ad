package GardeZa;

import java.math.BigInteger;

class DecodedKey extends RsaKeyHolder {
    /**
     * Create a new RSA key from the parameters specified.
     *
     * @param p The parameters to initialize the RSA key with.
     * @param password The private key password.
     */
    public DecodedKey(EncryptedKeyParts p, String password) {
        try {
            // Each part is read as an unsigned big-endian number, and null or empty parts are left
            // unset.
            if ((p.publicExponent != null) && (p.publicExponent.length > 0))
                this.publicExponent = new BigInteger(1, p.publicExponent);

            if ((p.modulus != null) && (p.modulus.length > 0))
                this.modulus = new BigInteger(1, p.modulus);

            if ((p.privateExponent != null) && (p.privateExponent.length > 0))
                this.privateExponent = new BigInteger(1, p.privateExponent);

            if ((p.prime1 != null) && (p.prime1.length > 0))
                this.primeP = new BigInteger(1, p.prime1);

            if ((p.prime2 != null) && (p.prime2.length > 0))
                this.primeQ = new BigInteger(1, p.prime2);

            if ((p.coefficient != null) &&
                    (p.coefficient.length > 0))
                this.crtCoefficient = new BigInteger(1, p.coefficient);
        } catch (Exception e) {
            // Any failure while decoding is reported as a wrong password.
            throw new ApiException(280, "Error decoding key: password was incorrect.");
        }

        // The keys are built from whichever parts were set above.
        buildKeys(password);
    }
}
