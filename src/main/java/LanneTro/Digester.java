package LanneTro;

/**
 * Holds the KeyInfo of an XML signature or of encrypted XML, read from the document: its Id, the
 * KeyName, the KeyValue and X509Data elements, the RetrievalMethod with its transforms and the
 * X509 certificates; a key found there is loaded into the certificate given.
 */
class Digester extends AlgorithmUriMapper
{
	// Id attribute of the KeyInfo element.
	public TextBuilder encryptedId = new TextBuilder();
	// Text of the KeyName element.
	public TextBuilder keyName = new TextBuilder();
	// Inner XML of the KeyValue element.
	public TextBuilder encryptionAlgorithm = new TextBuilder();
	// The whole X509Data element.
	public TextBuilder dataType = new TextBuilder();
	// Type and URI attributes of the RetrievalMethod element.
	public TextBuilder keyInfoText = new TextBuilder();
	public TextBuilder cipherValue = new TextBuilder();
	// Short names of the RetrievalMethod transforms, comma-separated.
	public TextBuilder mimeType = new TextBuilder();
	// KeyInfo XML set by the caller (the KeyInfoXML setting).
	public TextBuilder keyInfoXml = new TextBuilder();
	// Further KeyInfo XML of the caller; not cleared by reset.
	public TextBuilder oaepParams = new TextBuilder();
	// Base64 text of each X509Certificate element.
	public StringList signerCerts = new StringList();
	// True once the key of the KeyInfo was loaded into the certificate.
	public boolean valid = false;

	// Names other callers use for the fields above.
	public TextBuilder name = keyName;
	public TextBuilder digestMethod = keyName;
	public TextBuilder mgfMethod = keyInfoXml;

	public Digester()
	{
		reset();
	}

	@Override
	public void reset()
	{
		super.reset();
		encryptedId.clear(); keyName.clear();
		encryptionAlgorithm.clear(); dataType.clear();
		keyInfoText.clear(); cipherValue.clear();
		mimeType.clear(); keyInfoXml.clear();
		signerCerts.clear();
		valid = false;
	}

	/**
	 * Parses the KeyInfo under rootPath of the XML text. With a certificate given, the X509Data
	 * (or else the KeyValue) is loaded into it; errors go to the transformer when one is given.
	 * PGPData is refused.
	 */
	public void parseKeyInfo(ProgressTransformBase transformer, XmlNode3 doc, String xml, String rootPath,
			CertificateInfo3 certificate, boolean requireKey)
	{
		notifyWarning("Parsing KeyInfo element:");
		notifyWarning(xml);

		doc.setBuildDom(true);
		doc.parse(xml);

		if (doc.hasElement(fillTwoPlaceholders("{0}{1}", rootPath, "/KeyInfo/PGPData")))
			throw new PgpException(602, "PGPData format is not supported.");

		copyPropertyIfPresent(doc, fillTwoPlaceholders("{0}{1}", rootPath, "/KeyInfo"), "id", encryptedId);
		copyTypeIfPresent(doc, fillTwoPlaceholders("{0}{1}", rootPath, "/KeyInfo/KeyName"), keyName);
		copyPropertyIfPresent(doc, fillTwoPlaceholders("{0}{1}", rootPath, "/KeyInfo/RetrievalMethod"), "URI", cipherValue);
		copyPropertyIfPresent(doc, fillTwoPlaceholders("{0}{1}", rootPath, "/KeyInfo/RetrievalMethod"), "Type", keyInfoText);
		copyNameIfPresent(doc, fillTwoPlaceholders("{0}{1}", rootPath, "/KeyInfo/X509Data"), dataType);
		copyNameIfPresent(doc, fillTwoPlaceholders("{0}{1}", rootPath, "/KeyInfo/KeyValue"), encryptionAlgorithm);
		// Only the children of X509Data are read, so the element is wrapped again.
		if (dataType.length() > 0)
			dataType.set(fillPlaceholder("<X509Data>{0}</X509Data>", dataType.getValue()));

		signerCerts.clear();
		// Certificates are selected by 1-based index until one is missing.
		for (int i = 1; doc.hasElement(fillThreePlaceholders("{0}{1}[{2}]", rootPath, "/KeyInfo/X509Data/X509Certificate", i)); i++)
		{
			doc.selectElement(fillThreePlaceholders("{0}{1}[{2}]", rootPath, "/KeyInfo/X509Data/X509Certificate", i));
			signerCerts.addItem(doc.getNodePath());
		}

		// -1 skips the loop when there is no Transforms element.
		int transformCount = -1;
		String transformsPath = fillTwoPlaceholders("{0}{1}", rootPath, "/KeyInfo/RetrievalMethod/Transforms");
		if (doc.hasElement(transformsPath))
		{
			doc.selectElement(transformsPath);
			transformCount = doc.getNodeCount();
		}
		for (int i = 0; i < transformCount; i++)
		{
			doc.selectElement(transformsPath + fillPlaceholderWithInt("/[{0}]", i + 1));
			TextBuilder algorithm = new TextBuilder();
			shortenTransformUri(doc.getAttribute("Algorithm"), algorithm);
			// Transforms found here are added to what the field already holds.
			if (mimeType.length() > 0)
				mimeType.append(",");
			mimeType.append(algorithm.getValue());
		}

		if (certificate != null)
		{
			if (dataType.length() > 0 || encryptionAlgorithm.length() > 0)
			{
				// The X509Data is preferred over the KeyValue.
				String keyData = dataType.length() > 0 ? dataType.getValue() : encryptionAlgorithm.getValue();
				try
				{
					certificate.setStoreBytes(ByteUtils.toBytes(keyData));
					certificate.setStoreType(17);
					certificate.setPassword("*");
				}
				catch (Exception e)
				{
					if (transformer != null)
						transformer.logEvent(611, "Failed to parse certificate: " + PgpException.messageOf(e));
					valid = false;
					return;
				}
				valid = true;
			}
			else if (requireKey)
			{
				// A KeyInfo without key material fails only when a key is required.
				if (transformer != null)
					transformer.logEvent(611, "Failed to parse certificate: KeyInfo does not contain X509Data or KeyValue.");
				valid = false;
			}
		}
	}

	// Names other callers use for parseKeyInfo.

	public void writeKeyInfo(ProgressTransformBase transformer, XmlNode3 doc, String xml, String rootPath,
			CertificateInfo3 certificate, boolean requireKey) { parseKeyInfo(transformer, doc, xml, rootPath, certificate, requireKey); }

	public void verify(ProgressTransformBase transformer, XmlNode3 doc, String xml, String rootPath,
			CertificateInfo3 certificate, boolean requireKey) { parseKeyInfo(transformer, doc, xml, rootPath, certificate, requireKey); }
}
