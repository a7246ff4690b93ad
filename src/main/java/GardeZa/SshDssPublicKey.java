package GardeZa;

import java.math.BigInteger;

/**
 * DSA public key of an SSH public key blob: p, q, g and y, read in that order after the "ssh-dss"
 * name.
 */
class SshDssPublicKey extends DsaKeyBase3 {

    public SshDssPublicKey(ByteStream in, String password) {
        try {
            prime = new BigInteger(1, in.readBytes());
            subprime = new BigInteger(1, in.readBytes());
            generator = new BigInteger(1, in.readBytes());
            publicValue = new BigInteger(1, in.readBytes());
        } catch (Exception ex) {
            // Any read failure is reported as a wrong password.
            throw new CodedException2(280, "Error decoding key: password was incorrect.");
        }
        loadKeys(password);
    }
}
