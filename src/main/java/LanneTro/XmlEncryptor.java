/*
 * Encrypts chosen XML elements as the document streams through the parsing base class, replacing
 * each matched region with EncryptedData markup. startEncryption records the element list, keys
 * and output lists, resets per-run state and drives the parse. Parse events then reach the
 * emitEvent override, which opens a block on a matching element, feeds events inside it to
 * dataEncryptor, and closes the block once every name configured for that entry has ended.
 * buildEncryptedKey runs at each block opening to pick or generate the key, optionally wrap it
 * with RSA, and write the header. finishWriting fails if any entry was never encrypted.
 */
package LanneTro;

import java.util.Vector;

class XmlEncryptor extends TripleDesParams
{
	/**
	 * Caller's settings, read for the algorithm, key name, OAEP use and encrypted-key path.
	 */
	private TripleDesParams params;

	private Vector xmlElements;

	private TextBuffer symmetricKey;
	private CertificateRecord recipientCert;

	private StringList2 carriedKeyNames;
	private StringList2 cipherValues;

	/**
	 * One flag per entry of xmlElements: 0 until a block for that entry is finished, then 1.
	 */
	private StringList2 encryptedMarks = new StringList2();
	/**
	 * Index of the entry whose block is open, or -1 when none is open or the matched name belongs
	 * to no entry.
	 */
	private int matchedIndex;

	private boolean inEncryptedData;
	private int encryptionType;

	/**
	 * Comma-joined names of matched end events seen so far, compared with the entry's list by
	 * allElementsMatched.
	 */
	private TextBuffer3 pendingNames = new TextBuffer3();
	private EncryptingStream dataEncryptor = new EncryptingStream();

	private EncryptedDataXml encryptedDataXml = new EncryptedDataXml();

	/**
	 * Copy of emitted markup kept only for debug logging; see handleText.
	 */
	private TextBuffer3 xmlOutput = new TextBuffer3();

	// OAEP related parameters
	private TextBuffer3 oaepDigest = new TextBuffer3();
	/**
	 * Empty means default: SHA1 is used for encryption, but the matching digest and MGF elements
	 * are then left out of the EncryptedKey.
	 */
	private TextBuffer3 mgfDigest = new TextBuffer3();
	private TextBuffer3 oaepParams = new TextBuffer3();

	/**
	 * Creates a new instance of XmlEncryptor.
	 */
	public XmlEncryptor()
	{
		super(null, new Object());
	}

	/**
	 * Starts to encrypt data parts.
	 * 
	 * @param cparams the parser holding the encryption settings.
	 * @param xmlElements the XML elements to be encrypted.
	 * @param SymmetricKey symmetric key.
	 * @param recipientCert recipient certificate record.
	 * 
	 * @param cipherValues list receiving the generated EncryptedKey elements.
	 * @param carriedKeyNames list to save carried key names.
	 */
	public void startEncryption(TripleDesParams cparams, Vector xmlElements,
			TextBuffer SymmetricKey, CertificateRecord recipientCert, StringList2 cipherValues,
			StringList2 carriedKeyNames)
	{
		logInfo("Starting to generate EncryptedData content.");
		logInfo(formatMessage("Output file path: {0}.", getTargetPath()));

		this.params = cparams;

		this.xmlElements = xmlElements;
		this.symmetricKey = SymmetricKey;
		this.recipientCert = recipientCert;

		this.carriedKeyNames = carriedKeyNames;
		this.cipherValues = cipherValues;

		this.matchedIndex = -1;
		this.inEncryptedData = false;
		this.encryptionType = -1;

		int elementCount = xmlElements.size();

		encryptedMarks.clear();
		carriedKeyNames.clear();
		cipherValues.clear();

		encryptedMarks.truncate(elementCount);

		pendingNames.clear();
		xmlOutput.clear();

		// Every configured entry starts as not yet encrypted.
		for (int i = 0; i < encryptedMarks.size(); i++)
		{
			encryptedMarks.setInt(i, 0);
		}

		TextBuffer3 names = new TextBuffer3();
		for (int i = 0; i < xmlElements.size(); i++)
		{
			HostPathConfig source = (HostPathConfig)xmlElements.get(i);

			if (names.length() > 0)
				names.append(",");

			names.append(source.getXmlElement());
		}

		// An empty list is turned into "/", the same value allElementsMatched treats as nothing to
		// match.
		if (xmlElements.size() == 0)
			names.append("/");

		resolvePrefix(names.getText());

		// Generates EncryptedData content.
		scan(2);
		applyRegion(0, 0);
		process();

		applyRegion(100, 0);
		logInfo("EncryptedData content generated.");
		// logXmlOutput also empties xmlOutput, so the next run starts a fresh debug copy.
		logXmlOutput();
	}

	private void logXmlOutput()
	{
		logDebug("EncryptedData XML:");
		logDebug(xmlOutput.getText());

		xmlOutput.clear();
	}

	/**
	 * Gets element index in <code>xmlElements</code>.
	 * 
	 * @param element Specifies xml element.
	 * 
	 * @return -1 indicates the specified element was not found in the list,
	 * otherwise returns the index of the found element.
	 */
	private int findElementIndex(String element)
	{
		// Each entry may list several comma-separated names, and the first entry holding element,
		// compared ignoring case, wins. For entries "a,b" and "B", element "b" returns 0.
		for (int i = 0; i < xmlElements.size(); i++)
		{
			HostPathConfig source = (HostPathConfig)xmlElements.get(i);

			StringList2 names = new StringList2();
			splitTokens(source.getXmlElement(), ",", names);

			for (int j = 0; j < names.size(); j++)
			{
				String name = names.get(j);
				if (name.compareToIgnoreCase(element) == 0)
					return i;
			}
		}

		return -1;
	}

	@Override
	protected void emitEvent(int type, String localName, String prefix, String uri,
			String qname)
	{
		seekAndApply(ByteUtils.toBytes(localName).length, 0);

		// Encrypts current event.

		String CXMLElement = null;

		Element info = handleCData();

		// Events with no element info are treated as unmatched.
		boolean matched = (info == null ? false : info.isMatched());
		if (matched)
			CXMLElement = handleProcessingInstr();

		// index stays -1 for a matched name that no entry lists, and encryptType 0 is then used
		// for that block.
		int index = -1;
		int encryptType = 0;

		if (matched)
			index = findElementIndex(CXMLElement);

		if (index != -1)
		{
			HostPathConfig source = (HostPathConfig)xmlElements.get(index);
			encryptType = source.getEncryptionType();
		}

		boolean emitElem = false;

		//
		// Checks if CXMLElement matches index.
		//
		if (type == 1 && matched)
		{
			// Only the first matching type 1 event opens a block. With encryptionType 1, the
			// element's own event is emitted in clear before buildEncryptedKey writes the header,
			// so the encrypted data lands inside that element.
			if (inEncryptedData == false)
			{
				inEncryptedData = true;

				matchedIndex = index;
				encryptionType = encryptType;

				if (encryptionType == 1)
				{
					super.emitEvent(type, localName, prefix, uri, qname);
					emitElem = true;
				}

				logInfo(formatMessage("Current XML element matches encrypted data, XML element: {0}.", CXMLElement));
				buildEncryptedKey();
			}
			else
			{
				// A matching type 1 event for a different entry inside an open block raises error
				// 610; the same entry is allowed.
				if (matchedIndex != index)
					throw new PgpException(610, "Invalid encrypted data.");
			}
		}

		boolean enc = false;
		if (inEncryptedData)
		{
			// Type 0 encrypts every event in the block, the matching element's own events
			// included. Type 1 encrypts everything except matched type 1 and 2 events, which stay
			// in clear. With any other value, enc stays false and events pass through.
			if (encryptionType == 0)
			{
				// Encrypt everything
				enc = true;
			}
			else if (encryptionType == 1)
			{
				enc = true;

				if (matched && (type == 1 || type == 2))
				{
					// Skip that event, it will be added to encrypted data
					// as element
					enc = false;
				}
			}

			if (enc)
			{
				// Only localName is handed to the encryptor for each event.
				encryptData(localName);
			}
		}

		// Tracks end tags to check if all elements are closed.
		if (type == 2 && matched)
		{
			// For an entry listing "a,b", the end of a leaves pendingNames at "a" and keeps the
			// block open. The end of b makes it "a,b" and closes the block.
			if (pendingNames.length() > 0)
				pendingNames.append(",");
			pendingNames.append(CXMLElement);

			if (allElementsMatched())
			{
				pendingNames.clear();

				if (matchedIndex != -1)
				{
					encryptedMarks.setInt(matchedIndex, 1);
				}

				// The footer goes out before the end event itself is emitted below, so in type 1
				// mode the closing tag follows the EncryptedData.
				finishEncryptedData();

				logInfo(formatMessage("XML element \"{0}\" encrypted data generated.", CXMLElement));

				matchedIndex = -1;
				inEncryptedData = false;
			}
		}

		// Events neither encrypted nor already emitted pass through, which covers everything
		// outside a block.
		if (enc == false && emitElem == false)
		{
			super.emitEvent(type, localName, prefix, uri, qname);
		}
	}

	/**
	 * Key length follows the algorithm name: AES128 gives 16 bytes, DES 8, 3DES and AES192 24, and
	 * any other name 32 (for example AES256 gives 256 / 8 = 32). The random bytes replace whatever
	 * bytes held.
	 */
	private void generateSymmetricKey(String algorithm, TextBuffer bytes)
	{
		int bitSize = 128;
		if (sameText(algorithm, "AES128"))
		{
			bitSize = 128;
		}
		else if (sameText(algorithm, "DES"))
			bitSize = 64;
		else if (sameText(algorithm, "3DES") || sameText(algorithm, "AES192"))
			bitSize = 192;
		else
			bitSize = 256;

		int byteSize = bitSize / 8;

		TextBuffer3 bytes_v = new TextBuffer3();
		bytes.clear();

		PgpUtil.appendRandom(bytes_v, byteSize);
		bytes.assignBytesLimit(bytes_v.getBytes(), bytes_v.length());
	}

	private void buildEncryptedKey()
	{
		HostPathConfig source = null;

		params.pushText("");
		if (matchedIndex != -1)
			source = (HostPathConfig)xmlElements.get(matchedIndex);

		String algorithm = params.getAlgorithmName();

		TextBuffer3 encryptedDataNode = new TextBuffer3();

		encryptedDataXml.clearInput();
		if (matchedIndex == -1)
		{
			encryptedDataXml.id.setText("");
		}
		else
		{
			encryptedDataXml.id.setText(source.getId());
			encryptedDataXml.mimeType.setText(source.getMimeType());
		}

		TextBuffer symKey_v = null;
		TextBuffer tmp_v = new TextBuffer();
		// A caller-supplied symmetricKey is used for every block. Otherwise, when a recipient is
		// set, a new random key is generated for each block into a fresh buffer.
		if (symmetricKey.length() > 0)
			symKey_v = symmetricKey;
		else
		{
			if (recipientCert != null)
			{
				logInfo("SymmetricKey is empty, generating SymmetricKey using random bytes.");

				generateSymmetricKey(algorithm, tmp_v);
				symKey_v = tmp_v;
			}
		}

		if (recipientCert != null)
		{
			/* Generates the encrypted SymmetricKey */
			logInfo("Starting to encrypt SymmetricKey using RecipientCert.");
			logInfo(concat("Algorithm: RSA. Using OAEP: ", params.isSupported() ? "True" : "False"));

			TextBuffer3 vEncryptedKay = new TextBuffer3();

			RsaVerifier encryptor = new RsaVerifier(null, new Object());

			encryptor.setCertificate(recipientCert);
			encryptor.setUseOaep(params.isSupported());
			encryptor.setInput(symKey_v.getBytes());

			// For the RSA call, both the MGF digest and the OAEP hash default to SHA1 when unset;
			// OAEP params are passed only when given.
			if (mgfDigest.length() > 0)
				encryptor.setMgfDigest(mgfDigest.getText());
			else
				encryptor.setMgfDigest("SHA1");

			if (oaepDigest.length() > 0)
				encryptor.setHashAlgorithm(digestNameToIndex(oaepDigest.getText()));
			else
				encryptor.setHashAlgorithm(digestNameToIndex("SHA1"));

			if (oaepParams.length() > 0)
				encryptor.setOaepParams(oaepParams.getText());

			encryptor.encrypt();

			TextBuffer tmp2_v = new TextBuffer();
			tmp2_v.setBytes(encryptor.getOutput());

			// The RSA output is stored Base64-encoded as the cipher value.
			vEncryptedKay.setText(ByteUtils.toText(ByteUtils.toBase64(tmp2_v.getBytes(), false)));

			logInfo("SymmetricKey encrypted.");
			logDebug(concat("Cipher value: ", vEncryptedKay.getText()));

			/* Generates EncryptedKey element */
			EncryptedDataXml encryptedKeyNode = new EncryptedDataXml();

			encryptedKeyNode.isKey = true;

			if (lengthOf(params.getKeyName()) > 0)
				encryptedKeyNode.keyInfo.keyName
						.setText(params.getKeyName());

			if (matchedIndex != -1 && lengthOf(source.getId()) > 0)
				encryptedKeyNode.referenceList.add(source.getId());

			// The method URI follows params.isSupported(), as setUseOaep did: OAEP with MGF1 when
			// true, PKCS #1 v1.5 otherwise.
			encryptedKeyNode.encryptionMethod
					.setText(params.isSupported() ? "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p"
							: "http://www.w3.org/2001/04/xmlenc#rsa-1_5");

			// Gets OAEP param values.
			if (oaepDigest.length() > 0)
			{
				TextBuffer3 value = new TextBuffer3();
				digestNameToUri(oaepDigest.getText(), value);
				encryptedKeyNode.digestMethod.setText(value.getText());
			}

			if (mgfDigest.length() > 0)
			{
				TextBuffer3 value = new TextBuffer3();
				digestNameToMgfUri(mgfDigest.getText(), value);
				encryptedKeyNode.mgfAlgorithm.setText(value.getText());
			}

			if (oaepParams.length() > 0)
			{
				TextBuffer3 value = new TextBuffer3();
				// oaepParams holds hex text, which is decoded to raw bytes before being placed in
				// the element.
				CoreUtil.hexDecodeTo(oaepParams.getText(), value);

				encryptedKeyNode.oaepParams.clear();
				encryptedKeyNode.oaepParams.appendBytes(value.getBytes(), value.length());
			}

			encryptedKeyNode.cipherValue.setText(vEncryptedKay.getText());
			encryptedKeyNode.appendTo(encryptedDataNode);

			logInfo("EncryptedKey element generated.");
			logDebug(concat("EncryptedKey element: ", encryptedDataNode.getText()));

			// Without an encrypted-key XPath, the EncryptedKey is nested in the EncryptedData's
			// KeyInfo. With one, its markup and the XPath are appended as a pair to cipherValues
			// and carriedKeyNames for the caller to place.
			if (lengthOf(params.getEncryptedKeyXPath()) == 0)
				encryptedDataXml.keyInfo.extraXml.setText(encryptedDataNode.getText());
			else
			{
				cipherValues.add(encryptedDataNode.getText());
				carriedKeyNames.add(params.getEncryptedKeyXPath());
			}
		}
		else
		{
			// RecipientCert is not set, checks if SymmetricKey is set.
			if (symmetricKey.length() > 0)
				symKey_v = symmetricKey;
			else
				throw new PgpException(612, "SymmetricKey or RecipientCert must be set.");

			// Reached only when symmetricKey is non-empty, otherwise error 612 was raised; the key
			// name then goes straight into the EncryptedData's KeyInfo.
			if (lengthOf(params.getKeyName()) > 0)
				encryptedDataXml.keyInfo.keyName.setText(params.getKeyName());
		}

		// Appends the EncryptionMethod sub tag.
		encryptionNameToUri(algorithm, encryptedDataXml.encryptionMethod);

		// The Type URI follows the block's encryptionType. The EncryptedData start markup always
		// goes out with type 0.
		encryptionTypeIndexToUri(encryptionType, encryptedDataXml.type);
		encryptedDataXml.isKey = false;

		TextBuffer3 encDataNode = new TextBuffer3();
		encryptedDataXml.appendHeader(encDataNode);

		// The header is emitted before dataEncryptor is started with this object, the key and the
		// algorithm.
		handleText(0, encDataNode.getText());

		// Initializes SymmetricKey encryptor.
		dataEncryptor.start(this, symKey_v, algorithm);
	}

	private void encryptData(String data)
	{
		dataEncryptor.update(data);
	}

	private void finishEncryptedData()
	{
		TextBuffer3 output = new TextBuffer3();

		// dataEncryptor.finish is called before the footer goes out through handleText.
		dataEncryptor.finish();
		encryptedDataXml.appendFooter(output);

		handleText(0, output.getText());
	}

	/*
	 * Checks if all elements of the matched XMLElement entry have been closed.
	 * Returns true when there is nothing to match.
	 */
	private boolean allElementsMatched()
	{
		// The check needs as many pending names as the entry lists, each found in that list.
		// Duplicates count once, so "a,a" against "a,b" fails because b stays unmarked.
		if (pendingNames.textEquals("/") || matchedIndex == -1)
		{
			return true;
		}

		StringList2 pendingMatches = new StringList2();
		StringList2 recognizedElements = new StringList2();
		StringList2 elementMatched = new StringList2();

		HostPathConfig source = (HostPathConfig)xmlElements.get(matchedIndex);

		splitTokens(pendingNames.getText(), ",", pendingMatches);
		splitTokens(source.getXmlElement(), ",", recognizedElements);

		// Compares with number of matched elements, the element number must be same.
		if (recognizedElements.size() != pendingMatches.size())
		{
			return false;
		}
		else
		{
			// Checks if all pending names are matches.
			elementMatched.truncate(recognizedElements.size());
			for (int i = 0; i < elementMatched.size(); i++)
			{
				elementMatched.setInt(i, 0);
			}

			for (int i = 0; i < pendingMatches.size(); i++)
			{
				String name = pendingMatches.get(i);

				int pos = recognizedElements.indexOf(name);
				if (pos != -1)
				{
					elementMatched.setInt(pos, 1);
				}
			}

			for (int i = 0; i < elementMatched.size(); i++)
			{
				if (elementMatched.getInt(i) == 0)
					return false;
			}

			return true;
		}
	}

	@Override
	protected void finishWriting()
	{
		// The first entry that never closed a block raises error 610 naming its XML element, and
		// the base class is then not finished.
		for (int i = 0; i < encryptedMarks.size(); i++)
		{
			if (encryptedMarks.getInt(i) == 0)
			{
				HostPathConfig source = (HostPathConfig)xmlElements.get(i);

				String text = "Failed to encrypt data: Cannot find XMLElement: \"{0}\".";
				throw new PgpException(610, formatMessage(text, source.getXmlElement()));
			}
		}

		super.finishWriting();
	}

	@Override
	protected void handleText(int type, String text)
	{
		// Output is copied into the debug log buffer only when the handler's log level is 3.
		if (getHandler() != null && getHandler().getLevel() == 3)
		{
			// Header and footer markup from this class pass through here too, so the debug copy
			// includes them.
			xmlOutput.append(text);
		}

		super.handleText(type, text);
	}

	/**
	 * Sets OAEP Digest parameter.
	 */
	public void setOaepDigest(String evalue)
	{
		// Read at each block opening in buildEncryptedKey, so it must be set before
		// startEncryption to take effect.
		oaepDigest.setText(evalue);
	}

	/**
	 * Sets MGF Digest parameter.
	 */
	public void setMgfDigest(String evalue)
	{
		mgfDigest.setText(evalue);
	}

	/**
	 * Sets OAEP parameters.
	 */
	public void setOaepParams(String evalue)
	{
		oaepParams.setText(evalue);
	}
}
