/*
 * Passes XML parse events to the base processor while decrypting xmlenc EncryptedData elements.
 * decrypt stores the key and data entry lists, the output buffer and the private key, resets the
 * matching state, then parses. handleEvent tracks whether parsing is inside an EncryptedKey, an
 * EncryptedData or a data CipherValue, and it withholds events inside the first two. It also feeds
 * CipherValue text to a DecryptStream and finishes that stream at the EncryptedData end tag. At
 * each EncryptedData start, the matching entries are looked up; when a data entry exists, the
 * RSA-wrapped symmetric key is recovered with the private key and used to start the stream.
 */
package LanneTro;

import java.util.Vector;

/**
 * Decrypts EncryptedData content while parsing XML.
 */
class EncryptedDataDecryptor extends ProcessorBase
{
	private NoOpListener keyResolver;
	private Vector keyElements;
	private Vector encryptedElements;
	private ByteBufferWriter outputBuffer;
	private CertificateInfo3 privateKey;
	/**
	 * Index of the last key entry returned by findKeyById; -1 before any, so the fallback starts
	 * at entry 0.
	 */
	private int matchIndex;
	/**
	 * Index of the last data entry handed out by findDataElement for an empty id; starts at -1.
	 */
	private int nextIndex;
	private boolean inEncryptedKey;
	private boolean inEncryptedData;
	private boolean inCipherValue;
	private DecryptStream resultHandler = new DecryptStream();
	private TextBuilder textBuffer = new TextBuilder();

	public EncryptedDataDecryptor()
	{
		super(null, new Object());
	}

	public void decrypt(NoOpListener keyResolver, Vector keyElements,
		Vector encryptedElements, ByteBufferWriter outputBuffer,
		CertificateInfo3 privateKey)
	{
		this.keyResolver = keyResolver;
		this.keyElements = keyElements;
		this.encryptedElements = encryptedElements;
		this.outputBuffer = outputBuffer;
		this.privateKey = privateKey;
		matchIndex = -1;
		nextIndex = -1;
		inEncryptedKey = false;
		inEncryptedData = false;
		inCipherValue = false;
		textBuffer.reset();
		logInfo("Starting to decrypt EncryptedData content.");
		parse();
		logInfo("EncryptedData content decrypted.");
		drainParser();
	}

	/**
	 * Logs the collected XML text.
	 */
	private void drainParser()
	{
		textBuffer.reset();
		logDetail("Decrypted XML:");
		logDetail(textBuffer.getText());
	}

	@Override
	protected void handleEvent(int type, String value, String nsUri,
		String local, String qName)
	{
		boolean cancel = false;

		// Type 1 opens an element, 2 closes one and 0 carries text, as the flag handling below
		// shows.
		if (type == 1)
		{
			if (matchesNamespace(local, "EncryptedKey", "http://www.w3.org/2001/04/xmlenc#"))
				inEncryptedKey = true;

			if (matchesNamespace(local, "EncryptedData", "http://www.w3.org/2001/04/xmlenc#"))
			{
				// Start decrypting the EncryptedData element
				inEncryptedData = true;
				logInfo("Found EncryptedData element start tag, starting to decrypt.");
				// Runs on the start tag, so the stream is set up before any CipherValue text
				// reaches update.
				decryptEncryptedData();
			}

			if (matchesNamespace(local, "CipherValue", "http://www.w3.org/2001/04/xmlenc#"))
			{
				// A CipherValue inside an EncryptedKey belongs to the key, so only the data's
				// cipher text is streamed.
				if (inEncryptedData && !inEncryptedKey)
					inCipherValue = true;
			}
		}

		if (type == 0)
		{
			if (inCipherValue)
			{
				// Append characters to the CipherValue holder
				appendCipherText(value);
			}
		}

		// Checked after the start-tag handling and before the end-tag handling, so the
		// EncryptedKey and EncryptedData tags themselves are withheld along with their contents.
		if (inEncryptedKey || inEncryptedData)
			cancel = true;		//events inside encrypted data or key are not passed on.

		if (type == 2)
		{
			if (matchesNamespace(local, "EncryptedKey", "http://www.w3.org/2001/04/xmlenc#"))
				inEncryptedKey = false;

			if (matchesNamespace(local, "EncryptedData", "http://www.w3.org/2001/04/xmlenc#"))
			{
				// Stop decrypting EncryptedData element
				inEncryptedData = false;
				finishEncryptedData();
				logInfo("Found EncryptedData element end tag, decrypt succeeded.");
			}

			if (matchesNamespace(local, "CipherValue", "http://www.w3.org/2001/04/xmlenc#"))
			{
				if (inEncryptedData && !inEncryptedKey)
					inCipherValue = false;
			}
		}

		if (!cancel)
			super.handleEvent(type, value, nsUri, local, qName);
	}

	private void decryptEncryptedData()
	{
		TextBuilder idText = new TextBuilder();
		// The Id attribute of the element just opened selects the key entry.
		idText.setText(getAttribute("Id"));
		String searchId = idText.getText();

		// Look up the entry for this element's Id
		EncryptedXmlData keyElement = findKeyById(searchId);

		// Look for the entry whose reference list names it
		EncryptedXmlData dataElement = findDataElement(keyElement.encryptedId.getText());

		// Get the algorithm
		String algorithm = toAlgorithmName(keyElement.encryptionAlgorithm.getText());

		// Get the digest method
		TextBuilder hashName = new TextBuilder();

		// Without a data entry no digest name is set and no key is unwrapped below.
		if (dataElement != null)
			toDigestName(dataElement.digestMethod.getText(), hashName);

		logInfo(formatMessage("Algorithm: {0}", algorithm));
		logInfo(formatMessage("DigestMethod Algorithm: {0}", hashName.getText()));

		keyResolver.setLabel(algorithm);

		// We may have a KeyInfo section for the EncryptedKey
		if (dataElement != null)
			keyResolver.setCategory(dataElement.keyInfo.name.getText());
		else if (keyElement.keyInfo.name.length() > 0)
			keyResolver.setCategory(keyElement.keyInfo.name.getText());

		keyResolver.onEncryptedData(keyElement.encryptedId.getText(),
			toDataType(keyElement.dataType.getText()), keyElement.mimeType.getText());

		// With no data entry the stream is started with the caller's outputBuffer; otherwise it
		// gets a new buffer holding the unwrapped symmetric key.
		if (dataElement == null)
			resultHandler.init(this, this.outputBuffer, algorithm);
		else
		{
			ByteBufferWriter outbuf = new ByteBufferWriter();
			ByteBufferWriter inbuf = new ByteBufferWriter();
			boolean useOaep = false;

			// The cipher value text is loaded, then decoded in place into the wrapped key bytes.
			inbuf.writeText(dataElement.cipherValue.getText());
			inbuf.decode();

			// Check to see if the key was encrypted using oaep padding
			if (compareText("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p", dataElement.encryptionAlgorithm.getText()) == 0
				|| compareText("http://www.w3.org/2009/xmlenc11#rsa-oaep", dataElement.encryptionAlgorithm.getText()) == 0)
			{
				useOaep = true;
				logInfo("Using OAEP.");
			}

			// Only the two OAEP URIs above turn OAEP on; any other algorithm URI leaves it off.
			RsaVerifier symKeyDecoder = new RsaVerifier(null, new Object());
			logInfo("Starting to decrypt SymmetricKey using input Cert. Algorithm: RSA.");
			symKeyDecoder.setUseOaep(useOaep);

			if (useOaep)
			{
				TextBuilder mgfName = new TextBuilder();

				//first try the key element if there was one.
				toMgfName(dataElement.mgfMethod.getText(), mgfName);

				// If the entry's MGF URI maps to an empty name, the MGF1-SHA1 URI is mapped
				// instead.
				if (mgfName.length() == 0)
					toMgfName("http://www.w3.org/2009/xmlenc11#mgf1sha1", mgfName);

				symKeyDecoder.setMgfAlgorithm(mgfName.getText());

				// OAEP parameters, when present, are decoded and hashed, and only the digest is
				// passed to the decoder.
				if (dataElement.oaepParams.length() > 0)
				{
					TextBuilder oaepparams = new TextBuilder();
					TextBuilder digested = new TextBuilder();
					oaepparams.append(dataElement.oaepParams.getText());
					oaepparams.decode();
					//hash the contents.
					CodecUtil.computeHash(oaepparams.getBuffer(),
						oaepparams.length(), digested);
					symKeyDecoder.setOaepParams(digested.getText());
				}
			}

			symKeyDecoder.setInput(inbuf.toBytes());

			if (hashName.length() > 0)		//if this is non blank, it indicates which algorithm to use for the rsa encryption.
				symKeyDecoder.setHashAlgorithm(toHashAlgorithm(hashName.getText()));
			else
				symKeyDecoder.setHashAlgorithm(toHashAlgorithm("SHA1"));
				//otherwise default to SHA1.

			symKeyDecoder.setKey(privateKey);
			// Every option, the input and the key must be set before this call, which fills the
			// output read next.
			symKeyDecoder.decrypt();

			outbuf.put(symKeyDecoder.getOutput());
			logInfo("SymmetricKey decrypted.");

			// Initialize the result handler with the symmetric key
			resultHandler.init(this, outbuf, algorithm);
		}
	}

	private void finishEncryptedData()
	{
		resultHandler.finish();
	}

	private void appendCipherText(String value)
	{
		resultHandler.update(value);
	}

	/**
	 * Returns the first key entry whose id equals a non-empty searchId and records its index.
	 * Otherwise it returns the entry after the last one used, or null past the end. With three
	 * entries and no ids, successive calls give entries 0, 1, 2, then null.
	 */
	private EncryptedXmlData findKeyById(String searchId)
	{
		for (int i = 0; i < keyElements.size(); i++)
		{
			EncryptedXmlData temp = (EncryptedXmlData)keyElements.get(i);

			if (textLength(searchId) > 0 && compareText(searchId, temp.encryptedId.getText()) == 0)
			{
				matchIndex = i;
				return temp;
			}
		}

		if (matchIndex + 1 < keyElements.size())
		{
			matchIndex++;
			return (EncryptedXmlData)keyElements.get(matchIndex);
		}
		else
			return null;
	}

	/**
	 * With an empty id, hands out data entries in order through nextIndex, returning null once
	 * none are left. Otherwise it returns the first entry whose reference list contains searchId,
	 * without moving nextIndex.
	 */
	private EncryptedXmlData findDataElement(String searchId)
	{
		if (textLength(searchId) == 0)
		{
			if (nextIndex + 1 < encryptedElements.size())
			{
				nextIndex++;
				return (EncryptedXmlData)encryptedElements.get(nextIndex);
			}
			else
				return null;
		}
		else
		{
			for (int i = 0; i < encryptedElements.size(); i++)
			{
				EncryptedXmlData temp = (EncryptedXmlData)encryptedElements.get(i);

				if (temp.referenceList.indexOf(searchId) != -1)
					return temp;
			}

			return null;
		}
	}

	@Override
	protected void finishDocument()
	{
		super.finishDocument();
		// The key resolver is reset only after the base class has finished the document.
		keyResolver.onReset();
	}

	@Override
	protected void emitText(int type, String text)
	{
		if (getLogger() != null)
		{
			// Text is kept in textBuffer only at logger level 3; every message still goes to the
			// key resolver.
			if (getLogger().getLevel() == 3)
				textBuffer.append(text);
		}

		keyResolver.onLog(type, text);
	}

}
