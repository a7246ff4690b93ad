package GardeZa;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base class for output streams that support encoding.
 */
class EncodingOutputStream2 extends java.io.OutputStream
{
    /**
     * Encoding stream used to encode data output.
     */
    protected EncryptingDeflater encoder = null;

    /**
     * Underlying output stream used to write data to.
     */
    protected StreamDataSink writer = null;

    /**
     * Indicates whether the encoding output
     * process has been started.
     */
    protected boolean started = false;

    /**
     * Indicates if the output stream has been closed.
     */
    boolean closed = true;

    /**
     * Create a new encoding output stream.
     */
    public EncodingOutputStream2()
    {
        // This form has no writer or encoder, so write, flush and close will fail on null until a
        // subclass supplies them.
        super();
        this.writer = null;
        this.encoder = null;
        this.closed = false;
    }

    /**
     * Create a new encoding output stream.
     *
     * @param writer Output stream that supports data writing.
     */
    public EncodingOutputStream2(
        OutputStream writer)
    {
        super();

        // All encoded output goes through this sink; the encoder writes into it, not into the raw
        // stream.
        this.writer = new StreamDataSink(
            writer, null);

        this.encoder = new EncryptingDeflater(
            this.writer);

        this.started = false;
        this.closed = false;
    }

    /**
     * Sets the output encoding finish status.
     * 
     * @param finish Output encoding finish status.
     */
    void setFinishing(
        boolean finish)
    {
        if (writer != null)
        {
            // With no writer the flag is silently ignored.
            writer.setFinishing(finish);
        }
    }

    /**
     * Passes the encoding method to the encoder.
     * @param encodingMethod Encoding method to use.
     */
    void setLenient(boolean lenient) { setFinishing(lenient); }

    void setCompressionLevel(
        int encodingMethod)
    {
        // This only sets the encoder level and writes no byte.
        this.encoder.setLevel(
            encodingMethod);
    }

    /**
     * Begin outputting data.
     * @throws IOException
     */
    protected void beginOutput()
        throws IOException
    {

    }


    /**
     * End outputting data.
     * @throws IOException
     */
    protected void endOutput()
        throws IOException
    {

    }

    /**
     * Write a single byte to the output stream.
     * 
     * @param value Byte value to write.
     * 
     * @throws IOException
     */
    @Override
    public void write(
        int value)
        throws IOException
    {
        // Allocate a temporary array...
        byte[] temp = new byte[1];
        // ...to store the single byte.
        temp[0] = (byte)value;
        // Then call the array write method.
        write(temp, 0, 1);
    }

    /**
     * Write an array of bytes to the output stream.
     * 
     * @param values Byte array of values to write.
     * 
     * @throws IOException
     */
    @Override
    public void write(
        byte[] values)
        throws IOException
    {
        // Simply call the ranged write function.
        write(values, 0, values.length);
    }

    /**
     * Write a range of bytes to the output stream.
     * 
     * @param values Byte array to write.
     * @param offset Offset into the buffer.
     * @param length Length of data.
     * 
     * @throws IOException 
     */
    @Override
    public void write(
        byte[] values, 
        int    offset, 
        int    length)
        throws IOException
    {
        // Checks run in order closed, offset, end of range; a negative length is not rejected
        // here.
        if (closed == false)
        {
            if (offset >= 0)
            {
                // For example offset 4 and length 8 need an array of at least 12 bytes.
                if ((offset + length) <= values.length)
                {
                    // Are we just starting to output?
                    if (!started)
                    {
                        // Then trigger begin.
                        beginOutput();

                        // And set started to true.
                        started = true;
                    }

                    // Using the encoding output stream,
                    // write the given range of values.
                    encoder.deflateInput(
                        values, 
                        offset, 
                        length
                    );
                }
                else
                {
                    throw new ArrayIndexOutOfBoundsException(
                        "Array index out of bounds.");
                }
            }
            else
            {
                throw new ArrayIndexOutOfBoundsException(
                    "Array index out of bounds.");
            }
        }
        else
        {
            throw new IOException(
                "Output stream was already closed.");
        }
    }

    /**
     * Close the output stream.
     * 
     * @throws IOException
     */
    @Override
    public void close()
        throws IOException
    {
        // Closing twice does nothing; beginOutput still runs on close so an empty stream gets a
        // proper start and end.
        if (closed == false)
        {
            // If we haven't started the output yet...
            if (started == false)
            {
                // ... then trigger begin.
                beginOutput();
            }

            // Finish outputting to the encoding stream.
            encoder.finish();

            // Then finish the base output.
            endOutput();

            // Finally, close the underlying output stream.
            writer.flush();
            // Flush comes before close so that data held in the sink is not lost.
            writer.close();

            // And set closed to true.
            closed = true;
        }
    }

    /**
     * Flushes the buffered stream.
     * 
     * @throws IOException 
     */
    @Override
    public void flush()
        throws IOException
    {
        if (closed == false)
        {
            // Flush forces the encoder to emit pending data before the sink is flushed, and fails
            // once the stream is closed.
            encoder.finishAndFlush();
            writer.flush();
        }
        else
        {
            throw new IOException(
                "Output stream was already closed.");
        }
    }

    /**
     * Writes an integer value through the encoder.
     *
     * @param value Value to write.
     */
    protected void writeDirect(
        int value)
            throws IOException
    {
        // The value goes through the encoder, not straight to the sink.
        this.encoder.writeInt(
            value);
    }
}
