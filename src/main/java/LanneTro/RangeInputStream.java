package LanneTro;

import java.io.IOException;
import java.io.InputStream;

class RangeInputStream extends InputStream
{
  private InputStream source;
  /**
   * A length of 0 makes every read return end of stream at once.
   */
  private long remaining;//-1 means no limit
  private IOException skipError = null;//If not null, throw it on read
  private boolean closeSource = true;//Whether to close source when this object is closed

  //----------------------------------------------------------------------------------------------
  RangeInputStream(InputStream input, long skip, long length, boolean ownSource)
  {
    source = input;

    //A failed skip is kept and reported by the first read
    try
    {
      long skipped = input.skip(skip);
      // A short skip is also stored as a failure, so no read starts at the wrong position.
      if (skipped != skip)
        skipError = new IOException();
    }
    catch (IOException ex)
    {
      skipError = ex;
    }
    remaining = length;
    closeSource = ownSource;
  }

  //----------------------------------------------------------------------------------------------
  @Override
  public int read() throws IOException
  {
    if (skipError != null)
      throw skipError;

    // With no limit the count is not decremented and reads go straight through.
    if (remaining == -1)
      return source.read();

    if (remaining > 0)
    {
      remaining -= 1;
      return source.read();
    }

    return -1;
  }

  //----------------------------------------------------------------------------------------------
  @Override
  public void close() throws IOException
  {
    if (closeSource)
    {
      source.close();
    }
  }
}
