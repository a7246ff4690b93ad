package GardeZa;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;

/**
 * Connection which can write received data into a local file or stream
 * and read data to be sent from a local file or stream.
 */
public class OutputFileWriter extends ProxySocket {

  /**
   * ASCII byte constants for use by subclasses.
   */
  protected static final byte[] spaceBytes = ByteUtils.toBytes(" ");
  protected static final byte[] dashBytes = ByteUtils.toBytes("-");

  /**
   * Local buffer used by subclasses for scanning various delimiters.
   */
  protected ByteArrayBuilder buffer = new ByteArrayBuilder();

  /**
   * Last line extracted from the received data.
   */
  protected String lastLine = null;

  /**
   * Known stream of data to be sent to server.
   */
  protected InputStream inputStream = null;

  /**
   * Name of the input file specified by user.
   */
  protected String inputPath = "";

  /**
   * If not empty, indicates that output should be sent to a file specified within this property.
   */
  protected String outputPath = "";

  /**
   * If an error occurs, indicates the behavior of class.
   * Possible values are:<br>
   * 0 - the error is thrown <br>
   * 1 - the error is passed to fireError <br>
   */
  protected int errorMode = 0;

  /**
   * If not null, indicates that downloaded data should be sent to this stream.
   */
  protected OutputStream outputStream = null;

  /**
   * Control file used for writing downloaded data to when
   * <code>outputPath</code> is specified.
   */
  private RandomAccessFile file = null;

  /**
   * Port value compared with the remote port when choosing the proxy mode.
   */
  int defaultResult = 0;

  protected int flags;

  protected Digests[] transferProgress = {
    new Digests(),
    new Digests()
  };

  // Internal variables
  long byteCount = 0;

  /**
   * Set by a subclass that reports the transfer progress itself; while null, onRawBytes counts it.
   */
  protected Object progressHandler = null;

  /**
   * Starts the progress of a new transfer: the byte count and both expected totals are cleared.
   */
  void resetProgress() {
    byteCount = 0;
    transferProgress[0].total = 0L;
    transferProgress[1].total = 0L;
  }

  OutputFileWriter(Object owner, Object q) {
    this(owner, null, q);
  }

  OutputFileWriter(Object owner, Socket newSocket, Object q) {
    super(owner, newSocket, q);
    // Sets a retry count of 60 and enables buffering of events for every instance.
    setRetryCount(60);
    setSynchronizeEvents(true);
  }

  /**
   * Joins two strings.
   *
   * @param s1 first string
   * @param s2 second string
   * @return joined string
   */
  static String joinStrings(String s1, String s2) {
    return ByteUtils.concat(s1, s2);
  }

  /**
   * Determines the proxyMode.
   */
  @Override
  void updateProxyMode() {
    proxyMode = getAuthType();
    if (proxyMode == 0) {
      // No authorization type is set, choose the mode by the remote port
      proxyMode = getRemotePort() == defaultResult ? 2 : 1;
    }
  }

  public String getOutputPath() {
    return outputPath;
  }

  /**
   * Sets name of the file which will be used for storing downloaded data.
   * Note: if <code>outputPath</code> is set, any previously set <code>outputStream</code>
   * is cleared.
   */
  public void setOutputPath(String path) {
    outputPath = ByteUtils.nullToEmpty(path);
    // A file path and an output stream are exclusive: setting a non-empty path drops the stream.
    // Setting a stream does not clear the path, and writeAndTerminate prefers the stream when both
    // are set.
    if (outputPath.length() != 0) this.outputStream = null;
  }

  /**
   * Gets the output stream used by this instance of the class.
   *
   * @return output stream or null if not set
   */
  public OutputStream getOutputStream() {
    return outputStream;
  }

  /**
   * Sets output stream that will be used for storing downloaded
   * data.
   *
   * @param stream stream which will be used as target for received data
   */
  public void setOutputStream(OutputStream stream) {
    this.outputStream = stream;
  }

  /**
   * Returns full path name of the file from which data send to server
   * were read
   *
   * @return path to input file or empty string if not set
   */
  public String getInputPath() {
    return inputPath;
  }

  /**
   * Allows to specify name of the file which will be used to read
   * data send to server.
   *
   * @param path name of the input file with path information where needed
   */
  public void setInputPath(String path) {
    this.inputPath = ByteUtils.nullToEmpty(path);
    // A non-empty input path clears any input stream, mirroring setOutputPath.
    if (inputPath.length() != 0) inputStream = null;
  }

  /**
   * Allows to specify input stream which should be used to read data
   * sent to server.
   *
   * @param stream input stream used to read data send to server
   */
  public void setInputStream(InputStream stream) {
    this.inputStream = stream;
  }

  /**
   * Resets internal state.
   */
  @Override
  void resetTimers() {
    super.resetTimers();
    sslHandshakeState = 1;
  }

  void writeEncoded(String data, int code) throws ApiException {
    writeChunks(settings.encode(data), code);
  }

  void writeLine(String data) throws ApiException {
    writeTo(data, (OutputStream)null);
  }

  void writeTo(String data, OutputStream target) throws ApiException {
    writeWithStream(settings.encode(data), 1, target);
  }

  void writeBytes(byte[] data) throws ApiException {
    writeChunks(data, 1);
  }

  @Override
  void writeChunks(byte[] data, int code) throws ApiException {
    writeRange(data, 0, data.length, code, null);
  }

  void writeWithStream(byte[] data, int code, OutputStream target) throws ApiException {
    writeRange(data, 0, data.length, code, target);
  }

  /**
   * Writes bytes in the array starting from offset with length determined by <code>count</code> bytes.
   */
  void writeRange(byte[] data, int offset, int count, int code, OutputStream stream) throws ApiException {
    if (stream != null) {
      try {
        stream.write(data, offset, count);
        // Code 1 means plain text written to the stream, so only other codes are reported as raw
        // bytes.
        if (code != 1) onRawBytes(count, data);
      }
      catch (IOException e) {
        throw new ApiException(304, e.getMessage());
      }
    }
    else {
      writeChunksSized(data, offset, count, code);
    }
  }

  void closeStream() throws ApiException {
    synchronized (lock) {
      // Returns early when already connected; otherwise it clears buffered data before
      // reconnecting.
      if (isConnected()) return;
      setAutoFlush(false);
      buffer.reset();
      connectInternal(true, true);
    }
  }

  /**
   * Searches for first occurence of "\r\n\r\n" which indicates end of HTTP header
   *
   * @param buf header text
   * @return text up to and including the first line break of the first empty line
   */
  protected static String headerOf(String buf) {
    if (buf == null || buf.length() == 0) return "";
    // A terminator is appended so indexOf always succeeds. "A\r\nB" gives "A\r\nB\r\n", and a
    // trailing "\r" is completed rather than doubled.
    if (buf.endsWith("\r")) buf += "\n\r\n";
    else buf += "\r\n\r\n";

    // Find first occurrence of two consecutive cr/lf pairs
    return buf.substring(0, buf.indexOf("\r\n\r\n") + 2);
  }

  protected boolean hasOutput() {
    return outputStream != null || outputPath.length() != 0;
  }

  /**
   * Gets amount of data send to the server, request body only,
   * no header.
   *
   * @return actual size of the input in bytes
   */
  protected long availableBytes() {
    if (inputStream != null) {
      try {
        // available() reports only bytes readable without blocking, not the total stream size.
        return inputStream.available();
      }
      catch (Exception z) {
        //the stream can return error if no data is currently available
        // but EOF hasn't been reached
        return 0;
      }
    }

    if (inputPath != null && inputPath.length() > 0) {
      File file = new File(inputPath);
      if (!file.exists()) throw new ApiException(303, "Specified file does not exist.");
      return file.length();
    }

    return 0;
  }

  /**
   * Opens the output file for writing at the given position.
   */
  protected void openFile(long startPos) throws ApiException {
    try {
      file = TempFileFactory.open(outputPath, startPos);
    }
    catch (IOException e) {
      ApiException ex = new ApiException(304, "Cannot open/write file \"" + outputPath + "\".");
      // Any errorMode other than 0 or 1 silently ignores the failure and leaves file null.
      switch (errorMode) {
        case 0: throw ex;
        case 1: writeCode(ex.getCode(), ex.getMessage()); break;
      }
    }
  }

  protected void writeAndTerminate(byte[] data, int offset, int total, byte[] term) throws ApiException {
    if (outputStream != null) {
      try {
        outputStream.write(data, offset, total);
        // The terminator is written only when non-empty, so an empty array adds nothing.
        if (term.length > 0) outputStream.write(term);
      }
      catch (IOException e) {
        // On a write failure the output is closed before throwing, so further writes go nowhere.
        closeOutput();
        throw new ApiException(304, "Cannot write to local stream.");
      }
    }
    else if (file != null) {
      try {
        file.write(data, offset, total);
        if (term.length > 0) file.write(term);
      }
      catch (IOException e) {
        closeOutput();
        throw new ApiException(304, "Cannot write file \"" + outputPath + "\".");
      }
    }
  }

  protected void closeOutput() {
    // A caller-supplied stream is closed only when close-after-transfer is enabled, while the file
    // opened here is always closed.
    if (outputStream != null && isCloseStreamAfterTransfer()) {
      try { outputStream.close(); } catch (IOException e) {} finally { outputStream = null; }
    }

    if (file != null) {
      try { file.close(); } catch (IOException e) {} finally { file = null; }
    }
  }

  boolean hasDelimiter() {
    return scanForDelimiter(true);
  }

  boolean scanForDelimiter(boolean writeLine) {
    int delimiterPos = -1, delimiterLen = 0;
    byte[] term = getSendBuffer();
    // An empty send buffer means there is no delimiter, so no line is ever extracted.
    if (term.length > 0) {
      delimiterPos = buffer.indexOf(term);
      delimiterLen = term.length;
    }
    if (delimiterPos != -1 && writeLine) {
      lastLine = decodeBytes(buffer.getBuffer(), 0, delimiterPos);
      // The delimiter itself is removed from the buffer but is not part of lastLine.
      buffer.deleteRange(0, delimiterPos + delimiterLen);
    }
    return delimiterPos != -1;
  }

  protected String decodeBytes(byte[] data, int offset, int length) {
    return ByteUtils.decode(data, offset, length);
  }

  @Override
  public void onSocketData(byte[] buf, boolean isRaw) {
    // if there was EOL in the very last buffer of data we are just going to set it to lastLine
    if (buffer.size() == 0 && isRaw) {
      lastLine = decodeBytes(buf, 0, buf.length);
    }
    else {
      buffer.appendBytes(buf);
      // For raw data the delimiter is appended, so what was buffered is completed as a line.
      if (isRaw) buffer.appendBytes2(ByteUtils.copy(getSendBuffer()));
      if (!hasDelimiter()) return;
    }
    setAutoFlush(false);
  }

  @Override
  public void onRawBytes(int bytes, byte[] buf) {
    // Progress is counted here only when no progress handler is set.
    if (progressHandler == null) {
      this.byteCount += bytes;
      onChunk(0, byteCount, buf);
    }
  }

  // Event dispatching
  @Override
  public void writeCode(int code, String message) {
  }

  public void onBlockStart(int code) {
  }

  public void onChunk(int code, long processed, byte[] buf) {
  }

  public void onBlockEnd(int code) {
  }

}
