/*
 * Wraps a BoundedBuffer engine in property-style getters and setters plus block and stream calls,
 * so that callers see only unchecked exceptions. Each setter forwards to one engine setter and
 * rethrows the engine's checked CryptoException4 as a CmsRuntimeException. Byte-array setters
 * clone or slice their input first, and text setters encode it with the engine's encoding. Mode
 * and padding are plain int codes, with name lookups in both directions. The handler passes itself
 * to the engine, and its two handle methods forward codes and messages to the listener when one is
 * set.
 */
package GardeZa;

import java.io.InputStream;
import java.io.OutputStream;

public class CachedInsertHandler implements ExtensibleMarker
{
	/**
	 * Mode codes read and written by getMode and setMode; there is no code 6, so getModeName
	 * throws for 6 as for any other unlisted value.
	 */
	public static final int MODE_CBC      = 0;
	public static final int MODE_ECB      = 1;
	public static final int MODE_OFB      = 2;
	public static final int MODE_CFB      = 3;
	public static final int MODE_CTS      = 4;
	public static final int MODE_8OFB     = 5;
	public static final int MODE_8CFB     = 7;
	/**
	 * Padding codes 0 to 4, matched by name in getPaddingName and setPaddingName.
	 */
	public static final int PADDING_PKCS7    = 0;
	public static final int PADDING_ZEROS    = 1;
	public static final int PADDING_NONE     = 2;
	public static final int PADDING_ANSIX923 = 3;
	public static final int PADDING_ISO10126 = 4;
	/**
	 * Holds every setting; none of the accessors below keeps a value of its own.
	 */
	private BoundedBuffer engine = null;

	/**
	 * Optional receiver for handleCodeMessage and handleLongCode; while it is null, both callbacks
	 * drop what they get.
	 */
	private ValueListener listener = null;


	public CachedInsertHandler()
	{
		// Starts with no listener; one can be attached later with setListener.
		this(null);
	}


	public CachedInsertHandler(ValueListener listener)
	{
		super();
		this.listener = listener;
		try
		{
			engine = new BoundedBuffer(this, this);
			// The flag is true only while the defaults below are applied and is cleared
			// afterwards, whether or not one of the setters threw.
			engine.enabled = true;

			// Defaults are CBC mode, PKCS7 padding, empty arrays and strings, and both boolean
			// flags off.
			engine.setForceSecurityApi(false);
			engine.setMode(MODE_CBC);
			engine.setInputFile("");
			engine.setInputData(new byte[0]);
			engine.setIv(new byte[0]);
			engine.setKey(new byte[0]);
			engine.setDigestPassword("");
			engine.setOutputFile("");
			engine.setOverwrite(false);
			engine.setPaddingMode(PADDING_PKCS7);
			engine.setUseHex(false);
		}
		catch (CryptoException4 e)
		{
		}

		engine.enabled = false;
	}


	public void setListener(ValueListener listener)
	{
		this.listener = listener;
	}


	public int getMode()
	{
		return engine.getMode();
	}


	public String getModeName()
	{
		try
		{
			int en = getMode();

			// For example, 5 gives "8OFB"; any code without a case, such as 6, throws and is
			// rewrapped below.
			switch (en)
			{
				case MODE_CBC: return "CBC";

				case MODE_ECB: return "ECB";

				case MODE_OFB: return "OFB";

				case MODE_CFB: return "CFB";

				case MODE_CTS: return "CTS";

				case MODE_8OFB: return "8OFB";

				case MODE_8CFB: return "8CFB";

				default: throw new CryptoException4("The Enum value '" + en + "' is invalid.");
			}
		}
		catch (CryptoException4 e)
		{
			// Rewraps the checked exception so that the public methods throw only unchecked ones.
			throw new CmsRuntimeException(e);
		}
	}


	public void setMode(int value)
	{
		try
		{
			engine.setMode(value);
		}
		catch (CryptoException4 e)
		{
			throw new CmsRuntimeException(e);
		}
	}


	public void setModeName(String name)
	{
		try
		{
			if (name == null)
			{
				throw new CryptoException4("The Enum string value can't be null.");
			}

			// Matching ignores case, so "cbc" and "CBC" both select MODE_CBC (0); null and unknown
			// names throw.
			if (name.equalsIgnoreCase("CBC"))
			{
				setMode(MODE_CBC);
			}
			else if (name.equalsIgnoreCase("ECB"))
			{
				setMode(MODE_ECB);
			}
			else if (name.equalsIgnoreCase("OFB"))
			{
				setMode(MODE_OFB);
			}
			else if (name.equalsIgnoreCase("CFB"))
			{
				setMode(MODE_CFB);
			}
			else if (name.equalsIgnoreCase("CTS"))
			{
				setMode(MODE_CTS);
			}
			else if (name.equalsIgnoreCase("8OFB"))
			{
				setMode(MODE_8OFB);
			}
			else if (name.equalsIgnoreCase("8CFB"))
			{
				setMode(MODE_8CFB);
			}
			else
			{
				throw new CryptoException4("The Enum string value '" + name + "' is invalid.");
			}
		}
		catch (CryptoException4 e)
		{
			throw new CmsRuntimeException(e);
		}
	}


	public String getIvText()
	{
		// Reads the engine's input-file value, which setKeyText writes.
		return engine.getInputFile();
	}


	public void setKeyText(String text)
	{
		try
		{
			engine.setInputFile(text);
		}
		catch (CryptoException4 e)
		{
			throw new CmsRuntimeException(e);
		}
	}


	public byte[] getIv()
	{
		// Returns the array as the engine holds it; no clone is made here, unlike in setIv.
		return engine.getInputData();
	}


	public void setIv(byte[] value)
	{
		try
		{
			// Cloned so that later changes to the caller's array don't reach the engine; a null
			// argument is passed on as null.
			byte[] data = (value == null) ? null : value.clone();
			engine.setInputData(data);
		}
		catch (CryptoException4 e)
		{
			throw new CmsRuntimeException(e);
		}
	}


	public void setIv(byte[] value, int offset, int length)
	{
		try
		{
			// Only the range offset to offset+length-1 reaches the engine; for example, offset 2
			// and length 4 take bytes 2 to 5.
			byte[] data = ByteArrays3.slice(value, offset, length);
			engine.setInputData(data);
		}
		catch (CryptoException4 e)
		{
			throw new CmsRuntimeException(e);
		}
	}


	public void setIvText(String text)
	{
		try
		{
			// Encoded with the engine's getEncoding, not with this class's getEncoding, which
			// reads the digest-password setting.
			byte[] data = ByteArrays3.toBytes(text, engine.getEncoding());
			engine.setInputData(data);
		}
		catch (CryptoException4 e)
		{
			throw new CmsRuntimeException(e);
		}
	}


	public byte[] getKey()
	{
		// Reads the engine's IV setting, which setKey and setKeyText2 write.
		return engine.getIv();
	}


	public void setKey(byte[] value)
	{
		try
		{
			byte[] data = (value == null) ? null : value.clone();
			engine.setIv(data);
		}
		catch (CryptoException4 e)
		{
			throw new CmsRuntimeException(e);
		}
	}


	public void setKey(byte[] value, int offset, int length)
	{
		try
		{
			byte[] data = ByteArrays3.slice(value, offset, length);
			engine.setIv(data);
		}
		catch (CryptoException4 e)
		{
			throw new CmsRuntimeException(e);
		}
	}


	public void setKeyText2(String text)
	{
		try
		{
			byte[] data = ByteArrays3.toBytes(text, engine.getEncoding());
			engine.setIv(data);
		}
		catch (CryptoException4 e)
		{
			throw new CmsRuntimeException(e);
		}
	}


	public byte[] getSalt()
	{
		// Reads the engine's key setting, which the setSalt overloads write.
		return engine.getKey();
	}


	public void setSalt(byte[] value)
	{
		try
		{
			byte[] data = (value == null) ? null : value.clone();
			engine.setKey(data);
		}
		catch (CryptoException4 e)
		{
			throw new CmsRuntimeException(e);
		}
	}


	public void setSalt(byte[] value, int offset, int length)
	{
		try
		{
			byte[] data = ByteArrays3.slice(value, offset, length);
			engine.setKey(data);
		}
		catch (CryptoException4 e)
		{
			throw new CmsRuntimeException(e);
		}
	}


	public void setSaltText(String text)
	{
		try
		{
			byte[] data = ByteArrays3.toBytes(text, engine.getEncoding());
			engine.setKey(data);
		}
		catch (CryptoException4 e)
		{
			throw new CmsRuntimeException(e);
		}
	}


	public String getEncoding()
	{
		// Backed by the engine's digest-password setting.
		return engine.getDigestPassword();
	}


	public void setEncoding(String value)
	{
		try
		{
			engine.setDigestPassword(value);
		}
		catch (CryptoException4 e)
		{
			throw new CmsRuntimeException(e);
		}
	}


	public String getCharset()
	{
		// Backed by the engine's output-file setting.
		return engine.getOutputFile();
	}


	public void setCharset(String value)
	{
		try
		{
			engine.setOutputFile(value);
		}
		catch (CryptoException4 e)
		{
			throw new CmsRuntimeException(e);
		}
	}


	public byte[] getTag()
	{
		// Output data held by the engine; this class has no setter for it.
		return engine.getOutputData();
	}


	public boolean isFlag()
	{
		// Backed by the engine's overwrite flag.
		return engine.getOverwrite();
	}


	public void setFlag(boolean flag)
	{
		try
		{
			engine.setOverwrite(flag);
		}
		catch (CryptoException4 e)
		{
			throw new CmsRuntimeException(e);
		}
	}


	public int getPaddingMode()
	{
		return engine.getPaddingMode();
	}


	public String getPaddingName()
	{
		try
		{
			int en = getPaddingMode();

			switch (en)
			{
				case PADDING_PKCS7: return "PKCS7";

				case PADDING_ZEROS: return "ZEROS";

				case PADDING_NONE: return "NONE";

				case PADDING_ANSIX923: return "ANSIX923";

				case PADDING_ISO10126: return "ISO10126";

				default: throw new CryptoException4("The Enum value '" + en + "' is invalid.");
			}
		}
		catch (CryptoException4 e)
		{
			throw new CmsRuntimeException(e);
		}
	}


	public void setPaddingMode(int value)
	{
		try
		{
			engine.setPaddingMode(value);
		}
		catch (CryptoException4 e)
		{
			throw new CmsRuntimeException(e);
		}
	}


	public void setPaddingName(String name)
	{
		try
		{
			if (name == null)
			{
				throw new CryptoException4("The Enum string value can't be null.");
			}

			if (name.equalsIgnoreCase("PKCS7"))
			{
				setPaddingMode(PADDING_PKCS7);
			}
			else if (name.equalsIgnoreCase("ZEROS"))
			{
				setPaddingMode(PADDING_ZEROS);
			}
			else if (name.equalsIgnoreCase("NONE"))
			{
				setPaddingMode(PADDING_NONE);
			}
			else if (name.equalsIgnoreCase("ANSIX923"))
			{
				setPaddingMode(PADDING_ANSIX923);
			}
			else if (name.equalsIgnoreCase("ISO10126"))
			{
				setPaddingMode(PADDING_ISO10126);
			}
			else
			{
				throw new CryptoException4("The Enum string value '" + name + "' is invalid.");
			}
		}
		catch (CryptoException4 e)
		{
			throw new CmsRuntimeException(e);
		}
	}


	public boolean isAutoPad()
	{
		// Backed by the engine's useHex flag.
		return engine.getUseHex();
	}


	public void setAutoPad(boolean flag)
	{
		try
		{
			engine.setUseHex(flag);
		}
		catch (CryptoException4 e)
		{
			throw new CmsRuntimeException(e);
		}
	}


	public String decodeText(String text)
	{
		try
		{
			// Looks the text up as a property name with the engine's getConfigProperty and returns
			// that value.
			return engine.getConfigProperty(text);
		}
		catch (CryptoException4 e)
		{
			throw new CmsRuntimeException(e);
		}
	}


	public void reset()
	{
		try
		{
			// Runs the engine's encryptStream; setInput and setOutput are the stream setters this
			// class offers.
			engine.encryptStream();
		}
		catch (CryptoException4 e)
		{
			throw new CmsRuntimeException(e);
		}
	}


	public byte[] encryptBlock(byte[] source, boolean finalize)
	{
		try
		{
			// Passes source and the finalize flag straight to the engine and returns the engine's
			// output.
			return engine.encryptBlock(source, finalize);
		}
		catch (CryptoException4 e)
		{
			throw new CmsRuntimeException(e);
		}
	}


	public void finish()
	{
		try
		{
			// Runs the engine's decryptStream.
			engine.decryptStream();
		}
		catch (CryptoException4 e)
		{
			throw new CmsRuntimeException(e);
		}
	}


	public byte[] decryptBlock(byte[] source, boolean finalize)
	{
		try
		{
			return engine.decryptBlock(source, finalize);
		}
		catch (CryptoException4 e)
		{
			throw new CmsRuntimeException(e);
		}
	}


	public void flush()
	{
		try
		{
			// Runs the engine's reset.
			engine.reset();
		}
		catch (CryptoException4 e)
		{
			throw new CmsRuntimeException(e);
		}
	}


	public void setInput(InputStream value)
	{
		try
		{
			engine.setInput(value);
		}
		catch (CryptoException4 e)
		{
			throw new CmsRuntimeException(e);
		}
	}


	public void setOutput(OutputStream value)
	{
		try
		{
			engine.setOutput(value);
		}
		catch (CryptoException4 e)
		{
			throw new CmsRuntimeException(e);
		}
	}


	public void close()
	{
		try
		{
			// Guarded so that close does nothing when no engine is held.
			if (engine != null)
			{
				engine.close();
			}
		}
		catch (CryptoException4 e)
		{
			throw new CmsRuntimeException(e);
		}
	}


	public void handleCodeMessage(int code, String message)
	{
		// With no listener, the code and message are dropped.
		if (listener != null)
			listener.writeString(code, message);
	}


	public void handleLongCode(long code, int coding)
	{
		if (listener != null)
			listener.writeLong(code, coding);
	}
}
