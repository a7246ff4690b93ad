/*
 * Connects an OutputStream and an InputStream through a shared byte queue, one byte at a time.
 * With asyncWrite, the first write starts a thread that runs the task's shutdown, and any
 * exception it throws is rethrown by every later write. The reader polls every 10 ms while the
 * queue is empty and the waiting flag is set; resume clears the flag so an empty queue reads as
 * end of stream, and pause sets it again.
 */
package GardeZa;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Queue;

/**
 *Allows for piping between two streams through a shared queue.
 */
public class QueuePipe {

  /**
   * Instantiates an OutputStream as the input for a stream pipe. See {@link QueuePipe}
   */
  public static class QueueOutputStream extends OutputStream implements Runnable {
    private Queue<Byte> queue;
    private SecureTransferClient2 task;
    private boolean started;
    private boolean asyncWrite;
    private Exception error;

    public QueueOutputStream(SecureTransferClient2 task, Queue<Byte> queue, boolean asyncWrite) {
      this.queue = queue;
      this.task = task;
      this.started = false;
      this.asyncWrite = asyncWrite;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      if (off < 0 || len < 0 || len > b.length - off) {
        throw new IOException("Array Index out of bounds.");
      }
      int i = 0;
      for (int j = off; j < off + len; j++) {
        this.write(b[j]);
      }
    }

    @Override
    public void write(byte[] b) throws IOException {
      this.write(b, 0, b.length);
    }

    public void write(int b) throws IOException {
      // A failure stored by the background thread stops all further writes.
      if (error != null) {
        throw new IOException(StringUtil2.messageOf(error));
      }
      queue.offer((byte) b);
      // Runs on the first write only; without asyncWrite no thread is ever started.
      if (!started && asyncWrite) {
        Thread t1 = new Thread(this);
        t1.start();
        // Busy-waits until the thread has left the NEW state, so the started flag is set only after
        // the thread runs.
        while (t1.getState() == Thread.State.NEW){}
        started = true;
      }
    }

    @Override
    public void run() {
      try {
        task.shutdown();
      } catch (Exception e) {
        error = e;
      }
    }

  }

  /**
   * Instantiates an InputStream as the output for a stream pipe. See {@link QueuePipe}
   */
  public static class QueueInputStream extends InputStream {
    private Queue<Byte> queue;
    private int readCount = 0;
    private SecureTransferClient2 task;
    private boolean asyncRead;
    private boolean waiting;

    public QueueInputStream(SecureTransferClient2 task, Queue<Byte> queue, boolean asyncRead) {
      this.queue = queue;
      this.task = task;
      this.asyncRead = asyncRead;
      // Starts in waiting mode, so reads block on an empty queue until data arrives or resume is
      // called.
      waiting = true;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      if (off < 0 || len < 0 || len > b.length - off) {
        throw new IOException("Array Index out of bounds.");
      }
      int i = 0;
      int read;
      while (i < len && (read = this.read()) >= 0) {
        b[off + (i++)] = (byte) read;
      }
      // End of stream only when nothing was read for a non-zero request; a zero-length read
      // returns 0.
      return i == 0 && len > 0 ? -1 : i;
    }

    @Override
    public int read(byte[] b) throws IOException {
      return read(b, 0, b.length);
    }

    @Override
    public int read() throws IOException {
      try {
        // An interrupt ends the wait silently; an empty queue then reads as end of stream.
        while (queue.isEmpty() && waiting) {
          Thread.sleep(10);
        }
      } catch (InterruptedException e) {
      }
      if (queue.isEmpty()) {
        return -1;
      }
      // Masking maps the byte to 0 to 255, so a 0xFF byte is not mistaken for end of stream.
      return queue.remove() & 0xFF;
    }

    public void pause() {
      waiting = true;
    }

    public void resume() {
      waiting = false;
    }
  }
}
