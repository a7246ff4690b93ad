package LanneTro;

import java.io.OutputStream;

/**
 * Passes what an encoder (a compressor, for compressed data) writes on to the output of a stream
 * packet.
 */
class PacketOutputStream extends OutputStream
{
    private CipherStreamBase sink;

    PacketOutputStream(CipherStreamBase packet)
    {
        sink = packet;
    }

    @Override
    public void write(int b)
    {
        sink.writeOutput(new byte[] { (byte) b }, 1);
    }

    @Override
    public void write(byte[] bytes, int offset, int length)
    {
        if (length <= 0)
            return;

        byte[] data = new byte[length];
        System.arraycopy(bytes, offset, data, 0, length);
        sink.writeOutput(data, length);
    }
}
