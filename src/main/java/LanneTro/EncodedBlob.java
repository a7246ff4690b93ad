/*
 * Serializes the four fields in declaration order into one buffer: version, then keyData as an int
 * length followed by its bytes, then flags, then extra and tail the same way as keyData; a null or
 * empty array is written as length 0 with no bytes.
 */
package LanneTro;

class EncodedBlob 
{
    public int version = 0;
    public byte[] keyData;
    public int flags = 0;
    public byte[] extra;
    public byte[] tail;

    public byte[] toBytes()
    {
        ByteBuffer4 buffer = new ByteBuffer4();
        buffer.writeInt(version);
        int keySize = (keyData == null) ? 0 : keyData.length;
        buffer.writeInt(keySize);
        if (keySize > 0)
            buffer.writeBytes(keyData);
        buffer.writeInt(flags);
        int extraSize = (extra == null) ? 0 : extra.length;
        buffer.writeInt(extraSize);
        if (extraSize > 0)
            buffer.writeBytes(extra);
        int tailSize = (tail == null) ? 0 : tail.length;
        buffer.writeInt(tailSize);
        if (tailSize > 0)
            buffer.writeBytes(tail);
        return buffer.toByteArray();
    }
}
