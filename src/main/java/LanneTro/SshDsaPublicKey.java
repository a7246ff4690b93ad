package LanneTro;

import java.math.BigInteger;

/**
 * DSA public key of an SSH public key blob: p, q, g and y, read in that order after the
 * "ssh-dss" name.
 */
class SshDsaPublicKey extends DsaKeyData3 {

    public SshDsaPublicKey(PacketBuffer2 buffer, String password) {
        try {
            this.prime = new BigInteger(1, buffer.readBlob());
            this.subprime = new BigInteger(1, buffer.readBlob());
            this.generator = new BigInteger(1, buffer.readBlob());
            this.publicValue = new BigInteger(1, buffer.readBlob());
        } catch (Exception ex) {
            // Any read failure is reported as a wrong password.
            throw new PgpException(280, "Error decoding key: password was incorrect.");
        }
        this.initKeys(password);
    }
}
