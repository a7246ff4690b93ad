package LanneTro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encodes and decodes streams of data according to the selected mode.
 */
public class StreamTransformer extends ExpectRecorder
{
	/*
	 * Compression modes.
	 */
	public static int MODE_PLAIN = 0;
	/*
	 * Compression modes.
	 */
	public static int MODE_COMPRESSED = 1;
	/*
	 * Compression modes.
	 */
	public static int MODE_ENCODED = 2;

	public int mode = MODE_PLAIN;
	private byte[] inputBuffer = null;
	private String password = "";

	private TransformCallback listener = null;

	private ByteArrayOutputStream outputBuffer = null;
	private OutputStream outputStream = null;
	private ResettableByteStream pipe = null;
	private AbstractTokenManager decodingStream = null;
	private boolean recording = false;
	private ByteBuffer3 capture = new ByteBuffer3();

	private LengthBuffer compressor;
	private int blockSize = 4;
	private boolean strict = false;

	/**
	 * Instantiates the class.
	 * @param cb Callback for transformed data, used if it is an instance of {@link TransformCallback}.
	 * @param state Caller-defined state passed to the base class.
	 * */
	public StreamTransformer(Object cb, Object state)
	{
		super(state);

		if(cb instanceof TransformCallback)
			this.listener = (TransformCallback)cb;
	}

	/**
	 * Gets the block size passed to the created output streams.
	 */
	public int getBlockSize()
	{
		return blockSize;
	}

	/**
	 * Sets the block size passed to the created output streams.
	 */
	public void setBlockSize(int size)
	{
		this.blockSize = size;
	}

	/**
	 * Gets the strict flag passed to the created streams.
	 */
	public boolean isStrict()
	{
		return strict;
	}

	/**
	 * Sets the strict flag passed to the created streams.
	 */
	public void setStrict(boolean val)
	{
		this.strict = val;
	}

	/**
	 * Gets the transformer's mode.
	 */
	public int getMode()
	{
		return mode;
	}

	/**
	 * Sets the transformer's mode.
	 * @param mode See {@link StreamTransformer#MODE_PLAIN}, {@link #MODE_COMPRESSED}, {@link #MODE_ENCODED}.
	 */
	public void selectEngine(int mode)
	{
		this.mode = mode;
	}

	private AbstractTokenManager createDecodingStream(InputStream source)
	{
		try
		{
			AbstractTokenManager stream = null;
			if(mode == MODE_ENCODED)
			{
				stream = new GzipInputStream(source);
			}
			else if(mode == MODE_COMPRESSED)
			{
				stream = new ZlibInputStream2(source, false);
				((ZlibInputStream2)stream).setHeaderRead(true);
			}
			else if(mode == MODE_PLAIN)
				stream = new AbstractTokenManager(source);

			if(stream != null)
				stream.setStrict(strict);

			return stream;
		}
		catch(IOException e)
		{
			throw new ServiceException(e);
		}
	}

	/**
	 * Wraps the specified stream for processing.
	 * @param source Stream to wrap.
	 * @return Wrapped stream.
	 * @throws ServiceException For any problems opening the streams.
	 */
	public InputStream wrapInputStream(InputStream source)
			throws ServiceException
	{
		AbstractTokenManager stream = createDecodingStream(source);
		try
		{
			if(stream instanceof GzipInputStream)
				((GzipInputStream)stream).readHeader(this.password);
			else if(stream instanceof ZlibInputStream2)
				((ZlibInputStream2)stream).readZlibHeader();
		}
		catch (IOException ex)
		{
		}

		return stream;
	}

	private OutputStream createEncodingStream(OutputStream destination)
	{
		TransformOutputStream stream = null;

		if(mode == MODE_ENCODED)
		{
			stream = new GzipOutputStream(destination);
		}
		else if(mode == MODE_COMPRESSED)
		{
			stream = new ZlibOutputStream(destination);
		}
		else if(mode == MODE_PLAIN)
			stream = new TransformOutputStream(destination);

		if(stream != null)
		{
			stream.setStrict(strict);
			stream.setBlockSize(blockSize);
		}

		return stream;
	}

	/**
	 * Wraps the specified stream for processing.
	 * @param destination Stream to wrap.
	 * @return Wrapped stream.
	 * @throws ServiceException For any problems opening the streams.
	 */
	public OutputStream wrapOutputStream(OutputStream destination)
			throws ServiceException
	{
		return createEncodingStream(destination);
	}

	/**
	 * Writes the current buffered input to the current output stream.
	 * @param fin True if this is the final flush.
	 * @throws ServiceException For any problems encountered.
	 */
	public void flushOutput(boolean fin)
		throws ServiceException
	{
		try
		{
			if(outputStream == null)
			{
				if(outputBuffer == null)
					outputBuffer = new ByteArrayOutputStream();
				outputStream = createEncodingStream(outputBuffer);
			}

			if(inputBuffer != null && inputBuffer.length > 0)
			{
				outputStream.write(inputBuffer, 0, inputBuffer.length);
				inputBuffer = null;
			}

			if(fin)
			{
				outputStream.flush();
				outputStream.close();
				outputStream = null;
			}

			emitOutput(outputBuffer.toByteArray());

			if(fin)
				outputBuffer = null;
			else
				outputBuffer.reset();
		}
		catch(IOException ex)
		{
			throw new ServiceException(ex);
		}
	}

	/**
	 * Attempts to process as much of the current input as possible.
	 * @throws ServiceException For any problems encountered.
	 */
	public void processInput() throws ServiceException
	{
		try
		{
	  		if(pipe == null)
				pipe = new ResettableByteStream();

			if (compressor==null)
			{
				if (StreamTransformer.MODE_ENCODED==mode)
					compressor = new PacketStateParser();
				else if (StreamTransformer.MODE_COMPRESSED==mode)
					compressor = new ZeroingHandler();
				else
					compressor = new LengthBuffer();
			}

			if (!compressor.isComplete())
			{
				int written = compressor.feed(inputBuffer,0,inputBuffer.length);
	    		if (!compressor.isComplete())
	    		{
	    			inputBuffer = null;
					return;
	    		}
	    		pipe.append(inputBuffer, written, inputBuffer.length);
				inputBuffer = null;
			}
			if(inputBuffer != null && inputBuffer.length > 0)
			{
				pipe.append(inputBuffer);
				inputBuffer = null;
			}

			if(decodingStream == null)
			{
				decodingStream = createDecodingStream(pipe);
				decodingStream.setNonBlocking(true);
				decodingStream.setStreaming(true);
			}

			int bytesRead = 0;
			byte[] buf = new byte[1024*1024];
			while(decodingStream.available() > 0 && (bytesRead = decodingStream.read(buf, 0, buf.length)) > 0)
				emitInput(buf, 0, bytesRead);

			pipe.discardConsumed();
		}
		catch(IOException ex)
		{
			throw new ServiceException(ex);
		}
	}

	/**
	 * Clears the current state of the transformer.
	 */
	public void resetState()
	{
		this.strict = true;
		this.blockSize = 4;
		mode = MODE_PLAIN;
		if(outputStream != null)
		{
			try
			{
				outputStream.close();
			}
			catch(IOException ex)
			{
			}
			outputStream = null;
		}
		if(outputBuffer != null)
		{
			try
			{
				outputBuffer.close();
			}
			catch(IOException ex)
			{
			}
			outputBuffer = null;
		}
		if(decodingStream != null)
		{
			try
			{
				decodingStream.close();
			}
			catch(IOException ex)
			{
			}
			decodingStream = null;
		}
		if(pipe != null)
		{
			try
			{
				pipe.close();
			}
			catch(IOException ex)
			{
			}
			pipe = null;
		}

		inputBuffer = null;
		this.capture.clear();
		this.recording = false;
	}

	/**
	 * Sets the specified buffer as current input.
	 * @param buf Byte buffer to set.
	 */
	public void setInput(byte[] buf)
	{
		this.inputBuffer = buf;
	}

	/**
	 * Gets the current input.
	 * @return The current input.
	 */
	public byte[] getInput()
	{
		return this.inputBuffer;
	}

	private void emitOutput(byte[] buf)
	{
		if(buf != null && buf.length > 0)
		{
			if(recording)
				capture.append(buf);

			if(listener != null)
				listener.onOutput(buf);
		}
	}

	private void emitInput(byte[] buf, int pos, int len)
	{
		if(buf != null && buf.length > 0 && len > 0)
		{
			byte[] data = new byte[len];
			System.arraycopy(buf, pos, data, 0, data.length);

			if(recording)
				capture.append(data);

			if(listener != null)
				listener.onInput(data);
		}
	}

	/**
	 * Gets the captured data.
	 * @return The captured data.
	 */
	public byte[] getCaptured()
	{
		return capture.toByteArray();
	}

	/**
	 * Flushes the current input to the output, capturing the produced data.
	 */
	public void finishEncoding()
	{
		try
		{
			recording = true;
			capture.clear();
			flushOutput(true);
		}
		finally
		{
			recording = false;
		}
	}

	/**
	 * Processes the current input, capturing the produced data.
	 */
	public void finishDecoding()
	{
		try
		{
			recording = true;
			capture.clear();
			processInput();
		}
		finally
		{
			recording = false;
		}
	}
}
