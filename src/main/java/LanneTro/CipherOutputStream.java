/*
 * An OutputStream that passes every written byte through a BufferedCipher, which writes its output
 * to a CipherStream wrapping the target stream. Subclasses can override writeHeader and
 * writeTrailer. The header runs once, before the first data or at close, and the trailer runs
 * after the cipher's final block. Closing runs a fixed sequence: finish the cipher, write the
 * trailer, flush, then close the wrapped output.
 */
package LanneTro;

import java.io.IOException;
import java.io.OutputStream;

class CipherOutputStream extends OutputStream
{
  protected BufferedCipher bufferedCipher = null;
  protected CipherStream cipherStream = null;

  protected boolean headerWritten = false;
  /**
   * Starts true, but both constructors set it to false.
   */
  boolean closed = true;

  //----------------------------------------------------------------------------------------------
  public CipherOutputStream()
  {
    cipherStream= null;
    bufferedCipher = null;
    closed = false;
  }

  //----------------------------------------------------------------------------------------------
  public CipherOutputStream(OutputStream output)
  {
    cipherStream = new CipherOutputWrapper(output, null);
    bufferedCipher = new BufferedCipher(cipherStream);

    headerWritten = false;
    closed = false;
  }

  //----------------------------------------------------------------------------------------------
  void setStreamFlag(boolean value)
  {
    // The null check lets this be called on an instance built with the no-argument constructor.
    if (cipherStream != null)
      cipherStream.setStreamFlag(value);
  }

  //----------------------------------------------------------------------------------------------
  void setOption(int tag)
  {
    bufferedCipher.setOption(tag);
  }

  //----------------------------------------------------------------------------------------------
  protected void writeHeader() throws IOException
  {
  }

  //----------------------------------------------------------------------------------------------
  protected void writeTrailer() throws IOException
  {
  }

  //----------------------------------------------------------------------------------------------
  @Override
  public void write(int value) throws IOException
  {
    byte[] single = new byte[1];
    single[0] = (byte)value;

    // A single byte goes through the same checked range path as array writes.
    write(single, 0, 1);
  }

  //----------------------------------------------------------------------------------------------
  @Override
  public void write(byte[] buffer) throws IOException
  {
    write(buffer, 0, buffer.length);
  }

  //----------------------------------------------------------------------------------------------
  @Override
  public void write(byte[] buffer, int offset, int count) throws IOException
  {
    if (closed)
      throw new IOException("Output stream was already closed.");

    // The range is checked before the header is written, so a bad call leaves the stream
    // untouched.
    if ((offset < 0) || ((offset + count) > buffer.length))
      throw new ArrayIndexOutOfBoundsException("Array index out of bounds.");

    // The header is written lazily and only once, right before the first data reaches the cipher.
    if (!headerWritten)
    {
      writeHeader();
      headerWritten = true;
    }

    bufferedCipher.update(buffer, offset, count);
  }

  //----------------------------------------------------------------------------------------------
  @Override
  public void close() throws IOException
  {
    // A second close does nothing.
    if (closed)
      return;

    // Even with no writes, the header is still emitted so the output keeps its framing.
    if (!headerWritten)
      writeHeader();

    // The final block must be produced before the trailer and the flush, or the last ciphertext
    // would follow the trailer or stay buffered.
    bufferedCipher.finish();
    writeTrailer();
    cipherStream.flushOutput();
    cipherStream.closeOutput();

    closed = true;
  }

  //----------------------------------------------------------------------------------------------
  @Override
  public void flush() throws IOException
  {
    if (closed)
      throw new IOException("Output stream was already closed.");

    // Pending cipher output is pushed first so the flush of the wrapped stream includes it.
    bufferedCipher.flushPending();
    cipherStream.flushOutput();
  }

}
