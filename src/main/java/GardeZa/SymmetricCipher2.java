/*
 * Presents a cipher configuration on top of a ConfigurableChannel engine, with each property
 * forwarding to one engine property under a different name. Key maps to the engine's input data,
 * key text to input file, salt to the engine key, salt text to digest password, data text to
 * output file, persistent to overwrite, and padding enabled and auto reset to use hex. reset,
 * finish and clear call encryptStream, decryptStream and the engine's reset. The setters and
 * actions rethrow each CodedException2 as CmsRuntimeException. The two handle methods pass
 * callbacks on to an optional listener.
 */
package GardeZa;

import java.io.InputStream;
import java.io.OutputStream;

public class SymmetricCipher2 implements TypedMarker
{
	/**
	 * Mode values run 0 to 5 and 7 with no constant for 6, and getModeName and setModeName use the
	 * same numbers.
	 */
	public static final int MODE_CBC = 0, MODE_ECB = 1, MODE_OFB = 2, MODE_CFB = 3, MODE_CTS = 4, MODE_OFB8 = 5, MODE_CFB8 = 7;
	/**
	 * These numbers match the table in getPaddingName and setPaddingName.
	 */
	public static final int PADDING_PKCS7 = 0, PADDING_ZEROS = 1, PADDING_NONE = 2, PADDING_ANSIX923 = 3, PADDING_ISO10126 = 4;
	/**
	 * Holds every setting; apart from the listener this class keeps no state of its own.
	 */
	private ConfigurableChannel engine;
	private CodeMessageListener listener;

	public SymmetricCipher2()
	{
		this((CodeMessageListener)null);
	}

	public SymmetricCipher2(CodeMessageListener arg_listener)
	{
		engine = null;
		listener = null;
		try
		{
			this.listener = arg_listener;
			engine = null;
			engine = new ConfigurableChannel(this, this);
			// defaults are applied while the engine is flagged as initializing
			engine.enabled = true;
			engine.setForceSecurityApi(false);
			engine.setCipherMode(0);
			engine.setInputFile("");
			engine.setInputData(new byte[0]);
			engine.setIv(new byte[0]);
			engine.setKey(new byte[0]);
			engine.setDigestPassword("");
			engine.setOutputFile("");
			engine.setOverwrite(false);
			engine.setPaddingMode(0);
			engine.setUseHex(false);
		}
		catch(CodedException2 arg_ex)
		{
		}
		// Cleared after the defaults, also when one of them threw CodedException2, which the catch
		// above discards.
		engine.enabled = false;
	}

	public void setListener(CodeMessageListener arg_value)
	{
		listener = arg_value;
	}

	public int getMode()
	{
		return engine.getCipherMode();
	}

	public String getModeName()
	{
		try
		{
			int mode;
			mode = getMode();
			// For example mode 5 gives 8OFB and 7 gives 8CFB; 6 has no name and throws, wrapped as
			// CmsRuntimeException.
			switch(mode)
			{
			case 0:
				return "CBC";
			case 1:
				return "ECB";
			case 2:
				return "OFB";
			case 3:
				return "CFB";
			case 4:
				return "CTS";
			case 5:
				return "8OFB";
			case 7:
				return "8CFB";
			default:
				throw new CodedException2("The Enum value '" + mode + "' is invalid.");
			}
		}
		catch(CodedException2 arg_ex)
		{
			throw new CmsRuntimeException(arg_ex);
		}
	}

	public void setMode(int arg_value)
	{
		try
		{
			engine.setCipherMode(arg_value);
		}
		catch(CodedException2 arg_ex)
		{
			throw new CmsRuntimeException(arg_ex);
		}
	}

	public void setModeName(String arg_value)
	{
		try
		{
			if(arg_value == null)
				throw new CodedException2("The Enum string value can't be null.");
			// Matching ignores case, so cbc and Cbc both select 0; null and unknown names throw
			// CodedException2, rethrown as CmsRuntimeException.
			if(arg_value.equalsIgnoreCase("CBC"))
				setMode(0);
			else if(arg_value.equalsIgnoreCase("ECB"))
				setMode(1);
			else if(arg_value.equalsIgnoreCase("OFB"))
				setMode(2);
			else if(arg_value.equalsIgnoreCase("CFB"))
				setMode(3);
			else if(arg_value.equalsIgnoreCase("CTS"))
				setMode(4);
			else if(arg_value.equalsIgnoreCase("8OFB"))
				setMode(5);
			else if(arg_value.equalsIgnoreCase("8CFB"))
				setMode(7);
			else
				throw new CodedException2("The Enum string value '" + arg_value + "' is invalid.");
		}
		catch(CodedException2 arg_ex)
		{
			throw new CmsRuntimeException(arg_ex);
		}
	}

	public String getKeyText()
	{
		return engine.getInputFile();
	}

	public void setKeyText(String arg_value)
	{
		try
		{
			engine.setInputFile(arg_value);
		}
		catch(CodedException2 arg_ex)
		{
			throw new CmsRuntimeException(arg_ex);
		}
	}

	public byte[] getKey()
	{
		return engine.getInputData();
	}

	public void setKey(byte[] arg_value)
	{
		try
		{
			// Stores a clone, so later changes to the caller's array do not reach the engine; null
			// is passed on as null.
			engine.setInputData(arg_value != null ? arg_value.clone() : null);
		}
		catch(CodedException2 arg_ex)
		{
			throw new CmsRuntimeException(arg_ex);
		}
	}

	public void setKey(byte[] arg_value, int arg_offset, int arg_length)
	{
		try
		{
			// Only arg_length bytes from arg_offset reach the engine, taken with
			// ByteArrays3.copyRange.
			engine.setInputData(ByteArrays3.copyRange(arg_value, arg_offset, arg_length));
		}
		catch(CodedException2 arg_ex)
		{
			throw new CmsRuntimeException(arg_ex);
		}
	}

	public void setKeyFromText(String arg_text)
	{
		try
		{
			// The text becomes bytes with engine.getEncoding() as it stands at the time of this
			// call.
			engine.setInputData(ByteArrays3.toBytes(arg_text, engine.getEncoding()));
		}
		catch(CodedException2 arg_ex)
		{
			throw new CmsRuntimeException(arg_ex);
		}
	}

	public byte[] getIv()
	{
		return engine.getIv();
	}

	public void setIv(byte[] arg_value)
	{
		try
		{
			// Same cloning as setKey, so the engine's IV is independent of the caller's array.
			engine.setIv(arg_value != null ? arg_value.clone() : null);
		}
		catch(CodedException2 arg_ex)
		{
			throw new CmsRuntimeException(arg_ex);
		}
	}

	public void setIv(byte[] arg_value, int arg_offset, int arg_length)
	{
		try
		{
			engine.setIv(ByteArrays3.copyRange(arg_value, arg_offset, arg_length));
		}
		catch(CodedException2 arg_ex)
		{
			throw new CmsRuntimeException(arg_ex);
		}
	}

	public void setIvFromText(String arg_text)
	{
		try
		{
			engine.setIv(ByteArrays3.toBytes(arg_text, engine.getEncoding()));
		}
		catch(CodedException2 arg_ex)
		{
			throw new CmsRuntimeException(arg_ex);
		}
	}

	public byte[] getSalt()
	{
		return engine.getKey();
	}

	public void setSalt(byte[] arg_value)
	{
		try
		{
			// The salt is stored as the engine key, cloned the same way as in setKey.
			engine.setKey(arg_value != null ? arg_value.clone() : null);
		}
		catch(CodedException2 arg_ex)
		{
			throw new CmsRuntimeException(arg_ex);
		}
	}

	public void setSalt(byte[] arg_value, int arg_offset, int arg_length)
	{
		try
		{
			engine.setKey(ByteArrays3.copyRange(arg_value, arg_offset, arg_length));
		}
		catch(CodedException2 arg_ex)
		{
			throw new CmsRuntimeException(arg_ex);
		}
	}

	public void setSaltFromText(String arg_text)
	{
		try
		{
			// The salt text is encoded with the engine's current encoding and stored as the engine
			// key.
			engine.setKey(ByteArrays3.toBytes(arg_text, engine.getEncoding()));
		}
		catch(CodedException2 arg_ex)
		{
			throw new CmsRuntimeException(arg_ex);
		}
	}

	public String getSaltText()
	{
		return engine.getDigestPassword();
	}

	public void setSaltText(String arg_value)
	{
		try
		{
			engine.setDigestPassword(arg_value);
		}
		catch(CodedException2 arg_ex)
		{
			throw new CmsRuntimeException(arg_ex);
		}
	}

	public String getDataText()
	{
		return engine.getOutputFile();
	}

	public void setDataText(String arg_value)
	{
		try
		{
			engine.setOutputFile(arg_value);
		}
		catch(CodedException2 arg_ex)
		{
			throw new CmsRuntimeException(arg_ex);
		}
	}

	public byte[] getBuffer()
	{
		return engine.getOutputData();
	}

	public boolean isPersistent()
	{
		return engine.getOverwrite();
	}

	public void setPersistent(boolean arg_value)
	{
		try
		{
			engine.setOverwrite(arg_value);
		}
		catch(CodedException2 arg_ex)
		{
			throw new CmsRuntimeException(arg_ex);
		}
	}

	public int getPadding()
	{
		return engine.getPaddingMode();
	}

	public String getPaddingName()
	{
		try
		{
			int padding;
			padding = getPadding();
			switch(padding)
			{
			case 0:
				return "PKCS7";
			case 1:
				return "ZEROS";
			case 2:
				return "NONE";
			case 3:
				return "ANSIX923";
			case 4:
				return "ISO10126";
			default:
				throw new CodedException2("The Enum value '" + padding + "' is invalid.");
			}
		}
		catch(CodedException2 arg_ex)
		{
			throw new CmsRuntimeException(arg_ex);
		}
	}

	public void setPadding(int arg_value)
	{
		try
		{
			engine.setPaddingMode(arg_value);
		}
		catch(CodedException2 arg_ex)
		{
			throw new CmsRuntimeException(arg_ex);
		}
	}

	public void setPaddingName(String arg_value)
	{
		try
		{
			if(arg_value == null)
				throw new CodedException2("The Enum string value can't be null.");
			if(arg_value.equalsIgnoreCase("PKCS7"))
				setPadding(0);
			else if(arg_value.equalsIgnoreCase("ZEROS"))
				setPadding(1);
			else if(arg_value.equalsIgnoreCase("NONE"))
				setPadding(2);
			else if(arg_value.equalsIgnoreCase("ANSIX923"))
				setPadding(3);
			else if(arg_value.equalsIgnoreCase("ISO10126"))
				setPadding(4);
			else
				throw new CodedException2("The Enum string value '" + arg_value + "' is invalid.");
		}
		catch(CodedException2 arg_ex)
		{
			throw new CmsRuntimeException(arg_ex);
		}
	}

	public boolean isAutoReset()
	{
		// Reads the same engine flag that setPaddingEnabled writes.
		return engine.getUseHex();
	}

	public void setPaddingEnabled(boolean arg_value)
	{
		try
		{
			engine.setUseHex(arg_value);
		}
		catch(CodedException2 arg_ex)
		{
			throw new CmsRuntimeException(arg_ex);
		}
	}

	public String transformText(String arg_value)
	{
		try
		{
			// The argument is passed to the engine as a configuration property name, and the
			// engine's result for it is returned.
			return engine.getConfigProperty(arg_value);
		}
		catch(CodedException2 arg_ex)
		{
			throw new CmsRuntimeException(arg_ex);
		}
	}

	public void reset()
	{
		try
		{
			engine.encryptStream();
		}
		catch(CodedException2 arg_ex)
		{
			throw new CmsRuntimeException(arg_ex);
		}
	}

	public byte[] encrypt(byte[] arg_value, boolean arg_flush)
	{
		try
		{
			// encrypt and decrypt work on byte arrays and pass arg_flush straight to the engine,
			// while reset and finish run the engine's stream operations.
			return engine.encrypt(arg_value, arg_flush);
		}
		catch(CodedException2 arg_ex)
		{
			throw new CmsRuntimeException(arg_ex);
		}
	}

	public void finish()
	{
		try
		{
			engine.decryptStream();
		}
		catch(CodedException2 arg_ex)
		{
			throw new CmsRuntimeException(arg_ex);
		}
	}

	public byte[] decrypt(byte[] arg_value, boolean arg_flush)
	{
		try
		{
			return engine.decrypt(arg_value, arg_flush);
		}
		catch(CodedException2 arg_ex)
		{
			throw new CmsRuntimeException(arg_ex);
		}
	}

	public void clear()
	{
		try
		{
			engine.reset();
		}
		catch(CodedException2 arg_ex)
		{
			throw new CmsRuntimeException(arg_ex);
		}
	}

	public void setInputStream(InputStream arg_value)
	{
		try
		{
			engine.setInputStream(arg_value);
		}
		catch(CodedException2 arg_ex)
		{
			throw new CmsRuntimeException(arg_ex);
		}
	}

	public void setOutputStream(OutputStream arg_value)
	{
		try
		{
			engine.setOutputStream(arg_value);
		}
		catch(CodedException2 arg_ex)
		{
			throw new CmsRuntimeException(arg_ex);
		}
	}

	public void dispose()
	{
		try
		{
			// This is the only method that calls close on the engine; clear calls its reset
			// instead.
			if(engine != null)
			{
				engine.close();
			}
		}
		catch(CodedException2 arg_ex)
		{
			throw new CmsRuntimeException(arg_ex);
		}
	}

	public void handleCodeMessage(int arg_code, String arg_text)
	{
		// Callbacks are dropped while no listener is set; setListener can attach or replace one at
		// any time.
		if(listener != null)
			listener.handleCodeMessage(arg_code, arg_text);
	}

	public void handleLongCode(long arg_code, int arg_integer1)
	{
		if(listener != null)
			listener.handleLongCode(arg_code, arg_integer1);
	}
}
