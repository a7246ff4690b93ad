package GardeZa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Streaming codec in which mode selects the reader, writer and framing parser.
 */
public class DeflateStreamCodec extends ComponentBase
{
	/* Supported modes */
	public static int MODE_PLAIN = 0;

	public static int MODE_STREAM = 1;

	public static int MODE_BLOCK = 2;

	/** Supported mode of operation. */
	public int mode = MODE_PLAIN;

	/**
	 * Raw data stream.
	 */
	private byte[] pending = null;

	private String label = "";

	/** Output listener. */
	private ByteConsumer listener = null;

	/** Output buffer. */
	private ByteArrayOutputStream buffer = null;  

	/** Stream connected to the output buffer. */
	private OutputStream sink = null;       

	/** Input buffer. */
	private ByteQueueInputStream inputBuffer = null;

	/** Stream to read the input buffer. */
	private Capabilities reader = null;

	/** Whether output is collected. */
	private boolean tracking = false;

	/** The collected output. */
	private ByteBuilder hash = new ByteBuilder();

	/** The parser that determines how to extract bytes from the input stream. */
	private BodyLengthTracker decoder;

	/**
	 * Written as the first byte of every output stream.
	 */
	private int groupSize = 4;

	/** Use lenient mode. */
	private boolean lenient = false;

	/***
	 * Constructor.
	 **/
	public DeflateStreamCodec(Object listener, Object iteratorSource)
	{
		super(iteratorSource);
		if (listener instanceof ByteConsumer)
		{
			this.listener = (ByteConsumer) listener;
		}
	}

	/**
	 * Set the mode of operation.
	 * 
	 * @param mode the supported mode.
	 */
	public void setMode(int mode)
	{
		this.mode = mode;
	}

	/**
	 * Create the reader for the input stream.
	 * 
	 * @param in the input stream.
	 * 
	 * @return the reader.
	 */
	private Capabilities createReader(InputStream in)
	{
		try
		{
			Capabilities dis = null;
			// Any other mode value returns null, and later use will then fail.
			if (mode == MODE_BLOCK)
			{
				dis = new GzipHeaderInputStream(in);
			}
			else if (mode == MODE_STREAM)
			{
				dis = new ZlibInputStream2(in, false);
				((ZlibInputStream2)dis).setStreaming(true);
			}
			else if (mode == MODE_PLAIN)
			{
				dis = new Capabilities(in);
			}
			
			if (dis != null)
			{
				dis.setLenient(lenient);
			}
			return dis;
		}
		catch (IOException e)
		{
			throw new CryptoException4(e);
		}
	}

	/**
	 * Create the writer for the output stream.
	 * 
	 * @param out the output stream.
	 * 
	 * @return the writer.
	 */
	private OutputStream createWriter(OutputStream out)
	{
		EncodingOutputStream2 dos = null;
		if (mode == MODE_BLOCK)
		{
			dos = new BlockModeOutputStream(out);
		}
		else if (mode == MODE_STREAM)
		{
			dos = new CachedSelectHandler(out);
		}
		else if (mode == MODE_PLAIN)
		{
			dos = new EncodingOutputStream2(out);
		}
	
		if (dos != null)
		{
			dos.setLenient(lenient);
			// The group size is written at once, so every output starts with this byte.
			dos.setCompressionLevel(groupSize);
		}
		return dos;
	}

	/**
	 * Writes the data to the output stream.
	 * 
	 * @throws CryptoException4 if a cryptographic or system exception occurs.
	 */
	public void finishWriting(boolean done) throws CryptoException4
	{
		try 
		{
			// Set the output stream
			if (sink == null)
			{
				if (buffer == null)
				{
					buffer = new ByteArrayOutputStream();
				}
				sink = createWriter(buffer);
			}

			// Pending input is cleared after writing so that a second call does not write it
			// twice.
			if (pending != null && pending.length > 0)
			{
				sink.write(pending, 0, pending.length);

				// Reset the pending so that it does not get re-processed.
				pending = null;
			}
			
			// Only a final call closes the writer. Otherwise the buffer is emptied after
			// notifying, and the stream carries on.
			if (done)
			{
				sink.flush();
				sink.close();

				sink = null;
			}

			notifyOutput(buffer.toByteArray());

			if (done)
			{
				// Reset the output stream
				buffer = null;
			}
			else
			{
				buffer.reset();
			}
		}
		catch (IOException e)
		{
			throw new CryptoException4(e);
		}
	}
	

	public void drainReader() throws CryptoException4
	{
		try 
		{
			// Set the input stream
			if (inputBuffer == null)
			{
				inputBuffer = new ByteQueueInputStream();
			}
			
			if (decoder == null)
			{
				if (MODE_BLOCK == mode)
				{
					decoder = new FrameParser();
				}
				else if (MODE_STREAM == mode)
				{
					decoder = new BodyLengthTracker();
				}
				else
				{
					decoder = new BodyLengthTracker();
				}
			}

			// Add the data to the ByteBuffer
			if (!decoder.isComplete())
			{
				// A null pending array throws here on the first call.
				int read = decoder.consume(pending, 0, pending.length);
								
				// Do we have a complete packet?
				if (!decoder.isComplete())
				{
					pending = null;
					return;
				}

				// Get the difference and add the new data
				inputBuffer.append(pending, read, pending.length);

				// Reset the pending so that it does not get re-processed.
				pending = null;
			}
			
			if (pending != null && pending.length > 0)
			{						
				// Add the data to the ByteBuffer
				inputBuffer.append(pending);

				// Reset the pending so that it does not get re-processed.
				pending = null;
			}

			if (reader == null)
			{
				reader = createReader(inputBuffer);
				// A non-blocking reader that stays open lets data arrive across several calls.
				reader.setNonBlocking(true);
				reader.setKeepOpen(true);
			}

			// Add the data to the ByteBuffer
			byte[] buffer = new byte[1048576];
			while (reader.available() > 0)
			{
				// Read the data from the stream
				int datalength = reader.read(buffer, 0, buffer.length);

				if (datalength > 0)
				{						
					// Notify the listener
					notifyOutputRange(buffer, 0, datalength);
				}
				else
				{
					break;
				}
			}
			
			// Bytes already read are discarded so the queue does not keep growing.
			inputBuffer.discardRead();
		}
		catch (IOException e)
		{
			throw new CryptoException4(e);
		}
	}
	
	/***
	 * Set the input data.
	 * 
	 * @param data the data to process.
	 */
	public void setInput(byte[] data)
	{
		this.pending = data;
	}
	
	/**
	 * Notify the data output.
	 * 
	 * @param data the output.
	 */
	private void notifyOutput(byte[] data)
	{
		// Header output goes to acceptHeader, while decoded body ranges go to acceptBody.
		if (data != null && data.length > 0)
		{
			if (tracking)
			{
				hash.append(data);
			}
			if (listener != null)
			{
				listener.acceptHeader(data);
			}
		}
	}
	
	/**
	 * Notify the data output.
	 * 
	 * @param data the output.
	 * @param offset the offset.
	 * @param length the length.
	 */
	private void notifyOutputRange(byte[] data, int offset, int length)
	{
		if (data != null && data.length > 0 && length > 0)
		{
			// A copy is made because the 1 MB read buffer is reused on the next read.
			byte[] buffer = new byte[length];
			System.arraycopy(data, offset, buffer, 0, length);
			if (tracking)
			{
				hash.append(buffer);
			}
			if (listener != null)
			{
				listener.acceptBody(buffer);
			}
		}
	}
	
	/***
	 * Get the collected output.
	 * 
	 * @return the collected output.
	 */
	public byte[] getHash()
	{
		return hash.toByteArray();
	}
	
	/**
	 * Encode the pending data.
	 */
	public void encodeAll()
	{
		try 
		{
			// Output is collected only during encodeAll or decodeAll. The finally block turns
			// collection off even when an exception is thrown.
			tracking = true;
			hash.reset();
			
			finishWriting(true);
		}
		finally
		{
			tracking = false;
		}
	}
	
	/**
	 * Decode the pending data.
	 */
	public void decodeAll()
	{
		try 
		{
			tracking = true;
			hash.reset();

			drainReader();
		}
		finally
		{
			tracking = false;
		}
	}
}
