package LanneTro;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the raw body of a stream packet from its input, for the decoder that turns it into the
 * packet's data (a decompressor, for compressed data).
 */
class MutableRow extends InputStream
{
    private CipherStreamBase source;

    MutableRow(CipherStreamBase packet)
    {
        source = packet;
    }

    @Override
    public int read() throws IOException
    {
        byte[] one = new byte[1];
        int n = source.readInput(one, 1);
        return (n <= 0) ? -1 : (one[0] & 0xFF);
    }

    @Override
    public int read(byte[] bytes, int offset, int length) throws IOException
    {
        if (length == 0)
            return 0;

        byte[] data = new byte[length];
        int n = source.readInput(data, length);

        if (n <= 0)
            return -1;

        System.arraycopy(data, 0, bytes, offset, n);
        return n;
    }
}
