package LanneTro;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream that reports the reading progress to a MimeMessage2, through its fireAction event, as
 * a percentage between start and end.
 */
class ProgressInputStream extends InputStream
{
  private InputStream source;
  private long total;
  private long bytesRead = 0;
  private long lastReported = 0;
  private long interval;
  private int start;
  private int end;
  private Object lock;
  private MimeMessage2 listener;

  ProgressInputStream(InputStream source, long total, int start, int end, MimeMessage2 listener, Object lock)
  {
    this.source = source;
    this.total = total;
    this.start = start;
    this.end = end;
    this.listener = listener;
    this.lock = lock;
    // Reports about once per percent step.
    interval = ((end > start) ? this.total / (end - start) : 1000000);
  }

  private void reportProgress(int bytesReadNow)
  {
    if (bytesReadNow <= 0)
      return;
    bytesRead += bytesReadNow;
    if (bytesRead - lastReported > interval)
    {
      synchronized (lock)
      {
        if (total != 0)
          listener.fireAction(start + (int) (bytesRead * (end - start) / total));
        lastReported = bytesRead;
      }
    }
  }

  @Override
  public int read() throws IOException
  {
    int b = source.read();
    if (b != -1)
      reportProgress(1);
    return b;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException
  {
    int read = source.read(b, off, len);
    reportProgress(read);
    return read;
  }

  @Override
  public long skip(long amount) throws IOException
  {
    long skipped = source.skip(amount);
    reportProgress((int) skipped);
    return skipped;
  }

  @Override
  public void close() throws IOException
  {
    source.close();
  }
}
