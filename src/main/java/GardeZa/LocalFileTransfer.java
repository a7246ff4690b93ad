/*
 * Runs one data connection for a ClientSession, copying its timeout, SSL and local-host settings.
 * It then either sends bytes read from an InputStream or receives bytes and passes them on.
 * setState chooses the mode before the transfer: state 2 uploads inside onStart, 1 hands received
 * chunks to the session, 3 writes them to the output stream, and 4 to 6 decode them into lines.
 * setFiltering adds a DeflateCodec that compresses outgoing chunks and decompresses incoming ones;
 * onEnd closes it and resets state to 0. Errors, progress, info and messages go back to the
 * session.
 */
package GardeZa;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class LocalFileTransfer extends SessionBase {
   private ClientSession session = null;
   /**
    * Running total of payload bytes: uploads add the bytes read before compression, and downloads
    * add the bytes left after decompression.
    */
   private long byteCount = 0L;
   private int state = 0;
   private InputStream input = null;
   private OutputStream output = null;
   /**
    * While this is true and the connection is up, onStart keeps pumping events before acting. It
    * is set by initialize or prepare(true) and cleared by markStopped.
    */
   private boolean started = false;
   private DeflateCodec filter = null;
   private String pendingLine = null;
   private boolean unbounded = false;
   /**
    * Read by onStart as the number of seconds an unbounded upload keeps polling an empty input
    * before it stops.
    */
   private int bufferSize = 1;

   public LocalFileTransfer(ClientSession session, Object owner) {
      super(owner);
      this.session = session;
      this.setLineMode(true);
      this.setMaxLineLength(65536);
   }

   public void initialize() {
      this.setConnectTimeout(this.session.getConnectTimeout());
      this.setSslEnabled(this.session.isSslEnabled());
      if (this.session.isSslEnabled()) {
         this.setSslAcceptCert(this.session.getSslAcceptCert());
         this.setSslCert(this.session.getSslCert());
      }

      if (this.session.isSslEnabled()) {
         this.setSslProvider(this.session.getSslProvider());
      }

      // Unlike prepare, this does not copy an empty session local host.
      if (!StringUtil4.isEmpty(this.session.localHost)) {
         this.setLocalHost(this.session.getLocalHost());
      }

      this.setAcceptData(false);
      this.started = true;
      // Marks the connection as open directly, without going through prepare.
      this.setConnected(true, false);
   }

   @Override
   public void prepare(boolean start) throws ProtocolException {
      this.setConnectTimeout(this.session.getConnectTimeout());
      if (this.session.isSslEnabled()) {
         this.setSslAcceptCert(this.session.getSslAcceptCert());
         this.setSslCert(this.session.getSslCert());
      }

      if (this.session.isSslEnabled()) {
         this.setSslProvider(this.session.getSslProvider());
      }

      this.setLocalHost(this.session.getLocalHost());
      this.setAcceptData(false);
      if (start) {
         this.started = true;
      }

      super.prepare(start);
   }

   public void markStopped() {
      this.started = false;
   }

   @Override
   public void setTimeout(int timeout) {
      super.setTimeout(timeout);
   }

   public void setInput(InputStream input) {
      this.input = input;
   }

   public void setOutput(OutputStream output) {
      this.output = output;
   }

   public void setByteCount(long byteCount) {
      this.byteCount = byteCount;
   }

   @Override
   public void onError(Exception error) {
      if (error != null) {
         this.session.reportError(error);
      }

   }

   public int getState() {
      return this.state;
   }

   public void setState(int state) {
      this.state = state;
      // States 1 to 3 carry raw bytes, so line splitting is turned off by setting an empty
      // end-of-line marker; states 4 to 6 restore the line ending and line mode.
      switch(state) {
      case 1:
      case 2:
      case 3:
         this.setLineMode(false);
         this.setEol(this.emptyData);
         break;
      case 4:
      case 5:
      case 6:
         this.setEol(this.lineEnding);
         this.setLineMode(true);
      }

   }

   public void setFiltering(boolean enabled, int level) {
      if (enabled) {
         this.filter = new DeflateCodec();
         // Maps a 0 to 9 level onto 0 to 6 and truncates: 9 gives 6, 5 gives 3, and 1 gives 0.
         // Compressed chunks are not split on line ends, hence the switch to raw mode and the
         // reset of any held line.
         this.filter.setLevel((int)((double)level / 9.0D * 6.0D));
         this.setLineMode(false);
         this.setEol(this.emptyData);
         this.pendingLine = null;
      } else if (this.filter != null) {
         this.filter.close();
         this.filter = null;
      }

   }

   public boolean isUnbounded() {
      return this.unbounded;
   }

   public void setUnbounded(boolean unbounded) {
      this.unbounded = unbounded;
   }

   public int getBufferSize() {
      return this.bufferSize;
   }

   public void setBufferSize(int bufferSize) {
      this.bufferSize = bufferSize;
   }

   private void handleLines(byte[] data, int mode) {
      String text = this.session.encoding.decode(data);
      if (this.filter != null) {
         // Decompressed chunks may end mid-line; hold the tail until the next chunk.
         String[] lines = StringUtil4.split(text, "\r\n");

         for(int i = 0; i < lines.length; ++i) {
            // The last piece is incomplete when the chunk lacks a trailing CRLF, so it is added to
            // pendingLine; a chunk with no CRLF at all only grows pendingLine. For example, chunks
            // "a\r\nb" then "c\r\n" fire "a", hold "b", and then fire "bc" as the first line of
            // the second chunk.
            if (i == lines.length - 1 && !text.endsWith("\r\n")) {
               this.pendingLine = (this.pendingLine != null ? this.pendingLine : "") + lines[i];
            } else {
               if (i == 0 && this.pendingLine != null) {
                  lines[i] = this.pendingLine + lines[i];
                  this.pendingLine = null;
               }

               this.session.fireLine(lines[i], mode);
            }
         }
      } else {
         // Without a codec, each decoded chunk is passed on whole as one line.
         this.session.fireLine(text, mode);
      }

   }

   @Override
   protected boolean isClosed() {
      return !this.isConnected();
   }

   @Override
   protected boolean onAccept(Socket socket) {
      String address = NetUtils.getHostAddress(socket);
      // Keeps the session's host string as the remote host instead of the bare address. This
      // happens when the peer is the session's remote address, the session knows it by a different
      // host string, and SSL is on.
      if (address.equals(this.session.getRemoteAddress()) && !address.equals(this.session.getRemoteHost()) && this.session.isSslEnabled()) {
         this.setRemoteHost(this.session.getRemoteHost());
      } else {
         this.setRemoteHost(address);
      }

      this.setRemotePort(NetUtils.getPort(socket));
      this.setListening(false);
      this.attachSocket(socket);
      this.setConnected(true, false);
      return true;
   }

   @Override
   public void onStart(int code, String description) {
      // Blocks here, pumping events, until markStopped clears started or the connection drops.
      while(this.started && this.isConnected()) {
         this.waitEvents();
      }

      // A dropped connection starts no transfer; a nonzero code also resets the mode to idle.
      if (!this.isConnected()) {
         if (code != 0) {
            this.state = 0;
         }

      } else if (this.getConnectMode() == 2 && this.connectPhase == 0) {
         // In connect mode 2, the first call only advances connectPhase and clears the connect
         // timeout; no transfer begins on this call.
         this.connectPhase = 2;
         this.setConnectTimeout(0);
      } else {
         if (this.session != null) {
            switch(this.state) {
            case 2:
               try {
                  this.session.fireStartTransfer(0);
                  byte[] buffer = new byte[this.getReadBlockSize() == 0 ? 65536 : this.getReadBlockSize()];
                  int read = 0;
                  // Deadline for the unbounded polling below; it is pushed bufferSize seconds
                  // ahead after each successful read.
                  DateTime2 deadline = (new DateTime2()).addSeconds(this.bufferSize);

                  while(true) {
                     if ((read = this.input.read(buffer, 0, buffer.length)) > 0 && this.isConnected()) {
                        if (this.filter != null) {
                           // compress returns a new array; buffer is kept for later reads.
                           byte[] compressed = this.filter.compress(buffer, 0, read);
                           this.sendData(compressed, 0, compressed.length, 3);
                        } else {
                           this.sendData(buffer, 0, read, 3);
                        }

                        // Counts the raw bytes read, not the compressed size sent; unbounded
                        // transfers report -1 instead of a running total.
                        this.byteCount += (long)read;
                        this.session.fireTransfer(0, this.unbounded ? -1L : this.byteCount, this.emptyData);
                        deadline = (new DateTime2()).addSeconds(this.bufferSize);
                        continue;
                     }

                     // In unbounded mode keep polling the input until the deadline passes.
                     boolean keepWaiting = this.unbounded && read <= 0 && deadline.compareTo2(DateTime2.now()) > 0;
                     if (keepWaiting) {
                        this.session.doEvents();
                     }

                     // A positive read on a dropped connection also ends the loop, since
                     // keepWaiting needs read <= 0.
                     if (!keepWaiting) {
                        break;
                     }
                  }
               } catch (IOException e) {
                  // Read failures are reported to the session as ProtocolException code 303 rather
                  // than thrown.
                  String message = "Could not read LocalFile: " + ProtocolException.describe(e);
                  this.session.reportError(new ProtocolException(303, message));
               } catch (Exception e) {
                  this.session.reportError(e);
               } finally {
                  // However the loop ends, the upload finishes here: the end event fires and the
                  // connection is closed.
                  this.session.fireEndTransfer(0);
                  this.setConnected(false, false);
               }
               break;
            default:
               // Every other state receives data; accepting data is what lets onData start
               // delivering chunks.
               this.session.fireStartTransfer(1);
               this.setAcceptData(true);
            }

         }
      }
   }

   @Override
   public void onEnd(int code, String description) {
      switch(this.state) {
      case 2:
         // An upload has already fired its end event in onStart's finally block, so it is not
         // fired again.
         break;
      default:
         this.session.fireEndTransfer(1);
      }

      if (this.filter != null) {
         this.filter.close();
         this.filter = null;
      }

      this.state = 0;
   }

   @Override
   public void onData(byte[] data, boolean last) {
      if (this.filter != null) {
         data = this.filter.decompress(data, 0, data.length);
      }

      this.byteCount += (long)data.length;
      // States 0 and 2 only count the bytes and then drop them.
      switch(this.state) {
      case 1:
         this.session.fireTransfer(1, this.byteCount, data);
         break;
      case 3:
         try {
            this.output.write(data, 0, data.length);
            this.session.fireTransfer(1, this.byteCount, this.emptyData);
            break;
         } catch (IOException e) {
            String message = "Can't write to LocalFile: " + ProtocolException.describe(e);
            // Unlike upload failures, a write failure is thrown to the caller, as code 304.
            throw new ProtocolException(304, message);
         }
      case 4:
      case 5:
      case 6:
         this.handleLines(data, this.state);
      }

   }

   @Override
   public void onInfo(int level, String message) {
      this.session.reportInfo(level, "[DI] " + message);
   }

   @Override
   public void onPercent(int value) {
      this.session.reportPercent(value);
      super.onPercent(value);
   }

   @Override
   public void onMessage(String message) {
      this.session.reportMessage("[DI] " + message);
   }
}
