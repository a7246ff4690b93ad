/*
 * Implements a WebSocket client on top of HttpConnection, driven by a four-value state field.
 * setConnected(true) sends an HTTP upgrade request carrying the headers from appendExtraHeaders,
 * checks the 101 reply with isHandshakeValid and moves to WS_CONNECTED. setConnected(false) sends
 * a close frame and pumps events until the peer answers. Outgoing text, bytes and streams become
 * WebSocketFrame objects written by sendFrames. Incoming bytes go through onSocketData into
 * inputBuffer, where frames are parsed one at a time and close, ping and data frames are handled
 * and reported to the ResultSink listener.
 */
package GardeZa;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WebSocketConnection extends HttpConnection {
  /**
   * WS_NONE is 3, not 0, so the idle state is an explicit value. WS_CONNECTING covers the HTTP
   * handshake, WS_CONNECTED covers frame traffic, and WS_CLOSING lasts while a close is in
   * progress.
   */
  private static final int WS_NONE = 3;
  private static final int WS_CONNECTING = 0;
  private static final int WS_CONNECTED = 1;
  private static final int WS_CLOSING = 2;

  /**
   * Null unless the listener given to the constructor is a ResultSink. Every notify and fire
   * method checks it, so events are dropped when it is null.
   */
  private ResultSink listener = null;

  private int state = WS_NONE;
  // 0: detect text or binary from the data, 1: text, 2: binary
  private int messageType = 0;
  private String origin = "";
  private String protocol = "";
  /**
   * Defaults to 131072 bytes, which is 128 × 1024. The MaxFrameSize property changes it.
   */
  private int maxFrameSize = 131072;
  private WebSocketFrame frameParser = new WebSocketFrame();
  /**
   * Holds received bytes not yet consumed by frameParser. This includes a partial frame carried
   * over to the next onSocketData call, and frame bytes that arrive together with the handshake
   * response.
   */
  private ByteArrayBuilder inputBuffer = new ByteArrayBuilder();
  /**
   * Set while sendFrames writes a frame; other callers of sendFrames wait in doEvents until it
   * clears.
   */
  private boolean sending = false;
  /**
   * Code and reason of the current close. resetState and each new local or peer close start them
   * at 1000 and its standard text.
   */
  private int closeCode = 1000;
  private String closeReason = WebSocketFrame.closeCodeText(closeCode);
  /**
   * Set through the DisconnectStatusCode and DisconnectStatusDescription properties and used by
   * the next local disconnect. A value of -1 means no code was set, which gives 1000.
   */
  private int pendingCloseCode = -1;
  private String pendingCloseReason = "";
  /**
   * Regenerated each time appendExtraHeaders builds a request, and checked against
   * Sec-WebSocket-Accept in isHandshakeValid.
   */
  private String handshakeKey = "";
  /**
   * When set, receives the payload of every data frame except pongs, in addition to the listener.
   */
  private OutputStream rawOutput = null;
  /**
   * When true, the fragments of a message are held until its final frame and delivered once as the
   * whole payload. When false, each fragment is delivered as it arrives.
   */
  private boolean bufferMessages = false;

  private int bytesSent = 0;

  public WebSocketConnection(Object listener, Object context) {
    super(listener, context);

    // Any other listener type leaves this field null, although it is still passed to the base
    // class.
    if (listener instanceof ResultSink) {
      this.listener = (ResultSink) listener;
    }
    resetState();
  }

  /**
   * Returns every WebSocket field to its initial value and restores keep-alive and the WS/WSS
   * scheme names. Runs from the constructor and from reset.
   */
  private void resetState() {
    state = WS_NONE;
    messageType = 0;
    origin = "";
    protocol = "";
    maxFrameSize = 131072;
    frameParser.reset();
    inputBuffer.clear();
    sending = false;
    closeCode = 1000;
    closeReason = WebSocketFrame.closeCodeText(closeCode);
    pendingCloseCode = -1;
    pendingCloseReason = "";
    handshakeKey = "";
    rawOutput = null;
    bufferMessages = false;

    this.bytesSent = 0;

    setKeepaliveTimeout(1);
    setKeepAlive(true);

    defaultScheme = "WS";
    schemeHttp = "WS";
    schemeHttps = "WSS";
  }

  @Override
  public boolean isConnected() {
    // During the handshake only the socket counts. Otherwise the state must also be WS_CONNECTED,
    // so a closing or idle connection reports false even while its socket is open.
    if( state == WS_CONNECTING ){
      return super.isConnected();
    }else{
      return super.isConnected() && (state == WS_CONNECTED);
    }
  }

  @Override
  public void setConnected(boolean doOpen) throws ProtocolException {
    if (doOpen) {
      // Only WS_CONNECTED is rejected; calling this in WS_CONNECTING or WS_CLOSING starts a fresh
      // handshake.
      if (state == WS_CONNECTED) {
        throw new ProtocolException(
            104,
            "Already connected. If you want to reconnect, close the current connection first.");
      }

      this.bytesSent = 0;
      state = WS_CONNECTING;
      setKeepaliveTimeout(1);
      setKeepAlive(true);

      performAction(1);
      // Only status 101 (Switching Protocols) goes on to the header checks. Any other status, such
      // as 404, returns to WS_NONE and reports that code and its status text.
      int statusCode = ByteUtil2.parseInt(getStatusCode(getStatusLine()));
      String statusLine = getStatusText(getStatusLine());

      if (statusCode == 101) {
        if (isHandshakeValid()) {
          setResponseFlag(false, getMaxLineLength());
          fireConnectionStatus("Websocket connection complete.", 0, "OK", "");
          notifyOpened(0, "OK");
          // The state must be WS_CONNECTED before onSocketData is called with no new bytes, so
          // that call runs the frame parser over bytes buffered during the handshake.
          state = WS_CONNECTED;
          onSocketData(emptyBytes, false);
          setAutoFlush(true);
          notifyReady();
        } else {
          // A 101 reply with bad headers is answered with a close frame carrying 1002, the
          // protocol-error code. The state is left at WS_CLOSING without waiting for the peer.
          int code = 1002;
          String closeMsg = WebSocketFrame.closeCodeText(code);

          fireError(4003, "Invalid handshake packet.");
          fireConnectionStatus("Websocket connection broken.", code, closeMsg, "");
          sendFrames(WebSocketFrame.createClose(13,
              code, closeMsg, true));
          state = WS_CLOSING;
        }
      } else {
        state = WS_NONE;
        fireConnectionStatus("Websocket connection broken.", statusCode, statusLine, "");
      }
    } else {
      // Closing does nothing unless connected, which includes the case of a handshake or an
      // earlier close still in progress.
      if (state != WS_CONNECTED) {
        return;
      }
      state = WS_CLOSING;
      try {
        // The pending values apply to this close only and are then reset. For example,
        // DisconnectStatusCode 1001 makes this close frame carry 1001 and the next one 1000 again.
        closeCode = pendingCloseCode > -1 ? pendingCloseCode
            : 1000;
        closeReason = isEmpty(pendingCloseReason) ? WebSocketFrame
            .closeCodeText(closeCode) : pendingCloseReason;
        pendingCloseCode = -1;
        pendingCloseReason = "";

        try {
          sendFrames(WebSocketFrame.createClose(
              13, closeCode, closeReason, true));
        } catch (ProtocolException e) {
          // The rethrown exception keeps only the message, under code 4002.
          throw new ProtocolException(
              4002, e
                  .getMessage());
        }

        // Pumps events and the socket until the peer's close reply arrives (onSocketData sets
        // WS_NONE) or the socket drops; the finally block forces WS_NONE even if this throws.
        while (super.isConnected() && state == WS_CLOSING) {
          doEvents();
          pollSocket();
        }
      } finally {
        state = WS_NONE;
      }
    }
  }

  public int getMessageType() {
    return this.messageType;
  }

  public void setMessageType(int value) {
    this.messageType = value;
  }

  @Override
  public void writeBytes(byte[] data, int offset, int count) throws ProtocolException {
    // Null or empty arrays return silently before the connection check, so they never throw.
    if (data == null || data.length == 0) {
      return; // nothing to send
    }
    if (state != WS_CONNECTED) {
      throw new ProtocolException(1117,
                                  "Action impossible while not connected.");
    }
    int opCodeData = 2;

    // Opcode 1 is a text frame and 2 is binary. With messageType 0, verifyMask on the data picks 1
    // when it returns true and 2 otherwise. Any other messageType is sent as the opcode itself, so
    // 9 sends a ping frame.
    switch (messageType) {
      case 0:
        opCodeData =
          (WebSocketFrame.verifyMask(data, offset, count)
            ? 1
            : 2);
        break;
      case 1:
        opCodeData = 1;
        break;
      case 2:
        opCodeData = 2;
        break;
      default:
        opCodeData = messageType;
        break;
    }
    // bytesSent stays 0 while sending and if sendFrames throws; it becomes count only after the
    // whole frame set is written.
    bytesSent = 0;
    sendFrames(new WebSocketFrame(13, opCodeData,
        true, data, offset, count, maxFrameSize));
    bytesSent = count;
  }

  public String getOrigin() {
    return this.origin;
  }

  public void setOrigin(String value) {
    this.origin = value;
  }

  public String getProtocol() {
    return this.protocol;
  }

  public void setProtocol(String value) {
    this.protocol = value;
  }

  @Override
  public int getBytesSent() {
    return bytesSent;
  }

  public void connectTo(String url) {
    setUrl(url);
    setConnected(true);
  }

  @Override
  public void disconnect() {
    setConnected(false);
  }

  public void sendText(String message) {
    // Null or empty text returns silently, like empty data in writeBytes.
    if (isEmpty(message)) {
      return;
    }
    if (state != WS_CONNECTED) {
      throw new ProtocolException(1117,
                                  "Action impossible while not connected.");
    }
    bytesSent = 0;
    byte[] packet = ByteUtils.toBytes(message);
    sendFrames(new WebSocketFrame(13,
        1, true, packet, 0, packet.length,
        maxFrameSize));
    // Counts the bytes of the converted packet, not the characters of the text.
    bytesSent = packet.length;
  }

  @Override
  public void setDownloadStream(OutputStream stream) throws ProtocolException {
    // Only stores the stream. Payloads are written to it in onSocketData, and it is neither
    // flushed nor closed here.
    this.rawOutput = stream;
  }

  @Override
  public void reset() {
    // The base state is reset first and then the WebSocket fields, so the scheme and keep-alive
    // values set by resetState are the ones that remain.
    super.reset();
    resetState();
  }

  @Override
  protected String getOrSetProperty(ConfigEntry data) throws ProtocolException {
    // A bare entry reads the property and any other entry writes it. StatusLine, TransferredData
    // and URL are read-only, so writes to them are ignored and return an empty string. Unknown
    // names go to the base class.
    String value = "";

    if (data.matchesKey("StatusLine")) {
      if (data.isBare()) {
        value = getStatusLine();
      }
    } else if (data.matchesKey("TransferredData")) {
      if (data.isBare()) {
        value = ByteUtils.toText(this.getTransferredData());
      }
    } else if (data.matchesKey("MaxFrameSize")) {
      if (data.isBare()) {
        value = "" + this.maxFrameSize;
      } else {
        // MaxFrameSize limits fragment size for writeBytes and sendText and sets the read buffer
        // size in sendStream.
        this.maxFrameSize = data.getIntValue();
      }
    } else if (data.matchesKey("DisconnectStatusCode")) {
      if (data.isBare()) {
        // Reads -1 when no code is pending.
        value = "" + pendingCloseCode;
      } else {
        pendingCloseCode = data.getIntValue();
      }
    } else if (data.matchesKey("DisconnectStatusDescription")) {
      if (data.isBare()) {
        value = pendingCloseReason;
      } else {
        pendingCloseReason = data.getValue();
      }
    } else if (data.matchesKey("BufferMessage")) {
      if (data.isBare()) {
        value = "" + this.bufferMessages;
      } else {
        this.bufferMessages = data.getBooleanValue();
      }
    } else if (data.matchesKey("URL")) {
      if (data.isBare()) {
        value = getFullUrl() + "";
      }
    } else {
      value = super.getOrSetProperty(data);
    }
    return value;
  }

  @Override
  protected void prepareRequest() {
  }

  @Override
  protected void appendExtraHeaders(StringBuffer builder) {
    // Each call generates a new random 16-byte key, so isHandshakeValid only accepts a reply to
    // the most recent request. When origin is null or empty, the header carries the literal text
    // null.
    builder.append("Upgrade: websocket").append("\r\n");
    builder.append("Connection: Upgrade").append("\r\n");
    handshakeKey = ByteUtils.toBase64(CryptoFactory.randomBytes(16));
    builder.append("Sec-WebSocket-Key: " + handshakeKey).append("\r\n");
    builder.append("Sec-WebSocket-Version: 13").append("\r\n");
    if (!isEmpty(protocol)) {
      builder.append("Sec-WebSocket-Protocol: " + protocol).append("\r\n");
    }
    builder.append("Origin: " + (isEmpty(origin) ? "null" : origin))
           .append("\r\n");
  }

  @Override
  public void onSocketData(byte[] data, boolean partial) {
    try {
      switch (state) {
        case WS_CONNECTING: {
          // While connecting, a responseState of 3 means the handshake response is done, so any
          // bytes already received belong to frames; they are buffered for parsing after
          // connecting. Other bytes fall through to the HTTP handling in default.
          if ( responseState == 3 ){
            inputBuffer.append(data);
            if (partial) {
              inputBuffer.append(lineEnd);
            }
            break;
          } // otherwise fall through to use super
        }
        // Reached in WS_NONE, and in WS_CONNECTING before responseState is 3, so the HTTP response
        // is parsed by the base class.
        default: {
          super.onSocketData(data, partial);
          break;
        }
        case WS_CONNECTED:
        case WS_CLOSING: {
          // parseFrame reports how many bytes it consumed, and those bytes are removed from the
          // head of inputBuffer. The loop stops when nothing was consumed or the buffer is empty.
          // The break below leaves an incomplete frame in the buffer for the next call.
          inputBuffer.append(data);
          int bytesTaken = 0;
          do {
            bytesTaken =
              frameParser.parseFrame(inputBuffer.toByteArray(), 0);
            inputBuffer.remove(0, bytesTaken);
            if (!frameParser.isFinished()
                && !frameParser.isMessageComplete()) {
              break;
            }
            // With bufferMessages on, a non-final fragment is skipped without being delivered or
            // cleared, so payloads build up until the final frame arrives.
            if (!frameParser.isFinished() && bufferMessages) {
              continue;
            }
            switch (frameParser.getOpcode()) {
              // Opcode 8 is a close frame.
              case 8: {
                // In WS_CLOSING this frame is the peer's reply to our close, so our own code and
                // reason are reported and the socket is dropped.
                if (state == WS_CLOSING) {
                  notifyClosed(closeCode, closeReason);
                  state = WS_NONE;
                  connectInternal(false, false);
                } else {
                  state = WS_CLOSING;
                  closeCode = 1000;
                  closeReason = WebSocketFrame
                      .closeCodeText(closeCode);
                  // The peer's payload overrides the defaults: its first 2 bytes are the close
                  // code and the rest is the reason. A payload holding only the 2 code bytes falls
                  // back to the standard text for that code.
                  byte[] packet = frameParser.getAllPayload();
                  if (packet != null && packet.length > 0) {
                    closeCode = (int) WebSocketFrame
                        .readLong(packet, 0, 2);
                    closeReason = ByteUtils.decode(
                        packet, 2, packet.length - 2);
                    if (isEmpty(closeReason)) {
                      closeReason = WebSocketFrame
                          .closeCodeText(closeCode);
                    }
                  }
                  try {
                    // The reply carries 1000 whatever code the peer sent. Send errors are
                    // swallowed, and the finally block still reports the close and drops the
                    // socket.
                    sendFrames(WebSocketFrame.createClose(
                      13,
                      1000,
                      WebSocketFrame.closeCodeText(1000),
                      true));
                  } catch (Exception e) {
                    // ignore because we are shutting
                      // down socket
                  } finally {
                    notifyClosed(closeCode, closeReason);
                    state = WS_NONE;
                    connectInternal(false, false);
                  }
                }
                break;
              }
              case 9: {
                // Opcode 9 is a ping; its payload is echoed back in a single pong frame with
                // opcode 10.
                byte[] packet = frameParser.getAllPayload();
                sendFrames(new WebSocketFrame(
                    13,
                    10, true,
                    packet, 0, packet.length, -1));
                break;
              }
              default: {
                // A final frame yields the whole message payload and a non-final one yields only
                // the latest fragment. Pong payloads (opcode 10) skip rawOutput but still reach
                // the listener, and empty payloads are not reported.
                byte[] packet = null;
                if (frameParser.isFinished()) {
                  packet = frameParser.getAllPayload();
                } else {
                  packet = frameParser.getLastPayload();
                }
                if (frameParser.getOpcode() != 10) {
                  try {
                    if (rawOutput != null) {
                      rawOutput.write(packet);
                    }
                  } catch (Exception e) {
                    // A failing rawOutput is reported as an error and does not stop delivery to
                    // the listener.
                    reportError(new ApiException(e));
                  }
                }
                if (packet != null && packet.length > 0) {
                  notifyData(frameParser.getOpcode(), packet,
                      frameParser.isFinished());
                }
              }
            }
            // A finished frame resets the parser for the next message. Otherwise only the payloads
            // are cleared, so the next fragment continues the same message.
            if (frameParser.isFinished()) {
              frameParser.reset();
            } else {
              frameParser.clearPayloads();
            }
          } while (bytesTaken > 0 && inputBuffer.size() > 0);
        }
      }
    } catch (Exception e) {
      // Errors are reported instead of thrown, so a bad frame never escapes this callback.
      reportError(e instanceof ApiException ? (ApiException) e
          : new ApiException(e));
    }
  }

  @Override
  public void sendStream(InputStream input, boolean closeStream)
                             throws ProtocolException {
    if (state != WS_CONNECTED) {
      throw new ProtocolException(1117,
                                  "Action impossible while not connected.");
    }
    try {
      // Reads at most maxFrameSize bytes at a time and turns each chunk into one frame.
      byte[] buffer = new byte[this.maxFrameSize];
      int bytesRead = -1;
      WebSocketFrame previous = null;
      int previousCount = 0;
      int currentOp = 2;

      // Streams never call verifyMask: messageType 0 is sent as binary, and values other than 0, 1
      // and 2 also stay binary.
      switch (messageType) {
        case 2: {
          currentOp = 2;
          break;
        }
        case 1: {
          currentOp = 1;
          break;
        }
        case 0: {
          currentOp = 2;
          break;
        }
      }
      bytesSent = 0;
      // One frame is always held back so the last one can be marked final. The first frame carries
      // opcode 1 or 2 and later frames opcode 0 (continuation). For example, reads of 131072,
      // 131072 and 37856 bytes send three frames with opcodes 2, 0 and 0, and only the last is
      // final. An empty stream sends nothing.
      while ((bytesRead =
        input.read(buffer, 0, buffer.length)) > 0) {
        synchronized (lock) {
          if (previous != null) {
            previous.setFinal(false);
            sendFrames(previous);
            // Grows only after each frame is written, so after a failure it counts just the frames
            // already sent.
            bytesSent += previousCount;
          }
          previous =
            new WebSocketFrame(13,
                               currentOp, true, buffer, 0,
                               bytesRead, -1);
          previousCount = bytesRead;
          currentOp = 0;
        }
      }
      if (previous != null) {
        previous.setFinal(true);
        sendFrames(previous);
        bytesSent += previousCount;
      }
    } catch (IOException e) {
      throw new ProtocolException(305,
          "Cannot read from stream: "
              + ProtocolException.describe(e));
    } finally {
      try {
        // Closed only when closeStream is true, and errors on close are ignored.
        if (closeStream && input != null) {
          input.close();
        }
      } catch (IOException e) {
      }
    }
  }

  private boolean isHandshakeValid() {
    HeaderField header = null;

    // Upgrade must contain websocket and Connection must contain upgrade, both checked as
    // case-insensitive substrings. So a header such as Connection: keep-alive, Upgrade passes.
    header = HttpHeaders.findHeader(responseHeaders, "Upgrade");
    if (header == null) {
      return false;
    }
    if (header.getValue().toLowerCase().indexOf("websocket") < 0) {
      return false;
    }
    header = HttpHeaders.findHeader(responseHeaders, "Connection");
    if (header == null) {
      return false;
    }
    if (header.getValue().toLowerCase().indexOf("upgrade") < 0) {
      return false;
    }

    // The expected accept value is built from the key sent in appendExtraHeaders plus the fixed
    // GUID from the WebSocket standard. The reply must contain its Base64 form, compared without
    // regard to case.
    byte[] key = ByteUtils.encode(7,
                            ByteUtils.toBytes(handshakeKey + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"));

    header = HttpHeaders.findHeader(responseHeaders, "Sec-WebSocket-Accept");
    if (header == null) {
      return false;
    }
    if (header.getValue().toLowerCase().indexOf(
      ByteUtils.toBase64(key).toLowerCase()) < 0) {
      return false;
    }

    header = HttpHeaders.findHeader(responseHeaders, "Sec-WebSocket-Protocol");
    // A Sec-WebSocket-Protocol reply is accepted only if protocols were requested and the reply
    // appears within the requested text; its value then replaces protocol. A reply with no such
    // header passes even when protocols were requested.
    if (header != null) {
      String headerValue = header.getValue().toLowerCase();
      if (isEmpty(protocol)
          || protocol.toLowerCase().indexOf(headerValue) < 0) {
        return false;
      } else {
        protocol = header.getValue();
      }
    }
    return true;
  }

  private void sendFrames(WebSocketFrame packet)
                                            throws ProtocolException {
    if (packet == null) {
      return;
    }
    // Waits by pumping events until the current send clears the flag.
    while (sending) {
      doEvents();
    }
    synchronized (lock) {
      sending = true;
    }
    try {
      synchronized (lock) {
        try {
          // The parent frame is written first, then each child frame in order. Any write failure
          // drops the connection and throws code 4001, and the finally block clears sending either
          // way.
          writeChunks(packet.toBytes(), 1);
        } catch (Exception e) {
          connectInternal(false, false);
          String message =
            "Error sending packet: "
                + ProtocolException.describe(e);
          throw new ProtocolException(e,
              4001, message);
        }
      }
      for (int i = 0; i < packet.getChildCount(); i++) {
        synchronized (lock) {
          try {
            writeChunks(packet.getChild(i).toBytes(), 1);
          } catch (Exception e) {
            connectInternal(false, false);
            String message =
              "Error sending packet: "
                  + ProtocolException.describe(e);
            throw new ProtocolException(e,
                4001, message);
          }
        }
      }
    } finally {
      sending = false;
    }
  }

  /**
   * Each notify and fire method passes one event to the listener's matching write method, and does
   * nothing when listener is null.
   */
  public void notifyOpened(int code, String message) {
    if (listener != null) {
      listener.writeText(code, message);
    }
  }

  @Override
  public void fireConnectionStatus(String message, int code, String phrase, String category) {
    if (listener != null) {
      listener.writeNamedInt(message, code, phrase);
    }
  }

  public void notifyData(int type, byte[] data, boolean complete) {
    if (listener != null) {
      listener.writeBytes(type, data, complete);
    }
  }

  public void notifyClosed(int code, String message) {
    // Reports the close both as a connection status and through writeLabel.
    fireConnectionStatus("Websocket disconnected.", code, message, "");
    if (listener != null) {
      listener.writeLabel(code, message);
    }
  }

  @Override
  public void fireDisconnected(int code, String phrase) {
    // A close in progress reports its negotiated code. A drop while connecting or connected
    // reports 1001, the going-away code. In WS_NONE nothing is reported.
    if (state == WS_CLOSING) {
      notifyClosed(closeCode, closeReason);
    } else if (state != WS_NONE) {
      notifyClosed(1001,
          WebSocketFrame.closeCodeText(1001));
    }
    state = WS_NONE;
  }

  @Override
  public void fireError(int severity, String message) {
    if (listener != null) {
      listener.writeMarker(severity, message);
    }
  }

  @Override
  public void fireHeader(String first, String second) {
    if (listener != null) {
      listener.writePair(first, second);
    }
  }

  @Override
  public void notifyReady() {
    // Flushes the listener only while connected.
    if (state != WS_CONNECTED) {
      return;
    }
    if (listener != null) {
      listener.flushSink();
    }
  }

  @Override
  public void fireRedirect(String tag, boolean[] params) {
    if (listener != null) {
      listener.writeFlags(tag, params);
    }
  }

  @Override
  public void fireSetCookie(String tableName, String transactionType,
                String schema, String xmlValue, String jsonValue,
                boolean hasNext) {
    if (listener != null) {
      listener.writeRecord(tableName, transactionType, schema,
                           xmlValue, jsonValue, hasNext);
    }
  }

  private static boolean isEmpty(String value) {
    // Null and zero-length strings both count as empty.
    return ((value == null) || (value.length() <= 0));
  }
}
