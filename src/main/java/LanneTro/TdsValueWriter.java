/*
 * Encodes Java values into protocol message bytes, with one static method per column type and no
 * state kept between calls. The typed writers convert each value through DateTimeDecoder, then
 * write either a fixed-width field or a length prefix followed by data, and several reuse TdsCodec
 * constants for null. Every method that declares ProcException catches any exception raised inside
 * it, including a ProcException it threw itself. It then rethrows a new one that carries the
 * original message with code 20, or code 0 in writeBigNVarChar. The first helpers write raw values
 * without that wrapping and let IOException through.
 */
package LanneTro;

import java.io.IOException;
import java.util.Date;

public class TdsValueWriter {
  /**
   * The string is encoded as UTF-16LE and written as raw bytes, with no length prefix in front.
   */
  public static void writeString(TdsOutput output, String value) throws IOException {
    output.writeBytes(MessageBuffer.encodeString(value, Charsets2.UTF16LE_CHARSET));
  }

  /**
   * The int is passed straight to writeShort, so narrowing it to two bytes is left to TdsOutput.
   */
  public static void writeSmallInt(TdsOutput output, int value) throws IOException {
    output.writeShort(value);
  }

  public static void writeInt(TdsOutput output, int value) throws IOException {
    output.writeInt(value);
  }

  /**
   * Only the low 32 bits are kept. For example, 0x100000001L is written as the int 1.
   */
  public static void writeLongAsInt(TdsOutput output, long value) throws IOException {
    output.writeInt((int) (value & 0xFFFFFFFFL));
  }

  /**
   * Uses the same low-32-bit masking as writeLongAsInt.
   */
  public static void writeLowInt(TdsOutput output, long value) throws IOException {
    output.writeInt((int) (value & 0xFFFFFFFFL));
  }

  public static void writeByte(TdsOutput output, byte value) throws IOException { output.writeByte(value); }

  public static void writeBytes(TdsOutput output, byte[] value) throws IOException { output.writeBytes(value); }

  /**
   * A null array is written as a single zero length byte, which is the same byte an empty array
   * produces.
   */
  public static void writeByteArrayWithLength(MessageBuffer messageBuffer, byte[] array) throws IOException {
    if (array != null) {
      messageBuffer.writeByte(array.length);
      messageBuffer.writeBytes(array);
    } else {
      messageBuffer.writeByte(0);
    }
  }

  /**
   * The prefix is str.length(), a count of UTF-16 chars rather than bytes. For example, "ab" gives
   * prefix 2 followed by the output of writeUtf16String. Null and an empty string both write one
   * zero byte.
   */
  public static void writeStringWithByteLength(MessageBuffer messageBuffer, String str) throws IOException {
    if (str != null) {
      messageBuffer.writeByte(str.length());
      messageBuffer.writeUtf16String(str);
    } else {
      messageBuffer.writeByte(0);
    }
  }

  /**
   * Non-null strings get a two-byte character count, and null writes a two-byte zero count, so
   * both cases use the same prefix width.
   */
  public static void writeStringWithShortLength(MessageBuffer messageBuffer, String str) throws IOException {
    if (str != null) {
      messageBuffer.writeInt16LE(str.length());
      messageBuffer.writeUtf16String(str);
    } else {
      messageBuffer.writeInt16LE(0);
    }
  }

  /**
   * This method always fails. The inner ProcException with code 1 is caught by its own catch and
   * replaced by one with code 20, so callers only ever see code 20.
   */
  public static void writeNullType(MessageBuffer messageBuffer, Object value) throws ProcException {
    try {
      throw new ProcException(
          1,
          Messages2.notSupported("TYPE_NULLTYPE"));
    } catch (Exception exception) {
      throw new ProcException(20,
          ExceptionUtil.messageOf(exception));
    }
  }

  /**
   * Null is rejected with a nullNotAllowed message. A converted int goes to writeByte without
   * masking, unlike the 1-byte case of writeIntN, which masks with 0xFF.
   */
  public static void writeInt1(MessageBuffer messageBuffer, Object value) throws ProcException {
    try {
      if (value == null) {
        throw new ProcException(20,
            Messages2.nullNotAllowed("INT1"));
      }

      int sourceValue = DateTimeDecoder.toInt(value);
      messageBuffer.writeByte(sourceValue);
    } catch (Exception exception) {
      throw new ProcException(20,
          ExceptionUtil.messageOf(exception));
    }
  }

  public static void writeBit(MessageBuffer messageBuffer, Object value) throws ProcException {
    try {
      if (value == null)
        throw new ProcException(20,
            Messages2.nullNotAllowed("BIT"));

      // A true conversion writes the byte 1 and false writes 0, so the field is always one byte.
      boolean leValue = DateTimeDecoder.toBoolean(value);
      messageBuffer.writeByte(leValue ? 1 : 0);
    } catch (Exception exception) {
      throw new ProcException(20,
          ExceptionUtil.messageOf(exception));
    }
  }

  /**
   * Follows the same null rule as writeInt1, and the int goes to writeInt16LE unmasked.
   */
  public static void writeInt2(MessageBuffer messageBuffer, Object value) throws ProcException {
    try {
      if (value == null) throw new ProcException(
          20,
          Messages2.nullNotAllowed("INT2"));

      int sourceValue = DateTimeDecoder.toInt(value);
      messageBuffer.writeInt16LE(sourceValue);
    } catch (Exception exception) {
      throw new ProcException(20,
          ExceptionUtil.messageOf(exception));
    }
  }

  /**
   * Follows the same null rule, and the converted int is written as four little-endian bytes.
   */
  public static void writeInt4(MessageBuffer messageBuffer, Object value) throws ProcException {
    try {
      if (value == null)
        throw new ProcException(20,
            Messages2.nullNotAllowed("INT4"));

      int sourceValue = DateTimeDecoder.toInt(value);
      messageBuffer.writeInt32LE(sourceValue);
    } catch (Exception exception) {
      throw new ProcException(20,
          ExceptionUtil.messageOf(exception));
    }
  }

  public static void writeDatetime4(MessageBuffer messageBuffer, Object value) throws ProcException {
    try {
      if (value == null)
        throw new ProcException(20,
            Messages2.nullNotAllowed("DATETIM4"));

      Date sourceValue = DateTimeDecoder.toDate(value);
      // A date outside the encodable range is written as four zero bytes instead of the encoded
      // value, so no exception is raised for it.
      if (DateTimeDecoder.cannotEncodeSmallDateTime(sourceValue)) {
        messageBuffer.writeBytes(new byte[4]);
      } else {
        // Only dates that pass the range check reach the encoder, so encodeSmallDateTime never
        // sees an out-of-range value from this method.
        byte[] internalBytes = DateTimeDecoder.encodeSmallDateTime(sourceValue);
        messageBuffer.writeBytes(internalBytes);
      }
    } catch (Exception exception) {
      throw new ProcException(20,
          ExceptionUtil.messageOf(exception));
    }
  }

  /**
   * Floats here are written little-endian, as the integer writers are.
   */
  public static void writeFloat4(MessageBuffer messageBuffer, Object value) throws ProcException {
    try {
      if (value == null)
        throw new ProcException(20,
            Messages2.nullNotAllowed("FLT4"));

      // The double is narrowed to float before writing, so 0.1, for example, is sent as the float
      // nearest to 0.1.
      double sourceValue = DateTimeDecoder.toDouble(value);
      messageBuffer.writeFloatBE((float) sourceValue);
    } catch (Exception exception) {
      throw new ProcException(20,
          ExceptionUtil.messageOf(exception));
    }
  }

  /**
   * This method never writes bytes. A null fails with the null message and any other value fails
   * as unsupported, and both end up as code 20.
   */
  public static void writeMoney(MessageBuffer messageBuffer, Object value) throws ProcException {
    try {
      if (value == null)
        throw new ProcException(20,
            Messages2.nullNotAllowed("MONEY"));

      throw new ProcException(20,
          Messages2.notSupported("MONEY"));
    } catch (Exception exception) {
      throw new ProcException(20,
          ExceptionUtil.messageOf(exception));
    }
  }

  public static void writeDatetime(MessageBuffer messageBuffer, Object value) throws ProcException {
    try {
      if (value == null)
        throw new ProcException(20,
            Messages2.nullNotAllowed("DATETIME"));

      Date sourceValue = DateTimeDecoder.toDate(value);
      // An out-of-range date becomes eight zero bytes, matching the four-zero form in
      // writeDatetime4, rather than raising an exception.
      if (DateTimeDecoder.cannotEncodeDateTime(sourceValue)) {
        messageBuffer.writeBytes(new byte[8]);
      } else {
        byte[] internalBytes = DateTimeDecoder.encodeDateTime(sourceValue);
        messageBuffer.writeBytes(internalBytes);
      }
    } catch (Exception exception) {
      throw new ProcException(20,
          ExceptionUtil.messageOf(exception));
    }
  }

  /**
   * The full double is written with no narrowing, unlike writeFloat4.
   */
  public static void writeFloat8(MessageBuffer messageBuffer, Object value) throws ProcException {
    try {
      if (value == null)
        throw new ProcException(20,
            Messages2.nullNotAllowed("FLT8"));

      double sourceValue = DateTimeDecoder.toDouble(value);
      messageBuffer.writeDoubleBE(sourceValue);
    } catch (Exception exception) {
      throw new ProcException(20,
          ExceptionUtil.messageOf(exception));
    }
  }

  /**
   * Behaves like writeMoney: null fails with the null message and any other value fails as
   * unsupported.
   */
  public static void writeMoney4(MessageBuffer messageBuffer, Object value) throws ProcException {
    try {
      if (value == null)
        throw new ProcException(20,
            Messages2.nullNotAllowed("MONEY4"));

      throw new ProcException(20,
          Messages2.notSupported("MONEY4"));
    } catch (Exception exception) {
      throw new ProcException(20,
          ExceptionUtil.messageOf(exception));
    }
  }

  public static void writeInt8(MessageBuffer messageBuffer, Object value) throws ProcException {
    try {
      if (value == null)
        throw new ProcException(
            20,
            Messages2.nullNotAllowed("INT8"));

      // Converting through toLong rather than toInt lets the full 64-bit range reach writeInt64LE.
      long sourceValue = DateTimeDecoder.toLong(value);
      messageBuffer.writeInt64LE(sourceValue);
    } catch (Exception exception) {
      throw new ProcException(20,
          ExceptionUtil.messageOf(exception));
    }
  }

  /**
   * A null writes a single zero length byte. A non-null value must convert to exactly 16 bytes,
   * which follow a length byte of 16.
   */
  public static void writeGuid(MessageBuffer messageBuffer, Object value) throws ProcException {
    try {
      byte[] internalBytes;
      if (value == null) {
        messageBuffer.writeByte(0);
      } else {
        internalBytes = DateTimeDecoder.toGuidBytes(value);
        messageBuffer.writeByte(16);
        if (internalBytes.length != 16) throw new ProcException(
            20,
            Messages2.invalidValue(value, "GUID"));
        messageBuffer.writeBytes(internalBytes);
      }
    } catch (Exception exception) {
      throw new ProcException(20,
          ExceptionUtil.messageOf(exception));
    }
  }

  /**
   * The length byte is written first and also selects the width. For example, length 2 with value
   * 70000 writes 2, then 70000 & 0xFFFF = 4464 as two little-endian bytes.
   */
  public static void writeIntN(MessageBuffer messageBuffer,
      int length,
      short precision,
      short scale,
      Object value) throws ProcException {
    try {
      if (value == null) {
        messageBuffer.writeByte(0);
      } else {
        messageBuffer.writeByte(length);
        switch (length) {
          case 1:
            // Masking keeps only the low byte, so -1 becomes 255 and 256 becomes 0.
            int dataToSend8 = DateTimeDecoder.toInt(value) & 0xFF;
            messageBuffer.writeByte(dataToSend8);
            break;
          case 2:
            int dataToSend16 = DateTimeDecoder.toInt(value) & 0xFFFF;
            messageBuffer.writeInt16LE(dataToSend16);
            break;
          case 4:
            int dataToSend32 = DateTimeDecoder.toInt(value);
            messageBuffer.writeInt32LE(dataToSend32);
            break;
          case 8:
            long dataToSend64 = DateTimeDecoder.toLong(value);
            messageBuffer.writeInt64LE(dataToSend64);
            break;
          // Lengths other than 1, 2, 4 and 8 fail here, and the catch below replaces code 16 with
          // 20.
          default: throw new ProcException(
                  16,
                  Messages2.notSupported("int(" + length + ")"));
        }
      }
    } catch (Exception exception) {
      throw new ProcException(20,
          ExceptionUtil.messageOf(exception));
    }
  }

  /**
   * Only null is accepted and written as a zero length byte; any other value fails as unsupported.
   */
  public static void writeDecimalNull(MessageBuffer messageBuffer, int length, short precision, short scale, Object value) throws ProcException {
    try {
      if (value != null) {
        throw new ProcException(20,
            Messages2.notSupported("DECIMALTYPE and NUMERICTYPE"));
      } else {
        messageBuffer.writeByte(0);
      }
    } catch (Exception exception) {
      throw new ProcException(20,
          ExceptionUtil.messageOf(exception));
    }
  }

  /**
   * The caller's length is written as the length byte ahead of the single 0/1 data byte. For
   * example, true with length 1 sends 1, then 1.
   */
  public static void writeBitN(MessageBuffer messageBuffer, int length, Object value) throws ProcException {
    try {
      if (value == null) {
        messageBuffer.writeByte(0);
      } else {
        boolean leValue = DateTimeDecoder.toBoolean(value);
        messageBuffer.writeByte(length);
        messageBuffer.writeByte(leValue ? 1:0);
      }
    } catch (Exception exception) {
      throw new ProcException(20,
          ExceptionUtil.messageOf(exception));
    }
  }

  /**
   * The value is sent as a length byte, a sign byte, then the magnitude scaled by 10 to the power
   * of scale as a little-endian integer.
   */
  public static void writeDecimalN(MessageBuffer messageBuffer,
      int length,
      short presision,
      short scale,
      Object value) throws ProcException {
    try {
      if (value == null) {
        messageBuffer.writeByte(0);
      } else {
        double sourceValue = DateTimeDecoder.toDouble(value);
        // The sign byte is 1 for zero or positive values and 0 for negative ones, and the
        // magnitude is made non-negative before scaling.
        int sign = (sourceValue < 0) ? 1 : 0;
        if (sign != 0) sourceValue *= -1;
        // Math.round turns the scaled magnitude into a long. For example, 7.5 with scale 1 becomes
        // 75.
        long valueToSend = Math.round(sourceValue * Math.pow(10, scale));
        // Magnitudes from 1 through 0x3b9ac9ff use the 4-byte form, while 0 and anything larger
        // use 8 bytes. For example, -7.5 with scale 1 writes 5, then 0, then 75 as a 4-byte int.
        // Zero writes 9, then 1, then eight zero bytes.
        int intLen = ((1L <= valueToSend && valueToSend <= 0x3b9ac9ffL) ? 4 : 8);
        // The length byte counts the sign byte plus the integer, so it is always 5 or 9.
        messageBuffer.writeByte(intLen + 1);
        messageBuffer.writeByte(sign != 0 ? 0 : 1);

        if (intLen == 4) {
          messageBuffer.writeInt32LE((int) valueToSend);
        } else {
          messageBuffer.writeInt64LE(valueToSend);
        }
      }
    } catch (Exception exception) {
      throw new ProcException(
          20,
          ExceptionUtil.messageOf(exception));
    }
  }

  public static void writeFloatN(MessageBuffer messageBuffer,
      int length,
      short precision,
      short scale,
      Object value) throws ProcException {
    try {
      if (value == null) {
        messageBuffer.writeByte(0);
      } else {
        double sourceValue = DateTimeDecoder.toDouble(value);
        // Any length other than 4 is sent as an 8-byte double with a length byte of 8.
        if (length == 4) {
          messageBuffer.writeByte(4);
          messageBuffer.writeFloatBE((float) sourceValue);
        } else {
          messageBuffer.writeByte(8);
          messageBuffer.writeDoubleBE(sourceValue);
        }
      }
    } catch (Exception exception) {
      throw new ProcException(20, ExceptionUtil.messageOf(exception));
    }
  }

  /**
   * Only null is accepted and written as one zero byte; any other value fails as unsupported.
   */
  public static void writeMoneyN(MessageBuffer messageBuffer, int length, short precision, short scale, Object value) throws ProcException {
    try {
      if (value != null) {
        throw new ProcException(
            20,
            Messages2.notSupported("MONEYNTYPE"));
      } else messageBuffer.writeByte(0);
    } catch (Exception exception) {
      throw new ProcException(20, ExceptionUtil.messageOf(exception));
    }
  }

  /**
   * A length of 4 selects the 4-byte encoding and any other length selects the 8-byte one. An
   * out-of-range date is sent as null (a single zero byte), not as zero-filled data as in
   * writeDatetime.
   */
  public static void writeDatetimeN(MessageBuffer messageBuffer, int length, short precision, short scale, Object value) throws ProcException {
    try {
      if (value == null) {
        messageBuffer.writeByte(0);
      } else {
        Date dateValue = DateTimeDecoder.toDate(value);
        byte[] bytesNeedToSend;
        int dataLenToSend;
        if (length == 4) {
          if (DateTimeDecoder.cannotEncodeSmallDateTime(dateValue)) {
            messageBuffer.writeByte(0);
            return;
          }
          bytesNeedToSend = DateTimeDecoder.encodeSmallDateTime(dateValue);
          dataLenToSend = 4;
        } else {
          if (DateTimeDecoder.cannotEncodeDateTime(dateValue)) {
            messageBuffer.writeByte(0);
            return;
          }
          bytesNeedToSend = DateTimeDecoder.encodeDateTime(dateValue);
          dataLenToSend = 8;
        }
        messageBuffer.writeByte(dataLenToSend);
        // writeBytesRange limits the output to dataLenToSend bytes of the encoder result, so the
        // data matches the length byte just written.
        messageBuffer.writeBytesRange(bytesNeedToSend, 0, dataLenToSend);
      }
    } catch (Exception exception) {
      throw new ProcException(20, ExceptionUtil.messageOf(exception));
    }
  }

  /**
   * A date in range is sent as length 3 followed by the first three encoded bytes. A date out of
   * range is sent as null, a single zero byte.
   */
  public static void writeDate(MessageBuffer messageBuffer, Object value) throws ProcException {
    try {
      if (value == null) {
        messageBuffer.writeByte(0);
      } else {
        Date sourceValue = DateTimeDecoder.toDate(value);
        if (!DateTimeDecoder.cannotEncodeDate(sourceValue)) {
          byte[] dateByteValue = DateTimeDecoder.encodeDate(sourceValue);

          messageBuffer.writeByte(3);
          messageBuffer.writeBytesRange(dateByteValue, 0, 3);
        } else {
          messageBuffer.writeByte(0);
        }
      }
    } catch (Exception exception) {
      throw new ProcException(20, ExceptionUtil.messageOf(exception));
    }
  }

  /**
   * dataLength must match the bytes that encodeTime produces for this scale, because it is written
   * as the prefix without being compared to them.
   */
  public static void writeTime(MessageBuffer messageBuffer, int dataLength, short scale, Object value) throws ProcException {
    try {
      if (value == null) {
        messageBuffer.writeByte(0);
      } else {
        Date dateTimeval = DateTimeDecoder.toDate(value);
        byte[] timeValue = DateTimeDecoder.encodeTime(dateTimeval, scale);
        messageBuffer.writeByte(dataLength);
        messageBuffer.writeBytes(timeValue);
      }
    } catch (Exception exception) {
      throw new ProcException(20, ExceptionUtil.messageOf(exception));
    }
  }

  /**
   * Time bytes are written before date bytes, and dataLength must equal their combined size. Only
   * the date range is checked, and an out-of-range date gives the single-zero-byte null.
   */
  public static void writeDatetime2(MessageBuffer messageBuffer, int dataLength, short scale, Object value) throws ProcException {
    try {
      if (value == null) {
        messageBuffer.writeByte(0);
      } else {
        Date dateTimeval = DateTimeDecoder.toDate(value);
        if (!DateTimeDecoder.cannotEncodeDate(dateTimeval)) {
          byte[] dateByteValue = DateTimeDecoder.encodeDate(dateTimeval);
          byte[] timeByteValue = DateTimeDecoder.encodeTime(dateTimeval, scale);

          messageBuffer.writeByte(dataLength);
          messageBuffer.writeBytes(timeByteValue);
          messageBuffer.writeBytes(dateByteValue);

        } else {
          messageBuffer.writeByte(0);
        }
      }
    } catch (Exception exception) {
      throw new ProcException(20, ExceptionUtil.messageOf(exception));
    }
  }

  /**
   * Only null is accepted, as one zero byte. writeCharN, writeVarcharN, writeBinaryN and
   * writeVarbinaryN below follow the same pattern.
   */
  public static void writeDatetimeOffsetN(MessageBuffer messageBuffer, int length, short precision, short scale, Object value) throws ProcException {
    try {
      if (value != null) throw new ProcException(
          20,
          Messages2.notSupported("DATETIMEOFFSETNTYPE"));
      else messageBuffer.writeByte(0);
    } catch (Exception exception) {
      throw new ProcException(20, ExceptionUtil.messageOf(exception));
    }
  }

  public static void writeCharN(MessageBuffer messageBuffer, int length, short precision, short scale, Object value) throws ProcException {
    try {
      if (value != null) throw new ProcException(
          20,
          Messages2.notSupported("CHARTYPE"));
      else messageBuffer.writeByte(0);
    } catch (Exception exception) {
      throw new ProcException(20, ExceptionUtil.messageOf(exception));
    }
  }

  public static void writeVarcharN(MessageBuffer messageBuffer, int length, short precision, short scale, Object value) throws ProcException {
    try {
      if (value != null) throw new ProcException(
          20,
          Messages2.notSupported("VARCHARTYPE"));
      else messageBuffer.writeByte(0);
    } catch (Exception exception) {
      throw new ProcException(20, ExceptionUtil.messageOf(exception));
    }
  }

  public static void writeBinaryN(MessageBuffer messageBuffer, int length, short precision, short scale, Object value) throws ProcException {
    try {
      if (value != null)
        throw new ProcException(
            20,
            Messages2.notSupported("BINARYTYPE"));
      else messageBuffer.writeByte(0);
    } catch (Exception exception) {
      throw new ProcException(20, ExceptionUtil.messageOf(exception));
    }
  }

  public static void writeVarbinaryN(MessageBuffer messageBuffer, int length, short precision, short scale, Object value) throws ProcException {
    try {
      if (value != null)
        throw new ProcException(
            20,
            Messages2.notSupported("VARBINARYTYPE"));
      else messageBuffer.writeByte(0);
    } catch (Exception exception) {
      throw new ProcException(20, ExceptionUtil.messageOf(exception));
    }
  }

  /**
   * Values with userDefinedType 0xFFFF on protocol 33556850 or later use the PLP form. That form
   * writes the total length in 8 bytes, one chunk of 4-byte length plus data (none when empty),
   * then a zero 4-byte terminator. All other values use a 2-byte length and are cut to
   * userDefinedType bytes when longer.
   */
  public static void writeBigVarBinary(MessageBuffer messageBuffer, long protocolVersion, int userDefinedType, short precision, short scale, Object value) throws ProcException {
    try {
      // values of maximum length are sent in partially length-prefixed form on newer protocol versions
      boolean writingPLP = protocolVersion >= 33556850L && userDefinedType == 0xFFFF;

      byte[] internalBytes;
      if (value == null) {
        if (writingPLP) {
          // Null uses a TdsCodec constant whose form depends on the same PLP test, so null matches
          // the layout a non-null value would take.
          messageBuffer.writeBytes(TdsCodec.PLP_NULL);
        } else {
          messageBuffer.writeBytes(TdsCodec.USHORT_LENGTH_NULL);
        }
      } else {
        // In the 2-byte form, a value longer than userDefinedType is cut. For example, 10 bytes
        // with userDefinedType 8 sends length 8 and then the first 8 bytes.
        internalBytes = DateTimeDecoder.toBytes(value);
        if (writingPLP) {
          messageBuffer.writeInt64LE(internalBytes.length);
          if (internalBytes.length > 0) {
            messageBuffer.writeInt32LE(internalBytes.length);
            messageBuffer.writeBytes(internalBytes);
          }
          // The terminator is a zero int, so byte order makes no difference to the bytes sent.
          messageBuffer.writeInt32BE(0);
        } else {
          if (internalBytes.length > userDefinedType) {
            messageBuffer.writeInt16LE(userDefinedType);
            messageBuffer.writeBytesRange(internalBytes, 0, userDefinedType);
          } else {
            messageBuffer.writeInt16LE(internalBytes.length);
            messageBuffer.writeBytes(internalBytes);
          }
        }
      }
    } catch (Exception exception) {
      throw new ProcException(20, ExceptionUtil.messageOf(exception));
    }
  }

  public static void writeBigVarChar(MessageBuffer messageBuffer,
      long protocolVersion,
      Collation collation,
      int userDefinedType,
      short precision,
      short sclae,
      Object value) throws ProcException {
    try {
      // Uses the same PLP rule and layout as writeBigVarBinary; only the way the bytes are
      // produced differs.
      boolean writingPLP = protocolVersion >= 33556850L && userDefinedType == 0xFFFF;

      String strValue;
      byte[] internalBytes;

      if (value == null) {
        if (writingPLP) {
          messageBuffer.writeBytes(TdsCodec.PLP_NULL);
        } else {
          messageBuffer.writeBytes(TdsCodec.USHORT_LENGTH_NULL);
        }
      } else {
        strValue = DateTimeDecoder.asString(value);

        // Without a collation the string is encoded as ASCII. The length prefix and the cut count
        // encoded bytes, not characters.
        if (collation != null)
          internalBytes = collation.encode(strValue);
        else
          internalBytes = MessageBuffer.encodeString(strValue, Charsets2.ASCII_CHARSET);
        if (writingPLP) {
          messageBuffer.writeInt64LE(internalBytes.length);
          if (internalBytes.length > 0) {
            messageBuffer.writeInt32LE(internalBytes.length);
            messageBuffer.writeBytes(internalBytes);
          }
          messageBuffer.writeInt32BE(0);
        } else {
          if (internalBytes.length > userDefinedType) {
            messageBuffer.writeInt16LE(userDefinedType);
            messageBuffer.writeBytesRange(internalBytes, 0, userDefinedType);
          } else {
            messageBuffer.writeInt16LE(internalBytes.length);
            messageBuffer.writeBytes(internalBytes);
          }
        }
      }
    } catch (Exception exception) {
      throw new ProcException(20, ExceptionUtil.messageOf(exception));
    }
  }

  /**
   * Always sends exactly userDefinedType bytes: shorter input is padded with the zeros of the new
   * array and longer input is cut. For example, {1,2} with userDefinedType 4 sends 4, then 1, 2,
   * 0, 0.
   */
  public static void writeBinaryFixed(MessageBuffer messageBuffer, int userDefinedType, short precision, short scale, Object value) throws ProcException {
    try {
      byte[] internalBytes;
      byte[] finalBytes;
      if (value == null) {
        messageBuffer.writeBytes(TdsCodec.USHORT_LENGTH_NULL);
      } else {
        internalBytes = DateTimeDecoder.toBytes(value);
        finalBytes = new byte[userDefinedType];
        for (int i = 0; i < internalBytes.length && i < finalBytes.length; ++i) {
          finalBytes[i] = internalBytes[i];
        }

        messageBuffer.writeInt16LE(userDefinedType);
        messageBuffer.writeBytes(finalBytes);
      }
    } catch (Exception exception) {
      throw new ProcException(20, ExceptionUtil.messageOf(exception));
    }
  }

  public static void writeCharFixed(MessageBuffer messageBuffer, Collation collation,
      int userDefinedType, short precision, short scale, Object value) throws ProcException {
    try {
      String strValue;
      byte[] internalBytes;
      int sendingLength = userDefinedType;
      if (value == null) {
        messageBuffer.writeBytes(TdsCodec.USHORT_LENGTH_NULL);
      } else {
        strValue = DateTimeDecoder.asString(value);

        if (collation != null)
          internalBytes = collation.encode(strValue);
        else
          internalBytes = MessageBuffer.encodeString(strValue, Charsets2.ASCII_CHARSET);
        messageBuffer.writeInt16LE(sendingLength);
        // Shorter text is padded with ASCII spaces rather than zeros. For example, without a
        // collation "ab" with userDefinedType 5 sends 5, then 'a', 'b' and three spaces.
        if (internalBytes.length >= sendingLength) {
          messageBuffer.writeBytesRange(internalBytes, 0, sendingLength);
        } else {
          messageBuffer.writeBytes(internalBytes);
          byte[] spaceByteToSend = new byte[sendingLength - internalBytes.length];
          for (int i = 0; i < sendingLength - internalBytes.length; ++i) {
            spaceByteToSend[i] = ' ';
          }
          messageBuffer.writeBytes(spaceByteToSend);
        }
      }
    } catch (Exception exception) {
      throw new ProcException(20, ExceptionUtil.messageOf(exception));
    }
  }

  /**
   * Uses a 4-byte length and no cut, and null is a single zero byte rather than a 4-byte zero.
   */
  public static void writeText(MessageBuffer messageBuffer, Collation collation,
      int userDefinedType, short precision, short scale, Object value) throws ProcException {
    try {
      byte[] internalBytes;
      if (value == null) {
        messageBuffer.writeByte(0);
      } else {
        String strValue = DateTimeDecoder.asString(value);

        if (collation != null)
          internalBytes = collation.encode(strValue);
        else
          internalBytes = MessageBuffer.encodeString(strValue, Charsets2.ASCII_CHARSET);
        messageBuffer.writeInt32LE(internalBytes.length);
        messageBuffer.writeBytes(internalBytes);
      }
    } catch (Exception exception) {
      throw new ProcException(20, ExceptionUtil.messageOf(exception));
    }
  }

  public static void writeBigNVarChar(MessageBuffer messageBuffer, long protocolVersion, int userDefinedType,
      short precision, short scale, Object value) throws ProcException {
    try {
      boolean writingPLP = protocolVersion >= 33556850L && userDefinedType == 0xFFFF;

      if (value == null) {
        if (writingPLP) {
          messageBuffer.writeBytes(TdsCodec.PLP_NULL);
        } else {
          messageBuffer.writeBytes(TdsCodec.USHORT_LENGTH_NULL);
        }
      } else {
        // UTF-16LE takes two bytes per char here, so userDefinedType acts as a byte limit. For
        // example, "abc" is 6 bytes, and with userDefinedType 4 only "ab" is sent.
        byte[] internalBytes = MessageBuffer.encodeString(DateTimeDecoder.asString(value), Charsets2.UTF16LE_CHARSET);
        if (writingPLP) {
          messageBuffer.writeInt64LE(internalBytes.length);
          if (internalBytes.length > 0) {
            messageBuffer.writeInt32LE(internalBytes.length);
            messageBuffer.writeBytes(internalBytes);
          }
          messageBuffer.writeInt32BE(0);
        } else {
          if (internalBytes.length > userDefinedType) {
            messageBuffer.writeInt16LE(userDefinedType);
            messageBuffer.writeBytesRange(internalBytes, 0, userDefinedType);
          } else {
            messageBuffer.writeInt16LE(internalBytes.length);
            messageBuffer.writeBytes(internalBytes);
          }
        }
      }
    } catch (Exception exception) {
      // Uses code 0 here, unlike the code 20 used by the other writers.
      throw new ProcException(0, ExceptionUtil.messageOf(exception));
    }
  }

  /**
   * userDefinedType is a byte count. Padding fills each two-byte unit with a space and then 0, the
   * UTF-16LE form of a space. For example, "a" with 6 sends 6, then 'a', 0, ' ', 0, ' ', 0.
   */
  public static void writeNCharFixed(MessageBuffer messageBuffer, int userDefinedType, short precision, short scale, Object value) throws ProcException {
    try {
      int sendingByteLength = userDefinedType;
      if (value == null) {
        messageBuffer.writeBytes(TdsCodec.USHORT_LENGTH_NULL);
      } else {
        byte[] internalBytes;
        String strValue = DateTimeDecoder.asString(value);

        internalBytes = MessageBuffer.encodeString(strValue, Charsets2.UTF16LE_CHARSET);
        messageBuffer.writeInt16LE(sendingByteLength);
        if (internalBytes.length >= sendingByteLength) {
          messageBuffer.writeBytesRange(internalBytes, 0, sendingByteLength);
        } else {
          messageBuffer.writeBytes(internalBytes);
          byte[] spaceByteToSend = new byte[sendingByteLength - internalBytes.length];
          // Each step writes two bytes, so the padding length must be even. An odd gap runs past
          // the array, and the resulting exception is reported with code 20.
          for (int i = 0; i < spaceByteToSend.length; i += 2) {
            spaceByteToSend[i] = ' ';
            spaceByteToSend[i + 1] = 0;
          }
          messageBuffer.writeBytes(spaceByteToSend);
        }
      }
    } catch (Exception exception) {
      throw new ProcException(20, ExceptionUtil.messageOf(exception));
    }
  }

  /**
   * This method always fails. The inner code 1 is replaced by 20 in its own catch, and the same
   * holds for writeUdt.
   */
  public static void writeXml(MessageBuffer messageBuffer, int length, short precision, short scale, Object value) throws ProcException {
    try {
      throw new ProcException(
          1,
          Messages2.notSupported("XMLTYPE"));
    } catch (Exception exception) {
      throw new ProcException(20,
          ExceptionUtil.messageOf(exception));
    }
  }

  public static void writeUdt(MessageBuffer messageBuffer, int length, short precision, short scale, Object value) throws ProcException {
    try {
      throw new ProcException(
          1,
          Messages2.notSupported("UDTTYPE"));
    } catch (Exception exception) {
      throw new ProcException(20,
          ExceptionUtil.messageOf(exception));
    }
  }

  public static void writeNText(MessageBuffer messageBuffer, int dataLength,
      short precision, short scale, Object value) throws ProcException {
    try {
      byte[] internalBytes;
      if (value == null) {
        messageBuffer.writeByte(0);
      } else {
        String strValue = DateTimeDecoder.asString(value);

        // Works like writeText but always encodes as UTF-16LE, with a 4-byte byte count and no
        // cut.
        internalBytes = MessageBuffer.encodeString(strValue, Charsets2.UTF16LE_CHARSET);
        messageBuffer.writeInt32LE(internalBytes.length);
        messageBuffer.writeBytes(internalBytes);
      }
    } catch (Exception exception) {
      throw new ProcException(
          20,
          ExceptionUtil.messageOf(exception));
    }
  }

  public static void writeImage(MessageBuffer messageBuffer, int length, short precision, short scale, Object value) throws ProcException {
    try {
      if (value != null)
        throw new ProcException(
            1,
            Messages2.notSupported("IMAGETYPE"));

      // Null writes the TdsCodec IMAGE_NULL constant; any other value fails as unsupported before
      // reaching this line.
      messageBuffer.writeBytes(TdsCodec.IMAGE_NULL);
    } catch (Exception exception) {
      throw new ProcException(20,
          ExceptionUtil.messageOf(exception));
    }
  }

  /**
   * Null is written as a 4-byte zero int, and any other value fails as unsupported.
   */
  public static void writeSsVariant(MessageBuffer messageBuffer, int length, short precision, short scale, Object value) throws ProcException {
    try {
      if (value != null)
        throw new ProcException(20, Messages2.notSupported("SSVARIANTTYPE"));
      else messageBuffer.writeInt32BE(0);
    } catch (Exception exception) {
      throw new ProcException(20, ExceptionUtil.messageOf(exception));
    }
  }
}
