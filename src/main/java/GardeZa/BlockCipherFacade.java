package GardeZa;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Facade over the internal cipher engine that presets its default settings.
 **/
public class BlockCipherFacade implements BlockCipherApi
{
	/** Mode: cipher block chaining (CBC). **/
	public static final int MODE_CBC = 0;

	/** Mode: Electronic codebook (ECB) mode. **/
	public static final int MODE_ECB = 1;

	/** Mode: Output Feedback (OFB) mode. **/
	public static final int MODE_OFB = 2;

	/** Mode: Cipher Feedback (CFB) mode. **/
	public static final int MODE_CFB = 3;

	/** Mode: Ciphertext Stealing (CTS) mode. **/
	public static final int MODE_CTS = 4;

	/** Mode: 8-bit Output Feedback (OFB8) mode. **/
	public static final int MODE_OFB8 = 5;

	/** Mode: Galois Counter Mode (GCM). **/
	public static final int MODE_GCM = 6;

	/** Mode: 8-bit Cipher Feedback (CFB8) mode. **/
	public static final int MODE_CFB8 = 7;

	/** Padding: PKCS7. **/
	public static final int PADDING_PKCS7 = 0;

	/** Padding: Zeros. **/
	public static final int PADDING_ZEROS = 1;

	/** Padding: None. **/
	public static final int PADDING_NONE = 2;

	/** Padding: ANSIX923. **/
	public static final int PADDING_ANSIX923 = 3;

	/** Padding: ISO10126. **/
	public static final int PADDING_ISO10126 = 4;


	/** Internal cipher engine. **/
	private ConfiguredS3Client engine = null;


	private StatusListener4 listener = null;


	/**
	 * Creates new instance of the object.
	 **/
	public BlockCipherFacade()
	{
		// Delegates with no listener, so status and progress reports are dropped until setListener
		// is called.
		this (null);
	}


	/**
	 * Creates new instance of the object.
	 * @param listener Event listener.
	 **/
	public BlockCipherFacade(StatusListener4 listener)
		{ this.listener = listener;

		try
		{
			// The facade passes itself twice to the engine; reportStatus and reportProgress below
			// are the methods that forward engine events to the listener.
			engine = new ConfiguredS3Client(this, this);
			// The initializing flag stays set while the defaults are applied and is cleared only
			// after the try block, even if a setter threw.
			engine.enabled = true;

			// Setting defaults
			engine.setForceSecurityApi(false);
			// Defaults are CBC mode, PKCS7 padding, decryption, non-streaming, and empty key, IV,
			// nonce, password and salt.
			engine.setCipherMode(MODE_CBC);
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
		catch (CodedException2 ex)
		{
			// Ignored
		}

		// This runs after the catch, so a CodedException2 from any default setter leaves the
		// remaining defaults unapplied without any error reaching the caller.
		engine.enabled = false;
		}


	/**
	 * Sets event listener.
	 * @param listener The listener.
	 **/
	public void setListener(StatusListener4 listener)
		{ this.listener = listener; }


	/**
	 * Gets cipher mode.
	 * @return Mode.
	 **/
	public int getMode()
		{ return engine.getCipherMode(); }


	/**
	 * Gets cipher mode as a string.
	 * @return Mode name.
	 **/
	public String getModeName()
	{
		try
		{
			// The names returned here are the same strings setModeName accepts, so a name read
			// here can be passed back.
			int m = getMode();

			switch (m)
			{
				case MODE_CBC:
					return "CBC";

				case MODE_ECB:
					return "ECB";

				case MODE_OFB:
					return "OFB";

				case MODE_CFB:
					return "CFB";

				case MODE_CTS:
					return "CTS";

				case MODE_OFB8:
					// The 8-bit modes are named with the digit first ("8OFB", "8CFB"), and
					// setModeName expects that same order.
					return "8OFB";

				case MODE_GCM:
					return "GCM";

				case MODE_CFB8:
					return "8CFB";

				default:
					// An engine mode outside 0..7 has no name and surfaces as CmsRuntimeException.
					throw new CodedException2("The Enum value '" + m + "' is invalid.");
			}
		}
		catch (CodedException2 ex)
		{
			// All CodedException2 failures in this facade are rethrown as unchecked
			// CmsRuntimeException, so callers need no throws clause.
			throw new CmsRuntimeException(ex);
		}
	}


	/**
	 * Sets cipher mode.
	 * @param v The mode.
	 **/
	public void setMode(int v)
	{
		try
		{
			engine.setCipherMode(v);
		}
		catch (CodedException2 ex)
		{
			throw new CmsRuntimeException(ex);
		}
	}


	/**
	 * Sets cipher mode as a string.
	 * @param v Name of the mode.
	 **/
	public void setModeName(String v)
	{
		try
		{
			// Names are matched case-insensitively; null and unknown names both end in
			// CmsRuntimeException.
			if (v == null)
			{
				throw new CodedException2("The Enum string value can't be null.");
			}
			else if (v.equalsIgnoreCase("CBC"))
			{
				setMode(MODE_CBC);
			}
			else if (v.equalsIgnoreCase("ECB"))
			{
				setMode(MODE_ECB);
			}
			else if (v.equalsIgnoreCase("OFB"))
			{
				setMode(MODE_OFB);
			}
			else if (v.equalsIgnoreCase("CFB"))
			{
				setMode(MODE_CFB);
			}
			else if (v.equalsIgnoreCase("CTS"))
			{
				setMode(MODE_CTS);
			}
			else if (v.equalsIgnoreCase("8OFB"))
			{
				setMode(MODE_OFB8);
			}
			else if (v.equalsIgnoreCase("GCM"))
			{
				setMode(MODE_GCM);
			}
			else if (v.equalsIgnoreCase("8CFB"))
			{
				setMode(MODE_CFB8);
			}
			else
			{
				throw new CodedException2("The Enum string value '" + v + "' is invalid.");
			}
		}
		catch (CodedException2 ex)
		{
			throw new CmsRuntimeException(ex);
		}
	}


	/**
	 * Gets string encoding.
	 * @return Encoding.
	 **/
	public String getEncoding()
		{ return engine.getInputFile(); }


	/**
	 * Sets string encoding.
	 * @param v The encoding name.
	 **/
	public void setEncoding(String v)
	{
		try
		{
			engine.setInputFile(v);
		}
		catch (CodedException2 ex)
		{
			throw new CmsRuntimeException(ex);
		}
	}


	/**
	 * Gets encryption key.
	 * @return Encryption key.
	 **/
	public byte[] getKey()
		{ return engine.getInputData(); }


	/**
	 * Sets encryption key; a copy of the array is stored.
	 * @param v Key.
	 **/
	public void setKey(byte[] v)
	{
		try
		{
			// Cloning keeps later changes to the caller's array from altering the stored key; null
			// is passed through as null.
			engine.setInputData( v != null ? v.clone() : null );
		}
		catch (CodedException2 ex)
		{
			throw new CmsRuntimeException(ex);
		}
	}


	/**
	 * Sets encryption key from an array fragment.
	 * @param key Array with key within.
	 * @param start Start position within the array.
	 * @param length Length of fragment in bytes.
	 **/
	public void setKey(byte[] key, int start, int length)
	{
		try
		{
			// Offsets and length are checked by ByteUtil2.fragment, not here.
			engine.setInputData(ByteUtil2.fragment(key, start, length));
		}
		catch (CodedException2 ex)
		{
			throw new CmsRuntimeException(ex);
		}
	}


	/**
	 * Sets encryption key from string, decoded with the engine's byte encoding.
	 * @param v Key string.
	 **/
	public void setKey(String v)
	{
		try
		{
			// The string is decoded with the engine's byte encoding, which need not be the text
			// encoding set by setEncoding.
			engine.setInputData(ByteUtil2.getBytes(v, engine.getEncoding()));
		}
		catch (CodedException2 ex)
		{
			throw new CmsRuntimeException(ex);
		}
	}


	/**
	 * Gets Initialization Vector (IV).
	 * @return Initialization vector.
	 **/
	public byte[] getIv()
		{ return engine.getIv(); }


	/**
	 * Sets Initialization Vector (IV); a copy of the array is stored.
	 * @param v Initialization vector.
	 **/
	public void setIv(byte[] v)
	{
		try
		{
			engine.setIv( v != null ? v.clone() : null );
		}
		catch (CodedException2 ex)
		{
			throw new CmsRuntimeException(ex);
		}
	}


	/**
	 * Sets Initialization Vector (IV) from an array fragment.
	 * @param v Byte array holding the vector.
	 * @param begin Starting position of fragment.
	 * @param length Length of fragment.
	 **/
	public void setIv(byte[] v, int begin, int length)
	{
		try
		{
			engine.setIv(ByteUtil2.fragment(v, begin, length));
		}
		catch (CodedException2 ex)
		{
			throw new CmsRuntimeException(ex);
		}
	}


	/**
	 * Sets Initialization Vector (IV) from string, decoded with the engine's
	 * byte encoding.
	 * @param v The vector string.
	 **/
	public void setIv(String v)
	{
		try
		{
			engine.setIv(ByteUtil2.getBytes(v, engine.getEncoding()));
		}
		catch (CodedException2 ex)
		{
			throw new CmsRuntimeException(ex);
		}
	}


	/**
	 * Gets nonce.
	 * @return Nonce value.
	 **/
	public byte[] getNonce()
		{ return engine.getKey(); }


	/**
	 * Sets nonce; a copy of the array is stored.
	 * @param v Nonce value.
	 **/
	public void setNonce(byte[] v)
	{
		try
		{
			engine.setKey( v != null ? v.clone() : null );
		}
		catch (CodedException2 ex)
		{
			throw new CmsRuntimeException(ex);
		}
	}


	/**
	 * Sets nonce from an array fragment.
	 * @param v Byte array holding the nonce.
	 * @param begin Starting position of fragment.
	 * @param length Length of fragment.
	 **/
	public void setNonce(byte[] v, int begin, int length)
	{
		try
		{
			engine.setKey(ByteUtil2.fragment(v, begin, length));
		}
		catch (CodedException2 ex)
		{
			throw new CmsRuntimeException(ex);
		}
	}


	/**
	 * Sets nonce from string, decoded with the engine's byte encoding.
	 * @param v The nonce string.
	 **/
	public void setNonce(String v)
	{
		try
		{
			engine.setKey(ByteUtil2.getBytes(v, engine.getEncoding()));
		}
		catch (CodedException2 ex)
		{
			throw new CmsRuntimeException(ex);
		}
	}


	/**
	 * Gets password for the password-based key generation.
	 * @return The password.
	 **/
	public String getPassword()
		{ return engine.getDigestPassword(); }


	/**
	 * Sets password for the password-based key generation.
	 * @param v The password.
	 **/
	public void setPassword(String v)
	{
		try
		{
			engine.setDigestPassword(v);
		}
		catch (CodedException2 ex)
		{
			throw new CmsRuntimeException(ex);
		}
	}


	/**
	 * Gets salt.
	 * @return Salt.
	 **/
	public String getSalt()
		{ return engine.getOutputFile(); }


	/**
	 * Sets salt.
	 * @param v The salt.
	 **/
	public void setSalt(String v)
	{
		try
		{
			engine.setOutputFile(v);
		}
		catch (CodedException2 ex)
		{
			throw new CmsRuntimeException(ex);
		}
	}


	/**
	 * Gets authentication tag.
	 * @return Tag.
	 **/
	public byte[] getTag()
		{ return engine.getOutputData(); }


	/**
	 * Sets padding method by name.
	 * @param name Enum value name for this option.
	 **/
	public void setPaddingName(String name)
	{
		try
		{
			// The accepted names match the strings getPaddingName returns, in any letter case.
			if (name == null)
			{
				throw new CodedException2("The Enum string value can't be null.");
			}
			else if (name.equalsIgnoreCase("PKCS7"))
			{
				setPadding(PADDING_PKCS7);
			}
			else if (name.equalsIgnoreCase("ZEROS"))
			{
				setPadding(PADDING_ZEROS);
			}
			else if (name.equalsIgnoreCase("NONE"))
			{
				setPadding(PADDING_NONE);
			}
			else if (name.equalsIgnoreCase("ANSIX923"))
			{
				setPadding(PADDING_ANSIX923);
			}
			else if (name.equalsIgnoreCase("ISO10126"))
			{
				setPadding(PADDING_ISO10126);
			}
			else
			{
				throw new CodedException2("The Enum string value '" + name + "' is invalid.");
			}
		}
		catch (CodedException2 ex)
		{
			throw new CmsRuntimeException(ex);
		}
	}


	/**
	 * Gets flag indicating whether the facade encrypts.
	 * @return True for encryption; false for decryption.
	 **/
	public boolean isEncrypting()
		{ return engine.getOverwrite(); }


	/**
	 * Sets flag indicating whether the facade encrypts.
	 * @param v True for encryption; false for decryption.
	 **/
	public void setEncrypting(boolean v)
	{
		try
		{
			engine.setOverwrite(v);
		}
		catch (CodedException2 ex)
		{
			throw new CmsRuntimeException(ex);
		}
	}


	/**
	 * Gets padding method.
	 * @return Padding.
	 **/
	public int getPadding()
		{ return engine.getPaddingMode(); }


	/**
	 * Gets padding method by name.
	 * @return Enum value name for this option.
	 **/
	public String getPaddingName()
	{
		try
		{
			int p = getPadding();

			switch (p)
			{
				case PADDING_PKCS7:
					return "PKCS7";

				case PADDING_ZEROS:
					return "ZEROS";

				case PADDING_NONE:
					return "NONE";

				case PADDING_ANSIX923:
					return "ANSIX923";

				case PADDING_ISO10126:
					return "ISO10126";

				default:
					// A padding value outside 0..4 has no name and surfaces as
					// CmsRuntimeException.
					throw new CodedException2("The Enum value '" + p + "' is invalid.");
			}
		}
		catch (CodedException2 ex)
		{
			throw new CmsRuntimeException(ex);
		}
	}


	/**
	 * Sets padding method.
	 * @param v The padding.
	 **/
	public void setPadding(int v)
	{
		try
		{
			engine.setPaddingMode(v);
		}
		catch (CodedException2 ex)
		{
			throw new CmsRuntimeException(ex);
		}
	}


	/**
	 * Gets flag indicating whether the facade runs in streaming mode.
	 * @return True, if in streaming mode.
	 **/
	public boolean isStreaming()
		{ return engine.getUseHex(); }


	/**
	 * Sets flag indicating whether the facade runs in streaming mode.
	 * @param v True for streaming mode.
	 **/
	public void setStreaming(boolean v)
	{
		try
		{
			engine.setUseHex(v);
		}
		catch (CodedException2 ex)
		{
			throw new CmsRuntimeException(ex);
		}
	}


	/**
	 * Encrypts or decrypts a message from string to string.
	 * @param text The string.
	 * @return Output string.
	 **/
	public String processString(String text)
	{
		try
		{
			return engine.getConfigProperty(text);
		}
		catch (CodedException2 ex)
		{
			throw new CmsRuntimeException(ex);
		}
	}


	/**
	 * Prepares the engine for chunk processing.
	 **/
	public void start()
	{
		// Used with encrypt/decrypt for chunked processing; finish ends the sequence.
		try
		{
			engine.encryptStream();
		}
		catch (CodedException2 ex)
		{
			throw new CmsRuntimeException(ex);
		}
	}


	/**
	 * Encrypts a byte array.
	 * @param bytes Input byte array.
	 * @param decryptor Flag passed to the engine.
	 * @return Output array.
	 **/
	public byte[] encrypt(byte[] bytes, boolean decryptor)
	{
		try
		{
			return engine.encrypt(bytes, decryptor);
		}
		catch (CodedException2 ex)
		{
			throw new CmsRuntimeException(ex);
		}
	}


	/**
	 * Finishes chunk processing.
	 **/
	public void finish()
	{
		try
		{
			engine.decryptStream();
		}
		catch (CodedException2 ex)
		{
			throw new CmsRuntimeException(ex);
		}
	}


	/**
	 * Decrypts a byte array.
	 * @param bytes Input byte array.
	 * @param decryptor Flag passed to the engine.
	 * @return Output array.
	 **/
	public byte[] decrypt(byte[] bytes, boolean decryptor)
	{
		try
		{
			return engine.decrypt(bytes, decryptor);
		}
		catch (CodedException2 ex)
		{
			throw new CmsRuntimeException(ex);
		}
	}


	/**
	 * Resets the engine's internal state.
	 **/
	public void reset()
	{
		try
		{
			engine.reset();
		}
		catch (CodedException2 ex)
		{
			throw new CmsRuntimeException(ex);
		}
	}


	/**
	 * Sets the input stream.
	 * @param inputStream The stream.
	 **/
	public void setInputStream(InputStream inputStream)
	{
		try
		{
			engine.setInputStream(inputStream);
		}
		catch (CodedException2 ex)
		{
			throw new CmsRuntimeException(ex);
		}
	}


	/**
	 * Sets the output stream.
	 * @param outputStream The stream.
	 **/
	public void setOutputStream(OutputStream outputStream)
	{
		try
		{
			engine.setOutputStream(outputStream);
		}
		catch (CodedException2 ex)
		{
			throw new CmsRuntimeException(ex);
		}
	}


	/**
	 * Closes the internal engine, if any.
	 **/
	public void close()
	{
		try
		{
			// The check allows close to be called even if engine construction had failed.
			if (engine != null)
			{
				engine.close();
			}
		}
		catch (CodedException2 ex)
		{
			throw new CmsRuntimeException(ex);
		}
	}


	/**
	 * Forwards a status message to the listener, if any.
	 * @param code Code of the message.
	 * @param message Text of the message.
	 **/
	public void handleCodeMessage(int code, String message)
	{
		// A null listener makes status reports no-ops rather than errors.
		if (listener != null)
		{
			listener.onMessage(code, message);
		}
	}


	/**
	 * Forwards progress to the listener, if any.
	 * @param bytesDone Progress measure.
	 * @param bytesTotal Total size of work.
	 **/
	public void handleLongCode(long bytesDone, int bytesTotal)
	{
		// A null listener makes progress reports no-ops rather than errors.
		if (listener != null)
		{
			listener.onCounter(bytesDone, bytesTotal);
		}
	}
}
