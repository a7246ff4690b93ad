/*
 * Moves one file's bytes over a TCP data connection for a FileListener, either sending from an
 * InputStream or receiving into an OutputStream, into the listener, or as decoded text lines.
 * prepare, or connect with start true, copies name, offset and security settings from the listener
 * and marks the handler suspended, and onOpen then waits until resume clears that flag. setState
 * picks the direction and whether binary or text mode is used, and setCompression adds deflate on
 * both the send and receive paths. onOpen runs the send loop for state 2, onData handles incoming
 * chunks for the other states, and onClose reports completion and resets the state to 0.
 */
package LanneTro;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class LocalFileHandler extends TcpListener
{
  private FileListener listener = null;
  private long bytesTransferred = 0L;
  /**
   * 0 when idle; 1-3 select binary transfer and 4-6 text, with 2 sending from in, 3 writing to out
   * and 1 handing raw bytes to the listener.
   */
  private int state = 0;

  private InputStream in = null;
  private OutputStream out = null;
  /**
   * While true, onOpen keeps calling pause() instead of transferring; only resume clears it.
   */
  private boolean suspended = false;
  private DeflateCodec zip = null;
  /**
   * Unterminated last line of the previous decoded chunk, used only while compression is on.
   */
  private String trailing = null;
  private boolean unknownLength = false;

  /**
   * Seconds the send loop keeps waiting for more input when the length is unknown; the deadline
   * restarts after each successful read.
   */
  private int timeout = 1;

  public LocalFileHandler(FileListener listener, Object owner) {
    super(owner);
    this.listener = listener;
    setAsciiMode(true);
    setBufferSize(65536);
  }

  /**
   * Unlike connect, sets attach from isProxyMode before possibly overwriting it, sets a target
   * directory only when the listener's directory is non-empty, and always marks the handler
   * suspended before going passive.
   */
  public void prepare() {
    setFileName(this.listener.getFileName());
    setAttach(this.listener.isProxyMode());
    if (this.listener.isProxyMode()) {
      setOffset(this.listener.getOffset());
      setAttach(this.listener.getAttach());
    }
    if (this.listener.isProxyMode())
      setSecure(this.listener.getSecurity());
    if (!StringUtil5.isEmpty(this.listener.directory))
      setTargetDirectory(this.listener.getTargetDirectory());

    setTrusted(false);
    this.suspended = true;
    setPassive(true, false);
  }

  @Override
  public void connect(boolean start) throws DriverException
  {
    setFileName(this.listener.getFileName());
    if (this.listener.isProxyMode()) {
      setOffset(this.listener.getOffset());
      setAttach(this.listener.getAttach());
    }
    if (this.listener.isProxyMode())
      setSecure(this.listener.getSecurity());
    setTargetDirectory(this.listener.getTargetDirectory());

    setTrusted(false);
    // Only a starting connection is held in onOpen until resume is called.
    if (start)
      this.suspended = true;
    super.connect(start);
  }

  public void resume() {
    this.suspended = false;
  }

  @Override
  public void configure(int paramInt) {
    super.configure(paramInt);
  }

  public void setInput(InputStream input) {
    this.in = input;
  }

  public void setOutput(OutputStream output) {
    this.out = output;
  }

  public void setBytesTransferred(long bytesTransferred) {
    this.bytesTransferred = bytesTransferred;
  }

  @Override
  public void onError(Exception error) {
    if (error != null)
      this.listener.reportError(error);
  }

  public int getState() {
    return this.state;
  }

  /**
   * Switches modes so that later sends and receives use binary for 1-3 and text for 4-6; any other
   * value leaves the current mode unchanged.
   */
  public void setState(int state) {
    this.state = state;
    switch (this.state) {
    case 1:
    case 2:
    case 3:
      setAsciiMode(false);
      setTransferMode(binaryMode);

      break;
    case 4:
    case 5:
    case 6:
      setTransferMode(textMode);
      setAsciiMode(true);

      break;
    default:
      break;
    }
  }

  /**
   * Maps a 0-9 level onto 0-6 by truncation, e.g. 9 gives 6 and 5 gives 3 (5/9*6 = 3.33). Enabling
   * forces binary mode and discards any held partial line; disabling finishes and drops the codec.
   */
  public void setCompression(boolean enabled, int level) {
    if (enabled) {
      this.zip = new DeflateCodec();
      this.zip.setLevel((int)(level / 9.0D * 6.0D));

      setAsciiMode(false);
      setTransferMode(binaryMode);
      this.trailing = null;
    } else if (this.zip != null) {
      this.zip.finish();
      this.zip = null;
    }
  }

  public boolean isUnknownLength() {
    return this.unknownLength;
  }

  public void setUnknownLength(boolean unknownLength) {
    this.unknownLength = unknownLength;
  }

  public int getTimeout() {
    return this.timeout;
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  /**
   * Decodes with the listener's codec; without compression the whole chunk goes out in one call,
   * with compression it is split on CRLF so that only complete lines are delivered. For example,
   * if "a CRLF b" splits into a and b, a is delivered and b is held, and a next chunk "c CRLF"
   * then delivers bc.
   */
  private void deliverText(byte[] data, int mode)
  {
    String str = this.listener.codec.decode(data);

    if (this.zip != null) {
      // An incomplete last line is kept and prepended to the next chunk
      String[] lines = StringUtil5.split(str, "\r\n");
      for (int i = 0; i < lines.length; i++)
        if ((i == lines.length - 1) && (!str.endsWith("\r\n"))) {
          this.trailing = (this.trailing != null ? this.trailing : "") + lines[i];
        }
        else {
          if ((i == 0) && (this.trailing != null)) {
            lines[i] = this.trailing + lines[i];
            this.trailing = null;
          }
          this.listener.receiveText(lines[i], mode);
        }
    } else {
      this.listener.receiveText(str, mode);
    }
  }

  @Override
  protected boolean isFinished() {
    return !isConnected();
  }

  /**
   * When proxy mode is on and the peer is the proxy host but not the server host, the server host
   * is recorded instead of the proxy's address; the port always comes from the socket.
   */
  @Override
  protected boolean onAccept(Socket socket) {
    String str = NetworkUtils.remoteAddress(socket);
    if ((str.equals(this.listener.getProxyHost())) && (!str.equals(this.listener.getServerHost())) && (this.listener.isProxyMode()))
    {
      setHost(this.listener.getServerHost());
    }
    else setHost(str);
    setPort(NetworkUtils.remotePort(socket));
    setSecure(false);
    attachSocket(socket);
    setPassive(true, false);
    return true;
  }

  @Override
  public void onOpen(int code, String description) {
    // Blocks here until resume or disconnect; if the link dropped, a nonzero code resets the state
    // to 0.
    while ((this.suspended) && (isConnected())) {
      pause();
    }
    if (!isConnected()) {
      if (code != 0)
        this.state = 0;
      return;
    }

    // In channel mode 2 the first open only moves channelState from 0 to 2 and restarts, returning
    // without transferring.
    if (getChannelMode() == 2) {
      if (this.channelState == 0) {
        this.channelState = 2;
        restart(0);
        return;
      }
    }
    if (this.listener != null)
      switch (this.state) {
      case 2:
        try {
          this.listener.transferStarted(0);

          // A zero buffer size falls back to 64 KiB.
          byte[] buffer = new byte[getBufferSize() == 0 ? 65536 : getBufferSize()];
          int j = 0;
          DateTime deadline = new DateTime().addSeconds(this.timeout);
          int k = 0;
          while (true) {
            int m;
            // Each chunk is sent, compressed when zip is set, and counted in uncompressed bytes;
            // progress reports -1 when the total is unknown.
            if (((m = this.in.read(buffer, 0, buffer.length)) > 0) && (isConnected())) {
              if (this.zip != null) {
                // The compressed output goes to its own array; the read buffer is kept.
                byte[] compressed = this.zip.compressRange(buffer, 0, m);
                send(compressed, 0, compressed.length, 3);
              } else {
                send(buffer, 0, m, 3);
              }
              this.bytesTransferred += m;
              this.listener.onProgress(0, this.unknownLength ? -1L : this.bytesTransferred, this.binaryMode);
              deadline = new DateTime().addSeconds(this.timeout);
            }
            else {
              // With an unknown length, keep waiting for more input until the deadline passes
              if ((this.unknownLength) && (m <= 0) && (deadline.compareTo(DateTime.now()) > 0))
                j = 1;
              else j = 0;
              if (j != 0)
                this.listener.idle();
              if (j == 0)
                break;
            }
          }
        } catch (IOException e) {
          String str = "Could not read LocalFile: " + DriverException.messageOf(e);
          this.listener.reportError(
            new DriverException(303, str));
        } catch (Exception e) {
          this.listener.reportError(e);
        }
        finally {
          // Runs after success, error or exception alike, so the listener always sees the finish
          // for direction 0 and the handler leaves passive mode.
          this.listener.transferFinished(0);
          setPassive(false, false);
        }
        break;
      case 1:
      case 3:
      case 4:
      case 5:
      case 6:
      // Every other state only announces an incoming transfer and marks the connection trusted;
      // data then arrives through onData.
      default:
        this.listener.transferStarted(1);
        setTrusted(true);
      }
  }

  @Override
  public void onClose(int code, String description)
  {
    // State 2 already reported transferFinished(0) in onOpen, so only the other states report
    // here.
    switch (this.state) {
    case 2:
      break;
    case 1:
    case 3:
    default:
      this.listener.transferFinished(1);
    }
    if (this.zip != null) {
      this.zip.finish();
      this.zip = null;
    }
    this.state = 0;
  }

  @Override
  public void onData(byte[] data, boolean last) {
    // Decompresses first when zip is set, so counts and deliveries are in uncompressed bytes.
    byte[] payload = data;
    if (this.zip != null) {
      payload = this.zip.decompress(data, 0, data.length);
    }
    this.bytesTransferred += payload.length;
    switch (this.state) {
    case 1:
      this.listener.onProgress(1, this.bytesTransferred, payload);

      break;
    case 3:
      try {
        this.out.write(payload, 0, payload.length);
        this.listener.onProgress(1, this.bytesTransferred, this.binaryMode);
      } catch (IOException e) {
        String str = "Can't write to LocalFile: " + DriverException.messageOf(e);
        // Write failures are rethrown as DriverException 304 rather than passed to onError.
        throw new DriverException(304, str);
      }

      break;
    case 4:
    case 5:
    case 6:
      // Text states pass their own number as the mode, then fall into the empty case 2.
      deliverText(payload, this.state);
    case 2:
    }
  }

  @Override
  public void log(int level, String message)
  {
    // Every message is forwarded to the listener with a [DI] prefix.
    this.listener.log(level, "[DI] " + message);
  }

  @Override
  public void setLogLevel(int level) {
    // The level is applied to both the listener and this connection.
    this.listener.setLogLevel(level);
    super.setLogLevel(level);
  }

  @Override
  public void logDebug(String message) {
    this.listener.logDebug("[DI] " + message);
  }
}
