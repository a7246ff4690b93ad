/*
 * Builds an EdDsaKey by reading the private blob, then the public blob, and passing both to
 * initKey with the label.
 */
package LanneTro;

class PasswordProtectedKey4 extends EdDsaKey {
    public PasswordProtectedKey4(PacketBuffer2 buffer, PacketBuffer2 privateKey, int type, String label) {
        byte[] privateKey2;
        byte[] publicKey;
        try {
            privateKey2 = privateKey.readBlob();
            publicKey = buffer.readBlob();
        } catch (Exception e) {
            throw new PgpException(280, "Error decoding key: password was incorrect.");
        }
        initKey(type, publicKey, privateKey2, "", label);
    }
}
