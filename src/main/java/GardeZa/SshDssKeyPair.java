package GardeZa;

import java.math.BigInteger;

/**
 * DSA key of a PuTTY key file: the public blob holds p, q, g and y, the private blob x, each read
 * in that order.
 */
class SshDssKeyPair extends DsaKeyBase3 {

    public SshDssKeyPair(ByteStream paramBuffer, ByteStream keyBuffer, String password) {
        try {
            this.prime = new BigInteger(1, paramBuffer.readBytes());
            this.subprime = new BigInteger(1, paramBuffer.readBytes());
            this.generator = new BigInteger(1, paramBuffer.readBytes());
            this.publicValue = new BigInteger(1, paramBuffer.readBytes());
            this.privateValue = new BigInteger(1, keyBuffer.readBytes());
        } catch (Exception ex) {
            // Any read failure is reported as a wrong password.
            throw new CodedException2(280, "Error decoding key: password was incorrect.");
        }
        this.loadKeys(password);
    }
}
