/*
 * Runs a configurable symmetric cipher (block, stream or AEAD) over a whole input and writes the
 * result to an output. openStreams picks the source (caller stream, file or byte array) and the
 * sink; processStream then feeds fixed-size chunks to processBlock and finishes with one final
 * call. The first processBlock call of a run calls initializeOperation, which derives or checks
 * the key and IV and builds cipherOperator. Later calls hold back a trailing block and auth tag
 * until the final call. streamState carries the run across calls, and setters for key, IV, input
 * or output reset it to 0. closeStreams copies in-memory output into outputData, and progress and
 * errors go to an optional ProgressListener.
 */
package GardeZa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
* CipherEngine5 object
*/
public class CipherEngine5 extends ComponentBase
{

	/**
	 * Picks the base cipher in initCipher (0 to 11); 7 is the TEA family, refined by cipherType.
	 */
	private int algorithm;
	protected BlockCipher2 cipher;
	/**
	 * IV given by setIv, derived from salt, or read from the head of the input when decrypting
	 * with includeIv.
	 */
	protected TextBuffer iv = new TextBuffer();
	/**
	 * IV actually handed to the cipher for the current run; it stays after the run, for the GCM
	 * reuse check.
	 */
	protected TextBuffer ivBuffer = new TextBuffer();

	private TextBuffer key = new TextBuffer();
	private TextBuffer inputData = new TextBuffer();
	private TextBuffer outputData = new TextBuffer();
	private TextBuffer inputFile = new TextBuffer();
	private TextBuffer outputFile = new TextBuffer();
	private TextBuffer salt = new TextBuffer();
	/**
	 * cipherMode is written by setAlgorithm and mapped by setBlockCipherMode. paddingMode is
	 * written by setIvLength and the CipherMode property and mapped by setCipherModeInternal,
	 * where 6 with AES selects the AEAD path.
	 */
	private int cipherMode, paddingMode;
	private InputStream inputStream = null;
	/**
	 * Chunk size for each read in processStream: 262144 bytes.
	 */
	private int bufferSize = 1 << 18;
	private OutputStream outputStream = null;
	/**
	 * Built in initializeOperation; processBlock drives it with update and doFinal.
	 */
	private BlockTransform2 cipherOperator;
	/**
	 * Rebuilt on every processBlock call to hold that call's output.
	 */
	private DynamicByteBuffer outputBuffer = new DynamicByteBuffer();
	/**
	 * Carries input bytes held back between processBlock calls until a later call or the final
	 * call consumes them.
	 */
	private DynamicByteBuffer inputBuffer = new DynamicByteBuffer();
	// 0 = not started, 1 = collecting the leading IV (decrypt), 2 = encrypting, 3 = decrypting
	private int streamState;
	/**
	 * totalInputSize is the file length or available(), or -1 when that fails, which turns off
	 * percentages in addProcessed.
	 */
	private long totalInputSize, processedBytes;
	/**
	 * When fipsCompliant is true, processStream hex-encodes output on encrypt and hex-decodes
	 * input on decrypt.
	 */
	private boolean overwriteFlag, fipsCompliant;
	/**
	 * Starting block counter handed to ChaCha20 ciphers.
	 */
	private long initialCounter;

		/**
		 * Passed to the XTEA cipher by applyCipherSettings.
		 */
		private int xteaVariant;
		/**
		 * Raw AAD bytes; the hex form below is decoded into them in initializeOperation.
		 */
		private TextBuffer additionalAuthData = new TextBuffer();
		/**
		 * Raw tag bytes, set by setAuthTag or produced at the end of an AEAD encryption.
		 */
		private TextBuffer authTag = new TextBuffer();
		private TextBuffer additionalAuthDataHex = new TextBuffer();
		/**
		 * Hex form filled lazily by getAuthTag and cleared whenever a new tag is produced.
		 */
		private TextBuffer authTagHex = new TextBuffer();

		/**
		 * Tag length in bits; the default of 128 makes processBlock hold back 16 trailing bytes
		 * when decrypting with includeAuthTag.
		 */
		private int authTagLength;
		/**
		 * Records the key text at the last GCM encryption for the IV reuse check.
		 */
		private TextBuffer lastIv = new TextBuffer();

	private ProgressListener listener = null;

	/**
	 * Owned streams are closed and dropped by closeStreams; openStreams sets these flags.
	 */
	private boolean ownsInputStream = false;
	private boolean ownsOutputStream = false;
	private boolean closeInputAfter = true;
	private boolean closeOutputAfter = true;

	/**
	 * 0 means use the cipher's own block size.
	 */
	private int explicitBlockSize;

	/**
	 * Names the digest used for key derivation from salt; it defaults to "MD5", and resetState
	 * does not clear it.
	 */
	private TextBuffer keyPassword = new TextBuffer();
	/**
	 * Optional hex salt for key derivation; it is used only when its first two characters are hex
	 * digits.
	 */
	private TextBuffer keyPasswordSalt = new TextBuffer();

	/**
	 * includeIv makes encryption prefix the IV to the output and decryption read it from the input
	 * start. includeAuthTag does the same for the AEAD tag at the end.
	 */
	private boolean includeIv, includeAuthTag, unusedFlag;

	/**
	 * -1 lets initializeOperation pick 10 iterations, or 10000 for HMAC digests.
	 */
	private int digestIterations;
	/**
	 * Nonce length used for ChaCha20 (algorithm 11).
	 */
	private int ivLength;

	public CipherEngine5(Object listener, Object parent, int algorithm)
	{
		super(parent);
		if (listener instanceof ProgressListener)
		{
			this.listener = (ProgressListener)listener;
		}
		this.algorithm = algorithm;
		includeIv = false;
		includeAuthTag = false;
		unusedFlag = false;

		explicitBlockSize = 0;
		ivLength = 12;

		// Set before resetState, which leaves keyPassword alone, so the default survives.
		setKeyPassword("MD5");

		// initCipher needs algorithm to be set first. resetState then clears all per-run data, and
		// setAlgorithm(0) zeroes cipherMode.
		initCipher();
		resetState();

				setAlgorithm(0);

	}

	public void setIv(byte[] iv)
	{
		resetOutput();
		this.iv.setBytes(iv);
	}

	public void setKey(byte[] key)
	{
		resetOutput();
		this.key.setBytes(key);
	}

	public void setDigestIterations(int value)
	{
		this.digestIterations = value;
	}

	public int getIvLength()
	{
		// Returns paddingMode, the value mapped by setCipherModeInternal; 5 and 7 make
		// initializeOperation pass false to the operator's padding flag.
		return paddingMode;
	}

	public void setIvLength(int value)
	{
		this.paddingMode = value;
	}

	public int getCipherMode()
	{
		return cipherMode;
	}

	public void setAlgorithm(int value)
	{
		this.cipherMode = value;
	}

	public int getBlockSize()
	{
		// In bits; for example, a 128-bit block gives 16-byte chunks in processBlock.
		return explicitBlockSize == 0 ? getDefaultBlockSize() : explicitBlockSize;
	}

	public void setBlockSize(int value)
	{
		explicitBlockSize = value;
	}

	public void setPaddingMode(int value)
	{
		cipher.setPadding(value);
	}

	public int getKeySize()
	{
		try
		{
			return CryptoUtils3.getKeySize(cipher);
		}
		catch (CryptoException3 e)
		{
			// Any CryptoException3 from the helper is reported as error 108.
			throw new ApiException(108, "Key size is not valid for this algorithm.");
		}
	}

	public void setKeySize(int value)
	{

		try
		{
			CryptoUtils3.setKeySize(cipher, value);
		}
		catch (CryptoException3 e)
		{
			throw new ApiException(108, "Key size is not valid for this algorithm.");
		}
	}

	public void setInputData(byte[] inputData)
	{
		resetOutput();
		this.inputData.setBytes(inputData);
	}

	public byte[] getOutputData()
	{
		return outputData.getBytes();
	}

	public void setInputFile(String inputFile)
	{
		resetOutput();
		this.inputFile.setText(inputFile);
	}

	public void setOutputFile(String outputFile)
	{
		resetOutput();
		this.outputFile.setText(outputFile);
	}

	public void setAlgorithmType(int value)
	{
				algorithm = value;
	}

	public int getAlgorithmType()
	{
				return algorithm;
	}

	public void setOverwrite(boolean value)
	{
		overwriteFlag = value;
	}

	public boolean isIncludeIv()
	{
		return includeIv;
	}

	public void setIncludeIv(boolean value)
	{
		includeIv = value;
	}

	public boolean isIncludeAuthTag()
	{
		return includeAuthTag;
	}

	public void setIncludeAuthTag(boolean value)
	{
		includeAuthTag = value;
	}

	public void setSalt(String value)
	{
		salt.setText(value);
	}

		private int cipherType = 0;
		private int tearRounds;

		public void setCipherType(int value)
		{
			// Replaces cipher at once: 0 xxtea, 1 xtea, 2 tea. Other values only store cipherType
			// and keep the current cipher.
			cipherType = value;
			try
			{
				if (cipherType == 0) //xxtea
				{
					 cipher = CryptoUtils3.create("xxtea");
				}
				else if (cipherType == 1) //xtea
				{
					cipher = CryptoUtils3.create("xtea");
				}

								else if (cipherType == 2) //tea
								{
									cipher = CryptoUtils3.create("tea");
								}

																
			}
			catch (CryptoException3 e)
			{
				throw new ApiException(101, e.getMessage());
			}

		}

		public int getCipherType()
		{
			return cipherType;
		}

		public void setTeaRounds(int value)
		{
			tearRounds = value;
			
						// The cast depends on cipherType, so this must follow setCipherType. For
						// cipherType 0 the rounds are only stored.
						if (cipherType == 2)
						{
							((BlockCipherSpec3)cipher).setRounds(tearRounds); //tea
						}
						else if (cipherType == 1)
						{
							((OperationKind)cipher).setRounds(tearRounds); //xtea
						}


		}

		public void setInitialCounter(long value)
		{
			initialCounter = value;
		}

		public long getInitialCounter()
		{
			return initialCounter;
		}


		private boolean chaChaAead;

	public void setKeyPassword(String value)
	{
		keyPassword.setText(value);
	}

	public void setAuthTag(String value)
	{
		authTag.clear();
		// Hex is decoded into raw bytes, which initializeOperation uses when decrypting.
		IoUtil.hexDecode(value, authTag);
	}

	public String getAuthTag()
	{
		// The hex form is built from the raw tag only when no hex form is cached yet.
		if (authTagHex.length() <= 0 && authTag.length() > 0)
			IoUtil.hexEncode(authTag.getBytes(), authTag.length(), authTagHex);
		return authTagHex.getText();
	}

	public void setAdditionalAuthData(String value)
	{
		// Stored as hex only; initializeOperation validates and decodes it.
		additionalAuthDataHex.setText(value);
	}

	public String getAdditionalAuthData()
	{
		if (additionalAuthDataHex.length() <= 0 && additionalAuthData.length() > 0)
			IoUtil.hexEncode(additionalAuthData.getBytes(), additionalAuthData.length(), additionalAuthDataHex);
		return additionalAuthDataHex.getText();
	}

	public void setCloseInputAfter(boolean value)
	{
		closeInputAfter = value;
	}

	public void encrypt() throws ApiException
	{
		processStream(true);
	}

	public void decrypt() throws ApiException
	{
		processStream(false);
	}

	public void setInputStream(InputStream inputStream)
	{
		this.inputStream = inputStream;
	}

	/** The size of the chunks read from the input stream. */
	public void setBufferSize(int size)
	{
		this.bufferSize = size;
	}

	@Override
	protected String getOrSetProperty(ConfigEntry entry) throws ApiException
	{
		// Each branch returns the current value as text on a query, otherwise applies it and falls
		// through to return "". Names not matched here, BlockSize for stream ciphers, and
		// IncludeIV for RC4 go to the base class.
		if (entry.isNamed("CloseInputStreamAfterProcessing"))
		{
			if (entry.isQuery())
				return "" + closeInputAfter;
			closeInputAfter = entry.getBoolean();
		}
		else if (entry.isNamed("CloseOutputStreamAfterProcessing"))
		{
			if (entry.isQuery())
				return "" + closeOutputAfter;
			closeOutputAfter = entry.getBoolean();
		}
		else if (entry.isNamed("BlockSize") && !isFixedBlockMode())
		{
			if (entry.isQuery())
				return "" + getBlockSize();
			setBlockSize(entry.getInt());
		}
		else if (entry.isNamed("KeySize"))
		{
			if (entry.isQuery())
				return "" + getKeySize();
			setKeySize(entry.getInt());
		}
		else if (entry.isNamed("IncludeIV") && algorithm != 6) // RC4
		{
			if (entry.isQuery())
				return "" + isIncludeIv();
			setIncludeIv(entry.getBoolean());
		}
		else if (entry.isNamed("IncludeAuthTag"))
		{
			if (entry.isQuery())
				return "" + isIncludeAuthTag();
			setIncludeAuthTag(entry.getBoolean());
		}


		else if (entry.isNamed("TeaRounds"))
		{
			if (entry.isQuery())
				return "" + tearRounds;
			setTeaRounds(entry.getInt());
		}
		else if (entry.isNamed("XTEAAlgorithm"))
		{
			if (entry.isQuery())
				return "" + xteaVariant;
			xteaVariant = entry.getInt();
		}


		else if (entry.isNamed("KeyPasswordAlgorithm"))
		{
			if (entry.isQuery())
				return "" + keyPassword.getText();
			setKeyPassword(entry.getString());
		}
		else if (entry.isNamed("UseFIPSCompliantAPI"))
		{
			if (entry.isQuery())
				return super.getOrSetProperty(entry);
			// Only a change is forwarded to the base class, and the cipher is then rebuilt.
			if (fipsCompliant != entry.getBoolean())
			{
				super.getOrSetProperty(entry);
				initCipher();
			}
		}
		else if (entry.isNamed("CipherMode"))
		{
			// CipherMode reads and writes paddingMode through getIvLength and setIvLength.
			if (entry.isQuery())
				return "" + getIvLength();
			setIvLength(entry.getInt());
		}


		else if (entry.isNamed("KeyPasswordSalt"))
		{
			if (entry.isQuery())
				return "" + keyPasswordSalt.getText();
			keyPasswordSalt.setText(entry.getString());
		}
		else if (entry.isNamed("DigestPasswordIterations"))
		{
			if (entry.isQuery())
				return "" + digestIterations;
			digestIterations = entry.getInt();
		}
		else if (entry.isNamed("AdditionalAuthData"))
		{
			if (entry.isQuery())
				return getAdditionalAuthData();
			setAdditionalAuthData(entry.getString());
		}
		else if (entry.isNamed("AuthTag"))
		{
			if (entry.isQuery())
				return getAuthTag();
			setAuthTag(entry.getString());
		}
		else if (entry.isNamed("AuthTagLength"))
		{
			if (entry.isQuery())
				return "" + authTagLength;
			authTagLength = entry.getInt();
		}


		else if (entry.isNamed("InitialCounter"))
		{
			if (entry.isQuery())
				return "" + getInitialCounter();
			setInitialCounter(entry.getLong());
		}
		else if (entry.isNamed("IVLength"))
		{
			if (entry.isQuery())
				return "" + ivLength;
			ivLength = entry.getInt();
		}
		else if (entry.isNamed("ChaChaAEAD"))
		{
			if (entry.isQuery())
				return "" + chaChaAead;
			chaChaAead = entry.getBoolean();
		}
		else
		{
			return super.getOrSetProperty(entry);
		}
		return "";
	}

	protected void resetState() throws ApiException
	{
		// Clears the per-run data and tag state and closes any owned streams. algorithm, cipher,
		// keyPassword and the include flags are left as they are.
		resetOutput();
		inputData.clear();
		outputData.clear();
		inputFile.clear();
		outputFile.clear();
		outputBuffer.clear();
		inputBuffer.clear();
		key.clear();
		iv.clear();
		ivBuffer.clear();
		lastIv.clear();
		salt.clear();
		keyPasswordSalt.clear();
		additionalAuthData.clear();
		authTag.clear();
		additionalAuthDataHex.clear();
		authTagHex.clear();
		closeStreams();
		totalInputSize = 0;
		processedBytes = 0;
		authTagLength = 128;
		overwriteFlag = false;
		fipsCompliant = false;
		cipherMode = 0;
		paddingMode = 0;
		initialCounter = 0;
		xteaVariant = 0;
		tearRounds = 64;
		cipherType = 0;

		// -1 defers the iteration count to initializeOperation.
		digestIterations = -1;
	}

	protected void initCipher()
	{
		try
		{
			// Each case creates the named cipher; 7 delegates to setCipherType. Creation failures
			// become error 101.
			switch (algorithm)
			{
			case 0:

				cipher = CryptoUtils3.create("aes");
				break;
			case 1:
				cipher = CryptoUtils3.create("blowfish");
				break;
			case 2:

				cipher = CryptoUtils3.create("cast5");
				break;
			case 3:
				cipher = CryptoUtils3.create("des");
				break;
			case 4:
				cipher = CryptoUtils3.create("idea");
				break;
			case 5:
				cipher = CryptoUtils3.create("rc2");
				break;
			case 6:
				cipher = CryptoUtils3.create("rc4");
				break;


			case 7:

				if (cipherType == 0 || cipherType == 1 || cipherType == 2)
					setCipherType(cipherType);
				else
					throw new ApiException(101, "Unsupported algorithm");
				break;

			case 8:
				cipher = CryptoUtils3.create("3des");
				break;
			case 9:
				cipher = CryptoUtils3.create("twofish");
				break;
			case 10:
				cipher = CryptoUtils3.create("Rijndael");
				break;
			case 11:
				cipher = CryptoUtils3.create("chacha20");
				break;
			default:
				throw new ApiException(101, "Unsupported algorithm");
			}
		}
		catch (CryptoException3 e)
		{
			throw new ApiException(101, e.getMessage());
		}
	}

	protected void applyCipherSettings(boolean encrypt)
	{

				// Only the TEA family needs extra setup. XXTEA is rejected above 2048-bit blocks
				// in cipherModes 0, 3 and 4; the rounds are re-applied to the current cipher, and
				// XTEA also gets its variant.
				if (algorithm == 7) // TEA family
				{
					if (cipherType == 0 && getBlockSize() > 2048 && (getCipherMode() == 0 || getCipherMode() == 3 || getCipherMode() == 4))
						throw new ApiException(119, "Invalid PaddingMode.");

					setTeaRounds(tearRounds);
					if (cipherType == 1)
					{
						((OperationKind)cipher).setVariant(xteaVariant);
					}
				}

	}

	private void openStreams()
	{
		processedBytes = 0;
		totalInputSize = 0;
		
		// The existing-file check runs only when the output will be opened here and before any
		// stream is opened.
		if (outputStream == null && outputFile.length() > 0 && !overwriteFlag && IoUtil.fileExists(outputFile.getText()))
			throw new ApiException(111, "OutputFile already exists and Overwrite is False.");
		
		// Streams opened here are always owned; caller streams are owned only if the matching
		// close-after flag is set.
		ownsOutputStream = ownsInputStream = false;
		boolean fileInput = false;
		
		if (inputStream == null)
		{
			ownsInputStream = true;
			if (inputFile.length() > 0)
			{
				fileInput = true;
				try
				{
					inputStream = (new FileInputStream(inputFile.getText()));
				}
				catch (FileNotFoundException e)
				{
					throw new ApiException(305, "An I/O exception has occurred: " + ApiException.messageOf(e));
				}
			}
			else
			{
				inputStream = new ByteArrayInputStream(inputData.getBytes());
			}
		}
		else
		{
			ownsInputStream = closeInputAfter;
		}

		try
		{
			if (fileInput)
			{
				totalInputSize = IoUtil.fileLength(inputFile.getText());
			}
			else
			{
				// For non-file input the size is only what available() reports, for example the
				// full length of a byte array.
				totalInputSize = inputStream.available();
			}
		}
		catch (IOException e)
		{
			totalInputSize = -1;
		}

		if (outputStream == null)
		{
			ownsOutputStream = true;
			if (outputFile.length() > 0)
			{
				try
				{
					outputStream = new FileOutputStream(outputFile.getText());
				}
				catch (FileNotFoundException e)
				{
					throw new ApiException(306, "An I/O exception has occurred: " + ApiException.messageOf(e));
				}
			}
			else
			{
				outputStream = new ByteArrayOutputStream();
			}
		}
		else
		{
			ownsOutputStream = closeOutputAfter;
		}
	}

	private void closeStreams()
	{
		try
		{
			// Owned streams are set to null after closing, so the next run opens fresh ones.
			if (ownsInputStream && inputStream != null)
			{
				inputStream.close();
				inputStream = null;
			}
			if (ownsOutputStream && outputStream != null)
			{
				if (outputStream instanceof ByteArrayOutputStream)
				{
					// In-memory output is captured into outputData before the stream is closed.
					outputData.setBytes(((ByteArrayOutputStream)outputStream).toByteArray());
				}
				outputStream.close();
				outputStream = null;
			}
		}
		catch (IOException e)
		{
			throw new ApiException(304, "Error writing data.");
		}
	}

	private void initializeOperation(boolean encrypt) throws ApiException
	{
		// Variant 2 keeps the base cipher. Variants 0 (AES GCM) and 1 (ChaCha20 AEAD) replace
		// cipher with an AEAD implementation before modes, key, IV, AAD and tag are applied, and
		// the operator is built last.
		applyCipherSettings(encrypt);

		boolean gcm = isGcmMode();
		int variant = getCipherVariant();
		boolean useMain = variant == 2;
		if (!useMain)
		{
			
			if (gcm)
				{try
				{
					cipher = AeadCipher2.getDefault();
				}
				catch (CryptoException3 e)
				{
					throw new ApiException(101, e.getMessage());
				}
				}
			else
			{try
				{
					cipher = AeadCipher2.fromId(variant);
				}
				catch (CryptoException3 e)
				{
					throw new ApiException(101, e.getMessage());
				}
			}
		}

		setCipherModeInternal(paddingMode);
		setBlockCipherMode(cipherMode);
		if (hasExplicitBlockSize())
		{
			applyBlockSize(explicitBlockSize);
		}
		try
		{
			// Bits to bytes; for example, a 256-bit key gives 32 bytes.
			int keyLength = getKeySize() / 8;
			// 12 for GCM, ivLength for ChaCha20, else the block in bytes; for example, 128 bits
			// gives 16.
			int ivLengthActual = computeBlockLength(getBlockSize());
			// With a salt set, salt text is the passphrase and keyPassword names the digest, and
			// the derived key and IV overwrite any set ones.
			if (salt.length() > 0)
			{

				byte[] key = new byte[keyLength];
				byte[] iv = new byte[ivLengthActual];
				validatePasswordAlgorithm();
				TextBuffer password = new TextBuffer();
				password.setText(keyPassword.getText());
				// Normalises the name so "hmac-sha256" becomes "HMACSHA256" and the HMAC test
				// below matches.
				password.replaceAll("-", "");
				password.replaceAll("_", "");
				password.toUpperCase();
				int digestIterationCount;
				if (digestIterations == -1)
				{
					digestIterationCount = 10;
					if (password.indexOf("HMAC") >= 0)
						digestIterationCount = 10000;
				}
				else
				{
					digestIterationCount = digestIterations;
				}

				TextBuffer passwordSalt = new TextBuffer();
				if (keyPasswordSalt.length() >= 2 && IoUtil.isHexDigit(keyPasswordSalt.charAt(0)) && IoUtil.isHexDigit(keyPasswordSalt.charAt(1)))
				{
					passwordSalt.setBytes(ByteUtils.decode(8, keyPasswordSalt.getBytes()));
				}

				EvpKeyDerivation kdf = new EvpKeyDerivation();
				if (passwordSalt.length() > 0)
				{
					kdf.setSalt(passwordSalt.getBytes());
				}

				kdf.setAlgorithm(password.getText());
				kdf.setPassword(salt.getText());
				kdf.derive(digestIterationCount, key, iv);
				this.iv.assign(iv, ivLengthActual);
				this.key.assign(key, keyLength);
			}
			// GCM encryption is refused when the IV matches the previous run's IV and the key
			// matches the one recorded at the last GCM encryption.
			if (gcm && encrypt && ivBuffer.contentEquals(iv.getBytes(), iv.length()) && lastIv.contentEquals(key.getBytes(), key.length()))
			{
				throw new ApiException(129, "Cannot reuse IV for AES GCM encryption.");
			}
			if (key.length() <= 0)
			{
				throw new ApiException(102, "No Key specified.");
			}

			cipher.setKey(key.getBytes());
			ivBuffer.copyFrom(iv);
			// RC4 and paddingMode 1 need no IV. Otherwise, decrypting without one fails, while
			// encrypting generates a random IV of ivLengthActual bytes.
			if (algorithm != 6 && getIvLength() != 1 && ivBuffer.length() <= 0)
			{
				if (!encrypt)
					throw new ApiException(103, "IV must be specified.");
				IoUtil.fillRandom(ivBuffer, ivLengthActual);
			}

			if (ivBuffer.length() > 0)
			{
				if (!useMain)
				{
					// A nonce of a size the AEAD cipher rejects becomes error 123.
					if (!((AeadCipher2)cipher).trySetNonce(ivBuffer.getBytes()))
						throw new ApiException(123, "Specified IV is not a valid size for this algorithm.");
				}
				else
					cipher.setIv(ivBuffer.getBytes());
			}

			if (!useMain)
			{
				if (additionalAuthDataHex.length() > 0)
				{
					if (!IoUtil.isHex(additionalAuthDataHex.getText()))
						throw new ApiException(127, "AdditionalAuthData must be hex encoded.");
					additionalAuthData.clear();
					IoUtil.hexDecode(additionalAuthDataHex.getText(), additionalAuthData);
				}


				((AeadCipher2)cipher).setAad(additionalAuthData.getBytes());

				if (encrypt)
				{
					if (gcm)
					{
						lastIv.setText(key.getText());
					}
				}
				else
				{
					// An explicit tag is set on the cipher. Without one, the tag must come from
					// the end of the input (includeAuthTag), else error 126.
					if (authTag.length() > 0)
					{
						try
						{
							((AeadCipher2)cipher).setIv(authTag.getBytes());
						}
						catch (CryptoException3 e)
						{
							throw new ApiException(125, ApiException.messageOf(e));
						}

					}
					else if (!includeAuthTag)
						throw new ApiException(126, "AuthTag must be specified.");
				}

				if (authTagLength > 0)
				{
					try
					{
						((AeadCipher2)cipher).setTagLength(authTagLength);
					}
					catch (CryptoException3 e)
					{
						throw new ApiException(125, ApiException.messageOf(e));
					}
				}


			}

			if (useMain)
			{
				if (algorithm == 11) // ChaCha20
					((ChaCha20Cipher)cipher).setInitialCounter(getInitialCounter());
				if (encrypt)
					cipherOperator = cipher.createEncryptor();
				else
					cipherOperator = cipher.createDecryptor();
			}
			else
			{

								if (chaChaAead)
									((AesGcmCipher)cipher).setCounter(getInitialCounter());

				if (encrypt)
					cipherOperator = ((AeadCipher2)cipher).createEncryptor();
				else
					cipherOperator = ((AeadCipher2)cipher).createDecryptor();
			}
			// The three operator types take the same flag through different setters.
			boolean padding = !(getIvLength() == 5 || getIvLength() == 7);
			if (cipherOperator instanceof BlockCipherMode) ((BlockCipherMode)cipherOperator).setInitialized(padding); else if (cipherOperator instanceof BlockCipherMode3) ((BlockCipherMode3)cipherOperator).setEncrypting(padding); else ((CipherMode)cipherOperator).setPadding(padding);
		}
		catch (CryptoException3 e)
		{
			throw new ApiException(e);
		}
	}

	private byte[] processBlock(boolean encrypt, byte[] input, int inputLength, boolean doFinal)
	{
		int tailLength = 0, blockSize = 0;
		int authTagByteLength = authTagLength / 8;
		int processLength = 0;
		boolean gcm = isGcmMode();
		boolean fixedBlock = isFixedBlockMode();
		boolean useMain = getCipherVariant() == 2;

		this.outputBuffer.clear();
		// Switching direction in mid-run restarts the run, and an encrypt call drops a
		// half-collected decrypt IV.
		if ((streamState == 2 || streamState == 3) && streamState != (encrypt ? 2 : 3))
			streamState = 0;
		if (encrypt && streamState == 1)
			streamState = 0;
		int bytesInBlock;
		int blockLength = bytesInBlock = getBlockSize() / 8;
		int ivLengthActual = computeBlockLength(getBlockSize());

		if (streamState == 0 || streamState == 1)
		{
			
			// The IV may span several calls: with a 16-byte IV and a first chunk of 10 bytes, the
			// call stays in state 1 and returns nothing. The next call takes 6 more bytes and
			// processes the rest.
			if (includeIv && !encrypt)
			{
				int inputPos = 0;
				if (streamState == 0)
				{
					iv.clear();
					streamState = 1;
				}
				while (iv.length() < ivLengthActual && inputPos < inputLength)
					iv.append(input[inputPos++]);
				if (iv.length() < ivLengthActual)
					return emptyBytes;
				inputLength -= inputPos;
				blockSize = inputLength;
				byte[] alignedInput = new byte[blockSize];
				ArrayUtil.copy(input, inputPos, alignedInput, 0, inputLength);
				input = alignedInput;
			}

			// Runs once per run, after any IV has been read from the input.
			initializeOperation(encrypt);
			inputBuffer.clear();
			if (includeIv && encrypt)
			{
				outputBuffer.put(ivBuffer.getBytes(), ivBuffer.length());
			}


			streamState = (encrypt ? 2 : 3);
		}

		inputBuffer.append(input, inputLength);

		if (gcm && !encrypt && includeAuthTag)
		{
			// Holds back at least one block plus the tag. With 16-byte blocks, a 16-byte tag and
			// 100 bytes buffered, (84/16 - 1) * 16 = 64 bytes are processed and 36 are kept.
			blockSize = ((inputBuffer.length() - authTagByteLength) / blockLength - 1) * bytesInBlock;
		}
		else if (!useMain && !encrypt && includeAuthTag)
		{
			blockSize = ((inputBuffer.length() - authTagLength / 8) / blockLength - 1) * bytesInBlock;
		}
		else if (fixedBlock)
			blockSize = inputBuffer.length();
		else
		{
			
			// With 16-byte blocks, 100 buffered bytes give (6 - 1) * 16 = 80 processed and 20
			// kept; 20 or fewer bytes give 0 or less, so nothing is processed yet.
			blockSize = (inputBuffer.length() / blockLength - 1) * bytesInBlock;
		}

		if (blockSize > 0)
		{
			try
			{
				byte[] partialOutput = new byte[blockSize];
				int bytesProcessed = cipherOperator.update(inputBuffer.toByteArray(), 0, blockSize, partialOutput, 0);
				outputBuffer.append(partialOutput, bytesProcessed);
			}
			catch (Exception e)
			{
				throw new ApiException(0, ApiException.messageOf(e));
			}
			// Drops the processed prefix so that only the held-back bytes remain.
			inputBuffer.discard(blockSize);
		}

		if (doFinal)
		{
			tailLength = inputBuffer.length();
			// The last authTagByteLength held bytes are the tag; fewer than that means error 128.
			if (!useMain && !encrypt && includeAuthTag)
			{
				if (tailLength < authTagByteLength)
					throw new ApiException(128, "No AuthTag found!");
				tailLength -= authTagByteLength;
				((BytesHolder)cipherOperator).setTag(inputBuffer.tailFrom(tailLength));
			}

			try
			{
				byte[] finalEncryptedBlock = cipherOperator.doFinal(inputBuffer.toByteArray(), 0, tailLength);
				int finalLength = finalEncryptedBlock.length;
				outputBuffer.append(finalEncryptedBlock, finalLength);
			}
			catch (Exception e)
			{
				int code = ApiException.codeOf(e);
				// Error code 2001 from the cipher is reported as error 128, "Invalid cipher text."
				if (code == 2001)
				{
					throw new ApiException(128, "Invalid cipher text.");
				}
				throw new ApiException(code, ApiException.messageOf(e));
			}

			// Resetting the state makes the next call start a new run and initialize again.
			resetOutput();

			// The AEAD encryption tag is stored for getAuthTag and appended to the output when
			// includeAuthTag is set.
			if (!useMain && encrypt)
			{
				authTag.clear();
				authTagHex.clear();
				byte[] tag = ((BytesHolder)cipherOperator).getTag();
				if (includeAuthTag)
				{
					outputBuffer.appendAll(tag);
				}
				authTag.assign(tag, tag.length);
			}
		}

		return outputBuffer.toByteArray();
	}

	/**
	Encrypts or decrypts all of the data in the InputStream and writes to
	the OutputStream.
	@param encrypt
	true = encrypt mode, false = decrypt mode
	*/
	private void processStream(boolean encrypt) throws ApiException
	{
		byte[] inputBuffer = new byte[bufferSize];

		int inCount = 0;
		TextBuffer base64Buffer = new TextBuffer();
		openStreams();
		try
		{
			do
			{
				// The loop ends when read returns 0 or -1; addProcessed ignores those counts.
				inCount = inputStream.read(inputBuffer);
				if (inCount > 0)
				{
					if (fipsCompliant)
					{
						base64Buffer.clear();
						if (encrypt)
						{
							byte[] res = processBlock(encrypt, inputBuffer, inCount, false);
							IoUtil.hexEncode(res, res.length, base64Buffer);
							outputStream.write(base64Buffer.getBytes(), 0, base64Buffer.length());
						}
						else
						{
							IoUtil.hexDecodeBytes(inputBuffer, 0, inCount, base64Buffer);
							outputStream.write(processBlock(encrypt, base64Buffer.getBytes(), base64Buffer.length(), false));
						}
					}
					else
					{
						outputStream.write(processBlock(encrypt, inputBuffer, inCount, false));
					}
				}
				addProcessed(inCount);
			}
			while (inCount > 0);
			// A decryption that never reached state 3 (no input, or an incomplete IV) fails,
			// except for RC4.
			if (inCount <= 0 && !encrypt && streamState != 3 && algorithm != 6)
			{
				throw new ApiException(112, "Input cannot be empty.");
			}
			// The final call with no new input flushes the held-back bytes and the tag.
			byte[] res = processBlock(encrypt, emptyBytes, 0, true);
			if (fipsCompliant && encrypt)
			{
				base64Buffer.clear();
				IoUtil.hexEncode(res, res.length, base64Buffer);
			}
			else
			{
				base64Buffer.setBytes(res);
			}
			outputStream.write(base64Buffer.getBytes(), 0, base64Buffer.length());
		}
		catch (IOException e)
		{
			throw new ApiException(104, "An I/O exception has occurred: " + ApiException.messageOf(e));
		}
		finally
		{
			// Runs on success and on error alike, so owned streams never stay open.
			closeStreams();
		}
	}

	private void resetOutput()
	{
		streamState = 0;
	}

	private void setBlockCipherMode(int value)
	{
		resetOutput();
		int mode = -1;
		// Maps 0..4 to 2, 3, 1, 4, 5; any other value passes -1.
		if (value == 0)
			mode = 2;
		else if (value == 1)
			mode = 3;
		else if (value == 2)
			mode = 1;
		else if (value == 3)
			mode = 4;
		else if (value == 4)
			mode = 5;
		CryptoUtils3.applyPaddingMode(cipher, mode);
	}

	private void setCipherModeInternal(int value)
	{
		resetOutput();
		int paddingMode = 0;
		// 0 to 1, 1 to 2, 2 and 5 to 3, 3 and 7 to 4, and 4 to 5. 6 (AEAD) changes nothing, and
		// other values become error 101.
		switch (value)
		{
		case 0:
			paddingMode = 1;
			break;
		case 1:
			paddingMode = 2;
			break;
		case 2:
		case 5:
			paddingMode = 3;
			break;
		case 3:
		case 7:
			paddingMode = 4;
			break;
		case 4:
			paddingMode = 5;
			break;
		case 6:
			return;
		default:
			throw new ApiException(101, "Invalid CipherMode.");
		}
		CryptoUtils3.applyCipherMode(cipher, paddingMode);
	}

	private void validatePasswordAlgorithm()
	{
		TextBuffer password = new TextBuffer();
		password.setText(keyPassword.getText());
		password.toLowerCase();
		// Case-insensitive: names starting with "hmac" that contain a listed digest pass.
		// Otherwise only exactly "sha1", "md5" or "md2" pass.
		if (password.indexOf("hmac") == 0 && (password.indexOf("ripemd160") >= 0 || password.indexOf("sha1") >= 0 || password.indexOf("md5") >= 0 || password.indexOf("sha224") >= 0 || password.indexOf("sha256") >= 0 || password.indexOf("sha384") >= 0 || password.indexOf("sha512") >= 0))
			return;
		if (!((password.textEquals("sha1")) || (password.textEquals("md5")) || (password.textEquals("md2"))))
			throw new ApiException(101, "Invalid KeyPasswordAlgorithm.");
	}

	private int computeBlockLength(int blockSize)
	{
		// IV or nonce length in bytes for the current algorithm and mode.
		if (isGcmMode())
			return 12;
		if (algorithm == 11)
			return ivLength;
		return blockSize / 8;
	}

	// AES in the AEAD cipher mode (6)
	private boolean isGcmMode()
	{
		return paddingMode == 6 && algorithm == 0;
	}

	private int getCipherVariant()
	{
		// 0 is AES GCM, 1 is ChaCha20 AEAD, and 2 is the base cipher used directly.
		if (isGcmMode())
			return 0;
		if (algorithm == 11 && chaChaAead)
			return 1;
		return 2;
	}

	// RC4 and ChaCha20 are stream ciphers
	private boolean isFixedBlockMode()
	{
		return algorithm == 6 || algorithm == 11;
	}

	private boolean hasExplicitBlockSize()
	{
		// Only a set size that differs from the default is applied to the cipher.
		return explicitBlockSize > 0 && explicitBlockSize != getDefaultBlockSize();
	}

	private int getDefaultBlockSize()
	{
		return CryptoUtils3.getBlockSize(cipher);
	}

	private void applyBlockSize(int value)
	{
		try
		{
			cipher.setBlockSize(value);
		}
		catch (CryptoException3 e)
		{
			throw new ApiException(107, "Block size is not valid for this algorithm.");
		}
		// The stored IVs are resized to match the new block length.
		int blockLength = computeBlockLength(value);
		iv.setLength(blockLength);
		ivBuffer.setLength(blockLength);
		setPaddingMode(value);
	}

	public void addProcessed(long value)
	{
		if (value <= 0)
			return;
		this.processedBytes += value;
		int percentComplete = -1;
		// Percent is clamped to 100 and is -1 when the size is unknown; for example, 300 bytes of
		// a reported 200 gives 150, clamped to 100.
		if (totalInputSize > 0)
		{
			percentComplete = (int)(processedBytes * 100 / totalInputSize);
			if (percentComplete > 100)
				percentComplete = 100;
		}
		onProgress(processedBytes, percentComplete);
	}

	@Override
	public void reportCode(int errorCode, String errorDescription)
	{
		// Errors and progress reach a listener only if the constructor got a ProgressListener.
		if (listener != null)
		{
			listener.onError(errorCode, errorDescription);
		}
	}

	public void onProgress(long processedBytes, int percentComplete)
	{
		if (listener != null)
		{
			listener.onProgress(processedBytes, percentComplete);
		}
	}

}
