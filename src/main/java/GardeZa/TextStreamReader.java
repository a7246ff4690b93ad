/*
 * Reads text from a local file or supplied stream, an HTTP or FTP URL, or a cloud-storage URI,
 * decodes it into characters and feeds them chunk by chunk to a CsvReader listener. connect picks
 * the source from the URI prefix. Local data is read in a loop on the calling thread; remote data
 * arrives through onTransfer callbacks. Both paths share the charset, the decoder and the leftover
 * bytes, so a multibyte character split between chunks decodes whole. The stopped flag, set by
 * stop or finish, ends the local loop and silences later transfer events.
 */
package GardeZa;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Hashtable;

public class TextStreamReader implements TransferListener, ColumnMetaDataAccess, TransferEventListener {

  private HttpRequest httpClient = null;
  private SftpConnection ftpClient = null;
  private CloudStorageConnection cloudClient = null;

  /**
   * Must be assigned before stop is called, since stop uses it without a null check; deliverChars
   * and finish skip a null listener.
   */
  protected CsvReader listener;
  protected ChunkBuffer buffer = new ChunkBuffer();
  protected ApiException2 lastError = null;
  protected boolean started = false;
  protected boolean finished = false;
  private boolean stopped = false;
  private String logFile;
  /**
   * Cap on the number of characters written to the debug log.
   */
  private int maxDebugChars = 2 * 1024 * 1024; //2M
  private int debugCharsLogged = 0;
  private int verbosity = 0;
  private int rowScanDepth = 1000;

  Charset charset;
  /**
   * Used only by onTransfer; the local loop in connect declares its own firstChunk and chunkCount.
   */
  boolean firstChunk = true;
  int chunkCount = 0;
  /**
   * Set by detectCharset when a byte-order mark is found, and never cleared.
   */
  boolean hasBom = false;
  private String configuredCharset;
  private CharsetDecoder decoder;
  /**
   * Undecoded tail bytes from the previous chunk, placed in front of the next one.
   */
  private byte[] leftover = new byte[0];

  /**
   * Decodes one chunk with endOfInput false, so an incomplete sequence at the end is kept in
   * leftover rather than replaced. For example, in UTF-8, if a chunk ends with 0xC3, the first
   * byte of a two-byte character, that byte is saved and joined with the next chunk's first byte.
   * charset must be set before the first call; the decoder is created once and then reused.
   */
  private char[] decodeChunk(byte[] bytes, int offset, int length) {
    if (decoder == null)
      decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
    ByteBuffer in = ByteBuffer.allocate(leftover.length + length);
    in.put(leftover).put(bytes, offset, length);
    in.flip();
    // maxCharsPerByte times the input length, plus one, leaves room for the whole decode in one
    // pass.
    CharBuffer out = CharBuffer.allocate((int) (in.remaining() * decoder.maxCharsPerByte()) + 1);
    decoder.decode(in, out, false);
    leftover = new byte[in.remaining()];
    in.get(leftover);
    out.flip();
    char[] result = new char[out.remaining()];
    out.get(result);
    return result;
  }

  public void logDebug2(int stage, String v) throws ApiException2 {
    // Logs only when a logfile property was given; each message starts on a new line.
    if (!StringUtil.isNullOrEmpty(logFile)) {
      SharedLogWriter.find(logFile).log(stage, "\r\n" + v);
    }
  }

  public void logChars(char[] chars) throws ApiException2 {
    // The cap is checked before adding, so the last logged chunk can run past 2M characters.
    if (debugCharsLogged < maxDebugChars && verbosity >= 3) {
      logDebug2(3, "Current buffer data:");
      logDebug2(3, new String(chars));
      debugCharsLogged += chars.length;
    }
  }

  protected void connect(TableAccessor synch) throws ApiException2 {
    String file = synch.getProperty("uri");
    SchemaIni ini = new SchemaIni(file);
    //Check if we should use a schema file or not
    boolean useSchemaFile = ini.schemaExists() && ini.loadSchema();

    String cs = synch.getProperty("charset");
    if (useSchemaFile) {
      cs = ini.getCharacterSet();
    }
    configuredCharset = cs;
    logFile = synch.getProperty("logfile");
    verbosity = StringUtil.toInt(synch.getProperty("verbosity"), 0);
    rowScanDepth = StringUtil.toInt(synch.getProperty("RowScanDepth"), 1000);

    String auth = synch.getProperty("version");
    boolean local = false;
    boolean remote = false;
    boolean ftp = false;
    boolean raw = false;
    // The prefix tests are literal: http also covers https, and anything unmatched is read as a
    // local path.
    if (file.startsWith("http")) {
      remote = true;
    } else if (file.startsWith("ftp")) {
      ftp = true;
    } else if (file.startsWith("gdrive://") ||
        file.startsWith("box://") ||
        file.startsWith("sp://") ||
        file.startsWith("s3://")) {
      raw = true;
    } else {
      local = true;
    }

    // A stream passed in as the file object takes precedence over the URI and is rewound when it
    // supports seeking.
    StreamWrapper fin = (StreamWrapper) synch.getObject("file");
    if (fin != null) {
      local = true;

      try {
        if (fin.canSeek()) {
          fin.seek(0, SeekOrigin.BEGIN);
        }
      } catch (IOException iex) {
        throw new ApiException2("Stream", StringUtil.getMessage(iex));
      }
    }

    if (local) {
      StreamWrapper s = null;
      try {
        if (fin != null) {
          s = fin;
        } else {
          s = StreamFactory.open(file, false, rowScanDepth*2*1024);
        }
        byte[] byteBuffer = new byte[10240];
        int bytesRead = 0;
        boolean firstChunk = true;
        int chunkCount = 0;
        // Reads 10240-byte chunks until the stream ends or stopped is set.
        while (!stopped && (bytesRead = s.read(byteBuffer, 0, 10240)) > 0) {
          // detectCharset returns a name on every path, so detection runs on the first chunk only,
          // and only when no charset was configured.
          if (StringUtil.isNullOrEmpty(cs)) {
            cs = detectCharset(byteBuffer);
          }
          int offset = 0;
          // Only the first chunk drops the BOM bytes: 2 for UTF-16, 3 for UTF-8.
          if (firstChunk && hasBom) {
            // The test is lowercase, matching the names detectCharset returns.
            offset = cs.startsWith("utf-16") ? 2 : 3;
            bytesRead = bytesRead - offset;
            firstChunk = false;
          }
          char[] arr = null;
          try {
            // The charset is resolved once; an unknown name lands in the catch below and is
            // reported as unsupported.
            if (charset == null)
              charset = Charset.forName(cs);

            char[] char_arr = decodeChunk(byteBuffer, offset, bytesRead);
            // Trim Trailing Nulls
            int i = char_arr.length;
            // Trailing zero chars are dropped; a chunk made only of zeros leaves arr null.
            while (i > 0 && char_arr[i - 1] == 0)
              i--;
            if (i > 0) {
              if (i != char_arr.length) {
                arr = new char[i];
                System.arraycopy(char_arr, 0, arr, 0, i);
              } else
                arr = char_arr;
            }
          } catch (Exception e) {
            throw new ApiException2("Core", StringUtil.format("The encoding: [{0}] is not supported.", new String[]{cs}));
          }

          logChars(arr);

          deliverChars(arr);
        }
        // Runs after the last chunk and tells the listener that input has ended.
        finish();
      } catch (Exception e) {
        throw new XmlWriterException(e);
      } finally {
        try {
          // Only a stream opened here is closed; a caller-supplied stream is left open.
          if (s != null && fin == null) {
            s.close();
          }
        } catch (Exception gex) {
        }
      }
    } else {
      if (remote) {
        httpClient = new HttpRequest(synch.getContext());
        httpClient.setTimeout(1000L);
        httpClient.setTimeoutMillis(1000);
        httpClient.setEventHandler(this);
        httpClient.setUrl(file);
      } else if (ftp) {
        Hashtable ht = UrlParser.parse(file);
        ftpClient = new SftpConnection(synch.getContext(), ht);
        ftpClient.setRemoteFile((String) ht.get("remotefile"));
        ftpClient.setListener(this);
        ftpClient.setTimeout(0);
      } else {
        cloudClient = new CloudStorageConnection(file, synch.getContext());
        cloudClient.setListener(this);
        cloudClient.setRemoteFile(cloudClient.properties.get("remotefile"));
        cloudClient.setTimeout(100000000);
        cloudClient.addOption("TransferredDataLimit=10000000");
        cloudClient.addOption("AllowTransferEventOnly=true");
      }

      String verb = "GET";
      try {
        // An Authorization header built from the connection settings is added only for HTTP, and
        // only when the version property is 1.0 or 2.0.
        if (remote && !StringUtil.isNullOrEmpty(auth) &&
            (auth.equals("1.0") || auth.equals("2.0"))) {
          OAuthParams2 oauth = OAuthParams2.fromSettings(synch);
          httpClient.addHeader("Authorization", OAuthHeader.create(oauth, verb, httpClient.getUrl()));
        }

        // Data from each client comes back through the listener callbacks registered above, mainly
        // onTransfer.
        if (remote) {
          httpClient.sendMethod(verb);
        } else if (ftp)
          ftpClient.startTransfer();
        else
          cloudClient.download();
      } catch (Exception e) {
        // Errors raised after the reader was stopped are ignored.
        if (!stopped) {
          if (remote && httpClient.getResponseText() != null && !httpClient.getResponseText().equals("")) {
            throw new XmlWriterException(httpClient.getResponseText());
          } else {
            throw new XmlWriterException(e);
          }
        }
      }

      // An HTTP request that produced no response text at all is reported as a failed GET.
      if (remote && httpClient.getResponseText() == null) {
        throw new XmlWriterException("Unable to do a " + verb + " on " + synch.getProperty("uri"));
      }
    }
  }

  /**
   * Acts only once; later calls do nothing. It resets the listener before closing the clients.
   */
  public void stop() {
    if (!stopped) {
      stopped = true;
      listener.resetState();
      closeClients();
    }
  }

  /**
   * An ApiException2 from the listener is stored in lastError and not rethrown, so reading
   * continues; other exceptions propagate.
   */
  public void deliverChars(char[] chars) throws Exception {
    try {
      if (listener != null) {
        listener.parse(chars);
      }
    } catch (ApiException2 ce) {
      lastError = ce;
    }
  }

  /**
   * Sets stopped after the listener's finish, so any transfer event arriving later is dropped.
   */
  public void finish() throws Exception {
    if (listener != null)
      listener.finish();
    stopped = true;
    closeClients();
  }

  private void closeClients() {
    // The HTTP client is only interrupted and kept. The FTP and cloud clients are set to null, so
    // a second call skips them.
    if (httpClient != null) {
      httpClient.interrupt();
    }
    if (ftpClient != null) {
      ftpClient.stopTransfer();
      ftpClient.disconnect();
      ftpClient = null;
    }
    if (cloudClient != null) {
      cloudClient.abort();
      cloudClient.disconnect();
      cloudClient = null;
    }
  }

  @Override
  public void onListEntry(String host, boolean stored, long size, String file) {
  }

  @Override
  public void onListEntryDetail(String key, String value, boolean stored, long size, String file) {
  }

  @Override
  public void onConnected(int port, String host) {
  }

  @Override
  public void onDisconnected(int port, String host) {
  }

  @Override
  public void onConnecting(String host, int port, String user) {
  }

  @Override
  public void onError(int code, String description) {
  }

  @Override
  public void onStateChanged(int state) {
    // State 1 ends the read through finish; errors from finish are dropped inside the callback.
    if (state == 1) {
      try {
        finish();
      } catch (Exception e) {
      }
    }
  }

  @Override
  public void onStatus(int state, String message) {
  }

  @Override
  public void onHeader(String host, String path) {}
  @Override
  public void onRedirect(String host, boolean[] resume) {}
  @Override
  public void onServerCertificate(byte[] block, String file, String info, String status, boolean[] resume) {}
  @Override
  public void onMessage(String host) {}
  @Override
  public void onCookie(String history, String value, String domain, String path, String expires, boolean cache) {}
  @Override
  public void onEndTransfer(int local) {}
  @Override
  public void onLogLine(String host, int incoming, String elapsed) {}
  @Override
  public void onProgress(int total, String history, String fd) {}

  // The events of an HTTP client, handed on to the transfer events above.
  public void logEntry(int code, String value) { onStatus(code, value); }
  /**
   * Each adapter passes its arguments straight to the on-method with the same parameter types. As
   * a result, setLevel(1) finishes the read and writeRecord delivers data through onTransfer.
   */
  public void logLine(String name, int code, String message) { onLogLine(name, code, message); }
  public void logWarning(int code, String value) { onError(code, value); }
  public void setLevel(int code) { onStateChanged(code); }
  public void logDebug(int code, String value) { onDisconnected(code, value); }
  public void setProperty(String name, String value) { onHeader(name, value); }
  public void logPair(int code, String name, String value) { onProgress(code, name, value); }
  public void setFlags(String name, boolean[] value) { onRedirect(name, value); }
  public void setOptions(String name, String filter, String text, String format, String separator, boolean indent) { onCookie(name, filter, text, format, separator, indent); }
  public void writeBuffer(byte[] data, String name, String parent, String text, boolean[] format) { onServerCertificate(data, name, parent, text, format); }
  public void writeHeader(String value) { onMessage(value); }
  public void setMode(int code) { onEndTransfer(code); }
  public void logTriple(String name, int code, String message) { onConnecting(name, code, message); }
  public void writeRecord(int type, long in, int size, byte[] data) { onTransfer(type, in, size, data); }

  @Override
  public void onTransfer(int direction, long bytesTransferred, int percentDone, byte[] data) {
    // Counted even after the reader has stopped.
    chunkCount++;
    if (!stopped) {
      // Only direction 1 carries data to decode; other directions are ignored.
      if (direction == 1) {
        try {
          int length = data.length;
          if (firstChunk) {
            // Unless a charset is configured, the charset and BOM are taken from the first incoming chunk only.
            charset = Charset.forName(StringUtil.isNullOrEmpty(configuredCharset) ? detectCharset(data) : configuredCharset);
            // Charset.name() gives canonical names such as UTF-16LE, hence the uppercase test. The
            // BOM is 2 bytes for UTF-16 and 3 otherwise.
            if (hasBom) {
              int bomLength = charset.name().startsWith("UTF-16") ? 2 : 3;
              buffer.append(data, bomLength, data.length);
              length = data.length - bomLength;
            } else {
              buffer.append(data);
            }
            firstChunk = false;
          } else {
            buffer.append(data);
          }
          // Decodes only length bytes from the start of the buffer, then empties it so the next
          // chunk starts at 0. A split multibyte character carries over through leftover.
          char[] chars = decodeChunk(buffer.getBytes(0, length), 0, length);
          buffer.setLength(0);
          logChars(chars);
          deliverChars(chars);
        } catch (Exception e) {
          // Failures are kept in lastError rather than thrown out of the client callback.
          lastError = new XmlWriterException(e);
        }
      }
    }
  }

  /**
   * Checks the first bytes for a byte-order mark: EF BB BF gives utf-8, FF FE gives utf-16le and
   * FE FF gives utf-16be, each also setting hasBom. With no mark, or fewer than 3 bytes, it
   * returns utf-8 and leaves hasBom as it was. For example, FF FE 41 00 gives utf-16le.
   */
  private String detectCharset(byte[] bit) {
    byte[] bom8 = new byte[] { (byte)0xef, (byte)0xbb, (byte)0xbf };
    byte[] bom16le = new byte[] { (byte)0xff, (byte)0xfe };
    byte[] bom16be = new byte[] { (byte)0xfe, (byte)0xff };
    String encoding = "utf-8";

    if (bit.length >= 3 && bit[0] == bom8[0] && bit[1] == bom8[1] && bit[2] == bom8[2]) {
      hasBom = true;
      encoding = "utf-8";
    } else if (bit.length >= 3 && bit[0] == bom16le[0] && bit[1] == bom16le[1]) {
      hasBom = true;
      encoding = "utf-16le";
    } else if (bit.length >= 3 && bit[0] == bom16be[0] && bit[1] == bom16be[1]) {
      hasBom = true;
      encoding = "utf-16be";
    }
    return encoding;
  }
}
