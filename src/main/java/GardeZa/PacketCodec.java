package GardeZa;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.security.SecureRandom;

/**
 * Reads and writes the packets of the MySQL client/server protocol (protocol version 10, 4.1
 * packets): each packet is a 3-byte little-endian payload length, a sequence id and the payload.
 * The encoders return whole packets, header included.
 */
class PacketCodec {
  /** The authentication method the server offers in its handshake. */
  public static final String PLUGIN_NAME = "mysql_native_password";
  /** The server version sent in the handshake (the default of @@version). */
  public static final String SERVER_VERSION = "5.5.29";

  private static final int CLIENT_LONG_PASSWORD = 0x1;
  private static final int CLIENT_FOUND_ROWS = 0x2;
  private static final int CLIENT_LONG_FLAG = 0x4;
  private static final int CLIENT_CONNECT_WITH_DB = 0x8;
  private static final int CLIENT_PROTOCOL_41 = 0x200;
  private static final int CLIENT_SSL = 0x800;
  private static final int CLIENT_TRANSACTIONS = 0x2000;
  private static final int CLIENT_SECURE_CONNECTION = 0x8000;
  private static final int CLIENT_MULTI_STATEMENTS = 0x10000;
  private static final int CLIENT_MULTI_RESULTS = 0x20000;
  private static final int CLIENT_PLUGIN_AUTH = 0x80000;
  private static final int SERVER_STATUS_AUTOCOMMIT = 0x2;
  private static final int SERVER_MORE_RESULTS_EXISTS = 0x8;
  private static final int UTF8_COLLATION_ID = 33;

  private static final SecureRandom random = new SecureRandom();

  /** The first 8 bytes of the authentication seed (printable, never 0). */
  public static byte[] generateSeed() {
    return randomBytes(8);
  }

  /** The last 12 bytes of the authentication seed (printable, never 0). */
  public static byte[] generateAuthSeed() {
    return randomBytes(12);
  }

  private static byte[] randomBytes(int count) {
    byte[] bytes = new byte[count];
    for (int i = 0; i < count; i++) {
      bytes[i] = (byte) (33 + random.nextInt(94));
    }
    return bytes;
  }

  /**
   * The initial handshake packet: protocol 10, server version, connection id, the two parts of
   * the seed and the capabilities, with CLIENT_TRANSACTIONS when transactions are on and
   * CLIENT_SSL when the server has a certificate.
   */
  public static byte[] encodeHandshake(byte sequence, int connectionId, byte[] seed, byte[] authSeed, boolean transactions, boolean ssl) throws IOException {
    int capabilities = CLIENT_LONG_PASSWORD | CLIENT_FOUND_ROWS | CLIENT_LONG_FLAG | CLIENT_CONNECT_WITH_DB
        | CLIENT_PROTOCOL_41 | CLIENT_SECURE_CONNECTION | CLIENT_MULTI_STATEMENTS | CLIENT_MULTI_RESULTS | CLIENT_PLUGIN_AUTH;
    if (transactions) {
      capabilities |= CLIENT_TRANSACTIONS;
    }
    if (ssl) {
      capabilities |= CLIENT_SSL;
    }
    PacketWriter writer = new PacketWriter();
    writer.writeByte(10);
    writer.writeBytes(nullTerminated(SERVER_VERSION, CharsetInfo.DEFAULT_CHARSET));
    writer.writeInt(connectionId);
    writer.writeBytes(seed);
    writer.writeByte(0);
    writer.writeShort(capabilities & 0xFFFF);
    writer.writeByte(UTF8_COLLATION_ID);
    writer.writeShort(SERVER_STATUS_AUTOCOMMIT);
    writer.writeShort((capabilities >>> 16) & 0xFFFF);
    writer.writeByte(seed.length + authSeed.length + 1);
    writer.writeBytes(new byte[10]);
    writer.writeBytes(authSeed);
    writer.writeByte(0);
    writer.writeBytes(nullTerminated(PLUGIN_NAME, CharsetInfo.DEFAULT_CHARSET));
    return writer.buildPacket(sequence);
  }

  /**
   * Reads the header of the packet at the start of the data: header[0] gets the payload length,
   * header[1] the sequence id. With fewer than 4 bytes the header is left as it is (the packet is
   * not complete yet). A payload longer than maxAllowed (when maxAllowed is positive) fails.
   */
  public static void readHeader(byte[] data, int[] header, long maxAllowed) throws ApiException2 {
    if (data == null || data.length < 4) {
      return;
    }
    int length = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8) | ((data[2] & 0xFF) << 16);
    if (maxAllowed > 0 && length > maxAllowed) {
      throw new ApiException2("Protocol", MessageBundle2.format("Got a packet bigger than 'max_allowed_packet' bytes."));
    }
    header[0] = length;
    header[1] = data[3];
  }

  /** A length-encoded integer; the NULL marker 0xFB reads as 0. */
  public static long readLengthEncoded(ByteArrayReader reader) throws IOException {
    int first = reader.readUnsignedByte();
    if (first < 0xFB) {
      return first;
    }
    if (first == 0xFB) {
      return 0;
    }
    if (first == 0xFC) {
      return reader.readUnsignedShort();
    }
    if (first == 0xFD) {
      return reader.readPacketLength();
    }
    long low = reader.readInt() & 0xFFFFFFFFL;
    long high = reader.readInt() & 0xFFFFFFFFL;
    return (high << 32) | low;
  }

  /**
   * A string ended by a 0 character of unitWidth bytes (1, or 2 and 4 for the UTF-16 and UTF-32
   * character sets), or by the end of the data.
   */
  public static String readString(ByteArrayReader reader, Charset charset, int unitWidth) throws IOException {
    int width = unitWidth < 1 ? 1 : unitWidth;
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    byte[] unit = new byte[width];
    while (reader.available() >= width) {
      reader.readBytes(unit, 0, width);
      boolean zero = true;
      for (int i = 0; i < width; i++) {
        if (unit[i] != 0) {
          zero = false;
        }
      }
      if (zero) {
        break;
      }
      out.write(unit, 0, width);
    }
    return new String(out.toByteArray(), charset);
  }

  /**
   * True when the name read where the handshake response may hold the database is the name of
   * an authentication method (the client sent no database): such names end in _password.
   */
  public static boolean isDatabaseName(String name) {
    return name != null && name.toLowerCase().endsWith("_password");
  }

  /** An OK packet with the given warning count. */
  public static byte[] encodeOk(byte sequence, int affectedRows, int lastInsertId, int status, int warnings, boolean more, Charset charset) {
    return encodeOk(sequence, affectedRows, lastInsertId, status, warnings, null, more, charset);
  }

  /** An OK packet with a message and no warnings. */
  public static byte[] encodeOk(byte sequence, int affectedRows, int lastInsertId, int status, String message, boolean more, Charset charset) {
    return encodeOk(sequence, affectedRows, lastInsertId, status, 0, message, more, charset);
  }

  private static byte[] encodeOk(byte sequence, int affectedRows, int lastInsertId, int status, int warnings, String message, boolean more, Charset charset) {
    PacketWriter writer = new PacketWriter();
    try {
      writer.writeByte(0);
      writer.writeVarLong(affectedRows & 0xFFFFFFFFL);
      writer.writeVarLong(lastInsertId & 0xFFFFFFFFL);
      writer.writeShort(statusFlags(status, more));
      writer.writeShort(warnings);
      if (message != null && message.length() > 0) {
        writer.writeBytes(message.getBytes(charsetOrDefault(charset)));
      }
    } catch (IOException ex) {
      // the writer only fills memory
      throw new UncheckedIOException(ex);
    }
    return writer.buildPacket(sequence);
  }

  /** An EOF packet. */
  public static byte[] encodeEof(byte sequence, int warnings, int status, boolean more) throws IOException {
    PacketWriter writer = new PacketWriter();
    writer.writeByte(0xFE);
    writer.writeShort(warnings);
    writer.writeShort(statusFlags(status, more));
    return writer.buildPacket(sequence);
  }

  /** An error packet: the error code, '#', the SQL state and the message. */
  public static byte[] encodeError(byte sequence, ExceptionMessage error, Charset charset) {
    PacketWriter writer = new PacketWriter();
    try {
      writer.writeByte(0xFF);
      writer.writeShort(error.getErrorCode());
      writer.writeByte('#');
      String state = error.getSqlState() == null ? "HY000" : error.getSqlState();
      writer.writeBytes(state.getBytes(CharsetInfo.DEFAULT_CHARSET));
      if (error.getMessage() != null) {
        writer.writeBytes(error.getMessage().getBytes(charsetOrDefault(charset)));
      }
    } catch (IOException ex) {
      // the writer only fills memory
      throw new UncheckedIOException(ex);
    }
    return writer.buildPacket(sequence);
  }

  /** The packet that opens a result set: the number of columns. */
  public static byte[] encodeFieldCount(byte sequence, int count, Charset charset) throws IOException {
    PacketWriter writer = new PacketWriter();
    writer.writeVarLong(count);
    return writer.buildPacket(sequence);
  }

  /**
   * A column definition packet (4.1): catalog def, the database, table and column names, the
   * character set, length, type, flags and decimals; in the answer to COM_FIELD_LIST (fieldList
   * true) an empty default value follows.
   */
  public static byte[] encodeFieldDef(byte sequence, DeleteHandler column, String database, boolean fieldList, Charset charset) throws IOException {
    Charset cs = charsetOrDefault(charset);
    PacketWriter writer = new PacketWriter();
    writeLengthEncoded(writer, "def", cs);
    writeLengthEncoded(writer, database == null ? "" : database, cs);
    writeLengthEncoded(writer, column.getTable(), cs);
    writeLengthEncoded(writer, column.getOrgTable(), cs);
    writeLengthEncoded(writer, column.getLabel(), cs);
    writeLengthEncoded(writer, column.getOrgName(), cs);
    writer.writeByte(0x0C);
    writer.writeShort(column.getCharsetId());
    writer.writeInt(column.getLength());
    writer.writeByte(column.getType());
    writer.writeShort(column.getFlags());
    writer.writeByte(column.getDecimals());
    writer.writeShort(0);
    if (fieldList) {
      writer.writeEndMarker();
    }
    return writer.buildPacket(sequence);
  }

  /**
   * One text-protocol row: each value length-encoded, NULL as 0xFB. A row of -1 reads the current
   * record of a stream-based result.
   */
  public static byte[] encodeRow(byte sequence, RowData rows, int row, Charset charset) throws IOException, DataException {
    Charset cs = charsetOrDefault(charset);
    PacketWriter writer = new PacketWriter();
    if (rows.isPinned())
      return encodeBinaryRow(writer, rows, row, cs).buildPacket(sequence);
    for (int col = 0; col < rows.getColumnCount(); col++) {
      String value = rows.getValue(row, col);
      if (value == null) {
        writer.writeEndMarker();
      } else {
        writeLengthEncoded(writer, value, cs);
      }
    }
    return writer.buildPacket(sequence);
  }

  /**
   * A row of the binary protocol, in which a prepared statement's result (pinned) is sent: 0x00,
   * the NULL bitmap (its bits start at 2), then each value that is not NULL in the form of its
   * column's type: integers and floating point numbers little-endian in their width, dates and
   * times as their length and fields, the others as length-encoded strings.
   */
  private static PacketWriter encodeBinaryRow(PacketWriter writer, RowData rows, int row, Charset cs) throws IOException, DataException {
    int count = rows.getColumnCount();
    String[] values = new String[count];
    byte[] nulls = new byte[(count + 9) / 8];
    for (int col = 0; col < count; col++) {
      values[col] = rows.getValue(row, col);
      if (values[col] == null)
        nulls[(col + 2) / 8] |= 1 << ((col + 2) % 8);
    }
    writer.writeByte(0x00);
    writer.writeBytes(nulls);
    for (int col = 0; col < count; col++) {
      String value = values[col];
      if (value == null)
        continue;
      int type = rows.getColumn(col).getType();
      switch (type) {
        case 1:
          writer.writeByte((int) Long.parseLong(value.trim()));
          break;
        case 2:
        case 13:
          writer.writeShort((int) Long.parseLong(value.trim()));
          break;
        case 3:
        case 9:
          writer.writeInt((int) Long.parseLong(value.trim()));
          break;
        case 8:
          writer.writeLong(new java.math.BigDecimal(value.trim()).longValue());
          break;
        case 4:
          writer.writeFloat(Float.parseFloat(value));
          break;
        case 5:
          writer.writeDouble(Double.parseDouble(value));
          break;
        case 7:
        case 10:
        case 11:
        case 12:
          writeDateTime(writer, value, type == 11);
          break;
        default:
          writeLengthEncoded(writer, value, cs);
      }
    }
    return writer;
  }

  /**
   * A date, date and time, or time of the binary protocol from its text ("yyyy-MM-dd
   * HH:mm:ss.ffffff", "HH:mm:ss"): the number of bytes that follow, then the fields; trailing zero
   * fields are left out.
   */
  private static void writeDateTime(PacketWriter writer, String value, boolean time) throws IOException {
    String text = value.trim();
    boolean negative = time && text.startsWith("-");
    String[] f = (negative ? text.substring(1) : text).split("[-: .T]");
    int[] n = new int[7];
    for (int i = 0; i < f.length && i < 7; i++)
      n[i] = (time ? i == 3 : i == 6) ? Integer.parseInt((f[i] + "000000").substring(0, 6)) : Integer.parseInt(f[i]);
    PacketWriter fields = new PacketWriter();
    if (time) {
      // negative flag, days, hours, minutes, seconds, microseconds
      fields.writeByte(negative ? 1 : 0);
      fields.writeInt(n[0] / 24);
      fields.writeByte(n[0] % 24);
      fields.writeByte(n[1]);
      fields.writeByte(n[2]);
      if (n[3] != 0)
        fields.writeInt(n[3]);
    } else {
      fields.writeShort(n[0]);
      fields.writeByte(n[1]);
      fields.writeByte(n[2]);
      if (n[3] != 0 || n[4] != 0 || n[5] != 0 || n[6] != 0) {
        fields.writeByte(n[3]);
        fields.writeByte(n[4]);
        fields.writeByte(n[5]);
        if (n[6] != 0)
          fields.writeInt(n[6]);
      }
    }
    byte[] bytes = fields.toByteArray();
    writer.writeByte(bytes.length);
    writer.writeBytes(bytes);
  }

  /**
   * The answer to COM_FIELD_LIST: one column definition packet per field, then EOF, numbered on
   * from the given sequence id.
   */
  public static byte[] encodeColumns(byte sequence, ItemArray fields, boolean more, Charset charset) throws IOException {
    PacketWriter writer = new PacketWriter();
    byte seq = sequence;
    for (int i = 0; i < fields.size(); i++) {
      writer.writeBytes(encodeFieldDef(seq++, fields.getItem(i), "", true, charset));
    }
    writer.writeBytes(encodeEof(seq, 0, 0, more));
    return writer.toByteArray();
  }

  /**
   * The answer to COM_STMT_PREPARE: the statement id, the numbers of result columns and
   * parameters, then the parameter definitions and the column definitions, each list followed by
   * EOF, numbered on from the given sequence id.
   */
  public static byte[] encodePrepareOk(byte sequence, ParamSet params, boolean more, Charset charset) throws IOException {
    byte seq = sequence;
    PacketWriter head = new PacketWriter();
    head.writeByte(0);
    head.writeInt(params.getPosition());
    head.writeShort(params.getOutputCount());
    head.writeShort(params.getInputCount());
    head.writeByte(0);
    head.writeShort(0);
    PacketWriter writer = new PacketWriter();
    writer.writeBytes(head.buildPacket(seq++));
    if (params.getInputCount() > 0) {
      for (int i = 0; i < params.getInputCount(); i++) {
        writer.writeBytes(encodeFieldDef(seq++, params.getInput(i), "", false, charset));
      }
      writer.writeBytes(encodeEof(seq++, 0, 0, more));
    }
    if (params.getOutputCount() > 0) {
      for (int i = 0; i < params.getOutputCount(); i++) {
        writer.writeBytes(encodeFieldDef(seq++, params.getOutput(i), "", false, charset));
      }
      writer.writeBytes(encodeEof(seq++, 0, 0, more));
    }
    return writer.toByteArray();
  }

  private static int statusFlags(int status, boolean more) {
    int flags = status | SERVER_STATUS_AUTOCOMMIT;
    if (more) {
      flags |= SERVER_MORE_RESULTS_EXISTS;
    }
    return flags & 0xFFFF;
  }

  private static void writeLengthEncoded(PacketWriter writer, String value, Charset charset) throws IOException {
    byte[] bytes = (value == null ? "" : value).getBytes(charset);
    writer.writeVarLong(bytes.length);
    writer.writeBytes(bytes);
  }

  private static byte[] nullTerminated(String value, Charset charset) {
    byte[] bytes = value.getBytes(charset);
    byte[] result = new byte[bytes.length + 1];
    System.arraycopy(bytes, 0, result, 0, bytes.length);
    return result;
  }

  private static Charset charsetOrDefault(Charset charset) {
    return charset == null ? CharsetInfo.DEFAULT_CHARSET : charset;
  }
}
