/*
 * Wraps an input stream, counts the bytes read and maps the count onto a progress range from start
 * to end, notifying the listener under the shared lock.
 */
package GardeZa;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream that reports the reading progress to a listener.
 */
class ProgressInputStream extends InputStream
{
  private InputStream source       = null;
  private long    total            = 0;
  private long    bytesRead        = 0;
  private long    lastReported     = 0;
  private long    interval         = 0;
  private int    start            = 0;
  private int    end              = 0;
  private Object  lock;
  private MimeDocument listener;

  ProgressInputStream (InputStream source, long total, int start, int end,
                                      MimeDocument listener, Object lock)
  {
    this.source = source;
    this.total = total;
    this.start = start;
    this.end = end;
    this.listener = listener;
    this.lock = lock;
    // Bytes per progress step; for example, total 1000000 with a range of 10 to 60 gives 20000. An
    // empty or reversed range falls back to 1000000.
    interval = ((end > start) ? this.total / (end - start) : 1000000);
  }

  private void reportProgress (int bytesReadNow)
  {
    bytesRead += bytesReadNow;
    if (bytesRead - lastReported > interval)
    {
      synchronized (lock)
      {
        // With the figures above, 500000 bytes read reports 10 + 500000*50/1000000 = 35. The total
        // != 0 check avoids a division by zero.
        if (total != 0)
          listener.notifyProgress (start + (int)(bytesRead * (end - start) / total));

        lastReported = bytesRead;
      }
    }
  }

  @Override
  public int read () throws IOException
  {
    int b = source.read ();
    reportProgress (1);
    return b;
  }

  @Override
  public int read (byte[] b) throws IOException
  {
    int read = source.read (b);
    reportProgress (read);
    return read;
  }

  @Override
  public int read (byte[] b, int off, int len) throws IOException
  {
    int read = source.read (b, off, len);
    reportProgress (read);
    return read;
  }

  @Override
  public long skip (long amount) throws IOException
  {
    // The requested amount is added to bytesRead, and no progress is reported here.
    long skip = source.skip (amount);
    bytesRead  += amount;
    return skip;
  }

  @Override
  public void close () throws IOException
  {
    source.close ();
  }

}
