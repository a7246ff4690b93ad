/*
 * Builds a DSA private key from a packed buffer: after skipping two leading ints it reads p, q, g,
 * y and x in that order as non-negative BigIntegers, then passes the password to applyPassword.
 */
package LanneTro;

import java.math.BigInteger;

class DsaPrivateKey extends DsaKeyPair {

    public DsaPrivateKey(byte[] data, String password) {
        PacketBuffer keyData = new PacketBuffer(data);
        try {
            keyData.readInt();
            keyData.readInt();
            this.p = new BigInteger(1, keyData.readBitArray());
            this.q = new BigInteger(1, keyData.readBitArray());
            this.g = new BigInteger(1, keyData.readBitArray());
            this.y = new BigInteger(1, keyData.readBitArray());
            this.x = new BigInteger(1, keyData.readBitArray());
        } catch (Exception e) {
            // Any read failure is reported as a wrong password with error 280.
            throw new DriverException(280, "Error decoding key: password was incorrect.");
        }

        this.applyPassword(password);
    }

}
