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
      // Short skips are repeated; a skip that cannot reach the position is stored as a failure,
      // so no read starts at the wrong position.
      long left = skip;
      while (left > 0L)
      {
        long n = input.skip(left);
        if (n <= 0L)
        {
          if (input.read() == -1)
            break;
          n = 1L;
        }
        left -= n;
      }
      if (left != 0L)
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
