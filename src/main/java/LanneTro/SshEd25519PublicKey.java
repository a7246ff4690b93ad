package LanneTro;

/**
 * EdDSA public key of an SSH public key blob: the key bytes read after the "ssh-ed25519" name.
 */
class SshEd25519PublicKey extends EdDsaKey {

    public SshEd25519PublicKey(PacketBuffer2 buffer, String password) {
        byte[] publicKey;
        try {
            publicKey = buffer.readBlob();
        } catch (Exception e) {
            // Any read failure is reported as a wrong password.
            throw new PgpException(280, "Error decoding key: password was incorrect.");
        }
        initKey(3, publicKey, null, "", password);
    }

    /**
     * Writes the key name, ssh-ed25519 for curve 3 (held in params.iterations) and ssh-ed448
     * otherwise, then the key bytes of params.key. Does nothing if either argument is null.
     */
    public static void write(CryptoParams params, PacketBuffer2 buffer) {
        if (params == null || buffer == null)
            return;
        buffer.writeString(params.iterations == 3 ? "ssh-ed25519" : "ssh-ed448");
        buffer.writeBlob(params.key);
    }
}
