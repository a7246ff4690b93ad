/*
 * Computes a message digest or an HMAC, chosen by a numeric algorithm id, over bytes passed in
 * directly or read in 256 KiB chunks from a caller's stream, a named file or a stored byte array.
 * An integer mode tracks whether the digest or the HMAC is in use and whether it has been keyed or
 * finished, so a call after a finished value starts a fresh computation. Progress and status go to
 * a listener when the constructor is given one. Configuration properties read or change the hash
 * size, SHA-3 version, stream closing and FIPS setting.
 */
package GardeZa;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AesCbcCipher extends SecurityConfig
{
	/**
	 * Receives status and progress; stays null unless the first constructor argument implements
	 * StatusListener2.
	 */
	protected StatusListener2 listener = null;
	protected InputStream inputStream = null;
	protected ByteBuffer2 fileName = new ByteBuffer2();
	protected ByteBuffer2 data = new ByteBuffer2();
	private ByteBuffer2 result = new ByteBuffer2();
	private ByteBuffer2 key = new ByteBuffer2();
	private int algorithmId;
	private int mode;
	/**
	 * Expected input length for percentages; 0 or -1 means unknown, and percent is then reported
	 * as -1.
	 */
	private long totalSize;
	private long bytesDone;
	private boolean outputEnabled;
	/**
	 * True when closeInput may close inputStream: always for streams openInput creates, and per
	 * closeAfter for a caller's stream.
	 */
	private boolean ownsStream = false;
	private boolean closeAfter = true;
	protected HashAlgorithm digest;
	private BinaryValue4 mac;
	/**
	 * Applied to the SHA-3 digest for ids 17-20 on each processData call in mode 0; set by the
	 * SHA3Version property and not restored by reset.
	 */
	private int sha3Version;

	public AesCbcCipher(Object protector, Object messageRenderer)
	{
		super(messageRenderer);

		if (protector instanceof StatusListener2)
		{
			this.listener = (StatusListener2) protector;
		}

		// initialize sets algorithm 2 and mode 0; sha3Version is set afterwards, so later
		// initialize calls through reset leave it as configured.
		initialize();
		this.sha3Version = 1;
	}

	public byte[] getData()
	{
		return this.data.getBytes();
	}

	public void setData(byte[] value)
	{
		this.data.setBytes(value);
	}

	public String getFileName()
	{
		return this.fileName.getText();
	}

	public void setFileName(String value)
	{
		this.fileName.setText(value);
	}

	/**
	 * Converts the stored result in place, so later calls see the converted form. A result whose
	 * length equals the raw tag length (getHashSize / 8, e.g. 32 bytes for SHA-256) is encoded
	 * with writeEncodedBytes when output is enabled; any other length goes through writeHexString
	 * when output is disabled. On a second call with output enabled the encoded length no longer
	 * equals 32, so neither branch runs and the stored text is returned.
	 */
	public byte[] getResult()
	{
		// Converts the stored result when its form does not match the output setting
		boolean doEncode = (this.result.length() != (getHashSize() / 8));

		if (!this.outputEnabled && !doEncode)
		{
			return this.result.getBytes();
		}

		ByteBuffer2 temp = new ByteBuffer2();
		temp.assign(this.result.getBytes(), this.result.length());

		if (this.outputEnabled && !doEncode)
		{
			this.result.clear();
			CodecUtil2.writeEncodedBytes(temp.getBytes(), temp.length(), this.result);
		}
		else if (!this.outputEnabled && doEncode)
		{
			this.result.clear();
			CodecUtil2.writeHexString(temp.getText(), this.result);
		}

		return this.result.getBytes();
	}

	/**
	 * Reselects the digest or HMAC and sets mode to 0 or 1, so the next processData starts over
	 * and keys an HMAC again.
	 */
	public void setAlgorithm(int value)
	{
		this.algorithmId = value;
		selectAlgorithm();
	}

	public int getAlgorithm()
	{
		return this.algorithmId;
	}

	public void setKey(byte[] value)
	{
		this.key.setBytes(value);
	}

	public byte[] getKey()
	{
		return this.key.getBytes();
	}

	public void setOutputEnabled(boolean value)
	{
		this.outputEnabled = value;
	}

	public boolean isOutputEnabled()
	{
		return this.outputEnabled;
	}

	public void setPadding(boolean value) { setOutputEnabled(value); }

	/**
	 * Tag size of the active primitive: the digest in modes 0 and 4, the HMAC otherwise. getResult
	 * treats the value as bits.
	 */
	public int getHashSize()
	{
		if (mode == 0 || mode == 4)
		{
			return BinaryCodec.getTagSize(digest);
		}

		return BinaryCodec.getTagSize(mac);
	}

	/**
	 * Clears the result, opens the source, and feeds each chunk read as a non-final update with
	 * progress. An empty final call then produces the result. The input is closed in every case,
	 * and an IOException becomes code 104.
	 */
	public void processFile() throws CodedException2
	{
		byte[] chunk = new byte[262144];
		int count = 0;

		this.result.clear();
		openInput();

		try
		{
			do
			{
				count = this.inputStream.read(chunk);

				if (count > 0)
				{
					// Only the bytes actually read are copied, so a short last read does not hash
					// stale buffer content.
					processData(ByteUtil2.copyRange(chunk, 0, count), false);
				}

				advance(count);
			}
			while (count > 0);
			// Adds no data and only completes the value, moving mode to 3 or 4.
			processData(emptyBytes, true);
		}
		catch(IOException e)
		{
			throw new CodedException2(104, "An I/O exception has occurred: " +
									  CodedException2.messageOf(e));
		}
		finally
		{
			closeInput();
		}
	}

	public byte[] process(byte[] bytes, boolean finalize) { return processData(bytes, finalize); }

	/**
	 * Returns the finished value when finalize is true and an empty array otherwise, because
	 * result is cleared first. HMAC trace: the first call in mode 1 sets the key and goes to mode
	 * 2; updates stay in 2; the final call sets mode 3; the next call resets the HMAC and keys it
	 * again.
	 */
	public byte[] processData(byte[] bytes, boolean finalize)
	{
		int size = bytes.length;

		this.result.clear();

		// Mode: 0/1 = digest/HMAC ready, 2 = HMAC keyed, 3/4 = HMAC/digest finished
		try
		{
			if (mode == 4)
			{
				digest.reset();
				mode = 0;
			}
			else if (mode == 3)
			{
				mac.reset();
				mode = 1;
			}
		}
		catch(CryptoException e)
		{
			throw new CodedException2(e);
		}

		// Keying happens once per computation, on the first block after selection or after a
		// finished value, so setKey must come before that block; otherwise, for SHA-3 ids 17-20 in
		// mode 0, sha3Version is applied before each block.
		if (mode == 1)
		{
			try
			{
				BinaryCodec.setMacKey(mac, key.getBytes());
			}
			catch(CryptoException e)
			{
				throw new CodedException2(e);
			}

			mode = 2;
		}
		else if (mode == 0 && algorithmId <= 20 &&
				 algorithmId >= 17)
		{
			((Sha3Digest) digest).setVersion(sha3Version);
		}

		// Finishing moves to mode 3 or 4 rather than back to 1 or 0; the reset happens at the
		// start of the next call.
		if (finalize)
		{
			try
			{
				if (mode == 2)
				{
					mac.digestRange(bytes, 0, size);
					result.setBytes(BinaryCodec.getNonce(mac));
					mode = 3;
				}
				else
				{
					digest.digestRange(bytes, 0, size);
					result.setBytes(BinaryCodec.getNonce(digest));
					mode = 4;
				}
			}
			catch(Exception e)
			{
				throw new CodedException2(0, CodedException2.messageOf(e));
			}
		}
		else
		{
			try
			{
				if (mode == 2)
				{
					mac.updateTo(bytes, 0, size, new byte[size], 0);
				}
				else
				{
					digest.updateTo(bytes, 0, size, new byte[size], 0);
				}
			}
			catch(Exception e)
			{
				throw new CodedException2(0, CodedException2.messageOf(e));
			}
		}

		return result.getBytes();
	}

	/**
	 * Restores the initialize defaults, including algorithm 2 and output enabled; sha3Version,
	 * closeAfter and the listener keep their values.
	 */
	public void reset()
	{
		initialize();
	}

	/**
	 * A stream set here is used by the next processFile instead of fileName or data, and is closed
	 * afterwards only if CloseInputStreamAfterProcessing is true.
	 */
	public void setInputStream(InputStream value)
	{
		inputStream = value;
	}

	/**
	 * A flag query returns the value as text, while a setting returns an empty string; HashSize
	 * can only be queried, and other names are delegated.
	 */
	@Override
	protected String handleConfigProperty(KeyValueOption property) throws CodedException2
	{
		String text = "";

		if (property.matches("HashSize") && property.isFlag())
		{
			text = getHashSize() + "";
		}
		else if (property.matches("SHA3Version"))
		{
			if (property.isFlag())
			{
				text = sha3Version + "";
			}
			else
			{
				sha3Version = property.getInt();
			}
		}
		else if (property.matches("CloseInputStreamAfterProcessing"))
		{
			if (property.isFlag())
			{
				text = closeAfter + "";
			}
			else
			{
				closeAfter = property.getBoolean();
			}
		}
		else if (property.matches("UseFIPSCompliantAPI"))
		{
			if (property.isFlag())
			{
				text = super.handleConfigProperty(property);
			}
			else
			{
				// Applied only when the value changes; the algorithm is then reselected so the
				// digest or HMAC is fetched again under the new setting.
				if (fipsCompliant != property.getBoolean())
				{
					super.handleConfigProperty(property);
					selectAlgorithm();
				}
			}
		}
		else
		{
			text = super.handleConfigProperty(property);
		}

		return text;
	}

	/**
	 * Returns to SHA-256 (id 2) in mode 0 with output enabled and resets whichever primitives
	 * exist. It empties key, data, file name and result and closes an owned stream; a
	 * CryptoException becomes code 101.
	 */
	protected void initialize() throws CodedException2
	{
		algorithmId = 2;

		try
		{
			selectAlgorithm();

			if (digest != null)
			{
				digest.reset();
			}

			if (mac != null)
			{
				mac.reset();
			}
		}
		catch(CryptoException e)
		{
			throw new CodedException2(101, "Initialization error");
		}

		this.key.clear();
		this.data.clear();
		this.fileName.clear();
		this.result.clear();
		closeInput();
		this.totalSize = 0;
		this.bytesDone = 0;
		this.mode = 0;
		this.outputEnabled = true;
	}

	// 0-9 plain digests, 10-16 HMACs, 17-20 SHA-3, 21-22 truncated SHA-512
	protected void selectAlgorithm()
	{
		try
		{
			// Only the matching field is replaced; the other of digest and mac keeps its earlier
			// object, and mode decides which one processData and getHashSize use.
			switch (algorithmId)
			{
			case 0:
				digest = BinaryCodec.getCipher("sha1");
				mode = 0;
				break;

			case 1:
				digest = BinaryCodec.getCipher("sha224");
				mode = 0;
				break;

			case 2:
				digest = BinaryCodec.getCipher("sha256");
				mode = 0;
				break;

			case 3:
				digest = BinaryCodec.getCipher("sha384");
				mode = 0;
				break;

			case 4:
				digest = BinaryCodec.getCipher("sha512");
				mode = 0;
				break;

			case 5:
				digest = BinaryCodec.getCipher("md2");
				mode = 0;
				break;

			case 6:
				digest = BinaryCodec.getCipher("md4");
				mode = 0;
				break;

			case 7:
				digest = BinaryCodec.getCipher("md5");
				mode = 0;
				break;

			case 8:
				digest = BinaryCodec.getCipher("ripemd160");
				mode = 0;
				break;

			case 9:
				digest = BinaryCodec.getCipher("md5sha1");
				mode = 0;
				break;

			case 10:
				mac = BinaryCodec.getMac("hmacmd5");
				mode = 1;
				break;

			case 11:
				mac = BinaryCodec.getMac("hmacsha1");
				mode = 1;
				break;

			case 12:
				mac = BinaryCodec.getMac("hmacsha224");
				mode = 1;
				break;

			case 13:
				mac = BinaryCodec.getMac("hmacsha256");
				mode = 1;
				break;

			case 14:
				mac = BinaryCodec.getMac("hmacsha384");
				mode = 1;
				break;

			case 15:
				mac = BinaryCodec.getMac("hmacsha512");
				mode = 1;
				break;

			case 16:
				mac = BinaryCodec.getMac("hmacripemd160");
				mode = 1;
				break;

			case 17:
				digest = BinaryCodec.getCipher("sha3_224");
				mode = 0;
				break;

			case 18:
				digest = BinaryCodec.getCipher("sha3_256");
				mode = 0;
				break;

			case 19:
				digest = BinaryCodec.getCipher("sha3_384");
				mode = 0;
				break;

			case 20:
				digest = BinaryCodec.getCipher("sha3_512");
				mode = 0;
				break;

			case 21:
				digest = BinaryCodec.getCipher("SHA512/224");
				mode = 0;
				break;

			case 22:
				digest = BinaryCodec.getCipher("SHA512/256");
				mode = 0;
				break;

			// An unknown id leaves mode 0 and reports code 101, the same code a CryptoException
			// gets.
			default:
				mode = 0;
				throw new CodedException2(101, "Unsupported algorithm");
			}
		}
		catch(CryptoException e)
		{
			throw new CodedException2(101, "Unsupported algorithm");
		}
	}

	/**
	 * Picks the stream already set first, then the named file when fileName is non-empty, and
	 * otherwise the data bytes. Streams created here are always owned; a missing file becomes code
	 * 305.
	 */
	private void openInput()
	{
		this.totalSize = 0;
		this.bytesDone = 0;
		this.ownsStream = false;
		boolean openedFile = false;

		if (this.inputStream == null)
		{
			this.ownsStream = true;

			if (this.fileName.length() > 0)
			{
				openedFile = true;

				try
				{
					this.inputStream = new FileInputStream(this.fileName.getText());
				}
				catch(FileNotFoundException e)
				{
					throw new CodedException2(305, "An I/O exception has occurred: " +
											  CodedException2.messageOf(e));
				}
			}
			else
			{
				this.inputStream = new ByteArrayInputStream(this.data.getBytes());
			}
		}
		else
		{
			this.ownsStream = closeAfter;
		}

		try
		{
			if (openedFile)
			{
				this.totalSize = CodecUtil2.fileLength(this.fileName.getText());
			}
			else
			{
				this.totalSize = this.inputStream.available();
			}
		}
		catch(IOException e)
		{
			// An unknown size gives -1 so advance reports percent -1 instead of dividing.
			this.totalSize = -1;
		}
	}

	/**
	 * Nulls the field after closing so the next processFile reopens from file or data; a stream
	 * that is not owned stays set.
	 */
	private void closeInput()
	{
		try
		{
			if (this.ownsStream && this.inputStream != null)
			{
				this.inputStream.close();
				this.inputStream = null;
			}
		}
		catch(IOException e)
		{
			throw new CodedException2(304, "Error writing data.");
		}
	}

	/**
	 * Counts of zero or less, such as the -1 at end of stream, are ignored. Example: 262144 of
	 * 1048576 bytes gives 25; the cap at 100 covers sizes from available() that fall short of the
	 * real length.
	 */
	public void advance(long value)
	{
		if (value <= 0)
		{
			return;
		}

		this.bytesDone += value;
		int percent = -1;

		if (this.totalSize > 0)
		{
			percent = (int) ((this.bytesDone * 100) /
							 this.totalSize);

			if (percent > 100)
			{
				percent = 100;
			}
		}

		reportProgress(this.bytesDone, percent);
	}

	/**
	 * Status and progress reach the listener only when one was given; otherwise they are dropped.
	 */
	@Override
	public void reportCode(int statusCode, String statusMessage)
	{
		if (this.listener != null)
		{
			this.listener.onStatus(statusCode, statusMessage);
		}
	}

	public void reportProgress(long bytesRead, int percentDone)
	{
		if (this.listener != null)
		{
			this.listener.onProgress(bytesRead, percentDone);
		}
	}
}
