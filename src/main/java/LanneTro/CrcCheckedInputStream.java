/*
 * Wraps an input stream and, when verification is on, feeds every byte delivered by the bulk read
 * into a CRC, then compares the result with the expected value on close. The single-byte read and
 * available are refused, so callers must use the bulk read.
 */
package LanneTro;

import java.io.IOException;
import java.io.InputStream;

class CrcCheckedInputStream extends InputStream
{

  /**
   * With verify false no calculator exists, expectedCrc keeps its default and close performs no
   * check.
   */
  public CrcCheckedInputStream(InputStream source, int expectedCrc, boolean verify)
  {
    checksum = null;
    this.source = source;
    if(verify)
    {
      checksum = new CrcCalculator();
      this.expectedCrc = expectedCrc;
    }
  }

  @Override
  public int available()
    throws IOException
  {
    throw new IOException("Method not supported");
  }

  @Override
  public int read()
    throws IOException
  {
    throw new IOException("Method not supported");
  }

  @Override
  public long skip(long count)
    throws IOException
  {
    // Skipped bytes go straight to the source and never reach the checksum, so skipping before
    // close makes the comparison fail.
    return source.skip(count);
  }

  @Override
  public int read(byte buffer[], int offset, int length)
    throws IOException
  {
    // An end-of-stream result of -1 is not passed to update as the length.
    int read = source.read(buffer, offset, length);
    if(checksum != null && read > 0)
      checksum.update(buffer, offset, read);
    return read;
  }

  @Override
  public void close()
    throws IOException
  {
    // The source is closed before the comparison, so it is released even when the CRC check then
    // throws ServiceException 127.
    source.close();
    if(checksum != null && expectedCrc != checksum.getValue())
      throw new ServiceException(127, "The CRC checksum is incorrect.");
    else
      return;
  }

  InputStream source;
  CrcCalculator checksum;
  int expectedCrc;
}
