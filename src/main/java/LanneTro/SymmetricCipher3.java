/*
 * Exposes a symmetric cipher as properties and calls, each forwarded to one CipherEngine created
 * in the constructor with this object as its event sink. Mode and padding are held as int codes,
 * and the name getters and setters translate them to and from fixed strings. Checked PgpException
 * failures from the engine are rethrown as WrappedRuntimeException, so callers handle no checked
 * exceptions. Status and progress events raised by the engine return through reportStatus and
 * reportProgress and go to the optional listener.
 */
package LanneTro;

import java.io.InputStream;
import java.io.OutputStream;

/** Symmetric cipher with selectable block mode and padding.
 */

public class SymmetricCipher3 implements CipherEventSink
{
	/**
	 * Mode codes as stored by the engine. The name methods map exactly these seven values; code 6
	 * has no name.
	 */
	public static final int MODE_CBC = 0;
	public static final int MODE_ECB = 1;
	public static final int MODE_OFB = 2;
	public static final int MODE_CFB = 3;
	public static final int MODE_CTS = 4;
	public static final int MODE_OFB8 = 5;
	public static final int MODE_CFB8 = 7;
	
	/**
	 * Padding codes. setPaddingName and getPaddingName translate only these five values.
	 */
	public static final int PADDING_PKCS7 = 0;
	public static final int PADDING_ZEROS = 1;
	public static final int PADDING_NONE = 2;
	public static final int PADDING_ANSIX923 = 3;
	public static final int PADDING_ISO10126 = 4;
	
	/**
	 * The single engine that every method delegates to; it is assigned once, in the constructor.
	 */
	private CipherEngine engine = null;
    /**
     * Receiver of forwarded engine events. It may be null, in which case events are dropped.
     */
    private StatusListener4 listener = null;
	
	public SymmetricCipher3()
	{
		// Starts with no listener; setListener can supply one later.
		this((StatusListener4)(null));
	}
	
	public SymmetricCipher3(StatusListener4 listener)
	{		
		this.listener = listener;
		
		try
		{
			// Passing this object twice lets the engine report status and progress back through
			// the two methods at the end of this class.
			engine = new CipherEngine(this, this);
			// The initializing flag stays true while the defaults below are applied, and it is
			// cleared after the block even when one of the setters throws.
			engine.initializing = true;
			engine.setStrictMode(false);

			// Clear the state.
			engine.setMode(0);
			// Together with the mode reset, these calls leave CBC mode, PKCS7 padding, an empty
			// key, IV, last block, password and encoded key, and the not-ready and not-enabled
			// state.
			engine.setKeyString("");
			engine.setKey(new byte[0]);
			engine.setIv(new byte[0]);
			engine.setLastBlock(new byte[0]);
			engine.setPassword("");
			engine.setEncodedKey("");
			engine.setReady(false);
			engine.setPadding(0);
			engine.setEnabled(false);
		}
		catch (PgpException err) { }

		engine.initializing = false;
	}
	
	public void setListener(StatusListener4 listener)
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
			int enumValue = this.getMode();

			// Any code outside the seven constants, such as 6, throws and reaches the caller
			// wrapped as WrappedRuntimeException.
			switch(enumValue)
			{
				case MODE_CBC: return "CBC";
				case MODE_ECB: return "ECB";
				case MODE_OFB: return "OFB";
				case MODE_CFB: return "CFB";
				case MODE_CTS: return "CTS";
				case MODE_OFB8: return "8OFB";
				case MODE_CFB8: return "8CFB";

				default:
					throw new PgpException("The Enum value '" + enumValue + "' is invalid.");
			}
		}
		catch (PgpException ex) { throw new WrappedRuntimeException(ex); }
	}

	public void setMode(int enumValue)
	{
		try
		{
			 engine.setMode(enumValue);
		}
		catch (PgpException ex) { throw new WrappedRuntimeException(ex); }
	}

	public void setModeName(String enumName)
	{
		try
		{
			// Names are compared case-insensitively, so "cbc" selects MODE_CBC. Null or unknown
			// names throw, wrapped as WrappedRuntimeException.
			if (enumName == null)
				throw new PgpException("The Enum string value can't be null.");

			else if (enumName.equalsIgnoreCase("CBC"))
				this.setMode(MODE_CBC);
			else if (enumName.equalsIgnoreCase("ECB"))
				this.setMode(MODE_ECB);
			else if (enumName.equalsIgnoreCase("OFB"))
				this.setMode(MODE_OFB);
			else if (enumName.equalsIgnoreCase("CFB"))
				this.setMode(MODE_CFB);
			else if (enumName.equalsIgnoreCase("CTS"))
				this.setMode(MODE_CTS);
			else if (enumName.equalsIgnoreCase("8OFB"))
				this.setMode(MODE_OFB8);
			else if (enumName.equalsIgnoreCase("8CFB"))
				this.setMode(MODE_CFB8);

			else throw new PgpException("The Enum string value '" + enumName + "' is invalid.");
		}
		catch (PgpException ex) { throw new WrappedRuntimeException(ex); }
	}

	public String getKeyString()
	{
		return engine.getKeyString();
	}

	public void setKeyString(String keyString)
	{
		try
		{
			engine.setKeyString(keyString);
		}
		catch (PgpException ex) { throw new WrappedRuntimeException(ex); }
	}

	public byte[] getKey()
	{
		return engine.getKey();
	}

	public void setKey(byte[] value)
	{
		// Stores a clone so later changes to the caller's array do not reach the engine; null is
		// passed on as null.
		try { engine.setKey( value != null ? (byte[])value.clone() : null ); }
		catch (PgpException ex) { throw new WrappedRuntimeException(ex);}
	}

	public void setKeyRange(byte[] buffer, int offset, int count)
	{
		try
		{
			// Copies count bytes of buffer, starting at offset, into a new key array.
			engine.setKey( ByteUtils.copyRange(buffer, offset, count) );
		}
		catch (PgpException ex) { throw new WrappedRuntimeException(ex); }
	}

	public void setKeyEncoded(String text)
	{
		try
		{
			// Decodes the text into key bytes using the engine's current charset.
			engine.setKey( ByteUtils.fromText(text, engine.getCharset()) );
		}
		catch (PgpException ex) { throw new WrappedRuntimeException(ex); }
	}

	public byte[] getIv()
	{
		return engine.getIv();
	}

	public void setIv(byte[] value)
	{
		try { engine.setIv( value != null ? (byte[])value.clone() : null ); }
		catch (PgpException ex) { throw new WrappedRuntimeException(ex);}
	}

	public void setIvRange(byte[] buffer, int offset, int count)
	{
		try
		{
			engine.setIv( ByteUtils.copyRange(buffer, offset, count) );
		}
		catch (PgpException ex) { throw new WrappedRuntimeException(ex); }
	}

	public void setIvEncoded(String text)
	{
		try
		{
			// Decodes the text into IV bytes using the engine's current charset.
			engine.setIv( ByteUtils.fromText(text, engine.getCharset()) );
		}
		catch (PgpException ex) { throw new WrappedRuntimeException(ex); }
	}

	public byte[] getLastBlock()
	{
		return engine.getLastBlock();
	}

	public void setPassword(String keyPhrase)
	{
		try
		{
			this.engine.setPassword(keyPhrase);
		}
		catch (PgpException ex) { throw new WrappedRuntimeException(ex); }
	}

	public String getPassword()
	{
		return engine.getPassword();
	}

	public void setEncodedKey(String value)
	{
		try
		{
			engine.setEncodedKey(value);
		}
		catch (PgpException ex) { throw new WrappedRuntimeException(ex); }
	}

	public String getEncodedKey()
	{
		return engine.getEncodedKey();
	}

	/**
	 * Padding names are matched case-insensitively, so "pkcs7" selects PADDING_PKCS7. Null or
	 * unknown names throw, wrapped as WrappedRuntimeException.
	 */
	public void setPaddingName(String enumName)
	{
		try
		{
			if (enumName == null)
				throw new PgpException("The Enum string value can't be null.");

			else if (enumName.equalsIgnoreCase("PKCS7"))
				this.setPadding(PADDING_PKCS7);
			else if (enumName.equalsIgnoreCase("ZEROS"))
				this.setPadding(PADDING_ZEROS);
			else if (enumName.equalsIgnoreCase("NONE"))
				this.setPadding(PADDING_NONE);
			else if (enumName.equalsIgnoreCase("ANSIX923"))
				this.setPadding(PADDING_ANSIX923);
			else if (enumName.equalsIgnoreCase("ISO10126"))
				this.setPadding(PADDING_ISO10126);

			else throw new PgpException("The Enum string value '" + enumName + "' is invalid.");
		}
		catch (PgpException ex) { throw new WrappedRuntimeException(ex); }
	}

	public byte[] getBuffer()
	{
		return engine.getBuffer();
	}

	public String transformString(String data)
	{
		try
		{
			return engine.transformString(data);
		}
		catch (PgpException ex) { throw new WrappedRuntimeException(ex); }
	}

	public void setEncodedKey(byte[] value)
	{
		// This overload stores a clone of value as the engine's last block, whereas the String
		// overload sets the engine's encoded key.
		try { engine.setLastBlock( value != null ? (byte[])value.clone() : null ); }
		catch (PgpException ex) { throw new WrappedRuntimeException(ex);}
	}

	public void setEncodedKeyRange(byte[] buffer, int offset, int count)
	{
		try
		{
			// Also updates the last block, here from a copied range of buffer.
			engine.setLastBlock( ByteUtils.copyRange(buffer, offset, count) );
		}
		catch (PgpException ex) { throw new WrappedRuntimeException(ex); }
	}

	public void setEncodedKeyText(String text)
	{
		try
		{
			// Also updates the last block, here from text decoded with the engine's charset.
			engine.setLastBlock( ByteUtils.fromText(text, engine.getCharset()) );
		}
		catch (PgpException ex) { throw new WrappedRuntimeException(ex); }
	}

	public boolean isReady()
	{
		return engine.isReady();
	}

	public int getPadding()
	{
		return engine.getPadding();
	}

	public String getPaddingName()
	{
		try
		{
			int enumValue = this.getPadding();

			switch(enumValue)
			{    		
				case PADDING_PKCS7: return "PKCS7";
				case PADDING_ZEROS: return "ZEROS";
				case PADDING_NONE: return "NONE";
				case PADDING_ANSIX923: return "ANSIX923";
				case PADDING_ISO10126: return "ISO10126";

				default:
					// Any padding code other than the five constants throws, wrapped as
					// WrappedRuntimeException.
					throw new PgpException("The Enum value '" + enumValue + "' is invalid.");
			}
		}
		catch (PgpException ex) { throw new WrappedRuntimeException(ex); }
	}

	public void setPadding(int value)
	{
		try
		{
			engine.setPadding(value);
		}
		catch (PgpException ex) { throw new WrappedRuntimeException(ex); }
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
		catch (PgpException ex) { throw new WrappedRuntimeException(ex); }
	}

	public void setReady(boolean value)
	{
		try
		{
			engine.setReady(value);
		}
		catch (PgpException ex) { throw new WrappedRuntimeException(ex); }
	}

	public void resetState()
	{
		try
		{
			engine.reset();
		}
		catch (PgpException ex) { throw new WrappedRuntimeException(ex); }
	}

	/**
	 * Runs the engine forward over buffer; finalBlock marks the last piece of input.
	 */
	public byte[] processBytes(byte[] buffer, boolean finalBlock) 
	{
		try
		{
			return engine.process(buffer, finalBlock);
		}
		catch (PgpException ex) { throw new WrappedRuntimeException(ex); }
	}

	public void finish()
	{
		try
		{
			engine.finish();
		}
		catch (PgpException ex) { throw new WrappedRuntimeException(ex); }
	}

	/**
	 * Runs the engine in the inverse direction, with the same meaning for finalBlock.
	 */
	public byte[] processBytesInverse(byte[] buffer, boolean finalBlock)
	{
		try
		{
			return engine.processInverse(buffer, finalBlock);
		}
		catch (PgpException ex) { throw new WrappedRuntimeException(ex); }
	}

	public void complete()
	{
		try
		{
			engine.complete();
		}
		catch (PgpException ex) { throw new WrappedRuntimeException(ex); }
	}

	public void attachInput(InputStream stream)
	{
		try
		{
			engine.attachInput(stream);
		}
		catch (PgpException ex) { throw new WrappedRuntimeException(ex); }
	}

	public void attachOutput(OutputStream stream)
	{
		try
		{
			engine.attachOutput(stream);
		}
		catch (PgpException ex) { throw new WrappedRuntimeException(ex); }
	}
	
	public void close()
	{
		try
		{
			// With a null engine, close does nothing.
			if (engine != null)
				engine.close();
		}
		catch (PgpException ex) { throw new WrappedRuntimeException(ex); }
	}
	
	public void reportStatus(int code, String message)
	{
		// Called by the engine through the sink passed in the constructor; with no listener the
		// event is ignored.
		if(listener != null)
			listener.onStatus(code, message);
	}

	public void reportProgress(long progress, int total)
	{
		// Progress is forwarded unchanged, as the position and total that the engine reported.
		if(listener != null)
			listener.onProgress(progress, total);
	}
}
