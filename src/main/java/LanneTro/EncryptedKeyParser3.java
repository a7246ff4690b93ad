/*
 * Decodes key parameters from an SSH buffer into the DsaKey fields, then builds the keys with the
 * passphrase.
 */
package LanneTro;

import java.math.BigInteger;

class EncryptedKeyParser3 extends DsaKey {
    public EncryptedKeyParser3(byte[] key, String passphrase) {
        SshBuffer packet = new SshBuffer(key);
        try {
            // The two leading integers are read and discarded to reach the key fields.
            packet.readInt();
            packet.readInt();
            // Each field is read as unsigned (signum 1), so a top bit set in the first byte does
            // not make the value negative.
            this.prime = new BigInteger(1, packet.readBytes());
            this.generator = new BigInteger(1, packet.readBytes());
            this.subprime = new BigInteger(1, packet.readBytes());
            this.publicKey = new BigInteger(1, packet.readBytes());
            this.privateKey = new BigInteger(1, packet.readBytes());
        } catch (Exception e) {
            // Any read failure, including a truncated buffer, is reported as error 280.
            throw new ServiceException(280, "Error decoding key: password was incorrect.");
        }
        buildKeys(passphrase);
    }
}
