package LanneTro;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base of the packets whose body can be longer than is held at once: compressed data (tag 8),
 * symmetrically encrypted data (tag 9), literal data (tag 11) and integrity protected encrypted
 * data (tag 18). When read from a record stream only the start of the body is kept in the packet;
 * the rest stays in the stream (input stream mode) and is read piece by piece, following partial
 * body lengths. When an output stream is set, the body is written there as it is produced (output
 * stream mode). processInput fills block with data from the input, processBuffer passes on the data
 * waiting in block, and finish ends the output. The data the packet gives (the decrypted or
 * decompressed body) is read through getRemaining and consume, so the packets nested in it can be
 * read as records.
 */
abstract class CipherStreamBase extends PgpPacket implements RecordInput
{
    /** The size of the work block. */
    protected static final int BLOCK_SIZE = 131072;

    /** Data taken from the input, or written and waiting to be passed on. */
    protected byte[] block = new byte[BLOCK_SIZE];

    /** The count of valid bytes in block. */
    protected int blockLen = 0;

    /** The read position in block. */
    protected int blockPos = 0;

    /** The stream that holds the rest of the body, in input stream mode. */
    private RecordInput input = null;

    /** True when the current piece of the body is a partial length one, so another follows. */
    private boolean partial = false;

    /** The bytes left of the current piece of the body in the input. */
    private int dataLength = 0;

    /** The receiver of the body, in output stream mode. */
    private OutputStream output = null;

    public abstract int getVersion();

    public int getPacketType() { return getVersion(); }

    /** Reads more of the input and puts the data it gives into block. */
    protected abstract void processInput() throws PgpException;

    /** Passes on the data waiting in block. */
    protected abstract void processBuffer() throws PgpException;

    /** Passes on what is left at the end of the data. */
    protected abstract void finish() throws PgpException;

    /**
     * The body of a stream packet is read from the record stream by the packet itself.
     */
    @Override
    public boolean hasPartialLength()
    {
        return true;
    }

    /**
     * Keeps the record stream that holds the body.
     */
    public void readHeader(RecordInput r)
    {
        input = r;
        partial = false;
        dataLength = 0;
    }

    public void setPartial(boolean value)
    {
        partial = value;
    }

    /**
     * The bytes of the body read into the packet before the data: the version of tag 18, the
     * algorithm of tag 8, the format and the file name length of tag 11; tag 9 has none.
     */
    public int getHeaderLength()
    {
        switch (getTag())
        {
            case 8:
            case 18:
                return 1;
            case 11:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Sets the bytes of the current piece of the body left in the input; -1 when unknown.
     */
    public void setDataLength(int length)
    {
        // Every negative length is kept as -1, a body that runs to the end of the input.
        dataLength = (length < 0) ? -1 : length;
    }

    public boolean isInputStreamMode()
    {
        return input != null;
    }

    public boolean isOutputStreamMode()
    {
        return output != null;
    }

    public void setOutputStream(OutputStream stream)
    {
        output = stream;
    }

    /**
     * True while more of the body can come from the input.
     */
    public boolean isStreaming()
    {
        return input != null && (dataLength != 0 || partial);
    }

    /**
     * The bytes left in the input: 0 once the whole body is read, -1 when not known.
     */
    public int getStreamLength()
    {
        return dataLength;
    }

    /**
     * Reads up to length bytes of the body from the input into dest and returns the count read, or
     * -1 at the end of the body.
     */
    protected int readInput(byte[] dest, int length) throws PgpException
    {
        if (input == null)
        {
            throw new PgpException(105, PgpUtil.errorMessage(105));
        }

        // Reads stop at the end of the current piece of the body; a body of unknown length
        // (dataLength -1) runs to the end of the input.
        if (dataLength >= 0)
        {
            length = PgpUtil.min(length, dataLength);
        }

        if (length <= 0)
        {
            return -1;
        }

        int n = input.consume(dest, length);

        if (n < 0)
        {
            // The end of the input ends a body of unknown length.
            if (dataLength < 0)
            {
                dataLength = 0;
            }
            return n;
        }

        if (dataLength >= 0)
        {
            dataLength -= n;

            // When a partial piece is used up, the length of the next one is read from the input.
            if (dataLength == 0 && partial)
            {
                readLength();
            }
        }

        return n;
    }

    /**
     * Returns the next byte of the data the packet gives as 0-255, or -1 at its end.
     */
    public int getRemaining() throws PgpException
    {
        if (blockPos >= blockLen)
        {
            processInput();

            // processInput leaves blockLen at 0 when no data is left.
            if (blockLen == 0)
            {
                return -1;
            }
        }

        return block[blockPos++] & 0xFF;
    }

    /**
     * Reads up to length bytes of the data the packet gives into data from index 0; returns the
     * count read, less than length at the end of the data, or -1 when nothing is left.
     */
    public int consume(byte[] data, int length) throws PgpException
    {
        int count = 0;

        while (count < length)
        {
            if (blockPos >= blockLen)
            {
                processInput();

                if (blockLen == 0)
                {
                    break;
                }
            }

            int n = PgpUtil.min(length - count, blockLen - blockPos);
            PgpUtil.copyBytes(block, blockPos, data, count, n);
            blockPos += n;
            count += n;
        }

        return (count == 0 && length > 0) ? -1 : count;
    }

    /**
     * Reads the length of the next piece of the body.
     */
    private void readLength() throws PgpException
    {
        byte[] lenBuf = new byte[1 + 4];
        int b = input.getRemaining();

        if (b < 0)
        {
            throw new PgpException(105, PgpUtil.errorMessage(105));
        }

        lenBuf[0] = (byte) b;
        int n = decodeLength(lenBuf, true, true);

        for (int i = 0; i < n; i++)
        {
            b = input.getRemaining();

            if (b < 0)
            {
                throw new PgpException(105, PgpUtil.errorMessage(105));
            }

            lenBuf[i + 1] = (byte) b;
        }

        partial = isPartialLengthByte(lenBuf[0]);
        dataLength = decodeLength(lenBuf, true, false);
    }

    /**
     * Writes length bytes of data to the output stream.
     */
    protected void writeOutput(byte[] data, int length) throws PgpException
    {
        try
        {
            output.write(data, 0, length);
        }
        catch (IOException ex)
        {
            throw new PgpException(ex, 104, "An I/O exception has occurred: " + ex.getMessage());
        }
    }
}
