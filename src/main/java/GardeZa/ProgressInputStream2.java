/*
 * Wraps an InputStream and, as bytes are read, reports progress mapped into the range minPercent
 * to maxPercent to a MimeDocument listener, calling it under a caller-supplied lock.
 */
package GardeZa;

import java.io.IOException;
import java.io.InputStream;

class ProgressInputStream2
    extends InputStream
{
  private InputStream source;
  private long totalLength;
  private long bytesRead = 0;
  private long lastReported = 0;
  private long reportStep;
  private int minPercent;
  private int maxPercent;
  private Object lock;
  private MimeDocument listener;

   ProgressInputStream2(InputStream source, long length, int minProgess, int maxProgess, MimeDocument listener, Object lock)
  {
    this.source = source;
    this.totalLength = length;
    minPercent = minProgess;
    maxPercent = maxProgess;
    this.listener = listener;
    this.lock = lock;

    // Bytes per reported percent; with length 1000, min 10 and max 60 this is 20, and an empty or
    // inverted range falls back to 1000000.
    reportStep = (maxPercent > minPercent) ? ( totalLength / (maxPercent - minPercent)) : 1000000;
  }

  private void recordProgress(int bytesRead) {
    this.bytesRead += bytesRead;

    // Continuing that example, 25 bytes exceed the step of 20, so the listener gets 10 + 25 * 50 /
    // 1000 = 11 with integer division.
    if ((this.bytesRead - lastReported) > reportStep) {
        synchronized(lock) {
            // With a total length of zero nothing is reported, but the mark still advances.
            if (totalLength != 0) {
               listener.onProgress(minPercent + (int)(this.bytesRead * (maxPercent - minPercent) / totalLength));
            }
            lastReported = this.bytesRead;
        }
    }  
  }

  @Override 
  public int read() throws IOException{
    int value = source.read ();
    recordProgress(1);
    return value;
  }

  @Override
  public int read(byte[] b) throws IOException { 
    int value = source.read(b);
    recordProgress(value);
    return value;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int value = source.read(b, off, len);
    recordProgress(value);
    return value;
  }

  @Override
  public long skip(long n) throws IOException { 
    long value = source.skip(n);
    bytesRead += n;
    return value;
  }

  @Override 
  public void close() throws IOException {
    source.close();     
  }
}
