/*
 * An Ed-family key read from the length-prefixed bytes of an SSH key blob, plus a helper that
 * writes the SSH algorithm name and parameter bytes.
 */
package LanneTro;

class SshEdKeyHandler extends EdDsaKey {

    public SshEdKeyHandler(PacketBuffer3 blobBuf, String algorithm) {
        this(blobBuf, 3, algorithm);
    }

    public SshEdKeyHandler(PacketBuffer3 blobBuf, int keySize, String algorithm) {

        // Only the length-prefixed bytes are read from the blob, so the buffer advances past one
        // field.
        super(keySize, blobBuf.readLengthPrefixedBytes(), null, "", algorithm);
    }

    public static void applySshAlgorithm(CryptoParams2 signO, PacketBuffer3 blob) {
        if (signO == null || blob == null)
            return;
        // A length of 3 selects "ssh-ed25519", and any other length selects "ssh-ed448". A null
        // argument makes the method return without writing.
        blob.writeString(signO.length == 3 ? "ssh-ed25519" : "ssh-ed448");
        blob.writeLengthPrefixed(signO.iv);
    }

}
