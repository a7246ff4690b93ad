package GardeZa;

import java.math.BigInteger;

/**
 * RSA key of a PuTTY key file: the public blob holds e and n, the private blob d, p, q and the
 * coefficient, each read in that order.
 */
class SshRsaKeyPair extends RsaKeyData {

    public SshRsaKeyPair(ByteStream publicParams, ByteStream privateParams, String password) {
        try {
            this.publicExponent = new BigInteger(1, publicParams.readBytes());
            this.modulus = new BigInteger(1, publicParams.readBytes());
            this.privateExponent = new BigInteger(1, privateParams.readBytes());
            this.prime1 = new BigInteger(1, privateParams.readBytes());
            this.prime2 = new BigInteger(1, privateParams.readBytes());
            this.coefficient = new BigInteger(1, privateParams.readBytes());
        } catch (Exception ex) {
            // Any read failure is reported as a wrong password.
            throw new CodedException2(280, "Error decoding key: password was incorrect.");
        }
        this.buildKeys(password);
    }
}
