package LanneTro;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * reads bytes from a random access file, a stream or a byte array
 *
 */
class ByteSource2 {

  private RandomAccessFile file = null;

  private byte[] bytes = null;
  private int index = 0;

  private InputStream stream = null;
  private long streamIndex = 0L;
  private long streamSize = -1L;

  /**
   * constructor
   *
   * @param path file path
   * @param mode access mode
   * @throws IOException if creation fails
   */
  public ByteSource2(String path, String mode)
      throws IOException {

    file = new RandomAccessFile(path, mode);
  }

  /**
   * constructor
   *
   * @param fd   file
   * @param mode access mode
   * @throws IOException if creation fails
   */
  public ByteSource2(File fd, String mode)
      throws IOException {

    file = new RandomAccessFile(fd, mode);
  }

  /**
   * constructor
   *
   * @param in stream to read data from
   * @throws IOException on io error
   */
  public ByteSource2(InputStream in)
      throws IOException {

    stream = in;
  }

  /**
   * reads a byte
   *
   * @return byte read
   * @throws IOException on io error
   */
  public int read()
      throws IOException {

    if (file != null) {
      return file.read();

    } else if (stream != null) {

      int c = stream.read();

      // Counts only bytes actually read, so end of stream does not advance the position used by
      // seek.
      if (c > -1) {
        streamIndex += 1;
      }

      return c;

    } else {

      if (index >= bytes.length) {
        throw new IOException("Byte array index out of bounds.");
      }

      return bytes[index++] & 0xFF;
    }
  }

  /**
   * reads as many bytes as possible
   *
   * @param buffer buffer
   * @param off    offset
   * @param len    length to write
   * @return the number of read bytes
   * @throws IOException on io error
   */
  public int read(byte[] buffer, int off, int len)
      throws IOException {

    if (file != null) {
      return file.read(buffer, off, len);
    }

    if (stream != null) {

      int n = stream.read(buffer, off, len);

      if (n > 0) {
        streamIndex += n;
      }

      return n;
    }

    if (index >= bytes.length) {
      return -1;
    }

    // Clamps reads from the array to the bytes left; an empty remainder has already returned -1.
    if (len > bytes.length - index) {
      len = bytes.length - index;
    }

    System.arraycopy(bytes,
        index,
        buffer,
        off,
        len);

    index += len;

    return len;
  }

  /**
   * reads
   *
   * @param buffer buffer
   * @return number of bytes read
   * @throws IOException on error
   */
  public int read(byte[] buffer)
      throws IOException {

    return read(buffer, 0, buffer.length);
  }

  /**
   * seeks a specified position in the file
   *
   * @param offset offset
   * @throws IOException on io error
   */
  public void seek(long offset) throws IOException {

    if (file != null) {
      file.seek(offset);

    } else if (stream != null) {

      // A ByteArrayInputStream resets to its mark, the start unless it was marked elsewhere,
      // before skipping forward.
      if (stream instanceof ByteArrayInputStream) {
        stream.reset();

      } else {

        // attempt to reset the stream, if possible

        if (stream.skip(-streamIndex) != -streamIndex) {
          throw new EncodingException(130,
              "The specified stream does not support seeking."
          );
        }
      }

      // skip offset bytes

      long skipped = 0L;
      while (skipped < offset) {
        long n = stream.skip(offset - skipped);
        if (n <= 0) {
          if (stream.read() < 0) {
            break;
          }
          n = 1;
        }
        skipped += n;
      }
      // Records the position actually reached.
      streamIndex = skipped;

    } else {

      if (offset < 0 || offset > bytes.length) {
        throw new IOException("Array index out of bounds.");
      }

      index = (int) offset;
    }
  }

  /**
   * @return the size of the file
   * @throws IOException on io error
   */
  public long length() throws IOException {

    if (file != null) {
      return file.length();
    }

    if (stream != null) {

      // streamSize starts at -1, so the size is estimated from the bytes read plus those
      // available.
      if (streamSize > 0L) {
        return streamSize;
      }

      return streamIndex + stream.available();
    }

    return bytes.length;
  }

  /**
   * closes the file
   *
   * @throws IOException on error
   */
  public void close()
      throws IOException {

    if (file != null) {
      file.close();
    }
  }

  /**
   * reads a byte
   *
   * @return byte read
   * @throws IOException on io error
   */
  public byte readByte()
      throws IOException {

    if (file != null) {
      return file.readByte();

    } else if (stream != null) {

      int c = stream.read();

      if (c < 0) {
        throw new EOFException("End of input reached.");
      }

      streamIndex += 1;

      return (byte) c;

    } else {

      if (index == bytes.length) {
        throw new IOException("End of input reached.");
      }

      return bytes[index++];
    }
  }
}
