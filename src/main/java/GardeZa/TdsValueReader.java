/*
 * Decodes typed column values from a TdsReader stream into Java objects such as Short, Integer,
 * Long, Float, Double, Boolean, BigDecimal, Timestamp, String and byte arrays. Most readers
 * consume a length prefix first, return null when it holds that type's NULL marker, then read
 * exactly the value's bytes. The dtdsVer argument picks the byte layout: above 5 uses readInt,
 * readFloat and similar calls, while 5 or below uses the readLegacy calls and a different sign
 * convention for decimals. Most readers rewrap any failure as a plain Exception built from
 * StringUtil2.describe. Calls must follow the stream order, because every reader advances the
 * shared reader position.
 */
package GardeZa;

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

    // Read bytes at a specific position (uses mark/reset)
    public static byte[] readBytesAt(ByteReader reader, int pos, int count) throws IOException {
        // A count of zero or less returns null without moving the reader. Otherwise the finally
        // block resets to the mark even when the read throws, so callers can peek at any offset
        // and keep their place.
        if (count > 0) {
            reader.mark();
            try {
                reader.setPosition(pos);
                return reader.readBytes(count);
            } finally {
                reader.reset();
            }
        }
        return null;
    }

    // Read a string of two-byte characters at a specific position (uses mark/reset)
    public static String readHexStringAt(ByteReader reader, int pos, int charCount) throws IOException {
        if (charCount > 0) {
            reader.mark();
            try {
                reader.setPosition(pos);
                // Each character takes two bytes, so a charCount of 5 reads 10 bytes.
                return reader.readUtf16(charCount * 2);
            } finally {
                reader.reset();
            }
        }
        return null;
    }

    // Read bytes at position and decode them as text (uses mark/reset)
    public static String readHexEncodedAt(ByteReader reader, int pos, int byteCount) throws IOException {
        if (byteCount > 0) {
            reader.mark();
            try {
                reader.setPosition(pos);
                // The count is doubled here as well, so a byteCount of 3 reads 6 bytes, which are
                // then handed to TdsProtocol.decodeText.
                byte[] data = reader.readBytes(byteCount * 2);
                return TdsProtocol.decodeText(data);
            } finally {
                reader.reset();
            }
        }
        return null;
    }

    /**
     * Always throws without consuming anything, so the reader stays at the start of the value.
     */
    public static Object throwNullType(TdsReader in, long dtdsVer)
        throws Exception
    {
        throw new Exception(ErrorMessages.unsupported("NULLTYPE"));
    }

    /**
     * The byte stays unsigned in 0..255, so 200 stays 200.
     */
    public static Object readInt1(TdsReader in, long dtdsVer)
        throws Exception
    {
        try {
            int i = in.readUnsignedByte();
            return (short)i;
        } catch (Exception e) {
            // Any read failure is rewrapped as a plain Exception, so callers lose the original
            // exception type and keep only the described message. The same pattern repeats through
            // most of the class.
            throw new Exception(StringUtil2.describe(e));
        }
    }

    public static Object readBit(TdsReader in, long dtdsVer)
        throws Exception
    {
        try {
            int b = in.readUnsignedByte();
            // Only the lowest bit counts, so a byte of 2 reads as false and 3 as true.
            b = 0x1 & b;
            return b > 0 ? true : false;
        } catch (Exception e) {
            throw new Exception(StringUtil2.describe(e));
        }
    }

    public static Object readInt2(TdsReader in, long dtdsVer)
        throws Exception
    {
        try {
            // Above version 5 the unsigned 0..65535 result is cast back to a signed short, so
            // 65535 becomes -1. Older versions read through readLegacyShort instead.
            if (dtdsVer > 5) {
                short i = (short)in.readUnsignedShort();
                return i;
            } else {
                short i = (short)in.readLegacyShort();
                return i;
            }
        } catch (Exception e) {
            throw new Exception(StringUtil2.describe(e));
        }
    }

    public static Object readInt4(TdsReader in, long dtdsVer)
        throws Exception
    {
        try {
            if (dtdsVer > 5) {
                int i = in.readInt();
                return i;
            } else {
                int i = in.readLegacyInt();
                return i;
            }
        } catch (Exception e) {
            throw new Exception(StringUtil2.describe(e));
        }
    }

    public static Object readDatetime4(TdsReader in, long dtdsVer)
    	        throws Exception
    	    {
              	  try {
                  // The four raw bytes and dtdsVer go to ValueConverter2.toSmallDatetime. Its
                  // calendar's epoch milliseconds become the Timestamp.
                  byte[] b = in.readBytes(4);

                  Calendar cal = ValueConverter2.toSmallDatetime(b, dtdsVer);
                  return new Timestamp(cal.getTimeInMillis());
    	        } catch (Exception e) {
    	            throw new Exception(StringUtil2.describe(e));
    	        }
    	    }
    
    public static Object readFloat4(TdsReader in, long dtdsVer)
        throws Exception
    {
        try {
            if (dtdsVer > 5) {
                float f = in.readFloat();
                return f;
            } else {
                float f = in.readLegacyFloat();
                return f;
            }
        } catch (Exception e) {
            throw new Exception(StringUtil2.describe(e));
        }

    }

    public static Object readMoney8(TdsReader in, long dtdsVer)
        throws Exception
    {
        // Fixed-length money has no length prefix, so the known width 8 goes straight to
        // readMoneyValue, which readMoneyN also uses.
        return readMoneyValue(in, dtdsVer, 8);
    }

    public static Object readDatetime8(TdsReader in, long dtdsVer)
    	        throws Exception
    	    {
              	  try {
                  // The same conversion path as readDatetime4, with eight bytes and the full
                  // datetime conversion.
                  byte[] b = in.readBytes(8);

                  Calendar cal = ValueConverter2.toDatetime(b, dtdsVer);
                  return new Timestamp(cal.getTimeInMillis());
    	        } catch (Exception e) {
    	            throw new Exception(StringUtil2.describe(e));
    	        }
    	    }

    public static Object readFloat8(TdsReader in, long dtdsVer)
        throws Exception
    {
        try {
            if (dtdsVer > 5) {
                double d = in.readDouble();
                return d;
            } else {
                double d = in.readLegacyDouble();
                return d;
            }
        } catch (Exception e) {
            throw new Exception(StringUtil2.describe(e));
        }
    }


    public static Object readMoney4(TdsReader in, long dtdsVer)
        throws Exception
    {
        // Same as readMoney8, but with a 4-byte value.
        return readMoneyValue(in, dtdsVer, 4);
    }

    public static Object readInt8(TdsReader in, long dtdsVer)
        throws Exception
    {
        try {
            if (dtdsVer > 5) {
                long longAnswr = in.readLong();
                return longAnswr;
            } else {
                long longAnswr = in.readLegacyLong();
                return longAnswr;
            }
        } catch (Exception e) {
            throw new Exception(StringUtil2.describe(e));
        }
    }

    public static Object readUniqueIdentifier(TdsReader in)
        throws Exception
    {
        try {
            // A one-byte length comes first: 0 means NULL and 16 is the only size accepted. Any
            // other length throws a CodecException, which the catch below rewraps.
            int varLen = in.readUnsignedByte();

            if (varLen == 0) {
                return null;
            } else if (varLen != 16) {
                throw new CodecException(20, 
                                          ErrorMessages.invalidLength(varLen, "GUIDTYPE"));
            }

            byte[] guidbytes = in.readBytes(varLen);
            String guid = ValueConverter2.toGuid(guidbytes);
            return guid;
        } catch (Exception e) {
            throw new Exception(StringUtil2.describe(e));
        }
    }

    public static Object readIntN(TdsReader in, long dtdsVer)
        throws Exception
    {
        try {
            // The length byte picks the width and the boxed type: 0 is NULL, 1 and 2 give Short, 4
            // gives Integer and 8 gives Long. Callers must therefore handle several number types
            // from this one reader.
            int varLen = in.readUnsignedByte();
            if (varLen == 0) {
                return null;
            } else if (varLen == 1) {
                // A 1-byte value stays unsigned in 0..255, as in readInt1.
                int i = in.readUnsignedByte();
                return (short)i;
            } else if (varLen == 2) {
                if (dtdsVer > 5) {
                    int i = in.readUnsignedShort();
                    return (short)i;
                } else {
                    int i = in.readLegacyShort();
                    return (short)i;
                }
            } else if (varLen == 4) {
                if (dtdsVer > 5) {
                    int i = in.readInt();
                    return i;
                } else {
                    int i = in.readLegacyInt();
                    return i;
                }
            } else if (varLen == 8) {
                if (dtdsVer > 5) {
                    long longAnswr = in.readLong();
                    return longAnswr;
                } else {
                    long longAnswr = in.readLegacyLong();
                    return longAnswr;
                }
            } else {
                // A length such as 3 fails here after only the length byte has been consumed. The
                // catch turns this into a plain Exception carrying the described message.
                throw new CodecException(1,
                                          ErrorMessages.unsupported(
                                              "INT("+varLen+")"));
            }
        } catch (Exception e) {
            throw new Exception(StringUtil2.describe(e));
        }
    }

    // DECIMAL and NUMERIC values are not supported here
    public static Object readDecimalUnsupported(TdsReader in)
        throws Exception
    {
        try {
            // Always throws without reading. Because the throw sits inside the try, callers
            // receive the rewrapped plain Exception.
            throw new CodecException(20,
                                      ErrorMessages.unsupported("DECIMALTYPE and "+
                                                              "NUMERICTYPE"));
        } catch (Exception e) {
            throw new Exception(StringUtil2.describe(e));
        }
    }

    public static Object readBitN(TdsReader in)
        throws Exception
    {
        try {
            // Length 0 is NULL and length 1 is a bit, using only the lowest bit as in readBit. Any
            // other length throws.
            int varLen = in.readUnsignedByte();
            if (varLen == 0) {
                return null;
            } 
            if (varLen == 1) {
                int bitval = in.readUnsignedByte();
                bitval = 0x1 & bitval;
                return bitval > 0 ? true : false;
            } else {
                throw new CodecException(1, 
                                          ErrorMessages.unsupported(
                                              "BIT("+varLen+")"));
            }
        } catch (Exception e) {
            throw new Exception(StringUtil2.describe(e));
        }
    }

    public static Object readDecimalN(TdsReader in, long dtdsVer, 
                               short  precision, short scale)
        throws Exception
    {
        // Unlike most readers here, nothing in this method is wrapped, so IO errors and
        // CodecException reach the caller unchanged.
        int varLen = in.readUnsignedByte();
        if (0 == varLen) {
            return null;
        }
        // The value length selects how sign and mantissa are encoded
        else if (varLen == 2 && dtdsVer <= 5) {
            // The legacy 2-byte form is one sign byte, where 1 means negative, then one unsigned
            // mantissa byte. With scale 2, the bytes 1 and 25 give -0.25.
            int dcsign = in.readUnsignedByte();
            long mant  = in.readUnsignedByte();
            if (dcsign == 1)
                mant *= -1;

            return BigDecimal.valueOf(mant, scale);
        }
        else if (varLen == 5) {
            // Above version 5 the sign byte is 0 for negative, the reverse of the legacy forms,
            // where 1 means negative. For example sign 0, mantissa 12345 and scale 2 give -123.45.
            if (dtdsVer > 5) {
                int dcsign = in.readUnsignedByte();
                long mant  = in.readInt();
                if (dcsign == 0)
                    mant *= -1;

                return BigDecimal.valueOf(mant, scale);
            }
            else 
            {
                int dcsign = in.readUnsignedByte();
                long mant  = in.readLegacyInt();
                if (dcsign == 1)
                    mant *= -1;

                return BigDecimal.valueOf(mant, scale);
            }
        } 
        else if (varLen == 6 && dtdsVer <= 5) {
            // In this legacy 6-byte form the sign takes two bytes, read with readLegacyShort,
            // followed by a four-byte legacy mantissa.
            int dcsign = in.readLegacyShort();
            long mant  = in.readLegacyInt();
            if (dcsign == 1)
                mant *= -1;

            return BigDecimal.valueOf(mant, scale);
        }
        else if (varLen == 9) {
            if (dtdsVer > 5) {
                int dcsign = in.readUnsignedByte();
                long mant  = in.readLong();
                if (dcsign == 0)
                    mant *= -1;

                return BigDecimal.valueOf(mant, scale);
            }
            else 
            {
                int dcsign = in.readUnsignedByte();
                long mant  = in.readLegacyLong();
                if (dcsign == 1)
                    mant *= -1;

                return BigDecimal.valueOf(mant, scale);
            }
        } 
        else if (varLen == 13 || varLen == 17) {
            // For lengths 13 and 17, the remaining 12 or 16 bytes form an unsigned magnitude.
            // Above version 5 they go through ByteReaderBase.reverse before BigInteger uses them,
            // and sign 0 becomes -1 while sign 1 stays positive. A sign byte other than 0 or 1
            // makes the BigInteger constructor throw.
            if (dtdsVer > 5) {
                int sign = in.readUnsignedByte();
                byte[] mant = in.readBytes(varLen-1);
                mant = ByteReaderBase.reverse(mant, 0);
                if (sign == 0)
                    sign = -1;
                
                return new BigDecimal(new BigInteger(sign, mant), scale);
            } 
            else 
            {
                // The legacy sign maps 1 to -1 and 0 to 1, and the bytes are used in the order
                // received. With sign 0, a magnitude ending in 01 00 (256) and scale 2, the result
                // is 2.56.
                int sign = in.readUnsignedByte();
                byte[] mant = in.readBytes(varLen-1);
                if (sign == 1) 
                    sign = -1;
                else if (sign == 0)
                    sign = 1;

                return new BigDecimal(new BigInteger(sign, mant), scale);
            }
        }
        // Any other length ends here, including 2 and 6 above version 5. At this point the length
        // byte has been consumed but the value bytes have not.
        throw new CodecException(1,
                                  ErrorMessages.unsupported("DECIMALN("+precision+", "+
                                                          scale+")"+
                                          "VARLEN: "+varLen));
    }

    public static Object readFloatN(TdsReader in, long dtdsVer)
        throws Exception
    {
        try {
            // Length 4 yields a Float and length 8 a Double, so the boxed type depends on the
            // value's width.
            int varLen = in.readUnsignedByte();
            if (varLen == 0) {
                return null;
            } else if (varLen == 4) {
                if (dtdsVer > 5) {
                    float f = in.readFloat();
                    return f;
                } else {
                    float f = in.readLegacyFloat();
                    return f;
                }
            } else if (varLen == 8) {
                if (dtdsVer > 5) {
                    double d = in.readDouble();
                    return d;
                } else {
                    double d = in.readLegacyDouble();
                    return d;
                }
            } else {
                throw new CodecException(1,
                                          ErrorMessages.unsupported("FLTN() "+
                                                          "VARLEN: "+varLen));
            }
        } catch (Exception e) {
            throw new Exception(StringUtil2.describe(e));
        }
    }

    public static Object readMoneyN(TdsReader in, long dtdsVer)
        throws Exception
    {
        // The length byte is read outside readMoneyValue's try block, so a failure while reading
        // it is not rewrapped.
        int varLen = in.readUnsignedByte();
        return readMoneyValue(in, dtdsVer, varLen);
    }

    private static Object readMoneyValue(TdsReader in, long dtdsVer, 
                                         int varLen)
        throws Exception
    {
        try {
            if (varLen == 0) {
                return null;
            } else if (varLen == 4) {
                if (dtdsVer > 5) {
                    int i = in.readInt();
                    // Four-byte money is a signed count of ten-thousandths. For example 12345
                    // becomes 1.2345.
                    BigDecimal bd = BigDecimal.valueOf((long)i, 4);
                    return bd;
                } else {
                    int i = in.readLegacyInt();
                    BigDecimal bd = BigDecimal.valueOf((long)i, 4);
                    return bd;
                }
            } else if (varLen == 8) {
                if (dtdsVer > 5) {
                    // The 8-byte value is two 4-byte halves, high half first, each stored low byte
                    // first. Each half is byte-reversed into one big-endian signed 64-bit number;
                    // legacy versions send both halves high byte first, so they are taken as they
                    // are.
                    byte[] b = in.readBytes(8);

                    // For example, the bytes 01 00 00 00 00 00 00 00 become 00 00 00 01 00 00 00
                    // 00, which is 4294967296. At scale 4 that is 429496.7296.
                    byte[] newbb = new byte[8];
                    newbb[0] = b[3];
                    newbb[1] = b[2];
                    newbb[2] = b[1];
                    newbb[3] = b[0];
                    newbb[4] = b[7];
                    newbb[5] = b[6];
                    newbb[6] = b[5];
                    newbb[7] = b[4];

                    return new BigDecimal(new BigInteger(newbb), 4);
                } else {
                    byte[] b = in.readBytes(8);

                    return new BigDecimal(new BigInteger(b), 4);
                }
            }
        } catch (Exception e) {
            throw new Exception(StringUtil2.describe(e));
        }
        // Lengths other than 0, 4 and 8 fall through to this throw. Because it sits outside the
        // try, this CodecException reaches the caller unwrapped, unlike the read errors above.
        throw new CodecException(1,
                                  ErrorMessages.unsupported(
                                      "MONEY()"+
                                      "VARLEN: "+varLen));
    }

    public static Object readDatetimeN(TdsReader in, long dtdsVer)
        throws Exception
    {
        try {
            int varLen = in.readUnsignedByte();
            if (varLen == 0) {
                return null;
            } 
        
            Calendar cal;
        
            // A 4-byte value takes the small-datetime conversion and an 8-byte value the full one,
            // matching readDatetime4 and readDatetime8.
            if (varLen == 4) {
                byte[] b = in.readBytes(4);
        
                cal = ValueConverter2.toSmallDatetime(b, dtdsVer);
            } else if (varLen == 8) {
                byte[] b = in.readBytes(8);
        
                cal = ValueConverter2.toDatetime(b, dtdsVer);
            } else {
                throw new CodecException(1,
                                          ErrorMessages.unsupported(
                                              "DATETIMN("+varLen+")"));
            }

            return new Timestamp(cal.getTimeInMillis());
        } catch (Exception e) {
            throw new Exception(StringUtil2.describe(e));
        }
    }

    public static Object readDateN(TdsReader in)
        throws Exception
    {
        try {
            int varLen = in.readUnsignedByte();
            if (varLen == 0) {
                return null;
            
            }
            // Only a 3-byte date is accepted. It becomes a java.sql.Date from the calendar that
            // ValueConverter2.toDate returns.
            if (varLen == 3) {
                byte[] b = in.readBytes(3);
           
                Calendar cal = ValueConverter2.toDate(b);
                return new java.sql.Date(cal.getTimeInMillis());
            } else {
                throw new CodecException(1,
                                          ErrorMessages.unsupported(
                                              "DATENTYPE() "+
                                              "VARLEN: "+varLen));
            }
        } catch (Exception e) {
            throw new Exception(StringUtil2.describe(e));
        }
    }

    public static Object readTimeN(TdsReader in, short scale)
        throws Exception
    {
        try {
            int varLen = in.readUnsignedByte();
            if (varLen == 0) {
                return null;
            }
            byte[] b;
        
            // The branches differ only in how many bytes they read, which always equals varLen.
            // Both that array and the scale go to ValueConverter2.toTime.
            if (varLen == 3) {
                b = in.readBytes(3);
            } else if (varLen == 4) {
                b = in.readBytes(4);
            } else if (varLen == 5) {
                b = in.readBytes(5);
            } else {
                throw new CodecException(1,
                                          ErrorMessages.unsupported(
                                              "TIMENTYPE("+scale+") "+
                                              "VARLEN: "+varLen));
            }
        
            Calendar cal = ValueConverter2.toTime(b, scale);
            return new java.sql.Time(cal.getTimeInMillis());
        } catch (Exception e) {
            throw new Exception(StringUtil2.describe(e));
        }
    }

    public static Object readDatetime2N(TdsReader in, short scale)
    	        throws Exception
    	    {
    	        try {
    	            int varLen = in.readUnsignedByte();
    	            if (varLen == 0) {
    	                return null;
    	            }
    	            byte[] b;

    	            // Six to eight bytes are accepted. They are converted with the JVM's default
    	            // time zone passed to toDatetime2.
    	            if (varLen == 6) {
   	                b = in.readBytes(6);
    	            } else if (varLen == 7) {
   	                b = in.readBytes(7);
    	            } else if (varLen == 8) {
   	                b = in.readBytes(8);
    	            } else {
   	                throw new CodecException(1,
                                          ErrorMessages.unsupported("TIMENTYPE("+scale+") "+"VARLEN: "+varLen));
    	            }

                    Calendar cal = ValueConverter2.toDatetime2(b, scale, TimeZone.getDefault());
                    return new Timestamp(cal.getTimeInMillis());
    	        } catch (Exception e) {
    	            throw new Exception(StringUtil2.describe(e));
    	        }
    	    }

    public static Object readDatetimeOffsetN(TdsReader in, short scale)
    	        throws Exception
    	    {
    	        try {
    	            // The length includes the two-byte offset in minutes
    	            int rawLen = in.readUnsignedByte();
    	            // Subtracting the two offset bytes means a raw length of 2 leaves no date-time
    	            // bytes and is treated as NULL, like 0. A raw length of 10 leaves 8 bytes.
    	            int varLen = rawLen - 2 ;
    	            if (rawLen == 0 || varLen == 0) {
    	                return null;
    	            }
    	            byte[] b;

    	            if (varLen == 6) {
   	                b = in.readBytes(6);
    	            } else if (varLen == 7) {
   	                b = in.readBytes(7);
    	            } else if (varLen == 8) {
   	                b = in.readBytes(8);
    	            } else {
   	                throw new CodecException(1,
                                          ErrorMessages.unsupported("DATETIMEOFFSETN("+scale+") "+"VARLEN: "+varLen));
    	            }

    	            // The offset follows the date-time bytes and is read unsigned, so it falls in
    	            // 0..65535 minutes.
    	            int mins = in.readUnsignedShort();
                    // These bytes are converted in ValueConverter2.BASE_TIME_ZONE rather than the
                    // default zone that readDatetime2N uses.
                    Calendar cal = ValueConverter2.toDatetime2(b, scale, ValueConverter2.BASE_TIME_ZONE);
    	            SimpleTimeZone stz = new SimpleTimeZone(mins * 60 * 1000, "");
    	            GregorianCalendar gc = new GregorianCalendar(stz, Locale.US);
    	            gc.clear();
    	            gc.setTimeInMillis(cal.getTimeInMillis());
    	     
                    return new Timestamp(gc.getTimeInMillis());
    	        } catch (Exception e) {
    	            throw new Exception(StringUtil2.describe(e));
    	        }
    	    }

    public static Object readChar(TdsReader in, long dtdsVer)
        throws Exception
    {
        try {
            // This one-byte-length text form is read only in versions 5 and below. Newer versions
            // throw before consuming anything.
            if (dtdsVer > 5) {
                throw new CodecException(1, 
                                          ErrorMessages.unsupported("CHAR"));
            }

            int varLen = in.readUnsignedByte();
            // The length is a single unsigned byte, 0..255, with no NULL marker checked. The bytes
            // are decoded with TdsCharsets.DEFAULT.
            String str = in.readString(varLen, TdsCharsets.DEFAULT);
            return str;

        } catch (Exception e) {
            throw new Exception(StringUtil2.describe(e));
        }
    }

    public static Object readVarChar(TdsReader in,  long dtdsVer)
        throws Exception
    {
        try {
            // Same layout and version limit as readChar.
            if (dtdsVer > 5) {
                throw new CodecException(1, 
                                          ErrorMessages.unsupported("VARCHAR"));
            }

            int varLen = in.readUnsignedByte();
            String str = in.readString(varLen, TdsCharsets.DEFAULT);
            return str;
        } catch (Exception e) {
            throw new Exception(StringUtil2.describe(e));
        }
    }

    public static Object readBinary(TdsReader in,  long dtdsVer)
        throws Exception
    {
        try {
            // The legacy one-byte-length binary form: newer versions throw before reading, and
            // older ones return up to 255 raw bytes.
            if (dtdsVer > 5) {
                throw new CodecException(1, 
                                          ErrorMessages.unsupported("BINARY"));
            }
            int varLen = in.readUnsignedByte();
            byte[] b = in.readBytes(varLen);
            return b;
        } catch (Exception e) {
            throw new Exception(StringUtil2.describe(e));
        }
    }

    public static Object readVarBinary(TdsReader in,  long dtdsVer)
        throws Exception
    {
        try {
            // Same layout and version limit as readBinary.
            if (dtdsVer > 5) {
                throw new CodecException(1, 
                                         ErrorMessages.unsupported("VARBINARY"));
            }

            int varLen = in.readUnsignedByte();
            byte[] b = in.readBytes(varLen);
            return b;
        } catch (Exception e) {
            throw new Exception(StringUtil2.describe(e));
        }
    }

    public static Object readBigVarBinary(TdsReader in, long dtdsVer, int maxLength)
        throws Exception
    {
        try {
        // The chunked layout is used only when dtdsVer is at least 33556850 and maxLength is
        // 0xFFFF. Every other case takes the two-byte-length branch below.
        boolean isPlp = (dtdsVer >= 33556850L && maxLength == 0xFFFF);

        if (isPlp) {
            byte[] b = in.readBytes(8);

            // An 8-byte header of all 0xFF bytes marks NULL. Otherwise chunks, each with a 4-byte
            // length, follow the header up to a zero-length terminator.
            if (b[0] == (byte)0xFF && b[1] == (byte)0xFF && 
                b[2] == (byte)0xFF && b[3] == (byte)0xFF &&
                b[4] == (byte)0xFF && b[5] == (byte)0xFF &&
                b[6] == (byte)0xFF && b[7] == (byte)0xFF) {
                return null;
            }

            ByteArrayBuilder chunks = new ByteArrayBuilder();
            int len;
            // The header's value is not used beyond the NULL test. Chunks are appended in stream
            // order until readInt returns zero.
            while ((len = in.readInt()) != 0) {
                chunks.append(in.readBytes(len));
            }
            return chunks.toByteArray();

        } else {

            // 0xFFFF is the NULL marker, so the largest non-NULL value here is 65534 bytes.
            int len = in.readUnsignedShort();
            
            if (len == 0xFFFF) 
                return null;
            byte[] bytes = in.readBytes(len);
            return bytes;
        }
        } catch (Exception e) {
            throw new Exception(StringUtil2.describe(e));
        }
	
    }

    public static Object readNVarCharWithCollation(TdsReader in, Asn1Encodable tvr)
        throws Exception
    {
        try {

        // The two-byte length goes to readString unscaled, unlike readUnicodeUShortLenString,
        // which doubles its prefix. The bytes are decoded with the encoding that tvr supplies.
        int len = in.readUnsignedShort();
        if (len == 0xFFFF) 
            return null;

        String str = in.readString(len, tvr.getEncoding());
        return str;
        } catch (Exception e) {
            throw new Exception(StringUtil2.describe(e));
        }
    }

    public static Object readLegacyVarBinary(TdsReader in, long dtdsVer)
        throws Exception
    {
        try {
            // Above version 5 the length is two bytes, with 0xFFFF meaning NULL. Legacy versions
            // use a four-byte legacy length and check for no NULL marker.
            if (dtdsVer > 5) {
                int len = in.readUnsignedShort();
                if (len == 0xFFFF)
                    return null;
                
                byte[] b = in.readBytes(len);
                return b;
            } else {
                int len = in.readLegacyInt();

                byte[] b = in.readBytes(len);
                return b;
            }
        } catch (Exception e) {
            throw new Exception(StringUtil2.describe(e));
        }
    }

    public static Object readLegacyVarCharWithCollation(TdsReader in, long dtdsVer, 
                                              Asn1Encodable tvr)
        throws Exception
    {
        try {
            // Only newer versions use tvr's encoding. The legacy branch decodes with
            // TdsCharsets.DEFAULT and never touches tvr.
            if (dtdsVer > 5) {
                int len = in.readUnsignedShort();
                if (len == 0xFFFF)
                    return null;
                
                String str = in.readString(len, tvr.getEncoding());
                return str;
            } else {
                int len = in.readLegacyInt();;
                String str = in.readString(len, TdsCharsets.DEFAULT);
                return str;
            }
        } catch (Exception e) {
            throw new Exception(StringUtil2.describe(e));
        }
    }

    public static Object readNChar(TdsReader in)
        throws Exception
    {
        try {
            // Same two-byte-length layout as readNVarCharWithCollation, but always decoded with
            // TdsCharsets.UNICODE.
            int len = in.readUnsignedShort();
            if (len == 0xFFFF) 
                return null;
        
            String str = in.readString(len, TdsCharsets.UNICODE);
            return str;
        } catch (Exception e) {
            throw new Exception(StringUtil2.describe(e));
        }
    }

    public static Object readNVarChar(TdsReader in)
        throws Exception
    {
        try {
            // Identical in layout and decoding to readNChar.
            int len = in.readUnsignedShort();
            if (len == 0xFFFF) 
                return null;

            String str = in.readString(len, TdsCharsets.UNICODE);
            return str;
        } catch (Exception e) {
            throw new Exception(StringUtil2.describe(e));
        }
    }

    public static Object readXml(TdsReader in)
        throws Exception
    {
        try {
            // Always throws without consuming any bytes.
            throw new CodecException(1, 
                                      ErrorMessages.unsupported("XMLTYPE"));
        } catch (Exception e) {
            throw new Exception(StringUtil2.describe(e));
        }
    }

    public static Object readUdt(TdsReader in)
        throws Exception
    {
        try {
            // Always throws without consuming any bytes, like readXml.
            throw new CodecException(1, 
                                      ErrorMessages.unsupported("UDTTYPE"));
        } catch (Exception e) {
            throw new Exception(StringUtil2.describe(e));
        }
    }

    public static Object readTextWithCollation(TdsReader in,  long dtdsVer, 
                                     Asn1Encodable tvr)
        throws Exception
    {
        try {
        if (dtdsVer > 5) {
            int len = in.readInt();
            
            // Masking an int with 0xFFFFFFFF leaves it unchanged, so this test matches only len ==
            // -1, the NULL marker.
            if ((len & 0xFFFFFFFF) == 0xFFFFFFFF) {
                return null;
            }
            else 
            {
                byte[] b = in.readBytes(len);
                // The raw bytes are decoded by tvr.decode rather than readString, across the whole
                // array.
                String str = tvr.decode(b, 0, b.length);
                return str;
            }
        } else {
            // The legacy branch checks for no NULL marker and decodes with TdsCharsets.DEFAULT.
            int len = in.readLegacyInt(); 

            String str = in.readString(len, TdsCharsets.DEFAULT);
            
            return str;
        }
       } catch (Exception e) {
            throw new Exception(StringUtil2.describe(e));
       }
    }

    public static Object readImage(TdsReader in,  long dtdsVer)
        throws Exception
    {
        try {
            if (dtdsVer > 5) {
                int len = in.readInt();
                byte[] b;
                // As in readTextWithCollation, this matches only a length of -1, which means NULL.
                if ((len & 0xFFFFFFFF) == 0xFFFFFFFF) {
                    return null;
                }
                else
                {
                    b = in.readBytes(len);
                    return b;
                }
            } else {
                int len = in.readLegacyInt(); 

                byte[] b = in.readBytes(len);
                return b;
            }
        } catch (Exception e) {
            throw new Exception(StringUtil2.describe(e));
        }
    }

    public static Object readNVarCharLong(TdsReader in)
        throws Exception
    {
        try {
            // INT = [L1 L2 L3 L4]
            int len = in.readInt();
            
            // As in readTextWithCollation, only -1 counts as NULL. Any other length goes unscaled
            // to readString.
            if ((len & 0xFFFFFFFF) == 0xFFFFFFFF) {
                return null;
            } 
            else 
            {
                String str = in.readString(len, TdsCharsets.UNICODE);
                return str;
            }
        } catch (Exception e) {
            throw new Exception(StringUtil2.describe(e));
        }
    }

    public static Object readSsVariant(TdsReader in)
        throws Exception
    {
        try {
            // Always throws without consuming any bytes.
            throw new CodecException(1,
                                      ErrorMessages.unsupported("SSVARIANTTYPE"));
        } catch (Exception e) {
            throw new Exception(StringUtil2.describe(e));
        }
    }

    public static byte[] readPlpBytes(TdsReader in) throws Exception {
        // PLP data: a 64-bit total length (-1 for NULL, -2 for unknown length),
        // then length-prefixed chunks, ending with a zero-length chunk.
        long tmplen = readPlpLength(in);
        ByteArrayBuilder tmpsb;
        if (tmplen == -1)
            return null;

        // A total of -2 means the length is unknown, so chunks are read with no total to check.
        // Any other negative total, or one above Integer.MAX_VALUE, is rejected because the result
        // must fit in one array.
        boolean knownLength = (tmplen != -2);
        if (knownLength && (tmplen < 0 || tmplen > Integer.MAX_VALUE)) {
            throw new IOException("Invalid PLP length: " + tmplen);
        }
        tmpsb = new ByteArrayBuilder();
        long idx = 0;

        long plpLen;
        while ((plpLen = readPlpChunkLength(in)) != 0) {
            // Each chunk must keep the running total within Integer.MAX_VALUE and, when the total
            // is known, within that total. For example, a declared total of 10 with chunks of 6
            // and 5 fails on the second chunk.
            if (plpLen < 0 || plpLen > Integer.MAX_VALUE - idx
                    || (knownLength && idx + plpLen > tmplen)) {
                throw new IOException("Invalid PLP chunk length: " + plpLen);
            }
            byte[] b = in.readBytes((int)plpLen);
            tmpsb.append(b);
            idx = idx + b.length;
        }
        // Chunks that add up to less than the declared total also fail. For example, a single
        // chunk of 6 before the terminator fails against a total of 10.
        if (knownLength && idx != tmplen) {
            throw new IOException("PLP data length " + idx
                    + " does not match declared length " + tmplen);
        }
        return tmpsb.toByteArray();
    }
    
    static public int readUShort(TdsReader in) throws IOException
    {
        return in.readUnsignedShort();
    }

    static public int readInt4Raw(TdsReader in) throws IOException
    {
        return in.readInt();
    }

    static public long readInt8Raw(TdsReader in) throws IOException
    {
        return in.readInt();
    }

    static public long readPlpChunkLength(TdsReader in) throws IOException
    {
        return 0xFFFFFFFF & in.readInt();
    }

    static public long readInt8Unsigned(TdsReader in) throws IOException
    {
        return in.readLong();
    }

    static public long readInt8Alt(TdsReader in) throws IOException
    {
        return in.readLong();
    }

    static public long readPlpLength(TdsReader in) throws IOException
    {
        // The length is read signed, so -1 and -2 come through intact as the NULL and
        // unknown-length markers that readPlpBytes tests for.
        return in.readLong();
    }

    static public long readInt4Long(TdsReader in) throws IOException
    {
        return in.readInt();
    }

    static public byte readByte(TdsReader in) throws IOException
    {
        // Masking and then casting gives the byte's signed value, so 200 becomes -56.
        return (byte)(0xFF & in.readUnsignedByte());
    }

    static public int readUByte(TdsReader in) throws IOException
    {
        return in.readUnsignedByte();
    }

    static public String readUnicodeByteLenString(TdsReader in) throws Exception
    {
        // The one-byte prefix counts two-byte characters, so it is doubled. A prefix of 4 reads 8
        // bytes.
        return in.readString(readUByte(in) * 2, TdsCharsets.UNICODE);
    }

    static public String readUnicodeUShortLenString(TdsReader in) throws Exception
    {
        // Same doubling with a two-byte prefix, so a prefix of 65535 reads 131070 bytes. No NULL
        // marker is checked.
        return in.readString(readUShort(in) * 2, TdsCharsets.UNICODE);
    }

    static public byte[] readByteLenBytes(TdsReader in) throws Exception
    {
        // The one-byte prefix is read first, then that many raw bytes, 0..255.
        return in.readBytes(readUByte(in));
    }

    static public byte[] readUShortLenBytes(TdsReader in) throws Exception
    {
        // Unlike readNChar, a 0xFFFF prefix is not treated as NULL here; it reads 65535 bytes.
        return in.readBytes(readUShort(in));
    }

}
