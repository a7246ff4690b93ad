/*
 * Packet with tag 8 that holds data compressed with the codec chosen by a one-byte algorithm code,
 * either as stored bytes or as a stream. compressData and writeHeaderByte convert between raw and
 * stored compressed bytes in memory. fillBuffer and flushBuffer build a decompressing input stream
 * or a compressing output stream around the packet itself on first use, and move data through the
 * inherited buffer. writeBody and readBody serialize the algorithm byte, followed by the stored
 * data when no output stream is active.
 */
package GardeZa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CompressedDataPacket extends BufferedFilter
{
	/**
	 * In the streaming switches, code 0 passes bytes through unchanged and codes 1 to 3 select a
	 * codec; the constructor sets 1.
	 */
	private byte algorithm;
	private ByteBuffer2 buffer4;
	/**
	 * Passed to the codecs for codes 1 and 2 when they are created; the default is 4.
	 */
	private int compressionLevel;
	InputStream inputStream;
	/**
	 * Each stream is created by the first fillBuffer or flushBuffer call and reused after that.
	 */
	OutputStream outputStream;
	
	public CompressedDataPacket()
	{
		this.buffer4 = new ByteBuffer2();
		setPacketTag(8);
		this.algorithm = 1;
		this.compressionLevel = 4;
		this.inputStream = null;
		this.outputStream = null;
	}
	
	/**
	 * Returns the algorithm byte after parsing. Every codec switch in this
	 * class uses it for that purpose.
	 */
	public byte getAlgorithm()
	{
		ensureParsed();
		return this.algorithm;
	}
	
	public void setAlgorithm(byte value)
	{
		// Only a changed value marks the packet modified.
		if(this.algorithm != value)
		{
			this.algorithm = value;
			markModified();
		}
	}
	
	public byte[] getData()
	{
		ensureParsed();
		return buffer4.getBytes();
	}
	
	public int getDataLength()
	{
		ensureParsed();
		return buffer4.getLength();
	}
	
	public void appendData(byte[] data, int len)
	{
		buffer4.setBytes(data, len);
		markModified();
	}
	
	public void setCompressionLevel(int level)
	{
		// Does not mark the packet modified; it only affects codecs created after this call.
		this.compressionLevel = level;
	}

	@Override
	public int getBufferedCount()
	{
		return 1;
	}
	
	/**
	 * Decompresses the stored data into dest in 64 KiB reads; for code 0, or any code without a
	 * case, the bytes are copied unchanged.
	 */
	public void writeHeaderByte(ByteBuffer2 dest)
	{
		InputStream stream = new ByteArrayInputStream(getData());
		try
		{
			switch(getAlgorithm())
			{
				case 1:
					stream = new Capabilities(stream);
					break;
				case 2:
					stream = new ZlibInputStream(stream);
					break;
				case 3:
					stream = new ScannerStream(stream, new InflateDecoder(), 4096, 0, false);
					break;
			}
			
			byte[] buf = new byte[65536];
			int count = 0;
			// A read that returns 0 or -1 ends the copy.
			while((count = stream.read(buf, 0, buf.length)) > 0)
				dest.append(buf, count);
		}
		catch(IOException ex)
		{
			throw new CodedException2(ex, 132, "Decompress data failed.");
		}
	}

	public void compressData(byte[] data, int len)
	{
		// Null data or a non-positive length leaves the stored data untouched.
		if (data == null || len <= 0)
			return;

		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		OutputStream compressStream = null;
		try
		{
			switch (getAlgorithm())
			{
			case 1:
				compressStream = new EncodingOutputStream2(dataStream);
				((EncodingOutputStream2) compressStream)
						.setCompressionLevel(compressionLevel);
				break;
			case 2:
				compressStream = new CachedSelectHandler(dataStream);
				((CachedSelectHandler) compressStream).setLevel(compressionLevel);
				break;
			case 3:
				compressStream = new BlockEncoderOutputStream(dataStream, 4096, null);
				break;
			default:
				// Code 0 and unknown codes store the data uncompressed.
				appendData(data, len);
				return;
			}

			compressStream.write(data, 0, len);
			// Closing before toByteArray lets the codec emit any bytes it still holds.
			compressStream.close();

			byte[] result = dataStream.toByteArray();
			appendData(result, result.length);
		}
		catch (IOException ex)
		{
			throw new CodedException2(ex, 133, "Decompress data failed.");
		}
	}

	@Override
	protected void fillBuffer()
	{
		try
		{
			if (inputStream == null)
			{
				// The decompressor reads from a ChunkedInputStream built over this packet.
				InputStream srcInputStream = new ChunkedInputStream(this);
				switch (getAlgorithm())
				{
				case 0:
					inputStream = srcInputStream;
					break;
				case 1:
					inputStream = new Capabilities(srcInputStream);
					break;
				case 2:
					inputStream = new ZlibInputStream(srcInputStream);
					break;
				case 3:
					inputStream = new ScannerStream(srcInputStream, new InflateDecoder(),
							4096, 0, false);
					break;
				default:
					// Unlike writeHeaderByte, this method treats an unknown code as an error.
					throw new CodedException2(132,
							"Unsupported compression algorithm.");
				}
			}

			readPos = 0;
			writePos = 0;

			// A read that returns 0 or -1 leaves writePos at 0, so the buffer then holds no data.
			int count = inputStream.read(buffer, 0, 131072);
			if (count > 0)
				writePos = count;
		}
		catch (IOException ex)
		{
			throw new CodedException2(ex, 132, "Decompress data failed.");
		}
	}

	@Override
	protected void flushBuffer()
	{
		try
		{
			if (outputStream == null)
			{
				// The compressor writes into a BufferedCipherOutputStream built over this packet.
				BufferedCipherOutputStream dstOutputStream = new BufferedCipherOutputStream(
						this);
				switch (getAlgorithm())
				{
				case 0:
					outputStream = dstOutputStream;
					break;
				case 1:
					outputStream = new EncodingOutputStream2(dstOutputStream);
					((EncodingOutputStream2) outputStream)
							.setCompressionLevel(compressionLevel);
					break;
				case 2:
					outputStream = new CachedSelectHandler(dstOutputStream);
					((CachedSelectHandler) outputStream).setLevel(compressionLevel);
					break;
				case 3:
					outputStream = new BlockEncoderOutputStream(dstOutputStream, 4096, null);
					break;
				default:
					throw new CodedException2(133,
							"Unsupported compression algorithm.");
				}
			}

			// Sends the buffered bytes through the compressor and empties the buffer.
			outputStream.write(buffer, 0, writePos);
			writePos = 0;
		}
		catch (IOException ex)
		{
			throw new CodedException2(ex, 133, "Decompress data failed.");
		}
	}
	
	@Override
	protected void beforeFinish()
	{
		try
		{
			// Requires that flushBuffer has already created outputStream; closing it finishes the
			// compressed output.
			outputStream.close();
		}
		catch (IOException ex)
		{
			throw new CodedException2(ex, 133, "Decompress data failed.");
		}
	}
	
	@Override
	protected void writeBody(ByteBuffer2 buff)
		throws CodedException2
		{
		writeNumber(buff, this.algorithm, 1);
		// While output streaming is active, only the algorithm byte is written here; otherwise the
		// stored data follows, and empty data is error 131.
		if(!this.hasOutput())
		{
			if(this.buffer4.getLength() <= 0)
				throw new CodedException2(131,ArmorUtil.getErrorMessage(131));
			buff.append(this.buffer4.getBytes(), this.buffer4.getLength());
		}
		}

		@Override
		protected void readBody()
		throws CodedException2
		{
		this.algorithm = (byte) readNumber(1);
		// Clearing first keeps data from an earlier parse out of the new contents.
		this.buffer4.clear();
		readBytes(this.buffer4, -1);
	}

	@Override
	public String toString()
	{
		// Called for its effect on the inherited text buffer, which this method extends and
		// returns.
		super.toString();
		
		text.append("\r\n\tCompression Algorithm: ");
		text.append(ArmorUtil.getCompressionAlgorithmName(getAlgorithm()));
		
		text.append("\r\n\tCompressed Data: ");
		// Streamed packets show a placeholder, with the limit added when reading; only stored data
		// is dumped as hex.
		if (hasInput() || hasOutput())
		{
			text.append("[Dynamic Data]");
			
			if(this.hasInput())
			{
				text.append(", len = ");
				text.append(getLimit());
			}
		}
		else
			ArmorUtil.appendHex(getData(), getDataLength(), text);

		return text.getString();
	}
}
