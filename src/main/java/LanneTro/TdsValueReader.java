/*
 * Decodes single column values from a TdsInput stream into Java objects, with one static reader
 * per wire type, plus a few helpers that read at a fixed offset of a ByteArrayReader without
 * moving its cursor. Most readers take a version number and, depending on whether it is above 5,
 * either choose between a readX and a readXSwapped form or reject the type. Variable-length
 * readers first read a length or marker from the stream. They return null for the null marker and
 * throw a ProtocolException for lengths they do not handle. Most readers catch any exception and
 * rethrow it as a plain Exception carrying StringUtil.exceptionToString's text; readDecimal,
 * decodeMoney's final length check and readPlpBytes let their ProtocolException through unwrapped.
 * Each reader advances the shared TdsInput, so values are read in stream order.
 */
package LanneTro;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class TdsValueReader {
    /**
     * Reads length2 bytes starting at absolute position index. The position is marked first and
     * restored in finally, so the reader's cursor is unchanged afterwards even if the read throws.
     * A length of zero or less returns null without touching the reader.
     */
    public static byte[] readBytesAt(ByteArrayReader r, int index, int length2) throws IOException {
        byte[] result = null;
        if (length2 > 0) {
            r.markPosition();
            try {
                r.setPosition(index);
                result = r.readBytes(length2);
            } finally {
                r.resetPosition();
            }
        }
        return result;
    }

    /**
     * length2 counts UTF-16 characters, so twice as many bytes are read: a length2 of 3 reads 6
     * bytes. As in readBytesAt, the cursor is restored in finally and a non-positive length gives
     * null.
     */
    public static String readUnicodeAt(ByteArrayReader r, int index, int length2) throws IOException {
        String result = null;
        if (length2 > 0) {
            r.markPosition();
            try {
                r.setPosition(index);
                result = r.readUtf16(length2 * 2);
            } finally {
                r.resetPosition();
            }
        }
        return result;
    }


    /**
     * Reads length2 * 2 bytes at index and hands them to TdsCodec to be decoded into a String. The
     * cursor is restored afterwards, and a non-positive length gives null.
     */
    public static String readHexAt(ByteArrayReader r, int index, int length2) throws IOException {
        String result = null;
        if (length2 > 0) {
            r.markPosition();
            try {
                r.setPosition(index);
                byte[] b = r.readBytes(length2 * 2);
                result = TdsCodec.decodeObfuscatedString(b);
            } finally {
                r.resetPosition();
            }
        }
        return result;
    }

    /**
     * Always throws and reads nothing from the stream.
     */
    public static Object readNullValue(TdsInput in, long version) throws Exception {
        throw new Exception(ErrorCodes4.formatTypeError("NULLTYPE"));
    }

    public static Object readTinyInt(TdsInput in,
                                     long version) throws Exception {
        try {
            // Masking keeps the low eight bits, so the Short is always in 0..255 and never
            // negative; a byte of 0xFF gives 255.
            return Short.valueOf((short) (in.readByte() & 0xFF));
        } catch (Exception ex) {
            // Any failure is rethrown as a plain Exception holding only
            // StringUtil.exceptionToString's text, so callers cannot catch the original exception
            // type; most readers below do the same.
            throw new Exception(StringUtil.exceptionToString(ex));
        }
    }

    public static Object readBit(TdsInput in,
                                 long version) throws Exception {
        try {
            // Only the lowest bit decides the result: a byte of 2 gives false and 3 gives true.
            return (in.readByte() & 1) > 0;
        } catch (Exception ex) {
            throw new Exception(StringUtil.exceptionToString(ex));
        }
    }

    public static Object readSmallInt(TdsInput in,
                                      long version) throws Exception {
        try {
            // Versions above 5 use readShort, and 5 and below use readShortSwapped; the same split
            // recurs in every fixed-width numeric reader here.
            if (version > 5L) {
                return Short.valueOf((short) in.readShort());
            } else {
                return Short.valueOf((short) in.readShortSwapped());
            }
        } catch (Exception ex) {
            throw new Exception(StringUtil.exceptionToString(ex));
        }
    }

    public static Object readInt(TdsInput in,
                                 long version) throws Exception {
        try {
            if (version > 5L) {
                return Integer.valueOf(in.readInt());
            } else {
                return Integer.valueOf(in.readIntSwapped());
            }
        } catch (Exception ex) {
            throw new Exception(StringUtil.exceptionToString(ex));
        }
    }

    public static Object readSmallDateTimeValue(TdsInput in,
                                                long version) throws Exception {
        try {
            // Four bytes are read whatever their content and decoded by DateTimeDecoder according
            // to version; the Calendar is reduced to its epoch milliseconds for the Timestamp.
            byte[] buf = in.readBytes(4);
            Calendar value = DateTimeDecoder.decodeSmallDateTime(buf, version);
            return new java.sql.Timestamp(value.getTimeInMillis());
        } catch (Exception ex) {
            throw new Exception(StringUtil.exceptionToString(ex));
        }
    }

    public static Object readFloat4(TdsInput in,
                                    long version) throws Exception {
        try {
            if (version > 5L) {
                return Float.valueOf(in.readFloat());
            } else {
                return Float.valueOf(in.readFloatSwapped());
            }
        } catch (Exception ex) {
            throw new Exception(StringUtil.exceptionToString(ex));
        }
    }

    public static Object readMoney8(TdsInput in,
                                    long version) throws Exception {
        // These money readers read no length from the stream, so the fixed length 8 here, or 4 in
        // readMoney4, is passed to decodeMoney instead.
        return decodeMoney(in, version, 8);
    }

    public static Object readDateTimeValue(TdsInput in,
                                           long version) throws Exception {
        try {
            // Same as readSmallDateTimeValue, but with the eight-byte form and decodeDateTime.
            byte[] buf = in.readBytes(8);
            Calendar value = DateTimeDecoder.decodeDateTime(buf, version);
            return new java.sql.Timestamp(value.getTimeInMillis());
        } catch (Exception ex) {
            throw new Exception(StringUtil.exceptionToString(ex));
        }
    }

    public static Object readFloat8(TdsInput in,
                                    long version) throws Exception {
        try {
            if (version > 5L) {
                return Double.valueOf(in.readDouble());
            } else {
                return Double.valueOf(in.readDoubleSwapped());
            }
        } catch (Exception ex) {
            throw new Exception(StringUtil.exceptionToString(ex));
        }
    }

    public static Object readMoney4(TdsInput in,
                                    long version) throws Exception {
        return decodeMoney(in, version, 4);
    }

    public static Object readInt8(TdsInput in,
                                  long version) throws Exception {
        try {
            if (version > 5L) {
                return Long.valueOf(in.readLong());
            } else {
                return Long.valueOf(in.readLongSwapped());
            }
        } catch (Exception ex) {
            throw new Exception(StringUtil.exceptionToString(ex));
        }
    }

    public static Object readGuid(TdsInput in) throws Exception {
        try {
            // A one-byte length: 0 means null and 16 reads the bytes, which
            // DateTimeDecoder.decodeGuid turns into the value. Any other length raises
            // ProtocolException 20, which the catch rewraps as a plain Exception.
            int length = in.readByte();
            if (length == 0) {
                return null;
            } else if (length == 16) {
                byte[] bytes = in.readBytes(length);
                return DateTimeDecoder.decodeGuid(bytes);
            } else {
                throw new ProtocolException(20,
                                            ErrorCodes4.formatLengthError(length, "GUIDTYPE"));
            }
        } catch (Exception ex) {
            throw new Exception(StringUtil.exceptionToString(ex));
        }
    }

    public static Object readIntN(TdsInput in,
                                  long version) throws Exception {
        try {
            // The length byte picks both the width and the boxed type: 1 and 2 give Short, 4 gives
            // Integer, 8 gives Long and 0 gives null. Another length such as 3 fails with the text
            // "INT(3)".
            int length = in.readByte();
            if (length == 0) {
                return null;
            } else if (length == 1) {
                return Short.valueOf((short) in.readByte());
            } else if (length == 2) {
                if (version > 5L) {
                    return Short.valueOf((short) in.readShort());
                } else {
                    return Short.valueOf((short) in.readShortSwapped());
                }
            } else if (length == 4) {
                if (version > 5L) {
                    return Integer.valueOf(in.readInt());
                } else {
                    return Integer.valueOf(in.readIntSwapped());
                }
            } else if (length == 8) {
                if (version > 5L) {
                    return Long.valueOf(in.readLong());
                } else {
                    return Long.valueOf(in.readLongSwapped());
                }
            } else {
                throw new ProtocolException(1,
                                            ErrorCodes4.formatTypeError(
                        "INT(" + length + ")"));
            }
        } catch (Exception ex) {
            throw new Exception(StringUtil.exceptionToString(ex));
        }
    }

    /**
     * Always throws. The ProtocolException is caught by this method's own try and reaches the
     * caller as a plain Exception.
     */
    public static Object readDecimalUnsupported(TdsInput in) throws Exception {
        try {
            throw new ProtocolException(20,
                                        ErrorCodes4.formatTypeError(
                    "DECIMALTYPE and NUMERICTYPE"));
        } catch (Exception e) {
            throw new Exception(StringUtil.exceptionToString(e));
        }
    }

    public static Object readBitN(TdsInput in) throws Exception {
        try {
            // Length 0 is null and length 1 reads one value byte whose low bit gives the Boolean.
            // Any other length is rejected as "BIT(n)".
            int len = in.readByte();
            if (len == 0) {
                return null;
            } else if (len == 1) {
                int val = in.readByte();
                return (val & 1) > 0;
            } else {
                throw new ProtocolException(1,
                                            ErrorCodes4.formatTypeError(
                        "BIT(" + len + ")"));
            }
        } catch (Exception e) {
            throw new Exception(StringUtil.exceptionToString(e));
        }
    }

    /**
     * Decodes a length-prefixed scaled integer into a BigDecimal with the given scale: version 6,
     * length 5, sign byte 0, int 12345 and scale 2 give -123.45. There is no try, so a
     * ProtocolException or read exception reaches the caller with its own type; precision appears
     * only in the error text.
     */
    public static Object readDecimal(TdsInput in, long version, short precision,
                                     short scale) throws Exception {
        long x;
        int length = in.readByte();
        if (length == 0) {
            return null;
        } else if (length == 2 &&
                   version <= 5L) {
            // Lengths 2 and 6 are accepted only for versions 5 and below; for those versions a
            // sign value of 1 marks a negative number.
            int sign = in.readByte();
            x = in.readByte();
            if (sign == 1) {
                x = -x;
            }
            return BigDecimal.valueOf(x, scale);
        } else if (length == 5 ) {
            // The sign rule depends on version. Above 5, a sign byte of 0 means negative; at 5 and
            // below, a sign of 1 means negative. Any other sign value leaves the number positive.
            if (version > 5L) {
                int sign = in.readByte();
                x = in.readInt();
                if (sign == 0) {
                    x = -x;
                }
                return BigDecimal.valueOf(x, scale);
            } else {
                int sign = in.readByte();
                x = in.readIntSwapped();
                if (sign == 1) {
                    x = -x;
                }
                return BigDecimal.valueOf(x, scale);
            }
        } else if (length == 6 &&
                   version <= 5L) {
            // In this form the sign takes two bytes, read swapped, before the four-byte magnitude.
            int sign = in.readShortSwapped();
            x = in.readIntSwapped();
            if (sign == 1) {
                x = -x;
            }
            return BigDecimal.valueOf(x, scale);
        } else if (length == 9 ) {
            if (version > 5L) {
                int sign = in.readByte();
                x = in.readLong();
                if (sign == 0) {
                    x = -x;
                }
                return BigDecimal.valueOf(x, scale);
            } else {
                int sign = in.readByte();
                x = in.readLongSwapped();
                if (sign == 1) {
                    x = -x;
                }
                return BigDecimal.valueOf(x, scale);
            }
        } else if (length == 13 ||
                   length == 17 ) {
            // Lengths 13 and 17 hold a sign byte plus a 12- or 16-byte magnitude, too wide for a
            // long, so BigInteger is used.
            if (version > 5L) {
                int sign = in.readByte();
                // The magnitude passes through AbstractOutputStream.reverseBytes before BigInteger
                // reads it most significant byte first. A sign byte of 0 becomes signum -1, and
                // any other sign byte is passed on as the signum. BigInteger rejects a signum
                // outside -1..1 with NumberFormatException.
                byte[] data = AbstractOutputStream.reverseBytes(in.readBytes(length - 1), 0);
                BigInteger bi = new BigInteger((sign == 0) ? -1 : sign, data);
                return new BigDecimal(bi, scale);
            } else {
                int sign = in.readByte();
                byte[] data = in.readBytes(length - 1);
                // For versions 5 and below the bytes are used in the order read. A sign of 0
                // becomes signum 1, a sign of 1 becomes -1, and other values are passed through as
                // they are.
                BigInteger bi = new BigInteger((sign == 0) ? 1 : (sign == 1)
                                                                 ? -1 : sign, data);
                return new BigDecimal(bi, scale);
            }
        }
        // Reached for any unhandled length, such as length 2 with version 6. Precision 10, scale 2
        // and length 3 give the text "DECIMALN(10, 2)VARLEN: 3".
        throw new ProtocolException(1,
                                    ErrorCodes4.formatTypeError(
                new StringBuilder().append("DECIMALN(").append(precision).append(
                ", ").append(
                scale).append(")")
                .append("VARLEN: ")
                .append(length).toString()));
    }

    public static Object readFloatN(TdsInput in,
                                    long version) throws Exception {
        try {
            // Length 0 is null, 4 gives a Float and 8 gives a Double; other lengths fall past the
            // ifs to the ProtocolException.
            int len = in.readByte();
            if (len == 0) {
                return null;
            } else if (len == 4) {
                if (version > 5L) {
                    return Float.valueOf(in.readFloat());
                } else {
                    return Float.valueOf(in.readFloatSwapped());
                }
            } else if (len == 8) {
                if (version > 5L) {
                    return Double.valueOf(in.readDouble());
                } else {
                    return Double.valueOf(in.readDoubleSwapped());
                }
            }
            throw new ProtocolException(1,
                                        ErrorCodes4.formatTypeError(
                                                "FLTN() VARLEN: " + len));
        } catch (Exception ex) {
            throw new Exception(StringUtil.exceptionToString(ex));
        }
    }

    public static Object readMoneyN(TdsInput in,
                                    long version) throws Exception {
        // The length is read here, outside decodeMoney's try, so a failure while reading it is not
        // rewrapped.
        return decodeMoney(in, version, in.readByte());
    }

    /**
     * Turns a money value of 4 or 8 bytes into a BigDecimal with four decimal places; length 0
     * gives null.
     */
    private static Object decodeMoney(TdsInput in, long version, int length) throws Exception {
        try {
            if (length == 0) {
                return null;
            } else if (length == 4) {
                if (version > 5L) {
                    int value = in.readInt();
                    // The raw integer counts ten-thousandths: 123456 becomes 12.3456.
                    return BigDecimal.valueOf(value, 4);
                } else {
                    int value = in.readIntSwapped();
                    return BigDecimal.valueOf(value, 4);
                }
            } else if (length == 8) {
                if (version > 5L) {
                    // The two four-byte halves keep their order, but each half is byte-reversed
                    // and then read as a big-endian two's complement BigInteger. Bytes 00 00 00 00
                    // 10 27 00 00 become 00 00 00 00 00 00 27 10, which is 10000, giving 1.0000.
                    byte[] bytes = in.readBytes(8);
                    byte tmp;
                    byte[] newbytes = new byte[8];
                    tmp = bytes[3];
                    newbytes[0] = tmp;
                    tmp = bytes[2];
                    newbytes[1] = tmp;
                    tmp = bytes[1];
                    newbytes[2] = tmp;
                    tmp = bytes[0];
                    newbytes[3] = tmp;
                    tmp = bytes[7];
                    newbytes[4] = tmp;
                    tmp = bytes[6];
                    newbytes[5] = tmp;
                    tmp = bytes[5];
                    newbytes[6] = tmp;
                    tmp = bytes[4];
                    newbytes[7] = tmp;
                    return new BigDecimal(new BigInteger(newbytes), 4);
                } else {
                    // For versions 5 and below, the eight bytes are copied in stream order, so the
                    // first byte is the most significant.
                    byte[] bytes = in.readBytes(8);
                    byte tmp;
                    byte[] newbytes = new byte[8];
                    tmp = bytes[0];
                    newbytes[0] = tmp;
                    tmp = bytes[1];
                    newbytes[1] = tmp;
                    tmp = bytes[2];
                    newbytes[2] = tmp;
                    tmp = bytes[3];
                    newbytes[3] = tmp;
                    tmp = bytes[4];
                    newbytes[4] = tmp;
                    tmp = bytes[5];
                    newbytes[5] = tmp;
                    tmp = bytes[6];
                    newbytes[6] = tmp;
                    tmp = bytes[7];
                    newbytes[7] = tmp;
                    return new BigDecimal(new BigInteger(newbytes), 4);
                }
            }
        } catch (Exception ex) {
            throw new Exception(StringUtil.exceptionToString(ex));
        }
        // Only readMoneyN can reach this, since the other callers pass 4 or 8. This throw is
        // outside the try, so it keeps its ProtocolException type.
        throw new ProtocolException(1,
                                    ErrorCodes4.formatTypeError(
                "MONEY()VARLEN: " + length));
    }

    public static Object readDateTimeN(TdsInput in,
                                       long version) throws Exception {
        try {
            // Length 4 selects the small form and 8 the full form, both decoded by DateTimeDecoder
            // with version; length 0 is null.
            int length = in.readByte();
            Calendar value;
            if (length == 0) {
                return null;
            } else if (length == 4) {
                byte[] buf = in.readBytes(4);
                value = DateTimeDecoder.decodeSmallDateTime(buf, version);
            } else if (length == 8) {

                byte[] buf = in.readBytes(8);
                value = DateTimeDecoder.decodeDateTime(buf, version);
            } else {
                throw new ProtocolException(1,
                                            ErrorCodes4.formatTypeError(
                        "DATETIMN(" + length + ")"));
            }
            return new java.sql.Timestamp(value.getTimeInMillis());
        } catch (Exception ex) {
            throw new Exception(StringUtil.exceptionToString(ex));
        }
    }

    public static Object readDate(TdsInput in) throws Exception {
        try {
            int length = in.readByte();
            if (length == 0) {
                return null;
            }
            // The date takes exactly three bytes, so any length other than 0 or 3 is rejected. The
            // result is a java.sql.Date built from the decoded Calendar's milliseconds.
            if (length != 3) {
                throw new ProtocolException(1,
                                            ErrorCodes4.formatTypeError(
                        "DATENTYPE() VARLEN: " + length));
            }
            byte[] buf = in.readBytes(3);
            Calendar value = DateTimeDecoder.decodeDate(buf);
            return new java.sql.Date(value.getTimeInMillis());
        } catch (Exception ex) {
            throw new Exception(StringUtil.exceptionToString(ex));
        }
    }

    public static Object readTime(TdsInput in, short scale) throws Exception {
        try {
            int length = in.readByte();
            if (length == 0) {
                return null;
            }
            byte[] buf;
            // Accepted lengths are 3, 4 and 5, and exactly that many bytes are read; scale is
            // passed to DateTimeDecoder.decodeTime to interpret them.
            if (length == 3) {
                buf = in.readBytes(3);
            } else if (length == 4) {
                buf = in.readBytes(4);
            } else if (length == 5) {
                buf = in.readBytes(5);
            } else {
                throw new ProtocolException(1,
                                            ErrorCodes4.formatTypeError(
                        "TIMENTYPE(" + scale + ") VARLEN: " + length));
            }
            Calendar value = DateTimeDecoder.decodeTime(buf, scale);
            return new java.sql.Time(value.getTimeInMillis());
        } catch (Exception ex) {
            throw new Exception(StringUtil.exceptionToString(ex));
        }
    }


    public static Object readDateTime2(TdsInput in, short scale) throws Exception {
        try {
            int length = in.readByte();
            if (length == 0) {
                return null;
            }
            byte[] dto;
            // Accepts 6 to 8 bytes of date and time data. Decoding uses the JVM's default
            // TimeZone, so the same bytes can give different instants on machines with different
            // default zones.
            if(length == 6) {
                dto = in.readBytes(6);
            }
            else if(length == 7) {
                dto = in.readBytes(7);
            }
            else if(length == 8) {
                dto = in.readBytes(8);
            }
            else {
                throw new ProtocolException(1,
                                            ErrorCodes4.formatTypeError(
                        "TIMENTYPE(" + scale + ") VARLEN: " + length));
            }
                Calendar value = DateTimeDecoder.decodeDateTime2(dto, scale,
                            TimeZone.getDefault());
                return new Timestamp(value.getTimeInMillis());
            } catch (Exception ex) {
                throw new Exception(StringUtil.exceptionToString(ex));
            }

    }

    public static Object readDateTimeOffset(TdsInput in, short scale) throws Exception {
        try {
            // the length includes the two-byte offset in minutes
            int length = in.readByte() - 2;
            // A raw length byte of 0 leaves -2 and a raw 2 leaves 0; both are treated as null, and
            // no offset bytes are read for them.
            if (length == -2 || length == 0) {
                return null;
            }
            byte[] dto;
            if(length == 6) {
                dto = in.readBytes(6);
            }
            else if(length == 7) {
                dto = in.readBytes(7);
            }
            else if(length == 8) {
                dto = in.readBytes(8);
            }
            else {
                throw new ProtocolException(1,
                                            ErrorCodes4.formatTypeError(
                        "DATETIMEOFFSETN(" + scale + ") VARLEN: " + length));
            }
            // The offset in minutes is read after the date bytes. The date bytes are decoded in
            // UTC_ZONE, independent of the JVM default zone.
            long tz = in.readShort();
            Calendar g2 = DateTimeDecoder.decodeDateTime2(dto, scale,
                    DateTimeDecoder.UTC_ZONE);
            // Minutes become a raw offset in milliseconds: 330 gives 330 * 60 * 1000 = 19,800,000.
            TimeZone tz2 = new SimpleTimeZone((int) tz * 60 * 1000, "");
            Calendar x = new GregorianCalendar(tz2, Locale.US);
            x.clear();
            // Setting the milliseconds and reading them back leaves the instant unchanged, so the
            // Timestamp holds the UTC-decoded instant; the offset only sets the calendar's zone.
            x.setTimeInMillis(g2.getTimeInMillis());
            return new Timestamp(x.getTimeInMillis());
        } catch (Exception ex) {
            throw new Exception(StringUtil.exceptionToString(ex));
        }
    }
    
    public static Object readChar(TdsInput in,
                                  long version) throws Exception {
        try {
            // This one-byte-length form is accepted only for versions 5 and below; above 5 the
            // type is rejected before any byte is read.
            if (version > 5L) {
                throw new ProtocolException(1,
                                            ErrorCodes4.formatTypeError(
                                                    "CHAR"));
            }
            int len = in.readByte();
            return in.readString(len, CodePageCharsets.ASCII_CHARSET);
        } catch (Exception ex) {
            throw new Exception(StringUtil.exceptionToString(ex));
        }
    }

    public static Object readVarChar(TdsInput in,
                                     long version) throws Exception {
        try {
            if (version > 5L) {
                throw new ProtocolException(1,
                                            ErrorCodes4.formatTypeError(
                                                    "VARCHAR"));
            }
            int len = in.readByte();
            return in.readString(len,
                        CodePageCharsets.ASCII_CHARSET);
        } catch (Exception ex) {
            throw new Exception(StringUtil.exceptionToString(ex));
        }
    }

    public static Object readBinary(TdsInput in,
                                    long version) throws Exception {
        try {
            // Same version rule as readChar; the value is the next len raw bytes, with no null
            // marker.
            if (version > 5L) {
                throw new ProtocolException(1,
                                            ErrorCodes4.formatTypeError(
                                                    "BINARY"));
            }
            int len = in.readByte();
            return in.readBytes(len);
        } catch (Exception ex) {
            throw new Exception(StringUtil.exceptionToString(ex));
        }
    }

    public static Object readVarBinary(TdsInput in,
                                       long version) throws Exception {
        try {
            if (version > 5L) {
                throw new ProtocolException(1,
                                            ErrorCodes4.formatTypeError(
                                                    "VARBINARY"));
            }
            int len = in.readByte();
            return in.readBytes(len);
        } catch (Exception ex) {
            throw new Exception(StringUtil.exceptionToString(ex));
        }
    }

    public static Object readChunkedBinary(TdsInput in,
                                           long version,
                                           int maxLen) throws Exception {
        try {
            // The eight-byte header form is used only when both conditions hold: version is at
            // least 33556850 and maxLen is exactly 65535. Every other case uses a two-byte length.
            boolean vertion_e0 = version >= 33556850L &&
                                 maxLen == 65535;
            if (vertion_e0) {
                // eight 0xFF bytes mark a null value
                byte[] b = in.readBytes(8);
                if (b[0] == (byte) 255 && b[1] == (byte) 255 &&
                    b[2] == (byte) 255 && b[3] == (byte) 255 &&
                    b[4] == (byte) 255 && b[5] == (byte) 255 &&
                    b[6] == (byte) 255 && b[7] == (byte) 255) {
                    return null;
                }
                // Chunks follow, each a four-byte length and its data, repeated until a zero
                // length, and ByteChunkBuffer joins them. A header that is not all 0xFF is
                // consumed and not used further.
                ByteChunkBuffer cb = new ByteChunkBuffer();
                int len;
                while ((len = in.readInt()) != 0) {
                    cb.append(in.readBytes(len));
                }
                return cb.toByteArray();

            } else {
                // In the short form, a length of 65535 marks null.
                int len = in.readShort();
                if (len == 65535) {
                    return null;
                }
                return in.readBytes(len);
            }

        } catch (Exception ex) {
            throw new Exception(StringUtil.exceptionToString(ex));
        }
    }

    public static Object readCollatedVarLen(TdsInput in, Collation _header) throws Exception {
        try {
            // Same short-length layout as the short form of readChunkedBinary, but the bytes are
            // decoded with the charset taken from the supplied collation.
            int len = in.readShort();
            if (len == 0xFFFF) {
                return null;
            }
            return in.readString(len, _header.getCharset());

        } catch (Exception ex) {
            throw new Exception(StringUtil.exceptionToString(ex));
        }
    }

    public static Object readBigBinary(TdsInput in,
                                       long version) throws Exception {
        try {
            // Above version 5 the length is two bytes, with 65535 as the null marker. At 5 and
            // below it is a swapped four-byte length with no null marker.
            if (version > 5L) {
                int len = in.readShort();
                if (len == 65535) {
                    return null;
                }
                return in.readBytes(len);
            } else {
                int len = in.readIntSwapped();
                return in.readBytes(len);
            }
        } catch (Exception ex) {
            throw new Exception(StringUtil.exceptionToString(ex));
        }
    }

    public static Object readBigVarChar(TdsInput in,
                                        long version, Collation collation) throws Exception {
        try {
            // Above version 5 the text uses the collation's charset. At 5 and below it is always
            // ASCII, and collation is not used.
            if (version > 5L) {
                int len = in.readShort();
                if (len == 0xFFFF) {
                    return null;
                }
                return in.readString(len, collation.getCharset());
            } else {
                int len = in.readIntSwapped();
                return in.readString(len, CodePageCharsets.ASCII_CHARSET);
            }
        } catch (Exception ex) {
            throw new Exception(StringUtil.exceptionToString(ex));
        }
    }

    public static Object readNChar(TdsInput in) throws Exception {
        try {
            // len goes to readString unscaled, unlike readBVarChar, which doubles its count before
            // the call.
            int len = in.readShort();
            if (len == 65535) {
                return null;
            }
            return in.readString(len, CodePageCharsets.UTF16LE_CHARSET);
        } catch (Exception ex) {
            throw new Exception(StringUtil.exceptionToString(ex));
        }
    }

    public static Object readNText(TdsInput in) throws Exception {
        try {
            // Same layout and decoding as readNChar.
            int len = in.readShort();
            if (len == 65535) {
                return null;
            }
            return in.readString(len, CodePageCharsets.UTF16LE_CHARSET);
        } catch (Exception ex) {
            throw new Exception(StringUtil.exceptionToString(ex));
        }
    }

    public static Object readXml(TdsInput in) throws Exception {
        try {
            // Always throws before reading anything, and readUdt and readSsVariant behave the same
            // for their types.
            throw new ProtocolException(1,
                                        ErrorCodes4.formatTypeError(
                    "XMLTYPE"));
        } catch (Exception ex) {
            throw new Exception(StringUtil.exceptionToString(ex));
        }
    }

    public static Object readUdt(TdsInput in) throws Exception {
        try {
            throw new ProtocolException(1,
                                        ErrorCodes4.formatTypeError(
                    "UDTTYPE"));
        } catch (Exception ex) {
            throw new Exception(StringUtil.exceptionToString(ex));
        }
    }

    public static Object readLongVarChar(TdsInput in,
                                         long version, Collation collation) throws Exception {
        try {
            if (version > 5L) {
                int len = in.readInt();
                // The int literal 0xFFFFFFFF is -1, so a length of -1 marks null. Otherwise the
                // bytes are decoded with collation.decode rather than readString.
                if (len == 0xFFFFFFFF) {
                    return null;
                } else {
                    byte[] b = in.readBytes(len);
                    return collation.decode(b, 0, b.length);
                }
            } else {
                // The form for version 5 and below has no null marker, and the text is read as
                // ASCII.
                int len = in.readIntSwapped();
                return in.readString(len, CodePageCharsets.ASCII_CHARSET);
            }
        } catch (Exception ex) {
            throw new Exception(StringUtil.exceptionToString(ex));
        }
    }

    public static Object readLongVarBinary(TdsInput in,
                                           long version) throws Exception {
        try {
            if (version > 5L) {
                // Same four-byte length and -1 null marker as readLongVarChar, but the bytes are
                // returned undecoded.
                int len = in.readInt();
                if (len == 0xFFFFFFFF) {
                    return null;
                } else {
                    return in.readBytes(len);
                }
            } else {
                int len = in.readIntSwapped();
                return in.readBytes(len);
            }
        } catch (Exception ex) {
            throw new Exception(StringUtil.exceptionToString(ex));
        }
    }

    public static Object readNVarCharMax(TdsInput in) throws Exception {
        try {
            // A four-byte length of -1 marks null; otherwise len is passed to readString with
            // UTF-16LE.
            int len = in.readInt();
            if (len == 0xFFFFFFFF) {
                return null;
            }
            return in.readString(len, CodePageCharsets.UTF16LE_CHARSET);
        } catch (Exception ex) {
            throw new Exception(StringUtil.exceptionToString(ex));
        }
    }

    public static Object readSsVariant(TdsInput in) throws Exception {
        try {
            throw new ProtocolException(1,
                                        ErrorCodes4.formatTypeError(
                    "SSVARIANTTYPE"));
        } catch (Exception ex) {
            throw new Exception(StringUtil.exceptionToString(ex));
        }
    }

    /**
     * Reads a value sent as an eight-byte total length, followed by chunks that each carry a
     * four-byte length, ending with a zero-length chunk. A total of 10 with chunks 6, 4 and 0
     * yields the 10 joined bytes, while chunks 6 then 5 fail because 5 exceeds the 4 bytes left.
     * These ProtocolExceptions are not rewrapped.
     */
    public static byte[] readPlpBytes(TdsInput in) throws Exception {
        long length = readLongLength(in);
        int offset = 0;
        ByteChunkBuffer cb;

        // -1 marks a null value, -2 an unknown total length
        if (length == -1L) {
            return null;
        } else if (length != -2L && (length < 0L || length > Integer.MAX_VALUE)) {
            throw new ProtocolException(1,
                                        ErrorCodes4.formatTypeError(
                                                "PLP VARLEN: " + length));
        }
        cb = new ByteChunkBuffer();

        for (; ; ) {
            long chunkLen = readPlpLength(in);
            if (chunkLen == 0) {

                break;
            }
            // A chunk must be non-negative and, when the total is known, no larger than what
            // remains, so offset never passes the total.
            if (chunkLen < 0L || (length != -2L && chunkLen > length - offset)) {
                throw new ProtocolException(1,
                                            ErrorCodes4.formatTypeError(
                                                    "PLP CHUNKLEN: " + chunkLen));
            }

            // The cast stays in range because chunkLen came from a widened int and has been
            // checked to be non-negative.
            byte[] chunk = in.readBytes((int) chunkLen);
            cb.append(chunk);

            offset += chunk.length;
        }

        // With a known total the chunks must add up exactly, so an early zero chunk after 6 of 10
        // bytes is rejected here. With -2, any sum is accepted.
        if (length != -2L && offset != length) {
            throw new ProtocolException(1,
                                        ErrorCodes4.formatTypeError(
                                                "PLP VARLEN: " + length));
        }

        return cb.toByteArray();
    }

    /**
     * Returns readShort's value as it is, without masking.
     */
    public static int readUnsignedShort(TdsInput in) throws IOException {
        return in.readShort();
    }

    public static int readInt32(TdsInput in) throws IOException {
        return in.readInt();
    }

    /**
     * Widens readInt's result to long; a negative int stays negative after widening.
     */
    public static long readInt64(TdsInput in) throws IOException {
        long lo = in.readInt();
        return lo;
    }

    /**
     * Sign extension keeps -1 as -1 and the value within int range, and readPlpBytes's
     * negative-length check depends on that.
     */
    public static long readPlpLength(TdsInput in) throws IOException {
        long lo = in.readInt();

        return lo;
    }

    public static long readSignedInt64(TdsInput in) throws IOException {
        return in.readLong();
    }

    public static long readUnsignedInt64(TdsInput in) throws IOException {
        return in.readLong();
    }

    /**
     * Reads the full long total that readPlpBytes compares with -1 and -2.
     */
    public static long readLongLength(TdsInput in) throws IOException {
        long x = in.readLong();
        return x;
    }

    public static long readInt32Value(TdsInput in) throws IOException {
        return in.readInt();
    }

    public static byte readUnsignedByte(TdsInput in) throws IOException {
        // The cast back to byte undoes the mask, so values above 127 come back negative: 200
        // becomes -56.
        return (byte) (in.readByte() & 0xFF);
    }

    public static int readByte(TdsInput in) throws IOException {
        return in.readByte();
    }

    public static String readBVarChar(TdsInput in) throws Exception {
        // The length byte counts characters, which are doubled to bytes: a count of 5 reads 10
        // bytes of UTF-16LE.
        return in.readString(readByte(in) * 2, CodePageCharsets.UTF16LE_CHARSET);
    }

    public static String readUSVarChar(TdsInput in) throws Exception {
        // Same as readBVarChar, but with a two-byte count from readUnsignedShort.
        return in.readString(readUnsignedShort(in) * 2, CodePageCharsets.UTF16LE_CHARSET);
    }

    /**
     * A one-byte length followed by that many raw bytes; readUSVarBytes uses a two-byte length
     * instead.
     */
    public static byte[] readBVarBytes(TdsInput in) throws Exception {
        int dataLen = readByte(in);
        return in.readBytes(dataLen);
    }

    public static byte[] readUSVarBytes(TdsInput in) throws Exception {
        int dataLen = readUnsignedShort(in);
        return in.readBytes(dataLen);
    }
}
