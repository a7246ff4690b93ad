/*
 * Reads a BER-encoded RSA key into modulus and privateExponent, then passes the password to
 * buildKeys. It first unwraps an optional sequence holding the algorithm identifier, then an
 * optional bit string, before reading two integers. A failed first read or integer read becomes an
 * ErrorUtil with code 280.
 */
package GardeZa;

import java.math.BigInteger;

class EncryptedRsaPrivateKey extends RsaKeyData {
    public EncryptedRsaPrivateKey(byte[] data, String password) {
        BerBuffer ber = new BerBuffer(data);

        byte[] keyData;
        try {
            ber.trimToValue();
            keyData = ber.readContentBytes();
        } catch(Exception ee) {
            throw new ErrorUtil(280, "Error decoding key: password was incorrect.");
        }
        if((ber.getTagByte() & 0x10) == 0x10) {  // Sequence holding the algorithm ID
            BerBuffer keyIDBer = new BerBuffer(keyData);
            String keyAlgorithmName = keyIDBer.readOidString();
            keyIDBer.readNull();
            keyData = ber.readContentBytes();
        }
        // The first content byte of a bit string counts its unused trailing bits, so the inner
        // encoding is rebuilt from offset 1 over the remaining length minus 1 bytes.
        if((ber.getTagByte() & 3) == 3) {  // Bit string: skip the leading unused-bits byte
            byte tagByte = keyData[0];
            ber = new BerBuffer(ByteUtil.subArray(keyData, 1, keyData.length - 1));
            ber.trimToValue();
            keyData = ber.readContentBytes();
        }

        if((ber.getTagByte() & 2) == 2) {  // Integer
            try {
                // Signum 1 reads each integer as an unsigned magnitude, so a leading 0x00 pad byte
                // leaves the value unchanged.
                modulus = new BigInteger(1, keyData);
                privateExponent = new BigInteger(1, ber.readContentBytes());
            } catch(Exception ee)
            {
                throw new ErrorUtil(280, "Error decoding key: password was incorrect.");
            }
        } else {
            throw new ErrorUtil(280, "Unknown ASN.1 format for RSA key.");
        }
        buildKeys(password);
    }
}
