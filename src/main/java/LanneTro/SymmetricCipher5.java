/*
 * Exposes a BoundedWrapper cipher engine through getters and setters and turns each checked
 * EncodingException into a WrappedRuntimeException, so callers see only unchecked errors. Mode and
 * padding are int codes, and fixed tables map their name forms in both directions. The whole-array
 * byte setters pass the engine a clone, so later changes to the caller's array don't reach it.
 * onStatus and onProgress relay to an optional StatusListener3 and do nothing when none is set.
 */
package LanneTro;

import java.io.InputStream;
import java.io.OutputStream;

public class SymmetricCipher5 implements ContextHandle
{
	/**
	 * These are the mode codes passed to the engine. Code 6 has no constant here, so getModeName
	 * throws for it.
	 */
	public static final int CBC_MODE = 0;

	public static final int ECB_MODE = 1;

	public static final int OFB_MODE = 2;

	public static final int CFB_MODE = 3;

	public static final int CTS_MODE = 4;

	public static final int OFB8_MODE = 5;

	public static final int CFB8_MODE = 7;

	/**
	 * These are the padding codes 0 to 4 passed to the engine, and getPaddingModeName throws for
	 * any other value.
	 */
	public static final int PKCS7_PADDING = 0;

	public static final int ZEROS_PADDING = 1;

	public static final int NONE_PADDING = 2;

	public static final int ANSIX923_PADDING = 3;

	public static final int ISO10126_PADDING = 4;

	/**
	 * The engine holds all cipher state, and this class keeps nothing else except the listener.
	 */
	private BoundedWrapper engine = null;

	private StatusListener3 listener = null;

	public SymmetricCipher5()
	{
		this (null);
	}

	public SymmetricCipher5(StatusListener3 l)
	{
		listener = l;

		try
		{
			engine = new BoundedWrapper(this, this);

			// The flag is set while the defaults are applied. It is cleared after the catch, so it
			// is reset even when one of these setters throws.
			engine.initializing = true;
			// In the defaults, mode 0 is CBC in this class's table and padding 0 is PKCS7.
			engine.setRawMode(false);
			engine.setMode(0);
			engine.setEncodingName("");
			engine.setKey(new byte[0]);
			engine.setIv(new byte[0]);
			engine.setBuffer(new byte[0]);
			engine.setPassword("");
			engine.setSalt("");
			engine.setEnabled(false);
			engine.setPaddingMode(0);
			engine.setAuthenticated(false);
		}
		catch (EncodingException see)
		{
		}

		engine.initializing = false;
	}

	/**
	 * Replaces the listener that onStatus and onProgress relay to; null stops the relaying.
	 */
	public void setListener(StatusListener3 l)
	{
		listener = l;
	}

	public int getMode()
	{
		return engine.getMode();
	}

	public String getModeName()
	{
		try
		{
			int mode = getMode();
			// Maps the engine's mode code back to its name. For example, 5 gives "8OFB", while an
			// unlisted code such as 6 throws a WrappedRuntimeException.
			switch (mode)
			{
				case CBC_MODE:
					return "CBC";

				case ECB_MODE:
					return "ECB";

				case OFB_MODE:
					return "OFB";

				case CFB_MODE:
					return "CFB";

				case CTS_MODE:
					return "CTS";

				case OFB8_MODE:
					return "8OFB";

				case CFB8_MODE:
					return "8CFB";

			}

			throw new EncodingException("The Enum value '" + mode + "' is invalid.");
		}
		catch (EncodingException see)
		{
			throw new WrappedRuntimeException(see);
		}
	}

	public void setMode(int value)
	{
		try
		{
			engine.setMode(value);
		}
		catch (EncodingException see)
		{
			throw new WrappedRuntimeException(see);
		}
	}

	public void setModeName(String value)
	{
		try
		{
			// A null name is rejected with the same wrapped exception as an unknown one.
			if (value == null)
				throw new EncodingException("The Enum string value can't be null.");

			// Names match case-insensitively, so "cbc" selects CBC_MODE; the eight-bit modes are
			// written with the 8 first, as in "8CFB".
			if (value.equalsIgnoreCase("CBC"))
				setMode(CBC_MODE);
			else if (value.equalsIgnoreCase("ECB"))
				setMode(ECB_MODE);
			else if (value.equalsIgnoreCase("OFB"))
				setMode(OFB_MODE);
			else if (value.equalsIgnoreCase("CFB"))
				setMode(CFB_MODE);
			else if (value.equalsIgnoreCase("CTS"))
				setMode(CTS_MODE);
			else if (value.equalsIgnoreCase("8OFB"))
				setMode(OFB8_MODE);
			else if (value.equalsIgnoreCase("8CFB"))
				setMode(CFB8_MODE);
			else
				throw new EncodingException("The Enum string value '" + value + "' is invalid.");
		}
		catch (EncodingException see)
		{
			throw new WrappedRuntimeException(see);
		}
	}

	public String getEncodingName()
	{
		return engine.getEncodingName();
	}

	public void setEncodingName(String value)
	{
		try
		{
			engine.setEncodingName(value);
		}
		catch (EncodingException see)
		{
			throw new WrappedRuntimeException(see);
		}
	}

	public byte[] getKey()
	{
		return engine.getKey();
	}

	public void setKey(byte[] value)
	{
		try
		{
			// The engine receives a copy, so changing value afterwards doesn't change the key;
			// null passes through as null.
			engine.setKey(value != null ? (byte[])value.clone() : null);
		}
		catch (EncodingException see)
		{
			throw new WrappedRuntimeException(see);
		}
	}

	public void setKey(byte[] value, int initPos, int initLen)
	{
		try
		{
			// Builds the key from value, initPos and initLen through AbstractKey.copyRange, rather
			// than from the whole array.
			engine.setKey(AbstractKey.copyRange(value, initPos, initLen));
		}
		catch (EncodingException see)
		{
			throw new WrappedRuntimeException(see);
		}
	}

	public void setKey(String value)
	{
		try
		{
			// The string is decoded once with the format the engine reports at this moment, so a
			// later format change doesn't decode it again.
			engine.setKey(AbstractKey.decodeString(value, engine.getStringFormat()));
		}
		catch (EncodingException see)
		{
			throw new WrappedRuntimeException(see);
		}
	}

	public byte[] getIv()
	{
		return engine.getIv();
	}

	public void setIv(byte[] value)
	{
		try
		{
			// Uses the same copy rule as setKey.
			engine.setIv(value != null ? (byte[])value.clone() : null);
		}
		catch (EncodingException see)
		{
			throw new WrappedRuntimeException(see);
		}
	}

	public void setIv(byte[] value, int initPos, int initLen)
	{
		try
		{
			engine.setIv(AbstractKey.copyRange(value, initPos, initLen));
		}
		catch (EncodingException see)
		{
			throw new WrappedRuntimeException(see);
		}
	}

	public void setIv(String value)
	{
		try
		{
			// Decoded with the engine's current string format, like the key string.
			engine.setIv(AbstractKey.decodeString(value, engine.getStringFormat()));
		}
		catch (EncodingException see)
		{
			throw new WrappedRuntimeException(see);
		}
	}

	public byte[] getBuffer()
	{
		return engine.getBuffer();
	}

	public void setBuffer(byte[] value)
	{
		try
		{
			// Copied like the key and IV.
			engine.setBuffer(value != null ? (byte[])value.clone() : null);
		}
		catch (EncodingException see)
		{
			throw new WrappedRuntimeException(see);
		}
	}

	public void setBuffer(byte[] value, int initPos, int initLen)
	{
		try
		{
			engine.setBuffer(AbstractKey.copyRange(value, initPos, initLen));
		}
		catch (EncodingException see)
		{
			throw new WrappedRuntimeException(see);
		}
	}

	public void setBuffer(String value)
	{
		try
		{
			engine.setBuffer(AbstractKey.decodeString(value, engine.getStringFormat()));
		}
		catch (EncodingException see)
		{
			throw new WrappedRuntimeException(see);
		}
	}

	public String getPassword()
	{
		return engine.getPassword();
	}

	public void setPassword(String value)
	{
		try
		{
			engine.setPassword(value);
		}
		catch (EncodingException see)
		{
			throw new WrappedRuntimeException(see);
		}
	}

	public String getSalt()
	{
		return engine.getSalt();
	}

	public void setSalt(String value)
	{
		try
		{
			engine.setSalt(value);
		}
		catch (EncodingException see)
		{
			throw new WrappedRuntimeException(see);
		}
	}

	public byte[] getData()
	{
		return engine.getData();
	}

	public boolean isEnabled()
	{
		return engine.isEnabled();
	}

	public void setEnabled(boolean value)
	{
		try
		{
			engine.setEnabled(value);
		}
		catch (EncodingException see)
		{
			throw new WrappedRuntimeException(see);
		}
	}

	public int getPaddingMode()
	{
		return engine.getPaddingMode();
	}

	public String getPaddingModeName()
	{
		try
		{
			int paddingMode = getPaddingMode();
			// For example, 3 gives "ANSIX923", and any code outside 0 to 4 throws.
			switch (paddingMode)
			{
				case PKCS7_PADDING:
					return "PKCS7";

				case ZEROS_PADDING:
					return "ZEROS";

				case NONE_PADDING:
					return "NONE";

				case ANSIX923_PADDING:
					return "ANSIX923";

				case ISO10126_PADDING:
					return "ISO10126";

			}

			throw new EncodingException("The Enum value '" + paddingMode + "' is invalid.");
		}
		catch (EncodingException see)
		{
			throw new WrappedRuntimeException(see);
		}
	}

	public void setPaddingMode(int value)
	{
		try
		{
			engine.setPaddingMode(value);
		}
		catch (EncodingException see)
		{
			throw new WrappedRuntimeException(see);
		}
	}

	public void setPaddingModeName(String value)
	{
		try
		{
			if (value == null)
				throw new EncodingException("The Enum string value can't be null.");

			// Case-insensitive like setModeName, so "none" selects NONE_PADDING.
			if (value.equalsIgnoreCase("PKCS7"))
				setPaddingMode(PKCS7_PADDING);
			else if (value.equalsIgnoreCase("ZEROS"))
				setPaddingMode(ZEROS_PADDING);
			else if (value.equalsIgnoreCase("NONE"))
				setPaddingMode(NONE_PADDING);
			else if (value.equalsIgnoreCase("ANSIX923"))
				setPaddingMode(ANSIX923_PADDING);
			else if (value.equalsIgnoreCase("ISO10126"))
				setPaddingMode(ISO10126_PADDING);
			else
				throw new EncodingException("The Enum string value '" + value + "' is invalid.");
		}
		catch (EncodingException see)
		{
			throw new WrappedRuntimeException(see);
		}
	}

	public boolean isAuthenticated()
	{
		return engine.isAuthenticated();
	}

	public void setAuthenticated(boolean value)
	{
		try
		{
			engine.setAuthenticated(value);
		}
		catch (EncodingException see)
		{
			throw new WrappedRuntimeException(see);
		}
	}

	public String transformString(String value)
	{
		try
		{
			return engine.transformString(value);
		}
		catch (EncodingException see)
		{
			throw new WrappedRuntimeException(see);
		}
	}

	public void finish()
	{
		try
		{
			engine.finish();
		}
		catch (EncodingException see)
		{
			throw new WrappedRuntimeException(see);
		}
	}

	/**
	 * encrypt, decrypt and the other operations only relay to the engine and rewrap its
	 * EncodingException as WrappedRuntimeException.
	 */
	public byte[] encrypt(byte[] data, boolean preserve)
	{
		try
		{
			return engine.encrypt(data, preserve);
		}
		catch (EncodingException see)
		{
			throw new WrappedRuntimeException(see);
		}
	}

	public void reset()
	{
		try
		{
			engine.reset();
		}
		catch (EncodingException see)
		{
			throw new WrappedRuntimeException(see);
		}
	}

	public byte[] decrypt(byte[] data, boolean preserve)
	{
		try
		{
			return engine.decrypt(data, preserve);
		}
		catch (EncodingException see)
		{
			throw new WrappedRuntimeException(see);
		}
	}

	public void close()
	{
		try
		{
			engine.close();
		}
		catch (EncodingException see)
		{
			throw new WrappedRuntimeException(see);
		}
	}

	public void setInputStream(InputStream value)
	{
		try
		{
			engine.setInputStream(value);
		}
		catch (EncodingException see)
		{
			throw new WrappedRuntimeException(see);
		}
	}

	public void setOutputStream(OutputStream value)
	{
		try
		{
			engine.setOutputStream(value);
		}
		catch (EncodingException see)
		{
			throw new WrappedRuntimeException(see);
		}
	}

	/**
	 * Unlike the other methods, dispose checks engine for null first.
	 */
	public void dispose()
	{
		try
		{
			if (engine != null)
				engine.dispose();
		}
		catch (EncodingException see)
		{
			throw new WrappedRuntimeException(see);
		}
	}

	/**
	 * Relays size and status to the listener's report, or does nothing when no listener is set.
	 */
	public void onStatus(int size, String status)
	{
		if (listener != null)
			listener.report(size, status);
	}

	/**
	 * Relays count and total to the listener's progress; like onStatus, it does nothing when the
	 * listener is null.
	 */
	public void onProgress(long count, int total)
	{
		if (listener != null)
			listener.progress(count, total);
	}
}
