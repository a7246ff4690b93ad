/*
 * Serializes in order: version, ciphertext length and bytes, reserved, signature length and bytes,
 * extra length and bytes. A null array is written as length 0 with no bytes, the same as an empty
 * one.
 */
package LanneTro;

class PayloadBlock
{
    public int version = 0;
    public byte[] ciphertext;
    public int reserved = 0;
    public byte[] signature;
    public byte[] extra;

    public byte[] encode()
    {
        ByteBuffer5 bb = new ByteBuffer5();
        bb.writeInt(version);
        int len = (ciphertext == null) ? 0 : ciphertext.length;
        bb.writeInt(len);
        if (len > 0) { bb.writeBytes(ciphertext); }
        bb.writeInt(reserved);
        len = (signature == null) ? 0 : signature.length;
        bb.writeInt(len);
        if (len > 0) { bb.writeBytes(signature); }
        len = (extra == null) ? 0 : extra.length;
        bb.writeInt(len);
        if (len > 0) { bb.writeBytes(extra); }
        return bb.toByteArray();
    }
}
