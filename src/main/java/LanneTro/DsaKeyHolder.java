package LanneTro;

import java.math.BigInteger;

/*
 * Used to decode a DSA key from raw key data.
 */
class DsaKeyHolder extends DsaKeyPair {

    /**
     * Create from the raw key data: the parameters, the public value and, for a private key, the
     * private value.
     * @param keyData The data to decode from
     * @param passwd The password passed on to the key loading
     */
    public DsaKeyHolder(DsaKeyData2 keyData, String passwd) {
        try {
            // Missing or empty fields are left unset rather than turned into zero.
            if (keyData.p != null && keyData.p.length > 0)
                p = new BigInteger(1, keyData.p);
            if (keyData.q != null && keyData.q.length > 0)
                q = new BigInteger(1, keyData.q);
            if (keyData.g != null && keyData.g.length > 0)
                g = new BigInteger(1, keyData.g);
            if (keyData.y != null && keyData.y.length > 0)
                y = new BigInteger(1, keyData.y);
            if (keyData.x != null && keyData.x.length > 0)
                x = new BigInteger(1, keyData.x);
        } catch (Exception e) {
            throw new DriverException(280, "Error decoding key: password was incorrect.");
        }
        loadKeys(passwd);
    }
}
