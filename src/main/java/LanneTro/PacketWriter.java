package LanneTro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.SecureRandom;

/**
 * The packets of the MySQL client/server protocol the remoting server sends, and the reading of
 * the packets it receives. Every packet is a 3-byte little-endian payload length, a sequence id
 * and the payload.
 */
class PacketWriter
{
	/** The authentication method the server offers and checks. */
	public static final String AUTH_PLUGIN_NAME = "mysql_native_password";

	/** Status flag telling the client that another result follows. */
	private static final int SERVER_MORE_RESULTS_EXISTS = 0x0008;

	private static final SecureRandom random = new SecureRandom();

	/** The first 8 bytes of the scramble sent in the handshake. */
	public static byte[] seedPart1()
	{
		return seed(8);
	}

	/** The last 12 bytes of the scramble sent in the handshake. */
	public static byte[] seedPart2()
	{
		return seed(12);
	}

	/** Printable ASCII bytes, none of them 0, as the scramble must be. */
	private static byte[] seed(int length)
	{
		byte[] b = new byte[length];
		for (int i = 0; i < length; i++)
			b[i] = (byte) (33 + random.nextInt(94));
		return b;
	}

	/**
	 * Whether the text read where the handshake response may hold the database is the name of an
	 * authentication method (the client sent no database): such names end in _password.
	 */
	public static boolean isBlank(String s)
	{
		return s != null && s.toLowerCase().endsWith("_password");
	}

	/**
	 * The initial handshake (protocol 10): the server version (DriverConstants.version), the
	 * connection id, the two parts of the scramble, the capabilities (transactions when
	 * transactions is set, SSL when ssl is set), utf8 as character set, autocommit status and
	 * the authentication method.
	 */
	public static byte[] handshakePacket(byte sequenceId, int connectionId, byte[] part1, byte[] part2, boolean transactions, boolean ssl)
	{
		int capabilities = 0x0001 | 0x0002 | 0x0004 | 0x0008 | 0x0200 | 0x8000 | 0x80000;
		if (transactions)
			capabilities |= 0x2000;
		if (ssl)
			capabilities |= 0x0800;

		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(10);
		writeBytes(payload, DriverConstants.version.getBytes(MysqlCharset.ascii));
		payload.write(0);
		payload.write(connectionId);
		payload.write(connectionId >> 8);
		payload.write(connectionId >> 16);
		payload.write(connectionId >> 24);
		writeBytes(payload, part1);
		payload.write(0);
		writeInt16(payload, capabilities);
		payload.write(MysqlCharset.UTF8_ID);
		writeInt16(payload, 0x0002);
		writeInt16(payload, capabilities >> 16);
		payload.write(part1.length + part2.length + 1);
		for (int i = 0; i < 10; i++)
			payload.write(0);
		writeBytes(payload, part2);
		payload.write(0);
		writeBytes(payload, AUTH_PLUGIN_NAME.getBytes(MysqlCharset.ascii));
		payload.write(0);
		return packet(sequenceId, payload);
	}

	/**
	 * An OK packet: affected rows and last insert id as length-encoded integers, the status
	 * (with SERVER_MORE_RESULTS_EXISTS when another result follows), no warnings and the message.
	 */
	public static byte[] okPacket(byte sequenceId, int affectedRows, int insertId, int serverStatus, String message, boolean more, Charset charset)
	{
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(0x00);
		writeLengthEncodedInt(payload, affectedRows);
		writeLengthEncodedInt(payload, insertId);
		writeInt16(payload, more ? (serverStatus | SERVER_MORE_RESULTS_EXISTS) : serverStatus);
		writeInt16(payload, 0);
		if (message != null && message.length() > 0)
			writeBytes(payload, message.getBytes(charset == null ? MysqlCharset.utf8 : charset));
		return packet(sequenceId, payload);
	}

	/**
	 * An EOF packet: the warning count and the status (with SERVER_MORE_RESULTS_EXISTS when
	 * another result follows).
	 */
	public static byte[] eofPacket(byte sequenceId, int warningCount, int serverStatus, boolean more)
	{
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(0xfe);
		writeInt16(payload, warningCount);
		writeInt16(payload, more ? (serverStatus | SERVER_MORE_RESULTS_EXISTS) : serverStatus);
		return packet(sequenceId, payload);
	}

	/**
	 * An ERR packet: the error code, '#' and the five-character SQL state, and the message.
	 */
	public static byte[] errorPacket(byte sequenceId, SqlErrorCode error, Charset charset)
	{
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(0xff);
		writeInt16(payload, error.getCode());
		payload.write('#');
		String state = error.getSqlState() == null ? "HY000" : error.getSqlState();
		writeBytes(payload, (state + "     ").substring(0, 5).getBytes(MysqlCharset.ascii));
		String message = error.getMessage();
		if (message != null)
			writeBytes(payload, message.getBytes(charset == null ? MysqlCharset.utf8 : charset));
		return packet(sequenceId, payload);
	}

	/**
	 * The first packet of a result set: the number of columns as a length-encoded integer.
	 */
	public static byte[] columnCountPacket(byte sequenceId, int columnCount, Charset charset)
	{
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		writeLengthEncodedInt(payload, columnCount);
		return packet(sequenceId, payload);
	}

	/**
	 * A column definition (protocol 4.1): catalog "def", the database, the table and its original
	 * name, the column label and its original name, then the character set, length, type, flags
	 * and decimals of the column. With withDefault (the answer to COM_FIELD_LIST) a NULL default
	 * value follows.
	 */
	public static byte[] columnDefPacket(byte sequenceId, ChannelHandler column, String database, boolean withDefault, Charset charset)
	{
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		writeLengthEncodedString(payload, "def", charset);
		writeLengthEncodedString(payload, database, charset);
		writeLengthEncodedString(payload, column.getTable(), charset);
		writeLengthEncodedString(payload, column.getOrgTable(), charset);
		writeLengthEncodedString(payload, column.getLabel(), charset);
		writeLengthEncodedString(payload, column.getOrgName(), charset);
		payload.write(0x0c);
		writeInt16(payload, column.getCharsetId());
		int length = column.getHeight();
		payload.write(length);
		payload.write(length >> 8);
		payload.write(length >> 16);
		payload.write(length >> 24);
		payload.write(column.getDataType());
		writeInt16(payload, column.getFlags());
		payload.write(column.getDecimals());
		writeInt16(payload, 0);
		if (withDefault)
			payload.write(0xfb);
		return packet(sequenceId, payload);
	}

	/**
	 * A row of the text protocol: each value as a length-encoded string, NULL as 0xfb. The rows of
	 * a prepared statement's result (marked cached) go in the binary protocol instead. A row index
	 * of -1 reads the current row of a streaming result.
	 */
	public static byte[] rowPacket(byte sequenceId, ColumnarResultSet data, int rowIndex, Charset charset) throws DbException
	{
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		if (data.isCached())
			return packet(sequenceId, binaryRow(payload, data, rowIndex, charset));
		for (int i = 0; i < data.getColumnCount(); i++)
		{
			String value = data.getString(rowIndex, i);
			if (value == null)
				payload.write(0xfb);
			else
				writeLengthEncodedString(payload, value, charset);
		}
		return packet(sequenceId, payload);
	}

	/**
	 * A row of the binary protocol: 0x00, the NULL bitmap (its bits start at 2), then each value
	 * that is not NULL in the form of its column's type: integers and floating point numbers
	 * little-endian in their width, dates and times as their length and fields, the others as
	 * length-encoded strings.
	 */
	private static ByteArrayOutputStream binaryRow(ByteArrayOutputStream payload, ColumnarResultSet data, int rowIndex, Charset charset) throws DbException
	{
		int count = data.getColumnCount();
		String[] values = new String[count];
		byte[] nulls = new byte[(count + 9) / 8];
		for (int i = 0; i < count; i++)
		{
			values[i] = data.getString(rowIndex, i);
			if (values[i] == null)
				nulls[(i + 2) / 8] |= 1 << ((i + 2) % 8);
		}
		payload.write(0x00);
		writeBytes(payload, nulls);
		for (int i = 0; i < count; i++)
		{
			String value = values[i];
			if (value == null)
				continue;
			switch (data.getColumn(i).getDataType())
			{
				case 1:
					writeLittleEndian(payload, Long.parseLong(value.trim()), 1);
					break;
				case 2:
				case 13:
					writeLittleEndian(payload, Long.parseLong(value.trim()), 2);
					break;
				case 3:
				case 9:
					writeLittleEndian(payload, Long.parseLong(value.trim()), 4);
					break;
				case 8:
					writeLittleEndian(payload, new java.math.BigDecimal(value.trim()).longValue(), 8);
					break;
				case 4:
					writeLittleEndian(payload, Float.floatToIntBits(Float.parseFloat(value)), 4);
					break;
				case 5:
					writeLittleEndian(payload, Double.doubleToLongBits(Double.parseDouble(value)), 8);
					break;
				case 7:
				case 10:
				case 12:
				case 11:
					writeDateTime(payload, value, data.getColumn(i).getDataType() == 11);
					break;
				default:
					writeLengthEncodedString(payload, value, charset);
			}
		}
		return payload;
	}

	private static void writeLittleEndian(ByteArrayOutputStream out, long value, int width)
	{
		for (int i = 0; i < width; i++)
			out.write((int) (value >> (8 * i)));
	}

	/**
	 * A date, date and time, or time of the binary protocol from its text ("yyyy-MM-dd HH:mm:ss.ffffff",
	 * "HH:mm:ss"): the number of bytes that follow, then the fields; trailing zero fields are left out.
	 */
	private static void writeDateTime(ByteArrayOutputStream out, String value, boolean time)
	{
		String text = value.trim();
		boolean negative = time && text.startsWith("-");
		String[] f = (negative ? text.substring(1) : text).split("[-: .T]");
		int[] n = new int[7];
		for (int i = 0; i < f.length && i < 7; i++)
			n[i] = (time ? i == 3 : i == 6) ? Integer.parseInt((f[i] + "000000").substring(0, 6)) : Integer.parseInt(f[i]);
		ByteArrayOutputStream fields = new ByteArrayOutputStream();
		if (time)
		{
			// negative flag, days, hours, minutes, seconds, microseconds
			fields.write(negative ? 1 : 0);
			writeLittleEndian(fields, n[0] / 24, 4);
			fields.write(n[0] % 24);
			fields.write(n[1]);
			fields.write(n[2]);
			if (n[3] != 0)
				writeLittleEndian(fields, n[3], 4);
		}
		else
		{
			writeInt16(fields, n[0]);
			fields.write(n[1]);
			fields.write(n[2]);
			if (n[3] != 0 || n[4] != 0 || n[5] != 0 || n[6] != 0)
			{
				fields.write(n[3]);
				fields.write(n[4]);
				fields.write(n[5]);
				if (n[6] != 0)
					writeLittleEndian(fields, n[6], 4);
			}
		}
		out.write(fields.size());
		writeBytes(out, fields.toByteArray());
	}

	/**
	 * The answer to COM_FIELD_LIST: a column definition with its default for each column, then
	 * EOF; each packet takes the next sequence id.
	 */
	public static byte[] columnsPacket(byte sequenceId, IndexedList columns, boolean more, Charset charset) throws CodedException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte seq = sequenceId;
		for (int i = 0; i < columns.size(); i++)
			writeBytes(out, columnDefPacket(seq++, columns.get(i), "", true, charset));
		writeBytes(out, eofPacket(seq, 0, 0, more));
		return out.toByteArray();
	}

	/**
	 * The answer to COM_STMT_PREPARE: the statement id and the numbers of result columns and of
	 * parameters, then the parameter definitions and EOF, then the column definitions and EOF;
	 * each packet takes the next sequence id. The descriptor holds the column definitions as its
	 * rows and the parameters as its columns.
	 */
	public static byte[] preparedOkPacket(byte sequenceId, TupleDescriptor statement, boolean more, Charset charset) throws DataException
	{
		int columnCount = statement.getRowCount();
		int paramCount = statement.getColumnCount();

		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(0x00);
		int id = statement.getKind();
		payload.write(id);
		payload.write(id >> 8);
		payload.write(id >> 16);
		payload.write(id >> 24);
		writeInt16(payload, columnCount);
		writeInt16(payload, paramCount);
		payload.write(0x00);
		writeInt16(payload, 0);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte seq = sequenceId;
		writeBytes(out, packet(seq++, payload));
		if (paramCount > 0)
		{
			for (int i = 0; i < paramCount; i++)
				writeBytes(out, columnDefPacket(seq++, statement.getColumn(i), "", false, charset));
			writeBytes(out, eofPacket(seq++, 0, 0, more));
		}
		if (columnCount > 0)
		{
			for (int i = 0; i < columnCount; i++)
				writeBytes(out, columnDefPacket(seq++, statement.getRow(i), "", false, charset));
			writeBytes(out, eofPacket(seq++, 0, 0, more));
		}
		return out.toByteArray();
	}

	/**
	 * Reads the header of the packet at the start of the buffer: info[0] receives the payload
	 * length and info[1] the sequence id.
	 *
	 * @throws FunctionException if the buffer holds no whole header or the payload is larger than
	 *             maxAllowedPacket (when that is positive).
	 */
	public static void readPacketHeader(byte[] buffer, int[] info, long maxAllowedPacket) throws FunctionException
	{
		if (buffer == null || buffer.length < 4)
			throw new FunctionException("Protocol", Messages.format("The packet header is incomplete."));
		info[0] = (buffer[0] & 0xff) | ((buffer[1] & 0xff) << 8) | ((buffer[2] & 0xff) << 16);
		info[1] = buffer[3] & 0xff;
		if (maxAllowedPacket > 0 && info[0] > maxAllowedPacket)
			throw new FunctionException("Protocol", Messages.format("Got a packet bigger than 'max_allowed_packet' bytes."));
	}

	/**
	 * A length-encoded integer: one byte below 0xfb, else 0xfc, 0xfd or 0xfe followed by 2, 3 or 8
	 * bytes little-endian.
	 */
	public static long readLengthEncodedInt(AbstractOutputStream buffer) throws IOException
	{
		int first = buffer.readByte();
		switch (first)
		{
			case 0xfc:
				return buffer.readInt16();
			case 0xfd:
				return buffer.readInt24();
			case 0xfe:
			{
				long low = buffer.readInt32() & 0xFFFFFFFFL;
				long high = buffer.readInt32() & 0xFFFFFFFFL;
				return (high << 32) | low;
			}
			default:
				return first;
		}
	}

	/**
	 * A string of the handshake response (user, database, authentication method): its bytes up to
	 * a 0 byte or the end of the packet, decoded in the client's character set (every character
	 * set the server knows ends its strings with one 0 byte, multi-byte ones included).
	 */
	public static String readLengthEncodedString(AbstractOutputStream buffer, Charset charset, boolean multibyte) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;
		while (buffer.hasRemaining() && (b = buffer.readByte()) != 0)
			bytes.write(b);
		return charset == null ? new String(bytes.toByteArray(), MysqlCharset.latin1Charset) : new String(bytes.toByteArray(), charset);
	}

	private static void writeLengthEncodedInt(ByteArrayOutputStream out, long value)
	{
		if (value < 0xfb)
		{
			out.write((int) value);
		}
		else if (value < 0x10000)
		{
			out.write(0xfc);
			writeInt16(out, (int) value);
		}
		else if (value < 0x1000000)
		{
			out.write(0xfd);
			out.write((int) value);
			out.write((int) (value >> 8));
			out.write((int) (value >> 16));
		}
		else
		{
			out.write(0xfe);
			for (int i = 0; i < 8; i++)
				out.write((int) (value >> (8 * i)));
		}
	}

	private static void writeLengthEncodedString(ByteArrayOutputStream out, String value, Charset charset)
	{
		byte[] b = value == null ? new byte[0] : value.getBytes(charset == null ? MysqlCharset.utf8 : charset);
		writeLengthEncodedInt(out, b.length);
		writeBytes(out, b);
	}

	private static void writeInt16(ByteArrayOutputStream out, int value)
	{
		out.write(value);
		out.write(value >> 8);
	}

	private static void writeBytes(ByteArrayOutputStream out, byte[] b)
	{
		out.write(b, 0, b.length);
	}

	/** The payload with its header. */
	private static byte[] packet(byte sequenceId, ByteArrayOutputStream payload)
	{
		int length = payload.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream(length + 4);
		out.write(length);
		out.write(length >> 8);
		out.write(length >> 16);
		out.write(sequenceId);
		writeBytes(out, payload.toByteArray());
		return out.toByteArray();
	}
}
