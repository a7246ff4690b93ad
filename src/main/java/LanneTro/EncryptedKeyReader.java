/*
 * Reads the public exponent and then the modulus as unsigned integers, and reports any read
 * failure as SshException 280 before loadKey is called with the password.
 */
package LanneTro;

import java.math.BigInteger;

class EncryptedKeyReader extends RsaKeyMaterial {

    public EncryptedKeyReader(ByteBuffer2 reader, String keyPassword)
    {
        try {
            publicExponent = new BigInteger(1, reader.readBytes());
            modulus = new BigInteger(1, reader.readBytes());
        } catch (Exception e) {
            throw new SshException(280, "Error decoding key: password was incorrect.");
        }

        loadKey(keyPassword);
    }

}
