/*
 * Verifies a DSA signature over either a supplied hash or data that this class hashes itself,
 * configured through setters and string-keyed properties. verify first makes sure a hash exists.
 * If a file name, byte input or stream is set, that input is streamed through the digest chosen by
 * hashAlgorithmId while progress is reported. verifySignature then loads the signer key into the
 * dsaEngine handle, fits the hash to the key size and lets the engine decide. reset clears buffers
 * and stream state and restores defaults. The constructor calls it once.
 */
package LanneTro;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class DsaVerifier extends ComponentBase
{
	private StoreHandle dsaEngine;
	private CurveParams keyBuffer=new CurveParams();
	private CurveParams signerKeyBuffer=new CurveParams();
	private TextBuilder signatureBuffer = new TextBuilder();
	private TextBuilder hashBuffer = new TextBuilder();
	private int hashAlgorithmId;
	private boolean reverseBytes;
	private CertificateInfo3 pendingCertificate = null;
	private CertificateInfo3 signerCertificate = null;
	private StatusListener2 progressListener = null;
	protected InputStream input = null;
	protected TextBuilder inputFileName = new TextBuilder();
	protected ByteBufferWriter inputBytes = new ByteBufferWriter();
	private long totalBytes;
	private long bytesProcessed;
	private int keySize;
	private int signatureFormat;
	/**
	 * This decides whether closeInput closes the current stream.
	 */
	private boolean ownsInputStream = false;
	private boolean closeStreamAfterProcessing = true;

	public DsaVerifier(Object eventTarget, Object connection)
	{
		super(connection);

		// Progress and error callbacks are delivered only when eventTarget implements
		// StatusListener2; otherwise they are dropped.
		if (eventTarget instanceof StatusListener2)
		{
			this.progressListener = (StatusListener2) eventTarget;
		}

		keySize = 1024;
		signatureFormat = 0;
		// The engine is created with the default 1024-bit size before reset releases its state.
		dsaEngine = new StoreHandle(CodecUtil.parseKey("dsa"), keySize);

		reset();
	}

	public void setHashSignature(byte[] hashSig)
	{
		this.signatureBuffer.set(hashSig);
	}

	public void setHashAlgorithm(int ha)
	{
		hashAlgorithmId = ha;
	}

	public void setData(byte[] data)
	{
		// The old hash is cleared, so the next verify hashes the new data into an empty buffer.
		hashBuffer.clear();
		inputBytes.set(data);
	}

	public void setSignerCertificate(CertificateInfo3 certificate)
	{
		signerCertificate = certificate;
	}

	/**
	 * A bare key (isKeyOnly) reads a value. Otherwise the value is stored and "" is returned, and
	 * unknown keys go to the superclass. ExchangeAlgorithm and SignatureAlgorithm can only be
	 * read; setting them just returns "".
	 */
	@Override
	protected String processProperty(ConfigOption param)
			throws ConfigException
	{
		if (param.matchesKey("ExchangeAlgorithm"))
		{
			if (param.isKeyOnly())
			{
				return "";
			}
		}

		else if (param.matchesKey("KeySize"))
		{
			if (param.isKeyOnly())
			{
				return keySize + "";
			}
			keySize = param.getInt();
		}

		else if (param.matchesKey("SignatureAlgorithm"))
		{
			if (param.isKeyOnly())
			{
				return "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
			}
		}

		else if (param.matchesKey("CloseInputStreamAfterProcessing"))
		{
			if (param.isKeyOnly())
			{
				return closeStreamAfterProcessing + "";
			}
			closeStreamAfterProcessing = param.getBoolean();
		}

		else if (param.matchesKey("KeyFormat"))
		{
			if (param.isKeyOnly())
			{
				return keyBuffer.getFormat() + "";
			}
			keyBuffer.setFormat(param.getInt());
			// The key format applies to both key buffers, while reads report the format of
			// keyBuffer.
			signerKeyBuffer.setFormat(param.getInt());
		}

		else if (param.matchesKey("UseFIPSCompliantAPI"))
		{
			if (param.isKeyOnly())
			  return super.processProperty(param);

			// The engine is rebuilt only when the FIPS flag actually changes, after the superclass
			// has recorded the new value.
			if (fipsEnabled != param.getBoolean())
			{
			  super.processProperty(param);
			    // fips mode changed: reset dsa engine
			    dsaEngine = new StoreHandle(CodecUtil.parseKey("dsa"), keySize);
			}
		}

		else if (param.matchesKey("HashSignatureFormat"))
		{
			if (param.isKeyOnly())
			{
				return signatureFormat + "";
			}
			signatureFormat = param.getInt();
		}
		else
		{
			return super.processProperty(param);
		}

		return "";
	}

	public boolean verify()
	{
		computeHashIfNeeded();

		return this.verifySignature();
	}

	protected void reset() throws ConfigException
	{
		dsaEngine.release();
		keyBuffer.reset();
		signerKeyBuffer.reset();
		signatureBuffer.clear();
		hashBuffer.clear();
		inputBytes.clear();
		inputFileName.clear();
		// The stream is closed before input is nulled, so an owned stream is released rather than
		// leaked.
		closeInput();
		input = null;

		hashAlgorithmId = 2;
		totalBytes = 0;
		bytesProcessed = 0;
		reverseBytes = false;
	}

	private void loadSignerKey()
	{
		boolean hasSigner = (signerCertificate != null);
		// A key or a certificate is required. An explicit signer key takes priority over the
		// certificate.
		if (signerKeyBuffer.isEmpty() && !hasSigner)
		{
			throw new ConfigException(102,
					"No SignerKey specified.");
		}

		DsaKeyData2 key = new DsaKeyData2();

		if (hasSigner && signerKeyBuffer.isEmpty())
		{
			key = loadCertificateKey(signerCertificate);
		}
		else
		{
			signerKeyBuffer.copyTo(key);
		}

		try
		{
			dsaEngine.putEntry(key);
		} catch (CryptoException5 e)
		{
			throw new ConfigException(e);
		}

		// keySize is refreshed from the engine once the key has loaded.
		keySize = dsaEngine.getStatus();
	}

	private void computeHashIfNeeded()
	{
		// Any input source causes hashing, which replaces a hash that was already set.
		if (inputFileName.length() > 0 || inputBytes.length() > 0 || input != null)
		{
			hashStream(hashBuffer);
			if (reverseBytes)
			{
				TextBuilder hold = new TextBuilder();
				CodecUtil.computeHash(hashBuffer.getBytes(), hashBuffer.length(), hold);
				hashBuffer.set(hold.getBytes(), hold.length());
			}
		}
		else if (hashBuffer.length() <= 0)
		{
			throw new ConfigException(113,
					"Input data or HashValue must be specified.");
		}
	}

	/**
	 * Counts the engine's key bytes after skipping leading zeros to get i. A hash shorter than i
	 * bytes throws; a longer one is cut with trimTo(0, i). For example, key bytes 00 plus 20 bytes
	 * give i = 20, so a 32-byte hash is trimmed to 20, and a 16-byte hash throws "Requires a 160
	 * bit or larger hash".
	 */
	private void normalizeHash(TextBuilder payload, int expectedSize) {
		CurveParams keyParams = new CurveParams();
		try {
			keyParams.load(dsaEngine.getEntry(false));
		} catch (CryptoException5 e) {
			throw new ConfigException(e);
		}

		byte[] keyBytes = keyParams.getBytes();

		int i = keyBytes.length, pos = 0;

		// skip leading zero bytes
		for (; i > 0; i--, pos++) {
			if (keyBytes[pos] == 0)
				continue;

			break;
		}

		if (i > expectedSize) {
			TextBuilder msg = new TextBuilder();
			msg.set("Incorrect hash size for DSA.  Requires a ");
			msg.append(i * 8);
			msg.append(" bit or larger hash.");
			throw new ConfigException(106, msg.asString());
		}

		if (i < expectedSize) {
			payload.trimTo(0, i);
		}
	}

	private DsaKeyData2 loadCertificateKey(CertificateInfo3 certificateInfo)
	{
		DsaKeyData2 certKey = null;

		// Any failure in extracting or normalizing the key becomes error 121.
		try {
			certKey = (DsaKeyData2) CertificateKeyUtil.extractDsaKey(certificateInfo);
			CertificateKeyUtil.normalizeDsaKey(certKey);
		} catch (Exception ex) {
			throw new ConfigException(121, "The specified certificate is not suitable for this operation.");
		}

		return certKey;
	}

	private void openInput()
	{
		bytesProcessed = totalBytes = 0;
		ownsInputStream = false;

		// With no caller stream, this opens the named file or else wraps inputBytes, and marks the
		// stream as owned so it is closed after hashing.
		if (input == null)
		{
			ownsInputStream = true;

			if (inputFileName.length() > 0)
			{
				try
				{
					input = new FileInputStream(inputFileName.asString());
				} catch (FileNotFoundException fnfe)
				{
					throw new ConfigException(305, "An I/O exception has occurred: "
							+ ConfigException.messageOf(fnfe));
				}
			}
			else
			{
				input = new ByteArrayInputStream(inputBytes.getBytes());
			}
		}
		else
		{
			// A caller's stream is closed only when CloseInputStreamAfterProcessing is true.
			ownsInputStream = closeStreamAfterProcessing;
		}

		try
		{
			// available() gives the progress total. An IOException sets it to -1, which disables
			// percentages.
			totalBytes = input.available();
		} catch (IOException ioe)
		{
			totalBytes = -1;
		}
	}

	private void closeInput()
	{
		try
		{
			if (ownsInputStream && input != null)
			{
				input.close();
				// input is nulled only when this class closed it.
				input = null;
			}
		} catch (IOException ioe)
		{
			throw new ConfigException(304, "Error writing data.");
		}
	}

	private void hashStream(TextBuilder stringBuffer)
	{
		String hashName = CodecUtil.hashAlgorithmName(hashAlgorithmId);
		// Input is read in 256 KiB chunks.
		byte[] tmp = new byte[262144];
		int read = 0;

		openInput();
		try
		{
			HashAlgorithm digestObject = CryptoUtils.getDigestEngine(hashName);
			do
			{
				read = input.read(tmp);
				if (read > 0)
				{
					CodecUtil.processCipher(digestObject, tmp, read, false,
							stringBuffer);
				}

				updateProgress(read);
			} while (read > 0);

			// The final call, with an empty array and true, completes the digest into
			// stringBuffer.
			CodecUtil.processCipher(digestObject, EMPTY_BYTES, 0, true,
					stringBuffer);
		} catch (IOException ioe)
		{
			throw new ConfigException(104,
					"An I/O exception has occurred: "
							+ ConfigException.messageOf(ioe));
		} catch (CryptoException5 ce)
		{
			throw new ConfigException(106, ConfigException.messageOf(ce));
		} finally
		{
			// The stream is closed even when reading or digesting fails.
			closeInput();
		}
	}

	private boolean verifySignature()
	{
		String hashName = CodecUtil.hashAlgorithmName(hashAlgorithmId);
		boolean result = false;
		TextBuilder hashBuf = new TextBuilder();
		TextBuilder sigBuf = new TextBuilder();

		// The key loads first, so a missing key is reported before a missing signature.
		loadSignerKey();

		if (signatureBuffer.length() <= 0)
		{
			throw new ConfigException(124,
					"HashSignature must be specified.");
		}

		// In this mode the hash and signature are treated as hex text and decoded.
		if (reverseBytes)
		{
			CodecUtil.hexDecodeTo(hashBuffer.asString(), hashBuf);
			CodecUtil.hexDecodeTo(signatureBuffer.asString(), sigBuf);
		}
		else
		{
			hashBuf.set(hashBuffer.getBytes(),hashBuffer.length());
			sigBuf.set(signatureBuffer.getBytes(),signatureBuffer.length());
		}

		// The hash's own length is the expected size, so the hash is only shortened, or rejected,
		// against the key.
		normalizeHash(hashBuf, hashBuf.length());

		try
		{
			result = dsaEngine.verifySignature(hashBuf.getBytes(), hashName, sigBuf.getBytes());
		}
		catch (CryptoException5 e)
		{
			throw new ConfigException(e);
		}
		return result;
	}

	public void updateProgress(long len)
	{
		if (len <= 0)
		{
			return;
		}

		int progressPercent = -1;
		bytesProcessed += len;
		// The percentage stays -1 when the total is unknown, and is capped at 100 because
		// available() can undercount. For example, 300000 bytes read against a total of 262144
		// gives 114, which is capped to 100.
		if (totalBytes > 0)
		{
			progressPercent = (int) (bytesProcessed * 100 / totalBytes);
			if (progressPercent > 100)
				progressPercent = 100;
		}
		reportProgress(bytesProcessed, progressPercent);
	}

	@Override
	public void onResult(int resultCode, String resultString)
	{
		if (progressListener != null)
		{
			// Results are forwarded to the listener as errors.
			progressListener.onError(resultCode, resultString);
		}
	}

	public void reportProgress(long progress, int percent)
	{
		if (progressListener != null)
		{
			progressListener.onProgress(progress, percent);
		}
	}
}
