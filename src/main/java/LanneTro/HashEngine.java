/*
 * Computes a message digest or HMAC over a byte array, a file or a caller-supplied stream, and
 * reports progress to an optional listener. selectAlgorithm maps the numeric algorithm id to
 * either digestEngine or hmacEngine and sets mode. hashStream opens the input through
 * prepareInput, feeds it to processBlock in 256 KiB blocks, finishes with an empty last block and
 * then closes the stream. The mode field carries the engine state across calls, so a finished
 * engine is reset before reuse and the HMAC key is applied once, before the first block.
 */
package LanneTro;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class HashEngine extends CryptoBase2 {
	private int algorithmId;
	protected HashAlgorithm digestEngine;
	private AbstractBufferedMessage hmacEngine;
	protected ProgressListener3 listener = null;
	protected InputStream input = null;
	protected TextBuilder fileBuffer = new TextBuilder();
	protected ByteBufferWriter dataBuffer = new ByteBufferWriter();
	private TextBuilder resultBuffer = new TextBuilder();
	private TextBuilder keyBuffer = new TextBuilder();
	/**
	 * Engine state: 0 = digest ready, 1 = HMAC waiting for its key, 2 = HMAC keyed, 3 = HMAC
	 * finished, 4 = digest finished. processBlock moves 1 to 2, 2 to 3 and 0 to 4, and turns 3 or
	 * 4 back into 1 or 0 after resetting the engine.
	 */
	private int mode;
	private long totalBytes;
	private long processedBytes;
	private boolean finalizing;
	/**
	 * True when closeInput may close input: prepareInput sets it for streams it opens itself, and
	 * copies closeAfterUse for a stream supplied from outside.
	 */
	private boolean ownsInput = false;
	private boolean closeAfterUse = true;
	private int sha3Version;

	public HashEngine(Object listener, Object app) {
		super(app);
		// Any other listener object is ignored, so onResult and reportProgress do nothing.
		if (listener instanceof ProgressListener3) {
			this.listener = (ProgressListener3) listener;
		}

		reset();
		// Set after reset, which never touches sha3Version; processBlock hands it to the SHA-3
		// engines.
		sha3Version = 1;
	}

	public void addData(byte data[]) {
		dataBuffer.append(data);
	}

	public byte[] digest() {

		// getHashSize is in bits, so a size of 256 expects 32 bytes; any other length, such as 64
		// hex characters, marks the buffer for conversion.
		boolean needsResize = resultBuffer.length() != getHashSize() / 8;

		if (finalizing || needsResize) {
			// The content is copied first because resultBuffer is cleared before it is refilled.
			TextBuilder current = new TextBuilder();
			current.write(resultBuffer.getBytes(), resultBuffer.length());

			// With finalizing on and a matching length, the result is passed once more through
			// CodecUtil.computeHash. With finalizing off and a mismatched length, the stored text
			// is hex-decoded into bytes. The other two combinations return resultBuffer unchanged.
			if (finalizing && !needsResize) {
				resultBuffer.clear();
				CodecUtil.computeHash(current.getBytes(), current.length(), resultBuffer);
			} else if (!finalizing && needsResize) {
				resultBuffer.clear();
				CodecUtil.hexDecodeTo(current.getString(), resultBuffer);
			}
		}

		return resultBuffer.getBytes();
	}

	public void setAlgorithm(int method) {
		algorithmId = method;

		this.selectAlgorithm();
	}

	public void addKey(byte key[]) {
		keyBuffer.append(key);
	}

	public void setFinalizing(boolean finalizing) {
		this.finalizing = finalizing;
	}

	public int getHashSize() {
		if (mode == 0 || mode == 4) {
			return CryptoUtils.getParamSize(digestEngine);
		} else {
			return CryptoUtils.getMacBits(hmacEngine);
		}
	}

	public void hashStream() throws ConfigException {
		byte[] data = new byte[256 * 1024];
		int readCount = 0;

		resultBuffer.clear();
		// Get Input stream
		this.prepareInput();

		try {
			do {
				// The loop stops at the first read returning 0 or -1; updateProgress ignores those
				// counts.
				readCount = input.read(data);

				if (readCount > 0) {
					this.processBlock(StringUtil3.copyOfRange(data, 0, readCount), false);
				}

				this.updateProgress(readCount);

			} while (readCount > 0);

			// An empty final block triggers doFinal or the digest output, which fills resultBuffer
			// and moves mode to 3 or 4.
			this.processBlock(EMPTY_BYTES, true);

		} catch (IOException e) {
			throw new ConfigException(104, "An I/O exception has occurred: " + ConfigException.describe(e));
		} finally {
			// Also runs on failure. A stream from outside is closed only when closeAfterUse was
			// set.
			this.closeInput();
		}
	}

	/**
	 * Returns the result bytes only for the last block; earlier blocks return an empty buffer
	 * because it is cleared first. For ids 17 to 20 (SHA-3), sha3Version is applied on every
	 * non-HMAC call before data is processed.
	 */
	public byte[] processBlock(byte[] indata, boolean last) {
		int len = indata.length;
		this.resultBuffer.clear();

		try {
			// Reset previous instance if required
			if (mode == 4) {
				this.digestEngine.reset();
				mode = 0;
			} else if (mode == 3) {
				this.hmacEngine.reset();
				mode = 1;
			}
		} catch (ProcessingException ex) {
			throw new ConfigException(ex);
		}

		// Set key
		if (mode == 1) {
			// The key is applied only when entering the keyed state, on the first block of an HMAC
			// run.
			try {
				CryptoUtils.setVerifyInput(this.hmacEngine, keyBuffer.getBytes());
			} catch (ProcessingException ex) {
				throw new ConfigException(ex);
			}
			mode = 2;
		} else if (mode == 0 && algorithmId <= 20 && algorithmId >= 17) {
			((BaseSettings) digestEngine).setVersion(sha3Version);
		}

		if (last) {
			try {
				// Last call
				if (mode == 2) {
					hmacEngine.update(indata, 0, len);
					resultBuffer.append(hmacEngine.doFinal());
					mode = 3;
				} else {
					digestEngine.process(indata, 0, len);
					resultBuffer.append(CryptoUtils.getParamBytes(digestEngine));
					mode = 4;
				}
			} catch (Exception e) {
				throw new ConfigException(0, ConfigException.describe(e));
			}
		} else {
			try {
				// Update
				if (mode == 2) {
					// Intermediate blocks only update the engine; the scratch output array is not
					// read afterwards.
					hmacEngine.processBytes(indata, 0, len, new byte[len], 0);
				} else {
					digestEngine.processInto(indata, 0, len, new byte[len], 0);
				}
			} catch (Exception e) {
				throw new ConfigException(0, ConfigException.describe(e));
			}
		}

		return resultBuffer.getBytes();
	}

	@Override
	protected String processProperty(ConnectionOption prop) throws ConfigException {
		// Queries return the current value as text, and assignments return an empty string.
		// UseFIPSCompliantAPI looks up the engine again only when the value actually changes,
		// after the base class has applied it.
		if (prop.matchesKey("HashSize") && prop.isKeyOnly()) {
			return "" + this.getHashSize();
		} else if (prop.matchesKey("SHA3Version")) {
			if (prop.isKeyOnly()) {
				return "" + sha3Version;
			} else {
				sha3Version = prop.getInt();
			}
		} else if (prop.matchesKey("CloseInputStreamAfterProcessing")) {
			if (prop.isKeyOnly()) {
				return "" + closeAfterUse;
			} else {
				this.closeAfterUse = prop.getBoolean();
			}
		} else if (prop.matchesKey("UseFIPSCompliantAPI")) {
			if (prop.isKeyOnly())
				return super.processProperty(prop);
			if (fipsEnabled != prop.getBoolean()) {
				super.processProperty(prop);
				selectAlgorithm();
			}
		} else {
			return super.processProperty(prop);
		}
		return "";
	}

	protected void reset() throws ConfigException {
		// Id 2 selects SHA-256 as the default.
		algorithmId = 2;
		try {
			this.selectAlgorithm();
			if (digestEngine != null) {
				this.digestEngine.reset();
			}
			if (hmacEngine != null) {
				this.hmacEngine.reset();
			}
		} catch (ProcessingException ex) {
			throw new ConfigException(101, "Initialization error");
		}
		keyBuffer.clear();

		dataBuffer.clear();
		fileBuffer.clear();
		resultBuffer.clear();
		this.closeInput();

		totalBytes = 0;
		processedBytes = 0;
		mode = 0;
		// Defaults to true, so digest runs its computeHash step unless a caller turns it off.
		finalizing = true;
	}

	protected void selectAlgorithm() {
		try {
			// Ids 0 to 9 and 17 to 22 pick a plain digest (mode 0); ids 10 to 16 pick an HMAC
			// (mode 1) that needs a key. The engine of the other kind is left as it was, and
			// getHashSize and processBlock choose between them by mode.
			switch (algorithmId) {
			case 0:
				digestEngine = CryptoUtils.getDigestEngine("sha1");
				mode = 0;
				break;
			case 1:
				digestEngine = CryptoUtils.getDigestEngine("sha224");
				mode = 0;
				break;
			case 2:
				digestEngine = CryptoUtils.getDigestEngine("sha256");
				mode = 0;
				break;
			case 3:
				digestEngine = CryptoUtils.getDigestEngine("sha384");
				mode = 0;
				break;
			case 4:
				digestEngine = CryptoUtils.getDigestEngine("sha512");
				mode = 0;
				break;
			case 7:
				digestEngine = CryptoUtils.getDigestEngine("md5");
				mode = 0;
				break;
			case 9:
				digestEngine = CryptoUtils.getDigestEngine("md5sha1");
				mode = 0;
				break;
			case 5:
				digestEngine = CryptoUtils.getDigestEngine("md2");
				mode = 0;
				break;
			case 8:
				digestEngine = CryptoUtils.getDigestEngine("ripemd160");
				mode = 0;
				break;
			case 6:
				digestEngine = CryptoUtils.getDigestEngine("md4");
				mode = 0;
				break;
			case 10:
				hmacEngine = CryptoUtils.getRandomEngine("hmacmd5");
				mode = 1;
				break;
			case 11:
				hmacEngine = CryptoUtils.getRandomEngine("hmacsha1");
				mode = 1;
				break;
			case 13:
				hmacEngine = CryptoUtils.getRandomEngine("hmacsha256");
				mode = 1;
				break;
			case 15:
				hmacEngine = CryptoUtils.getRandomEngine("hmacsha512");
				mode = 1;
				break;
			case 14:
				hmacEngine = CryptoUtils.getRandomEngine("hmacsha384");
				mode = 1;
				break;
			case 12:
				hmacEngine = CryptoUtils.getRandomEngine("hmacsha224");
				mode = 1;
				break;
			case 16:
				hmacEngine = CryptoUtils.getRandomEngine("hmacripemd160");
				mode = 1;
				break;
			case 17:
				digestEngine = CryptoUtils.getDigestEngine("sha3_224");
				mode = 0;
				//see sha3version
				break;
			case 18:
				digestEngine = CryptoUtils.getDigestEngine("sha3_256");
				mode = 0;
				//see sha3version
				break;
			case 19:
				digestEngine = CryptoUtils.getDigestEngine("sha3_384");
				mode = 0;
				//see sha3version
				break;
			case 20:
				digestEngine = CryptoUtils.getDigestEngine("sha3_512");
				mode = 0;
				//see sha3version
				break;
			case 21:
				digestEngine = CryptoUtils.getDigestEngine("SHA512/224");
				mode = 0;
				break;
			case 22:
				digestEngine = CryptoUtils.getDigestEngine("SHA512/256");
				mode = 0;
				break;
			default:
				mode = 0;
				throw new ConfigException(101, "Unsupported algorithm");
			}
		} catch (ProcessingException ex) {
			throw new ConfigException(101, "Unsupported algorithm");
		}
	}

	private void prepareInput() {
		processedBytes = 0;
		totalBytes = 0;
		boolean usingFileStream = false;
		ownsInput = false;
		// When no stream is supplied, a non-empty fileBuffer is opened as a file path; otherwise
		// the bytes in dataBuffer are hashed.
		if (input == null) {
			ownsInput = true;
			if (fileBuffer.length() > 0) {
				usingFileStream = true;
				try {
					input = new FileInputStream(fileBuffer.getString());
				} catch (FileNotFoundException ex) {
					throw new ConfigException(305, "An I/O exception has occurred: " + ConfigException.describe(ex));
				}
			} else {
				input = new ByteArrayInputStream(dataBuffer.getBytes());
			}
		} else {
			ownsInput = closeAfterUse;
		}

		try {
			// Get total size
			if (usingFileStream) {
				totalBytes = CodecUtil.fileLength(fileBuffer.getString());
			} else {
				// For a ByteArrayInputStream, available() is the whole remaining length; for other
				// streams it may be smaller than the real size.
				totalBytes = input.available();
			}
			
		} catch (IOException ex) {
			// An unknown size disables percentages, and updateProgress then reports -1.
			totalBytes = -1;
		}
	}

	private void closeInput() {
		// Close Input stream
		try {
			if (this.ownsInput && input != null) {
				input.close();
				// Cleared so that the next hashStream opens a fresh stream instead of reusing a
				// closed one.
				input = null;
			}
		} catch (IOException ex) {
			throw new ConfigException(304, "Error writing data.");
		}
	}

	public void updateProgress(long readCount) {
		if (readCount <= 0) {
			return;
		}
		processedBytes += readCount;
		int percent = -1;
		if (totalBytes > 0) {
			// Computed in long before the cast; for example, 300 of 1200 bytes gives 25. The cap
			// stops the value passing 100 when more bytes are read than totalBytes predicted.
			percent = (int) ((processedBytes * 100) / totalBytes);
			if (percent > 100) {
				percent = 100;
			}
		}
		reportProgress(processedBytes, percent);
	}

	@Override
	public void onResult(int type, String data) {
		if (listener != null)
			listener.onResult(type, data);
	}

	public void reportProgress(long bytesProcessed, int percent) {
		if (listener != null)
			listener.onProgress(bytesProcessed, percent);
	}
}
