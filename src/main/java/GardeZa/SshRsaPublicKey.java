package GardeZa;

import java.math.BigInteger;

/**
 * RSA public key of an SSH public key blob: e and n, read in that order after the "ssh-rsa" name.
 */
class SshRsaPublicKey extends RsaKeyData {

    public SshRsaPublicKey(ByteStream stream, String password) {
        try {
            publicExponent = new BigInteger(1, stream.readBytes());
            modulus = new BigInteger(1, stream.readBytes());
        } catch (Exception ex) {
            // Any read failure is reported as a wrong password.
            throw new CodedException2(280, "Error decoding key: password was incorrect.");
        }
        buildKeys(password);
    }
}
