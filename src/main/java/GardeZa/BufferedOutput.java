/*
 * Buffers single bytes in a 1000-byte array and passes every chunk to two optional targets, first
 * an OutputStream and then a ByteSink2. Bulk writes first drain any buffered bytes so that output
 * order is kept, then forward the caller's array unbuffered. Flush and close drain the same way.
 */
package GardeZa;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class BufferedOutput
{

    public BufferedOutput(OutputStream out, ByteSink2 listener)
    {
        this.out = out;
        this.listener = listener;
    }

    public void write(byte[] array, int offset, int length) throws IOException
    {

        // Bytes buffered by earlier writeByte calls must go out before the new array, or the two
        // would arrive out of order.
        if (count != 0)
        {
            if (out != null)
            {
                out.write(buffer, 0, count);
            }

            if (listener != null)
            {
                listener.consume(buffer, 0, count);
            }

            count = 0;
        }

        if (length != 0)
        {
            if (out != null)
            {
                out.write(array, offset, length);
            }

            if (listener != null)
            {
                listener.consume(array, offset, length);
            }
        }
    }

    public void writeByte(int value) throws IOException
    {
        // The buffer is emitted only when full, so the 1001st writeByte sends the first 1000 bytes
        // and starts a new fill.
        if (count == buffer.length)
        {
            if (out != null)
            {
                out.write(buffer, 0, buffer.length);
            }

            if (listener != null)
            {
                listener.consume(buffer, 0, buffer.length);
            }

            count = 0;
        }

        buffer[count++] = (byte) value;
    }

    public void flush() throws IOException
    {
        // A zero-length write drains the buffer without sending anything else.
        write(null, 0, 0);
        if (out != null)
        {
            out.flush();
        }
    }

    public void close() throws IOException
    {
        write(null, 0, 0);
        // The stream is closed only after setCloseOnDone(true); by default it stays open for its
        // owner.
        if (out != null && closeOnDone)
        {
            out.close();
        }
    }

    public void setCloseOnDone(boolean value)
    {
        closeOnDone = value;
    }

    Vector pendingWrites = new Vector();
    Vector pendingFlushes = new Vector();
    long bytesWritten = 0;

    private OutputStream out;
    private ByteSink2 listener;
    byte[] buffer = new byte[1000];
    int count = 0;
    private boolean closeOnDone = false;

}
