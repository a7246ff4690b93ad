/*
 * Splits a long into collation fields and picks a charset for text conversion. The constructor
 * reverses the low five bytes of the value and slices the result into a 20-bit part, an 8-bit flag
 * byte, a 4-bit nibble, a high byte and five raw bytes. The 20-bit part selects the charset once,
 * and toBytes, encode and decode all convert through that charset.
 */
package LanneTro;

import java.io.IOException;
import java.nio.charset.Charset;

public class Collation
{

		private static final int FLAG_BIT_1 = 1;

		private static final int FLAG_BIT_2 = 2;

		private static final int FLAG_BIT_3 = 4;

		private static final int FLAG_BIT_4 = 8;

		private static final int FLAG_BIT_5 = 16;

		private static final int FLAG_BIT_6 = 32;

		private static final long LOW_20_BITS_MASK = 1048575L;

		private static final int BYTE_MASK = 255;

		private static final int BYTE_MASK_2 = 255;

		private static final int NIBBLE_MASK = 15;

		private String fileName;

		private long timestamp;

		private int lowBits;

		private byte flags;

		private byte highNibble;

		private byte highByte;

		private byte rawBytes[] = new byte[5];

		private Charset charset;

		public Collation(String s, long l)
		{
			fileName = s;
			timestamp = l;
			// Reverses the order of the low five bytes of l and drops the upper three; for l =
			// 0x0102030405 the result is 0x0504030201.
			long l1 = l >>> 32 & 255L | l >>> 16 & 65280L | l & 16711680L | l << 16 & 0xff000000L | l << 32 & 0xff00000000L;
			// Bits 0 to 19 of the reversed value, 0x30201 in the example.
			lowBits = (int)(l1 & 1048575L);
			// Bits 20 to 27, 0x40 in the example.
			flags = (byte)(int)(l1 >>> 20 & 255L);
			// Bits 28 to 31, 0 in the example.
			highNibble = (byte)(int)(l1 >>> 28 & 15L);
			// Bits 32 to 39, 0x05 in the example.
			highByte = (byte)(int)(l1 >>> 32 & 255L);
			// Taking the reversed value least significant byte first gives 01, 02, 03, 04, 05 in
			// the example, which is the original byte order of l.
			rawBytes[0] = (byte)(int)(l1 & 255L);
			rawBytes[1] = (byte)(int)(l1 >>> 8 & 255L);
			rawBytes[2] = (byte)(int)(l1 >>> 16 & 255L);
			rawBytes[3] = (byte)(int)(l1 >>> 24 & 255L);
			rawBytes[4] = (byte)(int)(l1 >>> 32 & 255L);
			// The charset is fixed here, so every later encode or decode uses the charset chosen
			// by these 20 bits.
			charset = CodePageCharsets.getCharsetForLcid(getLowBits());
		}

		public String getFileName()
		{
			return fileName;
		}

		public byte[] toBytes(String s)
			throws ProtocolException
		{
			try
			{
				return MessageBuffer.encodeString(s, charset);
			}
			catch(IOException ioexception)
			{
				// I/O failures surface as a ProtocolException with code 0 and the cause's message.
				throw new ProtocolException(0, ServiceException.messageOf(ioexception));
			}
		}

		public byte[] encode(String s) throws ProtocolException { return toBytes(s); }

		public Charset getCharset()
		{
			return charset;
		}

		public String decode(byte bytes[], int i, int j)
			throws ProtocolException
		{
			try
			{
				return PacketBuffer.decodeString(bytes, i, j, charset);
			}
			catch(IOException ioexception)
			{
				throw new ProtocolException(0, ServiceException.messageOf(ioexception));
			}
		}

		public long getTimestamp()
		{
			return timestamp;
		}

		public byte[] getRawBytes()
		{
			// Returns the field array itself rather than a copy.
			return rawBytes;
		}

		public int getLowBits()
		{
			return lowBits;
		}

		public byte getFlags()
		{
			return flags;
		}

		public byte getHighNibble()
		{
			return highNibble;
		}

		public byte getHighByte()
		{
			return highByte;
		}

		public boolean hasFlagBit1()
		{
			return (flags & 1) != 0;
		}

		public boolean hasFlagBit2()
		{
			return (flags & 2) != 0;
		}

		public boolean hasFlagBit3()
		{
			return (flags & 4) != 0;
		}

		public boolean hasFlagBit4()
		{
			return (flags & 8) != 0;
		}

		public boolean hasFlagBit5()
		{
			return (flags & 16) != 0;
		}

		public boolean hasFlagBit6()
		{
			return (flags & 32) != 0;
		}
}
