/*
 * Encodes values into byte buffers for TDS-style messages. A few helpers pass raw ints, shorts,
 * bytes and UTF-16LE strings to a DataWriter, and others add a one- or two-byte length prefix in a
 * ByteBuilder. One method per column type converts an Object through ValueConverter2 and appends
 * its wire form. Fixed-width types reject null, while nullable types write a zero length or a null
 * marker. Every typed writer catches any exception, including the CodecException it throws itself,
 * and rethrows a new CodecException with the message formatted from the caught one, so callers see
 * a single exception type.
 */
package GardeZa;

import java.io.IOException;
import java.util.Date;

/**
 * Write utilities
 */
public class ExtensionUtils {
    public static void writeBytes(DataWriter writer, byte[] bytes) throws IOException {
        writer.write(bytes);
    }

    public static void writeInt(DataWriter writer, int value) throws IOException {
        writer.writeInt(value);
    }

    public static void writeShort(DataWriter writer, int value) throws IOException {
        writer.writeShort(value);
    }

    public static void writeLong(DataWriter writer, long value) throws IOException {
        // Only the low 32 bits of value are written, so 0x1_0000_0005L goes out as 5.
        writer.writeInt((int) (value & 0xFFFFFFFFL));
    }

    public static void writeLongAsInt(DataWriter writer, long value) throws IOException {
        // Same result as writeLong: the low 32 bits reach the writer.
        writer.writeInt((int) (value & 0xFFFFFFFFL));
    }

    public static void writeByte(DataWriter writer, byte value) throws IOException {
        writer.writeByte(value);
    }

    /**
     * Writes two bytes per BMP char with no length prefix in front, so the caller must frame the
     * text some other way.
     */
    public static void writeString(DataWriter writer, String str) throws IOException {
        writer.write(ByteBuilder.encodeString(str, TdsCharsets.UTF16LE));
    }

    // one-byte length prefix followed by the bytes
    public static void writeVarBytes(ByteBuilder buffer, byte[] bytes) throws IOException {
        // A null array writes a single 0, which is the same output as an empty array, so the two
        // look alike once written.
        if (bytes != null) {
            buffer.appendByte(bytes.length);
            buffer.appendBytes(bytes);
        } else {
            buffer.appendByte(0);
        }
    }

    // length is byte
    public static void writeVarString(ByteBuilder buffer, String str) throws IOException {
        if (str != null) {
            // The prefix counts chars; parse writes two bytes for each. A null string writes 0,
            // the same as an empty string.
            buffer.appendByte(str.length());
            buffer.parse(str);
        } else {
            buffer.appendByte(0);
        }
    }

    // length is unsigned short
    public static void writeVarStringShort(ByteBuilder buffer, String str) throws IOException {
        if (str != null) {
            // The prefix is a short here, and a null string writes a zero short, the same as a
            // zero-length string.
            buffer.appendShort(str.length());
            buffer.parse(str);
        } else {
            buffer.appendShort(0);
        }
    }

    // MS TDS
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static void writeNullType(ByteBuilder buffer, Object value) throws CodecException {
        // Always fails. The inner CodecException with code 1 is caught right below and rethrown
        // with code 20, so code 1 never reaches the caller.
        try {
            throw new CodecException(1, ErrorMessages.notSupported("TYPE_NULLTYPE"));
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    /**
     * The null check throws inside the try, so even that error leaves as a fresh code-20
     * CodecException wrapping the formatted message. The value goes out as one byte with no length
     * prefix.
     */
    public static void writeInt1Value(ByteBuilder buffer, Object value) throws CodecException {
        try {
            if (value == null) {
                throw new CodecException(20, ErrorMessages.nullNotAllowed("INT1"));
            } else {
                // Unlike the one-byte case of writeIntNValue, no 0xFF mask is applied before
                // appendByte.
                buffer.appendByte(ValueConverter2.toInt(value));
            }
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    public static void writeBitValue(ByteBuilder buffer, Object value) throws CodecException {
        try {
            if (value == null) {
                throw new CodecException(20, ErrorMessages.nullNotAllowed("BIT"));
            } else {
                // Exactly one byte is written, 1 for true and 0 for false, with no length prefix.
                buffer.appendByte(ValueConverter2.toBoolean(value) ? 1 : 0);
            }
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    public static void writeInt2Value(ByteBuilder buffer, Object value) throws CodecException {
        try {
            if (value == null) {
                throw new CodecException(20, ErrorMessages.nullNotAllowed("INT2"));
            } else {
                // The int from toInt goes to appendShort without the 0xFFFF mask that
                // writeIntNValue applies.
                buffer.appendShort(ValueConverter2.toInt(value));
            }
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    public static void writeInt4Value(ByteBuilder buffer, Object value) throws CodecException {
        try {
            if (value == null) {
                throw new CodecException(20, ErrorMessages.nullNotAllowed("INT4"));
            } else {
                // Four bytes follow with no prefix, because INT4 has a fixed width.
                buffer.appendInt(ValueConverter2.toInt(value));
            }
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    public static void writeDateTime4Value(ByteBuilder buffer, Object value) throws CodecException {
        try {
            if (value == null) {
                throw new CodecException(20, ErrorMessages.nullNotAllowed("DATETIM4"));
            } else {
                Date date = ValueConverter2.toDate(value);
                // A zero date writes four 0 bytes, so the output width is always 4.
                if (ValueConverter2.isZeroSmallDateTime(date)) {
                    // write 0 date as 0 time
                    buffer.appendBytes(new byte[4]);
                } else {
                    buffer.appendBytes(ValueConverter2.toSmallDateTimeBytes(date));
                }
            }
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    public static void writeFloat4Value(ByteBuilder buffer, Object value) throws CodecException {
        try {
            if (value == null) {
                throw new CodecException(20, ErrorMessages.nullNotAllowed("FLT4"));
            } else {
                // The double is narrowed to a float. For example, 0.1 loses precision, and a
                // magnitude above Float.MAX_VALUE becomes infinity under Java's cast rules.
                buffer.encodeFloat((float) ValueConverter2.toDouble(value));
            }
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    /**
     * Always throws: null raises nullNotAllowed, and any other value raises notSupported. Both are
     * rewrapped with code 20.
     */
    public static void writeMoneyValue(ByteBuilder buffer, Object value) throws CodecException {
        try {
            if (value == null) {
                throw new CodecException(20, ErrorMessages.nullNotAllowed("MONEY"));
            } else {
                throw new CodecException(20, ErrorMessages.notSupported("MONEY"));
            }
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    public static void writeDateTimeValue(ByteBuilder buffer, Object value) throws CodecException {
        try {
            if (value == null) {
                throw new CodecException(20, ErrorMessages.nullNotAllowed("DATETIME"));
            } else {
                Date date = ValueConverter2.toDate(value);
                // A zero date writes eight 0 bytes in place of the converted date-time bytes.
                if (ValueConverter2.isZeroDateTime(date)) {
                    // write 0 date as 0 time and 0 days
                    buffer.appendBytes(new byte[8]);
                } else {
                    buffer.appendBytes(ValueConverter2.toDateTimeBytes(date));
                }
            }
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    public static void writeFloat8Value(ByteBuilder buffer, Object value) throws CodecException {
        try {
            if (value == null) {
                throw new CodecException(20, ErrorMessages.nullNotAllowed("FLT8"));
            } else {
                // Writes the full 8-byte double with no prefix.
                buffer.encodeDouble(ValueConverter2.toDouble(value));
            }
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    /**
     * Like writeMoneyValue, this never writes anything. Every path ends in a code-20
     * CodecException.
     */
    public static void writeMoney4Value(ByteBuilder buffer, Object value) throws CodecException {
        try {
            if (value == null) {
                throw new CodecException(20, ErrorMessages.nullNotAllowed("MONEY4"));
            } else {
                throw new CodecException(20, ErrorMessages.notSupported("MONEY4"));
            }
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    public static void writeInt8Value(ByteBuilder buffer, Object value) throws CodecException {
        try {
            if (value == null) {
                throw new CodecException(20, ErrorMessages.nullNotAllowed("INT8"));
            } else {
                // toLong supplies all 64 bits, so no truncation happens here, unlike
                // ExtensionUtils.writeLong.
                buffer.appendLong(ValueConverter2.toLong(value));
            }
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    /**
     * A null value writes a single 0 length byte. Otherwise the prefix is 16, and the converted
     * array must be exactly 16 bytes long; any other length raises invalidValue, which is
     * rewrapped with code 20.
     */
    public static void writeGuidValue(ByteBuilder buffer, Object value) throws CodecException {
        try {
            if (value == null) {
                buffer.appendByte(0);
            } else {
                byte[] bytes = ValueConverter2.toGuidBytes(value);
                buffer.appendByte(16);
                if (bytes.length == 16) {
                    buffer.appendBytes(bytes);
                } else {
                    throw new CodecException(20, ErrorMessages.invalidValue(value, "GUID"));
                }
            }
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    /**
     * The caller's length becomes the prefix, and one data byte, 1 or 0, follows it. precision and
     * scale are not read.
     */
    public static void writeBitNValue(ByteBuilder buffer, int length, Object value) throws CodecException {
        try {
            if (value == null) {
                buffer.appendByte(0);
            } else {
                boolean bit = ValueConverter2.toBoolean(value);
                buffer.appendByte(length);
                buffer.appendByte(bit ? 1 : 0);
            }
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    /**
     * length picks the width: a prefix equal to length, then 1, 2, 4 or 8 value bytes. Any other
     * length throws notSupported("int(n)") with code 16, which the catch turns into code 20.
     * precision and scale are not read.
     */
    public static void writeIntNValue(ByteBuilder buffer, int length, short precision, short scale, Object value) throws CodecException {
        try {
            if (value == null) {
                buffer.appendByte(0);
            } else {
                buffer.appendByte(length);
                switch (length) {
                    case 1: {
                        // The mask keeps the low byte, so -1 becomes 0xFF and 300 becomes 44.
                        buffer.appendByte(ValueConverter2.toInt(value) & 0xFF);
                        break;
                    }
                    case 2: {
                        // The mask keeps the low 16 bits, so -1 becomes 0xFFFF and 70000 becomes
                        // 4464.
                        buffer.appendShort(ValueConverter2.toInt(value) & 0xFFFF);
                        break;
                    }
                    case 4: {
                        buffer.appendInt(ValueConverter2.toInt(value));
                        break;
                    }
                    case 8: {
                        buffer.appendLong(ValueConverter2.toLong(value));
                        break;
                    }
                    default: {
                        throw new CodecException(16, ErrorMessages.notSupported("int(" + length + ")"));
                    }
                }
            }
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    /**
     * Only null can be encoded, as a 0 length byte. Any value, whatever its precision or scale,
     * raises notSupported.
     */
    public static void writeDecimalNValue(ByteBuilder buffer, int length, short precision, short scale, Object value) throws CodecException {
        try {
            if (value != null) {
                throw new CodecException(20, ErrorMessages.notSupported("DECIMALTYPE and NUMERICTYPE"));
            } else {
                buffer.appendByte(0);
            }
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    /**
     * Null and a zero date both write one 0 length byte. Otherwise the caller's length is the
     * prefix, followed by the time bytes at the given scale and then the date bytes.
     */
    public static void writeDateTime2(ByteBuilder buffer, int length, short scale, Object value) throws CodecException {
        try {
            if (value == null) {
                buffer.appendByte(0);
            } else {
                Date date = ValueConverter2.toDate(value);
                if (ValueConverter2.isZeroDate(date)) {
                    // write 0 date as 0 time and 0 days
                    buffer.appendByte(0);
                } else {
                    byte[] datePart = ValueConverter2.toDateBytes(date);
                    byte[] timePart = ValueConverter2.toTimeBytes(date, scale);
                    buffer.appendByte(length);
                    buffer.appendBytes(timePart);  // time part precedes date part
                    buffer.appendBytes(datePart);
                }
            }
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    public static void writeDecimalValue(ByteBuilder buffer, int length, short precision, short scale, Object value) throws CodecException {
        try {
            if (value == null) {
                // write length prefix 0
                buffer.appendByte(0);
            } else {
                // value scaled by 10^scale, written as sign byte followed by 4 or 8 byte magnitude
                double doubleValue = ValueConverter2.toDouble(value);
                // The sign is split off so that only a magnitude is scaled and rounded. The sign
                // byte below carries it instead.
                boolean isNegative = doubleValue < 0;
                if (isNegative) {
                    doubleValue *= -1;
                }
                // For -12.34 at scale 2, the sign is flipped to 12.34, and 100 × 12.34 rounds to
                // 1234. A product beyond the long range clamps to Long.MAX_VALUE under Math.round.
                long longValue = Math.round(Math.pow(10, scale) * doubleValue);
                // 1234 lies in 1..999999999, so it takes 4 bytes and prefix 5. Zero and anything
                // from 1000000000 up take 8 bytes and prefix 9.
                int bytes = (1 <= longValue) && (longValue <= 999999999) ? 4 : 8;
                // write sign and number bytes
                buffer.appendByte(bytes + 1);
                // 0x00 marks a negative value and 0x01 a non-negative one, so zero is sent with
                // 0x01.
                buffer.appendByte(isNegative ? 0x00 : 0x01);
                if (bytes == 4) {
                    buffer.appendInt((int) longValue);
                } else {
                    buffer.appendLong(longValue);
                }
            }
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    /**
     * precision and scale are ignored, and null writes a 0 length byte.
     */
    public static void writeFloatNValue(ByteBuilder buffer, int length, short precision, short scale, Object value) throws CodecException {
        try {
            if (value == null) {
                buffer.appendByte(0);
            } else {
                double doubleValue = ValueConverter2.toDouble(value);
                // Only length 4 writes a float. Every other length, not just 8, writes prefix 8
                // and a full double.
                if (length == 4) {
                    buffer.appendByte(4); // length prefix 4
                    buffer.encodeFloat((float) doubleValue);
                } else {
                    buffer.appendByte(8); // length prefix 8
                    buffer.encodeDouble(doubleValue);
                }
            }
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    /**
     * Null writes a 0 length byte. Any value raises notSupported, rewrapped with code 20.
     */
    public static void writeMoneyNValue(ByteBuilder buffer, int length, short precision, short scale, Object value) throws CodecException {
        try {
            if (value == null) {
                buffer.appendByte(0);
            } else {
                throw new CodecException(20, ErrorMessages.notSupported("MONEYNTYPE"));
            }
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    /**
     * length 4 selects the small date-time form, and any other length the full form. In either
     * form a zero date writes just one 0 byte and returns before the prefix.
     */
    public static void writeDateTimeNValue(ByteBuilder buffer, int length, short precision, short scale, Object value) throws CodecException {
        try {
            if (value == null) {
                buffer.appendByte(0);
            } else {
                Date date = ValueConverter2.toDate(value);
                byte[] dateTimePart;
                if (length == 4) {
                    if (ValueConverter2.isZeroSmallDateTime(date)) {
                        // write 0 date as 0 time
                        buffer.appendByte(0);
                        return;
                    } else {
                        dateTimePart = ValueConverter2.toSmallDateTimeBytes(date);
                    }
                } else {
                    // check for 0
                    if (ValueConverter2.isZeroDateTime(date)) {
                        // write 0 date as 0 time and 0 days
                        buffer.appendByte(0);
                        return;
                    } else {
                        dateTimePart = ValueConverter2.toDateTimeBytes(date);
                    }
                }
                // The prefix is the caller's length, and writeSlice copies the first length bytes
                // of the converted array.
                buffer.appendByte(length);
                buffer.writeSlice(dateTimePart, 0, length);
            }
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    /**
     * Null and a zero date both end up as a single 0 length byte.
     */
    public static void writeDateValue(ByteBuilder buffer, Object value) throws CodecException {
        try {
            if (value == null) {
                // write length prefix 0
                buffer.appendByte(0);
            } else {
                Date date = ValueConverter2.toDate(value);
                if (ValueConverter2.isZeroDate(date)) {
                    // write 0 date as 0 time and 0 days
                    buffer.appendByte(0);
                } else {
                    byte[] datePart = ValueConverter2.toDateBytes(date);
                    buffer.appendByte(3); // length prefix 3
                    // Only the first 3 bytes of the converted date are sent, which matches the
                    // prefix of 3.
                    buffer.writeSlice(datePart, 0, 3);
                }
            }
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    /**
     * There is no zero-date case here, unlike writeDateTime2. The prefix is the caller's length,
     * and every time byte at the given scale follows it.
     */
    public static void writeTime(ByteBuilder buffer, int length, short scale, Object value) throws CodecException {
        try {
            if (value == null) {
                buffer.appendByte(0);
            } else {
                byte[] timeBytes = ValueConverter2.toTimeBytes(ValueConverter2.toDate(value), scale);
                buffer.appendByte(length);
                buffer.appendBytes(timeBytes);
            }
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    /**
     * Null writes a 0 length byte. Any value raises notSupported, rewrapped with code 20.
     */
    public static void writeDateTimeOffsetN(ByteBuilder buffer, int length, short precision, short scale, Object value) throws CodecException {
        try {
            if (value == null) {
                buffer.appendByte(0);
            } else {
                throw new CodecException(20, ErrorMessages.notSupported("DATETIMEOFFSETNTYPE"));
            }
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    /**
     * Only null is encoded, as one 0 byte. Any value raises notSupported, and the length,
     * precision and scale are not read.
     */
    public static void writeCharN(ByteBuilder buffer, int length, short precision, short scale, Object value) throws CodecException {
        try {
            if (value == null) {
                buffer.appendByte(0);
            } else {
                throw new CodecException(20, ErrorMessages.notSupported("CHARTYPE"));
            }
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    /**
     * As with writeCharN, only null gets bytes, a single 0. Everything else fails with code 20.
     */
    public static void writeVarcharN(ByteBuilder buffer, int length, short precision, short scale, Object value) throws CodecException {
        try {
            if (value == null) {
                buffer.appendByte(0);
            } else {
                throw new CodecException(20, ErrorMessages.notSupported("VARCHARTYPE"));
            }
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    /**
     * Null writes a 0 length byte. A value raises notSupported before anything is written.
     */
    public static void writeBinaryFixed(ByteBuilder buffer, int length, short precision, short scale, Object value) throws CodecException {
        try {
            if (value == null) {
                buffer.appendByte(0);
            } else {
                throw new CodecException(20, ErrorMessages.notSupported("BINARYTYPE"));
            }
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    /**
     * Only null is written, as a 0 length byte. A value fails with notSupported, rewrapped with
     * code 20.
     */
    public static void writeVarbinaryN(ByteBuilder buffer, int length, short precision, short scale, Object value) throws CodecException {
        try {
            if (value == null) {
                buffer.appendByte(0);
            } else {
                throw new CodecException(20, ErrorMessages.notSupported("VARBINARYTYPE"));
            }
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    public static void writeBigVarBinary(ByteBuilder buffer, long maxTokenLength, int length, short precision, short scale, Object value) throws CodecException {
        try {
            // The chunked form applies only when maxTokenLength is at least 33556850 and length is
            // exactly 65535. Otherwise a 2-byte length prefix is used. Null writes the 8-byte or
            // 2-byte null marker to match the chosen form.
            boolean isPLP = (maxTokenLength >= 33556850L && length == 65535);
            if (value == null) {
                if (isPLP) {
                    buffer.appendBytes(TdsProtocol.NULL_MARKER_8);  // null
                } else {
                    buffer.appendBytes(TdsProtocol.NULL_MARKER_2);  // null
                }
            } else {
                byte[] bytes = ValueConverter2.toBytes(value);
                if (isPLP) {
                    // The chunked form is an 8-byte total length, one 4-byte chunk length and the
                    // data (none when empty), and then a zero terminator that ends the chunks.
                    buffer.appendLong(bytes.length);  // full length
                    if (bytes.length > 0) {
                        buffer.appendInt(bytes.length);  //length of 1st chunk
                        buffer.appendBytes(bytes);
                    }
                    buffer.appendTerminator(0);  // length of 2nd chunk = 0(end)
                } else if (bytes.length > length) {
                    buffer.appendShort(length);
                    buffer.writeSlice(bytes, 0, length);
                } else {
                    buffer.appendShort(bytes.length);
                    buffer.appendBytes(bytes);
                }
            }
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    public static void writeBigVarChar(ByteBuilder buffer, long maxTokenLength, Asn1Encodable dbEncoding, int length, short precision, short scale, Object value) throws CodecException {
        try {
            // Same framing as writeBigVarBinary, but text is encoded first, with dbEncoding when
            // it is given and ASCII otherwise.
            boolean isPLP = (maxTokenLength >= 33556850L && length == 65535);
            if (value == null) {
                if (isPLP) {
                    buffer.appendBytes(TdsProtocol.NULL_MARKER_8);  // null
                } else {
                    buffer.appendBytes(TdsProtocol.NULL_MARKER_2);  // null
                }
            } else {
                String str = ValueConverter2.toStringValue(value);
                byte[] bytes;
                if (dbEncoding != null) {
                    bytes = dbEncoding.encode(str);
                } else {
                    bytes = ByteBuilder.encodeString(str, TdsCharsets.ASCII);
                }
                // The prefix and the truncation below count encoded bytes, not chars.
                if (isPLP) {
                    buffer.appendLong(bytes.length);  // full length
                    if (bytes.length > 0) {
                        buffer.appendInt(bytes.length);  //length of 1st chunk
                        buffer.appendBytes(bytes);
                    }
                    buffer.appendTerminator(0);  // length of 2nd chunk = 0(end)
                } else if (bytes.length > length) {
                    buffer.appendShort(length);
                    buffer.writeSlice(bytes, 0, length);
                } else {
                    buffer.appendShort(bytes.length);
                    buffer.appendBytes(bytes);
                }
            }
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    /**
     * Null writes the 2-byte null marker.
     */
    public static void writeBigBinaryFixed(ByteBuilder buffer, int length, short precision, short scale, Object value) throws CodecException {
        try {
            if (value == null) {
                buffer.appendBytes(TdsProtocol.NULL_MARKER_2);  // null
            } else {
                byte[] bytes = ValueConverter2.toBytes(value);
                // zero-padded or truncated to the fixed length
                byte[] fixed = new byte[length];
                for (int i = 0; i < bytes.length && i < fixed.length; i++) {
                    fixed[i] = bytes[i];
                }
                buffer.appendShort(length);
                buffer.appendBytes(fixed);
            }
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    /**
     * Null writes the 2-byte null marker. Otherwise the text is encoded with dbEncoding, or ASCII
     * when dbEncoding is null, and then fitted to length.
     */
    public static void writeCharFixed(ByteBuilder buffer, Asn1Encodable dbEncoding, int length, short precision, short scale, Object value) throws CodecException {
        try {
            if (value == null) {
                buffer.appendBytes(TdsProtocol.NULL_MARKER_2);  // null
            } else {
                String str = ValueConverter2.toStringValue(value);
                byte[] bytes;
                if (dbEncoding != null) {
                    bytes = dbEncoding.encode(str);
                } else {
                    bytes = ByteBuilder.encodeString(str, TdsCharsets.ASCII);
                }
                buffer.appendShort(length);
                // An exact fit takes this branch and is copied unchanged.
                if (bytes.length >= length) {
                    // data length limit
                    buffer.writeSlice(bytes, 0, length);
                } else {
                    // data fits fixed length blob
                    buffer.appendBytes(bytes);
                    // Pads with single 32 bytes. For example, "ab" with length 4 writes prefix 4,
                    // then a, b and two 32 bytes.
                    byte[] whitespace = new byte[length - bytes.length];
                    for (int i = 0; i < whitespace.length; i++) {
                        whitespace[i] = 32;
                    }
                    buffer.appendBytes(whitespace);
                }
            }
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }


    public static void writeBigVarCharUnicode(ByteBuilder buffer, long maxTokenLength, int length, short precision, short scale, Object value) throws CodecException {
        try {
            // Same chunked-or-short framing as writeBigVarBinary, applied to the UTF-16LE bytes of
            // the string.
            boolean isPLP = (maxTokenLength >= 33556850L && length == 65535);
            if (value == null) {
                if (isPLP) {
                    buffer.appendBytes(TdsProtocol.NULL_MARKER_8);  // null
                } else {
                    buffer.appendBytes(TdsProtocol.NULL_MARKER_2);  // null
                }
            } else {
                byte[] bytes = ByteBuilder.encodeString(ValueConverter2.toStringValue(value), TdsCharsets.UTF16LE);
                if (isPLP) {
                    buffer.appendLong(bytes.length);  // full length
                    if (bytes.length > 0) {
                        buffer.appendInt(bytes.length);  //length of 1st chunk
                        buffer.appendBytes(bytes);
                    }
                    buffer.appendTerminator(0);  // length of 2nd chunk = 0(end)
                } else if (bytes.length > length) {
                    buffer.appendShort(length);
                    buffer.writeSlice(bytes, 0, length);
                } else {
                    buffer.appendShort(bytes.length);
                    buffer.appendBytes(bytes);
                }
            }
        } catch (Exception e) {
            // Failures in this writer are rewrapped with code 0, not the code 20 that the other
            // typed writers use.
            throw new CodecException(0, ExceptionFormatter.format(e));
        }
    }

    /**
     * Null writes the 2-byte null marker. length is a byte count, and the UTF-16LE text is cut or
     * padded to fit it.
     */
    public static void writeNCharFixed(ByteBuilder buffer, int length, short precision, short scale, Object value) throws CodecException {
        try {
            if (value == null) {
                buffer.appendBytes(TdsProtocol.NULL_MARKER_2);  // null
            } else {
                byte[] bytes = ByteBuilder.encodeString(ValueConverter2.toStringValue(value), TdsCharsets.UTF16LE);
                buffer.appendShort(length);
                if (bytes.length >= length) {
                    // data length limit
                    buffer.writeSlice(bytes, 0, length);
                } else {
                    // data fits fixed length blob, padded with UTF-16LE spaces
                    buffer.appendBytes(bytes);
                    byte[] whitespace = new byte[length - bytes.length];
                    // Fills the gap two bytes at a time with 32, 0, a UTF-16LE space. For example,
                    // "ab" (4 bytes) with length 8 gets two such pairs.
                    for (int i = 0; i < whitespace.length; i += 2) {
                        whitespace[i] = 32;
                        whitespace[i + 1] = 0;
                    }
                    buffer.appendBytes(whitespace);
                }
            }
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    /**
     * Always throws. The inner code 1 is replaced by code 20 when the catch rewraps it.
     */
    public static void writeXmlUnsupported(ByteBuilder buffer, int length, short precision, short scale, Object value) throws CodecException {
        try {
            throw new CodecException(1, ErrorMessages.notSupported("XMLTYPE"));
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    /**
     * Always throws, so no UDT bytes are ever written. The caller receives code 20.
     */
    public static void writeUdtUnsupported(ByteBuilder buffer, int length, short precision, short scale, Object value) throws CodecException {
        try {
            throw new CodecException(1, ErrorMessages.notSupported("UDTTYPE"));
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    /**
     * Null writes one 0 byte. A value writes a 4-byte count of the encoded bytes and then all of
     * them, with no truncation to length.
     */
    public static void writeTextValue(ByteBuilder buffer, Asn1Encodable dbEncoding, int length, short precision, short scale, Object value) throws CodecException {
        try {
            if (value == null) {
                buffer.appendByte(0);
            } else {
                String str = ValueConverter2.toStringValue(value);
                byte[] bytes;
                if (dbEncoding != null) {
                    bytes = dbEncoding.encode(str);
                } else {
                    bytes = ByteBuilder.encodeString(str, TdsCharsets.ASCII);
                }
                buffer.appendInt(bytes.length);
                buffer.appendBytes(bytes);
            }
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    public static void writeImageValue(ByteBuilder buffer, int length, short precision, short scale, Object value) throws CodecException {
        try {
            // A non-null value throws before the marker is written. Only null produces output, the
            // 4-byte null marker.
            if (value != null) {
                throw new CodecException(1, ErrorMessages.notSupported("IMAGETYPE"));
            }
            buffer.appendBytes(TdsProtocol.NULL_MARKER_4);
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    /**
     * Null writes one 0 byte. For example, "hi" writes the 4-byte count 4 followed by 4 UTF-16LE
     * bytes.
     */
    public static void writeNTextValue(ByteBuilder buffer, int length, short precision, short scale, Object value) throws CodecException {
        try {
            if (value == null) {
                buffer.appendByte(0);
            } else {
                byte[] bytes = ByteBuilder.encodeString(ValueConverter2.toStringValue(value), TdsCharsets.UTF16LE);
                buffer.appendInt(bytes.length);
                buffer.appendBytes(bytes);
            }
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }

    public static void writeSsVariant(ByteBuilder buffer, int length, short precision, short scale, Object value) throws CodecException {
        try {
            // A non-null value throws, and only null produces output, through appendTerminator(0).
            if (value != null) {
                throw new CodecException(20, ErrorMessages.notSupported("SSVARIANTTYPE"));
            }
            buffer.appendTerminator(0);
        } catch (Exception e) {
            throw new CodecException(20, ExceptionFormatter.format(e));
        }
    }
}
