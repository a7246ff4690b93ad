/*
 * Adapts a CompressedDataPacket into an InputStream. Bytes are pulled from the packet in batches
 * of up to 128 KiB into an internal buffer and handed out one at a time. The array reads are built
 * on the single-byte read.
 */
package GardeZa;

import java.io.IOException;
import java.io.InputStream;

class ChunkedInputStream extends InputStream
{

	private CompressedDataPacket source;
	protected byte[] buffer;
	protected int bufferPos;
	protected int bufferLimit;

		ChunkedInputStream(CompressedDataPacket packet)
		{
			source = null;
			buffer = new byte[0x20000];
			source = packet;
		}

		@Override
		public int read() throws IOException
		{
			// A drained buffer triggers a refill, and a refill that leaves bufferLimit at 0 marks
			// end of stream.
			if (bufferPos >= bufferLimit)
			{
				fillBuffer();
				if (bufferLimit == 0)
					return -1;
			}
			// Masking returns 0..255, so -1 stays free to mean end of stream.
			return buffer[bufferPos++] & 0xff;
		}

		@Override
		public int read(byte bytes[]) throws IOException
		{
			return read(bytes, 0, bytes.length);
		}

		@Override
		public int read(byte bytes[], int offset, int length) throws IOException
		{
			if (bytes == null)
				throw new NullPointerException();
			if (offset < 0 || length < 0 || length > bytes.length - offset)
				throw new IndexOutOfBoundsException();
			if (length == 0)
				return 0;
			int value = read();
			if (value == -1)
				return -1;
			bytes[offset] = (byte)value;
			int count = 1;
			// Once one byte is stored, a later IOException just ends the copy, and the bytes
			// already copied are returned.
			try
			{
				for (; count < length; count++)
				{
					value = read();
					if (value == -1)
						return count;
					bytes[offset + count] = (byte)value;
				}

			}
			catch (IOException e) { }
			return count;
		}

		protected void fillBuffer() throws CodedException2
		{
			// Without a packet the refill fails with error 105.
			if (source == null)
				throw new CodedException2(105, ArmorUtil.errorMessage(105));
			bufferPos = 0;
			bufferLimit = 0;
			// A non-positive count from the packet leaves bufferLimit at 0.
			int i = source.readInto(buffer, buffer.length);
			if (i > 0)
				bufferLimit = i;
		}
	}
