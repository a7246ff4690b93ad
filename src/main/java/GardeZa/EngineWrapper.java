/*
 * Adapts a MacStreamProcessor to a settings-and-calls API: the wrapper passes itself to the engine
 * as both callback arguments, maps each setter or getter onto one engine property, and turns every
 * CodedException2 into an unchecked CmsRuntimeException. Engine events come back through onStatus
 * and onTransfer and go to the optional ProgressListener. The property names differ on the two
 * sides: the key is the engine's data, the IV is the engine's key, enabled is padded, and text is
 * the file name.
 */
package GardeZa;

import java.io.InputStream;

/**
 * Wraps a processing engine and forwards its events to a listener.
 */
public class EngineWrapper implements RequestListener
{
	/**
	 * Created once in the constructor; every other method forwards to it.
	 */
	private MacStreamProcessor engine = null;
	/**
	 * May be null, and then status and progress events are dropped.
	 */
	private ProgressListener listener = null;

	/**
	 * With no listener, engine events go nowhere until setListener is called.
	 */
	public EngineWrapper()
	{this(null);}

	public EngineWrapper(ProgressListener listener)
	{
		this.listener = listener;

		try
		{
			// The engine's enabled flag is true only while these defaults are applied: security
			// API off, padding on, and an empty file name, data and key. An exception partway
			// through is swallowed, so later defaults may be left unapplied.
			engine = new MacStreamProcessor(this, this);
			engine.enabled = true;
			engine.setForceSecurityApi(false);
			engine.setPadded(true);

			engine.setFileName("");
			engine.setData(new byte[0]);
			engine.setKey(new byte[0]);
		}
		catch (CodedException2 ex)
		{}

		engine.enabled = false;
	}

	public void setListener(ProgressListener listener)
	{this.listener = listener;}

//
// Settings ---
//

	public boolean isEnabled()
	{
		return (engine.isPadded());
	}

	public void setEnabled(boolean enabled)
	{
		try
		{engine.setPadded(enabled);}

		catch (CodedException2 ex)
		{throw(new CmsRuntimeException(ex));}
	}

	public String getText()
	{
		return (engine.getFileName());
	}

	public void setText(String text)
	{
		try
		{engine.setFileName(text);}

		catch (CodedException2 ex)
		{throw(new CmsRuntimeException(ex));}
	}

	public byte[] getKey()
	{
		return (engine.getData());
	}

	public void setKey(byte[] value)
	{
		// The caller's array is cloned, so later changes to it do not reach the engine; null is
		// passed through.
		try
		{engine.setData(value != null ? value.clone() : null);}

		catch (CodedException2 ex)
		{throw(new CmsRuntimeException(ex));}
	}

	public void setKeyRange(byte[] value, int offset, int length)
	{
		try
		{engine.setData(ByteUtil2.copyRange(value, offset, length));}

		catch (CodedException2 ex)
		{throw(new CmsRuntimeException(ex));}
	}

	public void setKeyString(String value)
	{
		// The string is converted with the engine's own encoding setting, so changing that
		// encoding changes the key bytes.
		try
		{engine.setData(ByteUtil2.toBytes(value, engine.getEncoding()));}

		catch (CodedException2 ex)
		{throw(new CmsRuntimeException(ex));}
	}

	public byte[] getIv()
	{
		return (engine.getKey());
	}

	public void setIv(byte[] value)
	{
		try
		{engine.setKey(value != null ? value.clone() : null);}

		catch (CodedException2 ex)
		{throw(new CmsRuntimeException(ex));}
	}

	public void setIvRange(byte[] value, int offset, int length)
	{
		try
		{engine.setKey(ByteUtil2.copyRange(value, offset, length));}

		catch (CodedException2 ex)
		{throw(new CmsRuntimeException(ex));}
	}

	public void setIvString(String value)
	{
		try
		{engine.setKey(ByteUtil2.toBytes(value, engine.getEncoding()));}

		catch (CodedException2 ex)
		{throw(new CmsRuntimeException(ex));}
	}

//
// Transformer ---
//

	public byte[] getBuffer()
	{
		return (engine.getOutput());
	}

	/**
	 * Forwards to engine.processStream, not engine.reset; finish is the method that calls
	 * engine.reset.
	 */
	public void reset()
	{
		try
		{engine.processStream();}

		catch (CodedException2 ex)
		{throw(new CmsRuntimeException(ex));}
	}

	/**
	 * Hands one chunk to engine.processBlock, with padded telling the engine whether to pad it,
	 * and returns the engine's output.
	 */
	public byte[] process (byte[] input, boolean padded)
	{
		try
		{return (engine.processBlock(input, padded));}

		catch (CodedException2 ex)
		{throw(new CmsRuntimeException(ex));}
	}

	public String transform(String data)
	{
		try
		{
			// Returns engine.getConfigProperty for the given string.
			return (engine.getConfigProperty(data));
		}
		catch (CodedException2 ex)
		{
			throw(new CmsRuntimeException(ex));
		}
	}

	public void finish()
	{
		try
		{engine.reset();}

		catch (CodedException2 ex)
		{throw(new CmsRuntimeException(ex));}
	}

	public void setInput(InputStream stream)
	{
		try
		{engine.setInputStream(stream);}

		catch (CodedException2 ex)
		{throw(new CmsRuntimeException(ex));}
	}

	public void close()
	{
		try
		{
			// Guards against a null engine.
			if (engine != null)
				engine.dispose();
		}
		catch (CodedException2 ex)
		{throw(new CmsRuntimeException(ex));}
	}

//
// Messages ---
//

	public void onStatus(int code, String data)
	{
		// Relays engine status callbacks as listener messages, with the same code and text.
		if (listener != null)
			listener.onMessage(code, data);
	}

	public void onTransfer(long position, int done)
	{
		if (listener != null)
			listener.onProgress(position, done);
	}
}
