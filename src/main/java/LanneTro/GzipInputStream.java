package LanneTro;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class GzipInputStream extends AbstractTokenManager {
  private static int TRAILER_SIZE = 8;

  private String comment = "";
  private String fileName = "";
  private int mtime = 0;
  /**
   * Stays -1 until readUncompressedSize reads the trailer successfully.
   */
  private long uncompressedSize = -1L;

  private InputStream source = null;

  String getComment() { return comment; }
  String getFileName() { return fileName; }
  /**
   * The header time is in seconds; for example 1000 becomes 1000000 milliseconds.
   */
  long getModificationTime() { return mtime * 1000L; }

  private static final int BUFFER_SIZE = 4096;
  private long skipCount = 0;
  
  private static PushbackInputStream toPushback(InputStream inputStream, int bufferSize) {
    return (inputStream instanceof PushbackInputStream) ? (PushbackInputStream)inputStream : new PushbackInputStream(inputStream, bufferSize);
  }
  
  public GzipInputStream(InputStream inputStream) throws IOException {
    super(toPushback(inputStream, BUFFER_SIZE), new GzipDecoder(), BUFFER_SIZE);
    source=inputStream;
    this.setCloseUnderlying(true);
  }

  private String readString(String encoding) throws IOException {
    ByteBuffer3 buffer = new ByteBuffer3();
    int rawByte;
    int num2 = 0;
    // Reads up to a zero terminator. The limit stops the loop after 500 bytes without a
    // terminator.
    while ((rawByte = this.in.read()) > 0 && num2++ < 500) {
      buffer.append((byte)(rawByte & 0xff));
    }
    // The extra 1 accounts for the terminating zero byte, which is consumed but not stored.
    totalRead += num2 + ((rawByte > 0) ? 0 : 1);
    if ((rawByte == -1) || (num2 == 500)) {
      throw new ServiceException(102, "File name unreadable.");
    }
    if (ArrayUtils2.isNullOrEmpty(encoding) ) {
      return ArrayUtils2.decodeDefault(buffer.toByteArray());
    }
    else {
      return ArrayUtils2.decodeWith(buffer.toByteArray(), encoding);
    }
  }

  public boolean isAvailable()
  {
    try {
      return this.in.available() > 0;
    }
    catch (IOException Ex0) {
      return false;
    }
  }
  private void skipRemaining() throws IOException
  {
    this.in.skip(this.skipCount);
  }
  
  long getUncompressedSize()
  {
    return this.uncompressedSize;
  }
  public void readUncompressedSize() {
    try {
        if (source.markSupported())
            source.mark(source.available());
            
        // Relies on available() reporting the whole remaining stream, so that the last four bytes
        // hold the ISIZE trailer field, the length modulo 2^32.
        long skipped = source.available() - 4;
        long lenSkipped = source.skip(skipped);
        if (Math.abs(lenSkipped) == skipped) {
            byte[] bytes =  new byte[4];
            source.read(bytes, 0, 4);
            
            // The mask turns the four bytes into an unsigned value from 0 to 4294967295.
            this.uncompressedSize = bytesToInt(bytes, 0, 4) & 0xFFFFFFFFL;
            
            if (source.markSupported())
                source.reset();
            else
                source.skip(-lenSkipped - 4);
        }
        else
            if (source.markSupported())
                source.reset();
            else
                source.skip(-lenSkipped);
    }
    catch(Exception ex)
    {
    }        
  }


  public void readHeader(String encoding) throws IOException {
    int num = in.read();
    // The bytes 31, 139 and 8 are the GZIP magic number followed by the deflate method. Flag bits
    // 5 to 7 are reserved and must be zero.
    if (num != 31) {
      throw new ServiceException(102, "The GZIP header is invalid.");
    }
    num = in.read();
    if (num != 139) {
      throw new ServiceException(102, "The GZIP header is invalid.");
    }
    num = in.read();
    if (num != 8) {
      throw new ServiceException(102, "The GZIP header is invalid.");
    }
    int flag = in.read();
    if ((flag & 0xe0) != 0) {
      throw new ServiceException(102, "The GZIP header is invalid.");
    }
    totalRead += 4;

    this.mtime = readBigEndianInt();

    // These two skips pass over the extra-flags and OS bytes.
    readHeaderByte();
    readHeaderByte();

    // FEXTRA holds a two-byte little-endian length followed by that many bytes.
    if ((flag & 4) != 0) {
        num = in.read();
        totalRead += 1;
        if (num == -1) {
            throw new ServiceException(102, "The GZIP header is invalid.");
        }

        byte num2 = (byte)(num & 0xff);
        num = in.read();

        totalRead += 1;
        if (num == -1) {
            throw new ServiceException(102, "The GZIP header is invalid.");
        }

        // Both bytes are taken as unsigned values, so the length is from 0 to 65535.
        byte[] buffer = new byte[(num2 & 0xff) + ((num & 0xff) << 8)];
        for (int i = 0; i < buffer.length; i++) {
            readHeaderByte();
        }
    }
    if ((flag & 8) != 0) {
        fileName = readString(encoding);
    }
    if ((flag & 0x10) != 0) {
        comment = readString(encoding);
    }
    // FHCRC means a two-byte header CRC follows. It is skipped here and not checked.
    if ((flag & 2) != 0) {
        readHeaderByte();
        readHeaderByte();
    }
    // The CRC starts fresh only after the header, so header bytes are never part of the checksum.
    checksum = new CrcChecksum();
  }

  public void unreadHeader() throws IOException {
    // Bytes the decoder read ahead are pushed back so the next member or caller sees them again.
    // There must be no more of them than the pushback buffer size of 4096.
    byte[] unconsumed = engine.getUnconsumedBytes();
    ((PushbackInputStream)in).unread(unconsumed, 0, unconsumed.length);
    totalRead -= unconsumed.length;
    engine = new GzipDecoder();
  }

  @Override
  protected void finish() throws IOException {
    byte[] buffer = readBytes(TRAILER_SIZE);
    long trailerCrc = bytesToInt(buffer, 0, 4) & 0xffffffffL;
    // The length field is read but never compared, so only the CRC is checked.
    long tralierLen = bytesToInt(buffer, 4, 4) & 0xffffffffL;
    if (trailerCrc != checksum.getValue()) {
      throw new ServiceException(127, "The CRC-32 checksum is incorrect.");
    }
  }

  @Override
  public void close() throws IOException {
    if (closed) {
      return;
    }
    if ((expectedChecksum != 0) && (checksum != null) && (expectedChecksum != checksum.getValue())) {
      throw new ServiceException(127, "The CRC checksum is incorrect.");
    }
    if (closeUnderlying) {
      in.close();
    }
    closed = true;
  }

  // Members of a multi-member GZIP file, as the decompressor reads them one after another: the
  // header of each member is read once, its names kept as read so that they can be decoded with
  // the charset chosen after the header was checked.
  private boolean headerRead = false;
  private boolean headerValid = false;
  private byte[] rawFileName = null;
  private byte[] rawComment = null;
  private String nameEncoding = "";

  /**
   * Reads the header of the current member on the first call and tells whether it is a valid
   * GZIP header. At the end of the input there is no further member, and this gives false.
   */
  public boolean hasValidHeader() {
    if (!headerRead) {
      headerRead = true;
      try {
        // ISO-8859-1 maps each byte to one char, so the bytes of the names are kept as read.
        readHeader("ISO-8859-1");
        headerValid = true;
        rawFileName = fileName.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        rawComment = comment.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        decodeNames(nameEncoding);
      }
      catch (IOException e) {
        headerValid = false;
      }
      catch (ServiceException e) {
        headerValid = false;
      }
    }
    return headerValid;
  }

  /** Decodes the file name and comment of the current member with the given charset. */
  private void decodeNames(String encoding) throws IOException {
    if (rawFileName == null) {
      return;
    }
    if (ArrayUtils2.isNullOrEmpty(encoding)) {
      fileName = ArrayUtils2.decodeDefault(rawFileName);
      comment = ArrayUtils2.decodeDefault(rawComment);
    }
    else {
      // An unknown charset name fails here with UnsupportedEncodingException.
      String name = new String(rawFileName, encoding);
      comment = new String(rawComment, encoding);
      fileName = name;
    }
  }

  public void setEncoding(String encoding) throws IOException {
    decodeNames(encoding);
    nameEncoding = encoding;
  }

  public void useDefaultEncoding() throws IOException {
    setEncoding("");
  }

  String getOriginalName() { return getFileName(); }

  long getModifiedTime() { return getModificationTime(); }

  public long getBytesRead() { return totalRead; }

  public void setCloseSource(boolean closeSource) { setCloseUnderlying(closeSource); }

  /** Reads the trailer of the member just read to its end and checks its CRC-32. */
  public void finishEntry() throws IOException {
    finish();
  }

  /**
   * Moves on to the next member: the bytes read ahead past this member are given back, and the
   * next call of hasValidHeader reads the next header.
   */
  public void nextMember() throws IOException {
    unreadHeader();
    headerRead = false;
    headerValid = false;
    rawFileName = null;
    rawComment = null;
    fileName = "";
    comment = "";
  }
}
