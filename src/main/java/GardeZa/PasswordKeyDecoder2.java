/*
 * Reads a length-prefixed key from one buffer, then a length-prefixed password from the other, and
 * passes both with the key length and comment to initialize.
 */
package GardeZa;

/**
 * Reads password and key data from packet buffers and initializes from them.
 */
class PasswordKeyDecoder2
    extends EdDsaKey {
    public PasswordKeyDecoder2(PacketBuffer2 pw, PacketBuffer2 key, int keylen,
                               String comment) {
        byte bkey[];
        byte bpass[];
        try {
            bkey = key.readLengthPrefixed();
            bpass = pw.readLengthPrefixed();
        }
        catch (Exception t) {
            throw new CodedException2(280,
                                       "Error decoding key: password was incorrect.");
        }
        initialize(keylen, bpass, bkey, "", comment);
        return;
    }
}
