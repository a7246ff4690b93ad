/*
 * Exposes the byte range from start to start+length of a seekable source as an InputStream. Every
 * read seeks to the stream's own position first, so the offset stays correct even if the source is
 * moved in between.
 */
package LanneTro;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

class RangeInputStream2 extends InputStream {
  ReadableSource2 source;
  long position;
  long end;
  
  public RangeInputStream2(ReadableSource2 source, long start, long length) {
    this.source = source;
    this.position = start;
    this.end = start + length;
  }
  public RangeInputStream2(RandomAccessFile file, long start, long length) {
    this.source = new ReadableSource2(file);
    this.position = start;
    this.end = start + length;
  }
  public int available() {
    return (int)(this.end - position);
  }
  public int read() throws IOException {
    if (position == end) return -1;
    source.seek(position++);
    return (int)source.readByte() & 0xFF;
  }
  public int read(byte [] b, int off, int len) throws IOException {
    // Clamps len to the bytes remaining. -1 is returned only when nothing is left and at least one
    // byte was asked for.
    if (len > (end-position)) {
      len = (int)(end - position);
      if (len == 0)
        return -1;
    }
    source.seek(position);
    int read = source.read(b, off, len);
    // A read result of zero or less leaves the position unchanged.
    if (read > 0)
      position += read;
    return read;
  }
  /**
   * Moves only the offset and does not touch the source. n is capped at the bytes remaining, so
   * with 10 left and n of 25, it skips 10.
   */
  public long skip(long n) {
    if (n<0)
      return 0;
    if (n > (this.end - this.position))
      n = this.end - this.position;
    this.position += n;
    return n;
  }
}
