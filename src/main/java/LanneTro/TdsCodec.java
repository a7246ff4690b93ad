package LanneTro;

import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the TDS packets and tokens of a TDS session: the packet header, the
 * pre-login and login records, SQL batch and transaction manager requests, and the ERROR, INFO,
 * ENVCHANGE, LOGINACK, RETURNSTATUS and DONE tokens.
 */
public class TdsCodec
{
	public static final byte PRELOGIN_VERSION = 0;
	public static final byte PRELOGIN_ENCRYPTION = 1;
	public static final byte PRELOGIN_INSTOPT = 2;
	public static final byte PRELOGIN_THREADID = 3;
	public static final byte PRELOGIN_MARS = 4;
	public static final byte PRELOGIN_TRACEID = 5;
	public static final byte PRELOGIN_FEDAUTHREQUIRED = 6;
	public static final byte PRELOGIN_NONCE = 7;
	public static final byte PRELOGIN_TERMINATOR = -1;

	/** The NULL value of a PLP (partially length-prefixed) type. */
	public static final byte[] PLP_NULL = {-1, -1, -1, -1, -1, -1, -1, -1};

	/** The NULL value of a type with a two-byte length. */
	public static final byte[] USHORT_LENGTH_NULL = {-1, -1};

	/** The NULL value of a text or image type, with a four-byte length. */
	public static final byte[] IMAGE_NULL = {-1, -1, -1, -1};

	/**
	 * The TDS version (as the session holds it, byte-reversed) from which row counts take 8 bytes
	 * and line numbers 4.
	 */
	private static final long TDS_72 = 33556850L;

	/** The TDS version from which a character type carries its collation. */
	private static final long TDS_71 = 113L;

	/**
	 * Reads one packet: the 8-byte header (type, status, length and spid high byte first, packet
	 * number, window) and the data after it. Null when the input holds less than the length the
	 * header gives.
	 */
	public static Packet2 parsePacket(final byte inData[])
		throws ProtocolException
	{
		ByteArrayReader rd = new ByteArrayReader(inData);
		try {
			int type = rd.readByte();
			int status = rd.readByte();
			int fSize = rd.readUInt16BE();
			int spid = rd.readUInt16BE();
			int count = rd.readByte();
			int window = rd.readByte();
			if (fSize > inData.length) {
				return null;
			}
			Packet2 packet = new Packet2();
			packet.header.type = type;
			packet.header.flags = status;
			packet.header.length = fSize;
			packet.header.channel = spid;
			packet.header.sequence = count;
			packet.header.requestId = window;
			packet.data = rd.readBytes(fSize - 8);
			return packet;
		} catch(Exception e1) {
			throw new ProtocolException(1, ServiceException.describe(e1));
		}
	}

	/**
	 * Builds a packet of the first inLen bytes of inData under an 8-byte header.
	 */
	public static byte[] buildPacket(short type, short status, short processId, short packetNumber, byte inData[], int inLen) {
		short id = (short) (packetNumber % 256);
		int outBytesSize = 8 + inLen;
		byte dtaLen[] = new byte[outBytesSize];
		dtaLen[0] = (byte)(255 & type);
		dtaLen[1] = (byte)(255 & status);
		dtaLen[2] = (byte)(255 & outBytesSize >>> 8);
		dtaLen[3] = (byte)(255 & outBytesSize);
		dtaLen[4] = (byte)(255 & processId >>> 8);
		dtaLen[5] = (byte)(255 & processId);
		dtaLen[6] = (byte)(255 & id);
		dtaLen[7] = 0;
		System.arraycopy(inData, 0, dtaLen, 8, inLen);
		return dtaLen;
	}

	/**
	 * Writes the pre-login response: the option table (version, encryption, instance, thread id,
	 * MARS) and their values.
	 */
	public static void writeColumnPrelude(BinaryWriter dw, int version, short subBuild, boolean encrypt)
		throws ProtocolException
	{
		try {
		// option table: five entries of five bytes each plus the terminator
		int offset1 = 5 * 5 + 1;
		dw.writeByte(0);
		dw.writeInt16BE(offset1);
		dw.writeInt16BE(6);
		offset1 += 6;
		dw.writeByte(1);
		dw.writeInt16BE(offset1);
		dw.writeInt16BE(1);
		offset1++;
		byte result[] = BinaryWriter.encodeString("", StandardCharsets.US_ASCII);
		int entryLength = result.length + 1;
		dw.writeByte(2);
		dw.writeInt16BE(offset1);
		dw.writeInt16BE(entryLength);
		offset1 += entryLength;
		dw.writeByte(3);
		dw.writeInt16BE(offset1);
		dw.writeInt16BE(0);
		dw.writeByte(4);
		dw.writeInt16BE(offset1);
		dw.writeInt16BE(1);
		dw.writeByte(-1);
		dw.writeInt32BE(version);
		dw.writeInt16BE(subBuild);
		dw.writeByte(0);
		dw.writeBytes(result);
		dw.writeByte(0);
		dw.writeByte(encrypt ? 1 : 0);
	} catch (Exception e) {
		throw new ProtocolException(0, ServiceException.describe(e));
	}
	}

	/**
	 * Writes an INFO token.
	 */
	public static void writeMessageToken(BinaryWriter dw, long wireVersion, int number, byte state, byte severity, String message, String serverName, String procName, int lineNumber)
		throws ProtocolException
	{
		writeMessage(dw, -85, wireVersion, number, state, severity, message, serverName, procName, lineNumber);
	}

	/**
	 * Writes an ERROR token.
	 */
	public static void writeErrorToken(BinaryWriter dw, long wireVersion, int errorNumber, byte errorState, byte errorClass, String errorMsg, String serverName,
		String procName, int lineNumber)
		throws ProtocolException
	{
		writeMessage(dw, -86, wireVersion, errorNumber, errorState, errorClass, errorMsg, serverName, procName, lineNumber);
	}

	private static void writeMessage(BinaryWriter dw, int token, long wireVersion, int number, byte state, byte severity, String message, String serverName,
		String procName, int lineNumber)
		throws ProtocolException
	{
		try {
		MessageBuffer buff = new MessageBuffer();
		buff.writeInt32LE(number);
		buff.writeByte(state);
		buff.writeByte(severity);
		TdsValueWriter.writeStringWithShortLength(buff, message);
		TdsValueWriter.writeStringWithByteLength(buff, serverName);
		TdsValueWriter.writeStringWithByteLength(buff, procName);
		if (wireVersion >= TDS_72)
			buff.writeInt32LE(lineNumber);
		else
			buff.writeInt16LE(lineNumber);
		byte send[] = buff.toByteArray();
		dw.writeByte(token);
		dw.writeInt16LE(send.length);
		dw.writeBytes(send);
	} catch (Exception e) {
		throw new ProtocolException(0, ServiceException.describe(e));
	}
	}

	/**
	 * Writes an ENVCHANGE token of string values: the new value, then the old one.
	 */
	public static void writeEnvChangeStrings(BinaryWriter dw, byte changeType, String oldVal, String newVal)
		throws ProtocolException
	{
		try {
		MessageBuffer buff = new MessageBuffer();
		buff.writeByte(changeType);
		TdsValueWriter.writeStringWithByteLength(buff, newVal);
		TdsValueWriter.writeStringWithByteLength(buff, oldVal);
		byte send[] = buff.toByteArray();
		dw.writeByte(-29);
		dw.writeInt16LE(send.length);
		dw.writeBytes(send);
	} catch (Exception e) {
		throw new ProtocolException(0, ServiceException.describe(e));
	}
	}

	/**
	 * Writes an ENVCHANGE token of binary values: the new value, then the old one.
	 */
	public static void writeEnvChangeBytes(BinaryWriter dw, byte changeType, byte oldVal[], byte newVal[])
		throws ProtocolException
	{
		try {
		MessageBuffer buff = new MessageBuffer();
		buff.writeByte(changeType);
		TdsValueWriter.writeByteArrayWithLength(buff, newVal);
		TdsValueWriter.writeByteArrayWithLength(buff, oldVal);
		byte send[] = buff.toByteArray();
		dw.writeByte(-29);
		dw.writeInt16LE(send.length);
		dw.writeBytes(send);
	} catch (Exception e) {
		throw new ProtocolException(0, ServiceException.describe(e));
	}
	}

	/**
	 * Writes the LOGINACK token: interface, TDS version, program name and version.
	 */
	public static void writeReturnValueToken(BinaryWriter dw, long wireVersion, byte interfaceType, String programName, int programVersion)
		throws ProtocolException
	{
		try {
		MessageBuffer buff = new MessageBuffer();
		buff.writeByte(interfaceType);
		buff.writeInt32LE((int)wireVersion);
		TdsValueWriter.writeStringWithByteLength(buff, programName);
		buff.writeInt32BE(programVersion);
		byte send[] = buff.toByteArray();
		dw.writeByte(-83);
		dw.writeInt16LE(send.length);
		dw.writeBytes(send);
	} catch (Exception e) {
		throw new ProtocolException(0, ServiceException.describe(e));
	}
	}

	/**
	 * Writes a DONE token; the row count is written only when status bit 0x10 (count) is set.
	 */
	public static void writeDoneToken(BinaryWriter dw, long wireVersion, short status, short curCmd, long rowCount)
		throws ProtocolException
	{
		writeDoneKind(dw, -3, wireVersion, status, curCmd, rowCount);
	}

	/**
	 * Writes a DONEINPROC token.
	 */
	public static void writeDoneInProc(BinaryWriter dw, long wireVersion, short status, short curCmd, long rowCount)
		throws ProtocolException
	{
		writeDoneKind(dw, -1, wireVersion, status, curCmd, rowCount);
	}

	/**
	 * Writes a DONEPROC token.
	 */
	public static void writeDoneProc(BinaryWriter dw, long wireVersion, short status, short curCmd, long rowCount)
		throws ProtocolException
	{
		writeDoneKind(dw, -2, wireVersion, status, curCmd, rowCount);
	}

	private static void writeDoneKind(BinaryWriter dw, int token, long wireVersion, short status, short curCmd, long rowCount)
		throws ProtocolException
	{
		try {
		dw.writeByte(token);
		dw.writeInt16LE(status);
		dw.writeInt16LE(curCmd);
		if ((status & 0x10) == 0)
			rowCount = 0L;
		if (wireVersion >= TDS_72)
			dw.writeInt64LE(rowCount);
		else
			dw.writeInt32LE((int)rowCount);
	} catch (Exception e) {
		throw new ProtocolException(0, ServiceException.describe(e));
	}
	}

	/** Writes a DONE token; the name the row writers call it by. */
	public static void writeDone(BinaryWriter dw, long wireVersion, short status, short curCmd, long rowCount)
		throws ProtocolException { writeDoneToken(dw, wireVersion, status, curCmd, rowCount); }

	/** Writes a DONEINPROC token; the name the statement executor calls it by. */
	public static void writeHeader(BinaryWriter dw, long wireVersion, short status, short curCmd, long rowCount)
		throws ProtocolException { writeDoneInProc(dw, wireVersion, status, curCmd, rowCount); }

	/** Writes a DONEPROC token; the name the statement executor calls it by. */
	public static void writeTrailer(BinaryWriter dw, long wireVersion, short status, short curCmd, long rowCount)
		throws ProtocolException { writeDoneProc(dw, wireVersion, status, curCmd, rowCount); }

	/** Writes an ENVCHANGE token of binary values; the name the transaction calls it by. */
	public static void writeHeader(BinaryWriter dw, byte changeType, byte oldVal[], byte newVal[])
		throws ProtocolException { writeEnvChangeBytes(dw, changeType, oldVal, newVal); }

	/** Writes a DONE token; the name the transaction calls it by. */
	public static void writeEntry(BinaryWriter dw, long wireVersion, short status, short curCmd, long rowCount)
		throws ProtocolException { writeDoneToken(dw, wireVersion, status, curCmd, rowCount); }

	/** Writes a RETURNSTATUS token; the name the statement executor calls it by. */
	public static void writeInt(BinaryWriter dw, int status)
		throws ProtocolException { writeReturnStatus(dw, status); }

	/**
	 * Writes a TABNAME token: the number of tables, then each table name.
	 */
	public static void writeTableName(BinaryWriter dw, long wireVersion, String tables[])
		throws ProtocolException
	{
		try {
		dw.writeByte(-92);
		MessageBuffer out = new MessageBuffer();
		out.writeByte(tables.length);
		for (String value : tables)
		{
			TdsValueWriter.writeStringWithShortLength(out, value);
		}
		byte data[] = out.toByteArray();
		dw.writeInt16LE(data.length);
		dw.writeBytes(data);
	} catch (Exception e) {
		throw new ProtocolException(0, ServiceException.describe(e));
	}
	}

	/** Writes a TABNAME token; the name the statement executor calls it by. */
	public static void writeNameList(BinaryWriter dw, long wireVersion, String tables[])
		throws ProtocolException { writeTableName(dw, wireVersion, tables); }

	/**
	 * Writes a COLINFO token: for each column its number, table number 1 and its status byte.
	 */
	public static void writeFlagBytes(BinaryWriter dw, byte ordinals[])
		throws ProtocolException
	{
		try {
		dw.writeByte(-91);
		MessageBuffer data = new MessageBuffer();
		for (int i = 0; i < ordinals.length; i++)
			writeColumnInfo(data, (byte)(i + 1), (byte)1, ordinals[i]);
		byte wh[] = data.toByteArray();
		dw.writeInt16LE(wh.length);
		dw.writeBytes(wh);
	} catch (Exception e) {
		throw new ProtocolException(0, ServiceException.describe(e));
	}
	}

	/**
	 * Writes one COLINFO entry: column number, table number and status.
	 */
	public static void writeColumnInfo(BinaryWriter dw, byte column, byte table, byte status)
		throws ProtocolException
	{
		try {
		dw.writeByte(column);
		dw.writeByte(table);
		dw.writeByte(status);
	} catch (Exception e) {
		throw new ProtocolException(0, ServiceException.describe(e));
	}
	}

	/**
	 * Writes a RETURNSTATUS token.
	 */
	public static void writeReturnStatus(BinaryWriter dw, int status)
		throws ProtocolException
	{
		try {
		dw.writeByte(121);
		dw.writeInt32LE(status);
	} catch (Exception e) {
		throw new ProtocolException(0, ServiceException.describe(e));
	}
	}

	/**
	 * Decodes a password of a LOGIN7 record: each byte is XORed with 0xA5 and its two halves
	 * swapped back, which gives the UTF-16LE text.
	 */
	public static String decodeObfuscatedString(byte bytes[])
		throws java.io.IOException
	{
		byte b[] = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			int a1 = (bytes[i] ^ 0xA5) & 0xff;
			b[i] = (byte) ((a1 & 15) << 4 | (a1 >>> 4));
		}
		return ByteArrayReader.decodeString(b, 0, b.length, StandardCharsets.UTF_16LE);
	}

	/**
	 * Reads the options of a pre-login packet: each entry of the option table (token, offset and
	 * length high byte first) points at its value.
	 */
	public static ConnectionState readMetaDataBlock(ByteArrayReader ds)
		throws ProtocolException
	{
	try {
	ConnectionState entry = new ConnectionState();
	for (;;)
	{
		byte packetType = (byte)ds.readByte();
		if (packetType == PRELOGIN_TERMINATOR)
			return entry;
		int ps = ds.readUInt16BE();
		int length = ds.readUInt16BE();
		ds.markPosition();
		try
		{
			ds.setPosition(ps);
			if (ds.hasMore())
			{
				if (packetType == PRELOGIN_VERSION)
				{
					entry.timestamp = ds.readInt32LE() & 0xFFFFFFFFL;
					entry.port = (short)ds.readUInt16BE();
				} else
				if (packetType == PRELOGIN_ENCRYPTION)
				{
					entry.kind = (byte)ds.readByte();
				} else
				if (packetType == PRELOGIN_INSTOPT)
				{
					entry.name = ds.readAscii(length - 1);
				} else
				if (packetType == PRELOGIN_THREADID)
				{
					entry.size = ds.readInt32LE();
				} else
				if (packetType == PRELOGIN_MARS)
				{
					entry.mode = (byte)ds.readByte();
				} else
				if (packetType == PRELOGIN_TRACEID)
				{
					ds.readBytesInto(entry.iv, 16);
					ds.readBytesInto(entry.mac, 20);
				} else
				if (packetType == PRELOGIN_FEDAUTHREQUIRED)
				{
					entry.flag = (byte)ds.readByte();
				} else
				if (packetType == PRELOGIN_NONCE)
				{
					ds.readBytesInto(entry.key, 32);
				} else
				{
					throw new ProtocolException(1, Messages4.format("The pre-login option {0} is not valid.", Byte.valueOf(packetType)));
				}
			}
		}
		finally {
			ds.resetPosition();
		}
	}
	} catch (Exception e) {
		throw new ProtocolException(1, ServiceException.describe(e));
	}
	}

	/**
	 * Reads a LOGIN7 record as far as the database name: the fixed part, then the offset and
	 * length (in characters) of each name, read where they point.
	 */
	public static LoginRecord readLoginRecord(ByteArrayReader ds)
		throws ProtocolException
	{
		try {
			LoginRecord entry = new LoginRecord();
			// total length
			ds.readInt32LE();
			entry.tdsVersion = ds.readInt32BE() & 0xFFFFFFFFL;
			entry.packetSize = ds.readInt32LE();
			// client version, process id, connection id
			ds.readInt32LE();
			ds.readInt32LE();
			ds.readInt32LE();
			// option flags 1, 2, type flags, option flags 3
			ds.readBytes(4);
			// client time zone, client LCID
			ds.readInt32LE();
			ds.readBytes(4);
			entry.hostName = TdsValueReader.readUnicodeAt(ds, ds.readUInt16LE(), ds.readUInt16LE());
			entry.userName = TdsValueReader.readUnicodeAt(ds, ds.readUInt16LE(), ds.readUInt16LE());
			// password, application name, server name, extension, interface, language
			for (int i = 0; i < 6; i++) {
				ds.readUInt16LE();
				ds.readUInt16LE();
			}
			entry.database = TdsValueReader.readUnicodeAt(ds, ds.readUInt16LE(), ds.readUInt16LE());
			return entry;
		} catch (Exception e) {
			throw new ProtocolException(1, ServiceException.describe(e));
		}
	}

	/**
	 * Reads the text of a SQL batch, after its ALL_HEADERS block from TDS 7.2 on.
	 */
	public static String readSqlBatchText(ByteArrayReader buf, long tdsVer)
		throws ProtocolException
	{
		try {
			if (tdsVer > TDS_72) {
				// the block begins with its own total length
				int totalLength = buf.readInt32LE();
				buf.setPosition(totalLength);
			}
			return buf.readRemainingUtf16();
		} catch (Exception e) {
			throw new ProtocolException(1, ServiceException.describe(e));
		}
	}

	/**
	 * Reads a transaction manager request: its ALL_HEADERS block, of which the transaction
	 * descriptor header (type 2) names the transaction, and the request type.
	 */
	public static TransactionManagerRequest readTransactionRequest(ByteArrayReader rd, long tdsVer)
		throws ProtocolException
	{
		try {
			TransactionManagerRequest inst = new TransactionManagerRequest();
			int totalLength = rd.readInt32LE();
			int end = totalLength;
			while (rd.getPosition() + 1 < end) {
				int start = rd.getPosition() + 1;
				int headerLength = rd.readInt32LE();
				int headerType = rd.readUInt16LE();
				if (headerType == 2) {
					inst.transactionDescriptor = rd.readInt64LE();
				}
				rd.setPosition(start + headerLength);
			}
			inst.requestType = (short)rd.readUInt16LE();
			return inst;
		} catch (Exception e) {
			throw new ProtocolException(1, ServiceException.describe(e));
		}
	}

	/**
	 * Reads an RPC request: its ALL_HEADERS block from TDS 7.2 on, the procedure (a name, or 0xFFFF
	 * and the id of a special procedure), the option flags and the parameters up to the end of the
	 * request or the next batched request.
	 */
	public static ColumnDescriptor2 readRpcRequest(ByteArrayReader ds, long tdsVer)
		throws ProtocolException
	{
		try {
			ColumnDescriptor2 entry = new ColumnDescriptor2();
			if (tdsVer > TDS_72) {
				int totalLength = ds.readInt32LE();
				ds.setPosition(totalLength);
			}
			ds.markPosition();
			byte ib[] = ds.readBytes(2);
			if (ib[0] == -1 && ib[1] == -1)
				entry.length = (short)ds.readUInt16LE();
			else
			{
				ds.resetPosition();
				entry.name = TdsValueReader.readUSVarChar(ds);
			}
			entry.flags = (short)ds.readUInt16LE();
			java.util.Vector<RestrictionValue> v = new java.util.Vector<RestrictionValue>();
			while (ds.hasMore() && isItemRecord(ds, tdsVer))
			{
				v.add(readRpcParam(ds, tdsVer));
			}
			entry.constraints = v.toArray(new RestrictionValue[v.size()]);
			return entry;
		} catch (Exception e) {
			throw new ProtocolException(1, ServiceException.describe(e));
		}
	}

	/**
	 * False when the next byte ends the parameters: the batch separator (0xFF from TDS 7.2 on,
	 * 0x80 before) or 0xFE.
	 */
	private static boolean isItemRecord(ByteArrayReader ds, long tdsVer)
		throws java.io.IOException
	{
		int eof = -128;
		if (tdsVer >= TDS_72)
			eof = -1;
		int pos = ds.getPosition() + 1;
		byte eTag = (byte)ds.readByte();
		ds.setPosition(pos);
		return !(eTag == eof || eTag == -2);
	}

	/**
	 * Reads one RPC parameter: its name, status flags, type and value.
	 */
	private static RestrictionValue readRpcParam(ByteArrayReader in, long tdsVer)
		throws Exception
	{
		RestrictionValue param = new RestrictionValue();
		param.name = TdsValueReader.readBVarChar(in);
		// status flags (by reference, default value)
		in.readByte();
		param.value = readTypedValue(in, tdsVer);
		return param;
	}

	/**
	 * Reads a TYPE_INFO and the value of that type.
	 */
	private static Object readTypedValue(ByteArrayReader in, long tdsVer)
		throws Exception
	{
		byte t = (byte)in.readByte();
		switch (t)
		{
		case 0x1F:
			return null;
		case 0x30:
			return TdsValueReader.readTinyInt(in, tdsVer);
		case 0x32:
			return TdsValueReader.readBit(in, tdsVer);
		case 0x34:
			return TdsValueReader.readSmallInt(in, tdsVer);
		case 0x38:
			return TdsValueReader.readInt(in, tdsVer);
		case 0x3A:
			return TdsValueReader.readSmallDateTimeValue(in, tdsVer);
		case 0x3B:
			return TdsValueReader.readFloat4(in, tdsVer);
		case 0x3C:
			return TdsValueReader.readMoney8(in, tdsVer);
		case 0x3D:
			return TdsValueReader.readDateTimeValue(in, tdsVer);
		case 0x3E:
			return TdsValueReader.readFloat8(in, tdsVer);
		case 0x7A:
			return TdsValueReader.readMoney4(in, tdsVer);
		case 0x7F:
			return TdsValueReader.readInt8(in, tdsVer);
		case 0x24:
			in.readByte();
			return TdsValueReader.readGuid(in);
		case 0x26:
			in.readByte();
			return TdsValueReader.readIntN(in, tdsVer);
		case 0x68:
			in.readByte();
			return TdsValueReader.readBitN(in);
		case 0x6D:
			in.readByte();
			return TdsValueReader.readFloatN(in, tdsVer);
		case 0x6E:
			in.readByte();
			return TdsValueReader.readMoneyN(in, tdsVer);
		case 0x6F:
			in.readByte();
			return TdsValueReader.readDateTimeN(in, tdsVer);
		case 0x6A:
		case 0x6C: {
			in.readByte();
			short precision = (short)in.readByte();
			short scale = (short)in.readByte();
			return TdsValueReader.readDecimal(in, tdsVer, precision, scale);
		}
		case 0x28:
			return TdsValueReader.readDate(in);
		case 0x29:
			return TdsValueReader.readTime(in, (short)in.readByte());
		case 0x2A:
			return TdsValueReader.readDateTime2(in, (short)in.readByte());
		case 0x2B:
			return TdsValueReader.readDateTimeOffset(in, (short)in.readByte());
		case (byte)0xA5:
		case (byte)0xAD: {
			int maxLength = in.readUInt16LE();
			if (maxLength == 0xFFFF)
				return TdsValueReader.readPlpBytes(in);
			return TdsValueReader.readBigBinary(in, tdsVer);
		}
		case (byte)0xA7:
		case (byte)0xAF: {
			int maxLength = in.readUInt16LE();
			Collation collation = readCollation(in);
			if (maxLength == 0xFFFF) {
				byte arr[] = TdsValueReader.readPlpBytes(in);
				return arr == null ? null : new String(arr, collation.getCharset());
			}
			return TdsValueReader.readBigVarChar(in, tdsVer, collation);
		}
		case (byte)0xE7:
		case (byte)0xEF: {
			int maxLength = in.readUInt16LE();
			readCollation(in);
			if (maxLength == 0xFFFF) {
				byte arr[] = TdsValueReader.readPlpBytes(in);
				return arr == null ? null : ByteArrayReader.decodeString(arr, 0, arr.length, StandardCharsets.UTF_16LE);
			}
			return TdsValueReader.readNChar(in);
		}
		default:
			throw new ProtocolException(0, ErrorCodes4.formatCode(t));
		}
	}

	/**
	 * Reads the five bytes of a collation, high byte first, as the collation of that id.
	 */
	private static Collation readCollation(ByteArrayReader in)
		throws java.io.IOException
	{
		long id = 0L;
		for (int i = 0; i < 5; i++)
			id = (id << 8) | (in.readByte() & 0xffL);
		return Collations.fromId(id);
	}

	/**
	 * Writes a value of the given TDS type as a row or return value carries it.
	 */
	public static void writeValue(MessageBuffer dest, long tdsVer, byte dataTypeId, Collation collation, int length, short precision, short scale, Object value)
		throws ProtocolException
	{
	try {
	// A text, ntext or image value in a row follows a 16-byte text pointer and an 8-byte timestamp.
	if (value != null && (dataTypeId == 99 || dataTypeId == 35 || dataTypeId == 34))
	{
		dest.writeByte(16);
		dest.writeBytes(new byte[16 + 8]);
	}
	switch (dataTypeId)
	{
	case -91:
		TdsValueWriter.writeBigVarBinary(dest, tdsVer, length, precision, scale, value);
		break;
	case -89:
		TdsValueWriter.writeBigVarChar(dest, tdsVer, collation, length, precision, scale, value);
		break;
	case -83:
		TdsValueWriter.writeBinaryFixed(dest, length, precision, scale, value);
		break;
	case -81:
		TdsValueWriter.writeCharFixed(dest, collation, length, precision, scale, value);
		break;
	case -25:
		TdsValueWriter.writeBigNVarChar(dest, tdsVer, length, precision, scale, value);
		break;
	case -17:
		TdsValueWriter.writeNCharFixed(dest, length, precision, scale, value);
		break;
	case -16:
		TdsValueWriter.writeUdt(dest, length, precision, scale, value);
		break;
	case -15:
		TdsValueWriter.writeXml(dest, length, precision, scale, value);
		break;
	case 31:
		TdsValueWriter.writeNullType(dest, value);
		break;
	case 34:
		TdsValueWriter.writeImage(dest, length, precision, scale, value);
		break;
	case 35:
		TdsValueWriter.writeText(dest, collation, length, precision, scale, value);
		break;
	case 36:
		TdsValueWriter.writeGuid(dest, value);
		break;
	case 37:
		TdsValueWriter.writeVarbinaryN(dest, length, precision, scale, value);
		break;
	case 38:
		TdsValueWriter.writeIntN(dest, length, precision, scale, value);
		break;
	case 39:
		TdsValueWriter.writeVarcharN(dest, length, precision, scale, value);
		break;
	case 40:
		TdsValueWriter.writeDate(dest, value);
		break;
	case 41:
		TdsValueWriter.writeTime(dest, length, scale, value);
		break;
	case 42:
		TdsValueWriter.writeDatetime2(dest, length, scale, value);
		break;
	case 43:
		TdsValueWriter.writeDatetimeOffsetN(dest, length, precision, scale, value);
		break;
	case 45:
		TdsValueWriter.writeBinaryN(dest, length, precision, scale, value);
		break;
	case 47:
		TdsValueWriter.writeCharN(dest, length, precision, scale, value);
		break;
	case 48:
		TdsValueWriter.writeInt1(dest, value);
		break;
	case 50:
		TdsValueWriter.writeBit(dest, value);
		break;
	case 52:
		TdsValueWriter.writeInt2(dest, value);
		break;
	case 55:
	case 63:
		TdsValueWriter.writeDecimalNull(dest, length, precision, scale, value);
		break;
	case 56:
		TdsValueWriter.writeInt4(dest, value);
		break;
	case 58:
		TdsValueWriter.writeDatetime4(dest, value);
		break;
	case 59:
		TdsValueWriter.writeFloat4(dest, value);
		break;
	case 60:
		TdsValueWriter.writeMoney(dest, value);
		break;
	case 61:
		TdsValueWriter.writeDatetime(dest, value);
		break;
	case 62:
		TdsValueWriter.writeFloat8(dest, value);
		break;
	case 98:
		TdsValueWriter.writeSsVariant(dest, length, precision, scale, value);
		break;
	case 99:
		TdsValueWriter.writeNText(dest, length, precision, scale, value);
		break;
	case 104:
		TdsValueWriter.writeBitN(dest, length, value);
		break;
	case 106:
	case 108:
		TdsValueWriter.writeDecimalN(dest, length, precision, scale, value);
		break;
	case 109:
		TdsValueWriter.writeFloatN(dest, length, precision, scale, value);
		break;
	case 110:
		TdsValueWriter.writeMoneyN(dest, length, precision, scale, value);
		break;
	case 111:
		TdsValueWriter.writeDatetimeN(dest, length, precision, scale, value);
		break;
	case 122:
		TdsValueWriter.writeMoney4(dest, value);
		break;
	case 127:
		TdsValueWriter.writeInt8(dest, value);
		break;
	default:
		break;
	}
	} catch (Exception e) {
		throw new ProtocolException(0, ServiceException.describe(e));
	}
	}

	/**
	 * Writes a RETURNVALUE token: ordinal, name, status, user type, flags, the type and the value.
	 */
	public static void writeReturnValue(MessageBuffer dw, long wireVersion, short paramIndex, String paramName, byte paramFlags, int userType, short flags, DataType type, Object inValue)
		throws ProtocolException
	{
		try {
		dw.writeByte(-84);
		dw.writeInt16LE(paramIndex);
		TdsValueWriter.writeStringWithByteLength(dw, paramName);
		dw.writeByte(paramFlags);
		if (wireVersion >= TDS_72)
			dw.writeInt32LE(userType);
		else
			dw.writeInt16LE(userType);
		dw.writeInt16BE(flags);
		writeTypeInfo(dw, wireVersion, type);
		writeValue(dw, wireVersion, type.typeCode, type.collation, (int)type.length, type.precision, type.scale, inValue);
	} catch (ProtocolException e) {
		throw e;
	} catch (Exception e) {
		throw new ProtocolException(0, ServiceException.describe(e));
	}
	}

	/** Writes a RETURNVALUE token; the name the statement executor calls it by. */
	public static void writeColumnInfo(MessageBuffer dw, long wireVersion, short paramIndex, String paramName, byte paramFlags, int userType, short flags, DataType type, Object inValue)
		throws ProtocolException { writeReturnValue(dw, wireVersion, paramIndex, paramName, paramFlags, userType, flags, type, inValue); }

	/**
	 * Writes the column entry of a COLMETADATA token: user type, flags, type, the table name
	 * parts of a text or image column, and the column name.
	 */
	public static void writeColumn(BinaryWriter dw, long wireVersion, String tables[], String name, int userType, byte typeCode, short length, byte scale, byte precision, short flags, Collation collation)
		throws ProtocolException
	{
		try {
		if (wireVersion >= TDS_72)
			dw.writeInt32LE(userType);
		else
			dw.writeInt16LE(userType);
		dw.writeInt16LE(flags);
		writeTypeDetails(dw, wireVersion, typeCode, length, precision, scale, collation);
		switch (typeCode)
		{
		case 34:
		case 35:
		case 99:
			MessageBuffer parts = new MessageBuffer();
			// before TDS 7.2 the table name is one name, its parts joined by dots
			if (wireVersion < TDS_72)
			{
				TdsValueWriter.writeStringWithShortLength(parts, tables == null ? "" : String.join(".", tables));
				dw.writeBytes(parts.toByteArray());
				break;
			}
			int i;
			if (tables == null)
				i = 0;
			else
				i = tables.length;
			dw.writeByte(i);
			for (int k = 0; k < i; k++)
				TdsValueWriter.writeStringWithShortLength(parts, tables[k]);
			dw.writeBytes(parts.toByteArray());
			break;
		}
		MessageBuffer out = new MessageBuffer();
		TdsValueWriter.writeStringWithByteLength(out, name);
		dw.writeBytes(out.toByteArray());
	} catch (ProtocolException e) {
		throw e;
	} catch (Exception e) {
		throw new ProtocolException(0, ServiceException.describe(e));
	}
	}

	/**
	 * Writes the TYPE_INFO of a type.
	 */
	public static void writeTypeInfo(BinaryWriter dw, long wireVersion, DataType type)
		throws ProtocolException
	{
		writeTypeDetails(dw, wireVersion, type.typeCode, (short)(int)type.length, (byte)type.precision, (byte)type.scale, type.collation);
	}

	/**
	 * Writes a TYPE_INFO: the type code, then the length, precision and scale and collation the
	 * type carries.
	 */
	public static void writeTypeDetails(BinaryWriter dw, long wireVersion, byte typeCode, short length, byte precision, byte scale, Collation collation)
		throws ProtocolException
	{
		try {
		switch (typeCode)
		{
		case -25:
		case -89:
		case -81:
		case -17:
			dw.writeByte(typeCode);
			dw.writeInt16LE(length);
			if (wireVersion >= TDS_71)
				dw.writeBytes(collation.getRawBytes());
			break;
		case -91:
		case -83:
			dw.writeByte(typeCode);
			dw.writeInt16LE(length);
			break;
		case 31:
		case 48:
		case 50:
		case 52:
		case 56:
		case 58:
		case 59:
		case 60:
		case 61:
		case 62:
		case 122:
		case 127:
		case 40:
			dw.writeByte(typeCode);
			break;
		case 35:
			dw.writeByte(typeCode);
			dw.writeInt32LE(Integer.MAX_VALUE);
			if (wireVersion >= TDS_71)
				dw.writeBytes(collation.getRawBytes());
			break;
		case 99:
			dw.writeByte(typeCode);
			dw.writeInt32LE(2147483646);
			if (wireVersion >= TDS_71)
				dw.writeBytes(collation.getRawBytes());
			break;
		case 98:
			dw.writeByte(typeCode);
			dw.writeInt32LE(8009);
			break;
		case 36:
		case 38:
		case 104:
		case 109:
		case 110:
		case 111:
			dw.writeByte(typeCode);
			dw.writeByte((byte) length);
			break;
		case 41:
		case 42:
			dw.writeByte(typeCode);
			dw.writeByte(scale);
			break;
		case 106:
		case 108:
			dw.writeByte(typeCode);
			dw.writeByte((byte) length);
			// precision at most 38, scale at most the precision
			if (precision > 38)
				precision = 38;
			if (scale > precision)
				scale = precision;
			dw.writeByte(precision);
			dw.writeByte(scale);
			break;
		default:
			throw new ProtocolException(0, ErrorCodes4.formatCode(typeCode));
		}
	} catch (ProtocolException e) {
		throw e;
	} catch (Exception e) {
		throw new ProtocolException(0, ServiceException.describe(e));
	}
	}
}
