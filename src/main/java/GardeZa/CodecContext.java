package GardeZa;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * The HTTP/2 side of a request: the frames of one client stream, written to its session. An
 * HTTP/2 response carries only the status code (":status"), so the reason phrase of the status
 * line is taken from the standard phrases here.
 */
public class CodecContext {

  /** Frame types and flags of HTTP/2 (RFC 7540). */
  static final int TYPE_DATA = 0;
  static final int TYPE_HEADERS = 1;
  static final int TYPE_CONTINUATION = 9;
  static final int FLAG_END_STREAM = 1;
  static final int FLAG_END_HEADERS = 4;

  /** The session the frames of this stream are written to; null once the stream is finished. */
  private Http2ClientSession stream;
  private int streamId;
  private boolean endStreamSent;

  CodecContext(Http2ClientSession session) {
    this.stream = session;
  }

  public void setStreamId(int streamId) {
    this.streamId = streamId;
  }

  public int getStreamId() {
    return streamId;
  }

  /** The session frames go to, or null when the stream is finished. */
  public Http2ClientSession getStream() {
    return stream;
  }

  /**
   * Writes the header list (name, value, name, value...) as a HEADERS frame, followed by
   * CONTINUATION frames when the header block is larger than the peer's frame size. Every field
   * is sent without indexing, so the peer's dynamic table is left as it is.
   */
  public void writeHeaders(Vector headers, boolean endStream) {
    byte[] block = encodeHeaders(headers, stream.getEncodeTable());
    int max = stream.getMaxFrameSize();
    int first = Math.min(block.length, max);
    int flags = (endStream ? FLAG_END_STREAM : 0) | (first == block.length ? FLAG_END_HEADERS : 0);
    writeFrame(TYPE_HEADERS, flags, block, 0, first);
    if (endStream) endStreamSent = true;
    int offset = first;
    while (offset < block.length) {
      int count = Math.min(block.length - offset, max);
      byte[] part = new byte[count];
      System.arraycopy(block, offset, part, 0, count);
      offset += count;
      writeContinuation(part, offset == block.length);
    }
  }

  /** Writes a further header block as a CONTINUATION frame. */
  public void writeContinuation(byte[] headerBlock, boolean endHeaders) {
    writeFrame(TYPE_CONTINUATION, endHeaders ? FLAG_END_HEADERS : 0, headerBlock, 0, headerBlock.length);
  }

  /**
   * Writes the bytes as DATA frames of at most the peer's frame size. A null or empty array with
   * endStream set writes an empty DATA frame that ends the stream.
   */
  public void writeData(byte[] data, int offset, int length, boolean endStream) {
    if (data == null) length = 0;
    int max = stream.getMaxFrameSize();
    do {
      int count = Math.min(length, max);
      boolean last = count == length;
      writeFrame(TYPE_DATA, last && endStream ? FLAG_END_STREAM : 0, data, offset, count);
      // The peer's window shrinks by every byte of DATA sent.
      stream.peerWindow -= count;
      offset += count;
      length -= count;
    } while (length > 0);
    if (endStream) endStreamSent = true;
  }

  /**
   * Completes the stream: when its end was not sent yet an empty DATA frame ends it; then the
   * stream takes no more frames.
   */
  public void finishFrame() {
    if (!endStreamSent) {
      writeData(null, 0, 0, true);
    }
    stream = null;
  }

  private void writeFrame(int type, int flags, byte[] data, int offset, int count) {
    PacketHeader frame = new PacketHeader();
    byte[] payload = new byte[count];
    if (count > 0) System.arraycopy(data, offset, payload, 0, count);
    // PacketHeader lays out the 9-byte frame header: length, type, flags and stream id.
    frame.setMajorVersion(type);
    frame.setMinorVersion(flags);
    frame.setFlags(streamId);
    frame.setData(payload);
    stream.writeBytes(frame.serialize());
  }

  /**
   * HPACK (RFC 7541) header block: a field found whole in the table is sent by its index,
   * any other as a literal without indexing, its name by index when the table has it. Names are
   * sent in lower case as HTTP/2 requires; strings are not Huffman coded.
   */
  static byte[] encodeHeaders(Vector headers, HeaderTable table) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i + 1 < headers.size(); i += 2) {
      String name = String.valueOf(headers.get(i)).toLowerCase();
      String value = String.valueOf(headers.get(i + 1));
      // Connection-specific fields are not allowed in HTTP/2 (RFC 7540 8.1.2.2).
      if (isConnectionHeader(name)) {
        continue;
      }
      int index = table.findExactEntry(new HeaderField(name, value));
      if (index > 0) {
        writeInteger(out, 0x80, 7, index);
        continue;
      }
      index = table.findNameIndex(name);
      if (index > 0) {
        writeInteger(out, 0x00, 4, index);
      } else {
        out.write(0x00);
        writeString(out, name);
      }
      writeString(out, value);
    }
    return out.toByteArray();
  }

  private static final String[] CONNECTION_HEADERS = {
    "connection", "keep-alive", "proxy-connection", "te", "transfer-encoding", "upgrade"
  };

  static boolean isConnectionHeader(String name) {
    for (int i = 0; i < CONNECTION_HEADERS.length; i++) {
      if (name.equalsIgnoreCase(CONNECTION_HEADERS[i])) return true;
    }
    return false;
  }

  /** An HPACK integer with an N-bit prefix; the high bits of the first byte are given. */
  static void writeInteger(ByteArrayOutputStream out, int highBits, int prefixBits, int value) {
    int max = (1 << prefixBits) - 1;
    if (value < max) {
      out.write(highBits | value);
      return;
    }
    out.write(highBits | max);
    value -= max;
    while (value >= 128) {
      out.write((value & 127) | 128);
      value >>>= 7;
    }
    out.write(value);
  }

  static void writeString(ByteArrayOutputStream out, String text) {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    writeInteger(out, 0x00, 7, bytes.length);
    out.write(bytes, 0, bytes.length);
  }

  /** The standard reason phrase of an HTTP status code, as "Not Found" for 404; "" for others. */
  public static String statusText(int statusCode) {
    switch (statusCode) {
      case 100: return "Continue";
      case 101: return "Switching Protocols";
      case 200: return "OK";
      case 201: return "Created";
      case 202: return "Accepted";
      case 203: return "Non-Authoritative Information";
      case 204: return "No Content";
      case 205: return "Reset Content";
      case 206: return "Partial Content";
      case 300: return "Multiple Choices";
      case 301: return "Moved Permanently";
      case 302: return "Found";
      case 303: return "See Other";
      case 304: return "Not Modified";
      case 305: return "Use Proxy";
      case 307: return "Temporary Redirect";
      case 308: return "Permanent Redirect";
      case 400: return "Bad Request";
      case 401: return "Unauthorized";
      case 402: return "Payment Required";
      case 403: return "Forbidden";
      case 404: return "Not Found";
      case 405: return "Method Not Allowed";
      case 406: return "Not Acceptable";
      case 407: return "Proxy Authentication Required";
      case 408: return "Request Timeout";
      case 409: return "Conflict";
      case 410: return "Gone";
      case 411: return "Length Required";
      case 412: return "Precondition Failed";
      case 413: return "Content Too Large";
      case 414: return "URI Too Long";
      case 415: return "Unsupported Media Type";
      case 416: return "Range Not Satisfiable";
      case 417: return "Expectation Failed";
      case 421: return "Misdirected Request";
      case 422: return "Unprocessable Content";
      case 426: return "Upgrade Required";
      case 428: return "Precondition Required";
      case 429: return "Too Many Requests";
      case 431: return "Request Header Fields Too Large";
      case 500: return "Internal Server Error";
      case 501: return "Not Implemented";
      case 502: return "Bad Gateway";
      case 503: return "Service Unavailable";
      case 504: return "Gateway Timeout";
      case 505: return "HTTP Version Not Supported";
      default: return "";
    }
  }
}
