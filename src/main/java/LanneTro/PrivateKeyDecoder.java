package LanneTro;

import java.math.BigInteger;

/*
 * Used to decode an RSA private key from raw key data.
 */
class PrivateKeyDecoder extends RsaKeyData {

    /**
     * Create from the raw key data, containing the data for the private key.
     * @param keyData The data to decode from
     * @param passwd The password passed on to the key loading
     */
    public PrivateKeyDecoder(AttributeBag keyData, String passwd) {
        try {
            // Missing or empty fields are left unset rather than turned into zero.
            if (keyData.publicExponent!=null && keyData.publicExponent.length>0)
                publicExponent = new BigInteger(1, keyData.publicExponent);
            if (keyData.modulus!=null && keyData.modulus.length>0)
                modulus = new BigInteger(1, keyData.modulus);
            if (keyData.privateExponent!=null && keyData.privateExponent.length>0)
                privateExponent = new BigInteger(1, keyData.privateExponent);
            if (keyData.primeP!=null && keyData.primeP.length>0)
                primeP = new BigInteger(1, keyData.primeP);
            if (keyData.primeQ!=null && keyData.primeQ.length>0)
                primeQ = new BigInteger(1, keyData.primeQ);
            if (keyData.crtCoefficient!=null && keyData.crtCoefficient.length>0)
                crtCoefficient = new BigInteger(1, keyData.crtCoefficient);
        } catch (Exception e) {
            // Any failure while building the numbers is reported as a wrong password.
            throw new DriverException(280, "Error decoding key: password was incorrect.");
        }
        // Runs after the number fields are set, and outside the try, so its errors are not
        // rewrapped.
        loadKeys(passwd);
    }
}
