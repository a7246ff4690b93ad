/*
 * Reads a zlib stream. It checks the two-byte header, inflates the body through CheckedInputStream
 * with a StreamInflater, and keeps an Adler-32 over the bytes returned to callers, which
 * verifyFooter compares with the four footer bytes. The constructor reads the header unless
 * hasHeader is false. In that case the first read reads it, unless setHeaderRead(true) was called
 * first.
 */
package GardeZa;

import java.io.IOException;
import java.io.InputStream;

public class ZlibInputStream extends CheckedInputStream {

  private static int ADLER_SIZE = 4;
  private boolean headerRead = false;
  private Adler32Checksum2 checksum2 = new Adler32Checksum2();

  public ZlibInputStream(InputStream is)
      throws IOException {
    super(is, new StreamInflater(), 4096);
    this.readZlibHeader();
  }

  public ZlibInputStream(InputStream is, boolean hasHeader)
      throws IOException {
    super(is, new StreamInflater(), 4096);
    if (hasHeader) {
      readZlibHeader();
    }
  }

  public void readZlibHeader()
      throws IOException {

    int CMF = this.source.read();
    if (CMF == -1) {
      throw new IOException("The ZLIB header is invalid.");
    }

    int FLG = this.source.read();
    if (FLG == -1) {
      throw new IOException("The ZLIB header is invalid.");
    }

    // The low nibble of CMF is the compression method, and only 8 (deflate) is accepted.
    if ((CMF & 0xf) != 8) {
      throw new IOException("Unsupported compression algorithm, or stream is not in zlib format.");
    }

    // A CMF above 0x7f means a window exponent greater than 7, which is refused.
    if (CMF > 0x7f) {
      throw new IOException("Unsupported LZ77 window size.");
    }

    if ((FLG & 0x20) == 0x20) {
      throw new IOException("Dictionaries are not supported.");
    }

    // (CMF*256 + FLG) must divide by 31. For example, 0x78 0x9C gives 30720 + 156 = 30876 =
    // 31*996.
    if (((CMF << 8) + FLG) % 31 != 0) {
      throw new IOException("FCHECK value is incorrect.");
    }

    // The two header bytes are counted in the stream position.
    this.position += 2;
    this.headerRead = true;
  }

  public void setHeaderRead(boolean value) {
    this.headerRead = value;
  }

  @Override
  public int read(byte[] buffer, int offset, int count) throws IOException {

    if (this.headerRead == false) {
      readZlibHeader();
    }

    int bytesRead = super.read(buffer, offset, count);

    if (bytesRead > 0) {
      // Only bytes actually returned to the caller are added to the checksum.
      checksum2.update(buffer, offset, bytesRead);
    }

    return bytesRead;
  }

  @Override
  protected void verifyFooter() throws IOException {
    byte[] checkSum = readFooter(ADLER_SIZE);
    byte[] calcSum = checksum2.getBytes();

    // The bytes are compared one by one, and the first mismatch throws code 127.
    for (int i = 0; i < checkSum.length; i++) {
      if (checkSum[i] != calcSum[i]) {
        throw new ErrorUtil(127,
                                          "The Adler-32 checksum is incorrect.");
      }
    }
  }
}
