package GardeZa;

/**
 * EdDSA public key of an SSH public key blob: the key bytes read after the "ssh-ed25519" name.
 */
class SshEdPublicKey extends EdDsaKey {

    public SshEdPublicKey(ByteStream stream, String password) {
        byte[] publicData;
        try {
            publicData = stream.readBytes();
        } catch (Exception ex) {
            // Any read failure is reported as a wrong password.
            throw new CodedException2(280, "Error decoding key: password was incorrect.");
        }
        initialize(3, publicData, null, "", password);
    }
}
