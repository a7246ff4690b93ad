package LanneTro;

import java.math.BigInteger;

/**
 * RSA key of a PuTTY key file: the public blob holds e and n, the private blob d, p, q and the
 * coefficient, each read in that order.
 */
class SshRsaKeyPair extends RsaKeyBase {

    public SshRsaKeyPair(PacketBuffer2 publicBuffer, PacketBuffer2 privateBuffer, String password) {
        try {
            publicExponent = new BigInteger(1, publicBuffer.readBlob());
            modulus = new BigInteger(1, publicBuffer.readBlob());
            privateExponent = new BigInteger(1, privateBuffer.readBlob());
            prime1 = new BigInteger(1, privateBuffer.readBlob());
            prime2 = new BigInteger(1, privateBuffer.readBlob());
            crtCoefficient = new BigInteger(1, privateBuffer.readBlob());
        } catch (Exception e) {
            // Any read failure is reported as a wrong password.
            throw new PgpException(280, "Error decoding key: password was incorrect.");
        }
        initKeys(password);
    }
}
