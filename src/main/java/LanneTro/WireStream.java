package LanneTro;

/**
 * The wire buffer of SshBuffer under the name the key, frame and curve code uses.
 */
class WireStream extends SshBuffer
{
    WireStream()
    {
        super();
    }

    WireStream(byte[] data)
    {
        super(data);
    }

    public int size() { return length(); }

    public int readUnsignedByte()
    {
        return readByte() & 0xff;
    }

    /** Moves past one SSH string: a 32-bit length and its bytes. */
    public void skipElement()
    {
        readBytes();
    }
}
