/*
 * Holds the parts of an XML Signature KeyInfo element as text buffers, writes them out as markup
 * and fills them back from a parsed document. parseKeyInfo reads the id, KeyName, RetrievalMethod,
 * X509Data, KeyValue, certificates and transform algorithms by XPath under a prefix. It can also
 * load the X509Data or KeyValue into a CertificateWrapper and records success in keyLoaded.
 * buildKeyInfo writes a cached KeyInfo verbatim when one is set, and otherwise assembles the
 * element from the buffers.
 */
package GardeZa;

class KeyInfoBuilder extends AbstractSignature
{
	public KeyInfoBuilder()
	{
		reset();
	}

	// Id attribute of the KeyInfo element.
	public ByteBuffer2 keyName = new ByteBuffer2();
	// Text of the KeyName element.
	public ByteBuffer2 keyValueName = new ByteBuffer2();
	/**
	 * Inner XML of KeyValue, wrapped in a KeyValue element on output.
	 */
	public ByteBuffer2 keyValue = new ByteBuffer2();

	/**
	 * Complete X509Data markup: parseKeyInfo wraps the inner XML in the element, and buildKeyInfo
	 * appends it unchanged.
	 */
	public ByteBuffer2 x509Data = new ByteBuffer2();

	public ByteBuffer2 retrievalType = new ByteBuffer2();
	public ByteBuffer2 retrievalUri = new ByteBuffer2();
	/**
	 * Comma-separated transform algorithm names, split into Transform elements when built.
	 */
	public ByteBuffer2 transforms = new ByteBuffer2();

	/**
	 * When non-empty, written verbatim in place of the assembled element.
	 */
	public ByteBuffer2 cachedKeyInfo = new ByteBuffer2();
	/**
	 * Raw markup appended last inside KeyInfo.
	 */
	public ByteBuffer2 extraKeyInfo = new ByteBuffer2();

	/**
	 * Text of each X509Certificate node, in document order.
	 */
	public StringList certificates = new StringList();

	/**
	 * Set only by parseKeyInfo; true after a key was handed to the CertificateWrapper.
	 */
	public boolean keyLoaded = false;

	@Override
	public void reset()
	{
		keyName.clear(); keyValueName.clear();
		keyValue.clear(); x509Data.clear();
		retrievalType.clear(); retrievalUri.clear();
		transforms.clear(); cachedKeyInfo.clear();
		certificates.clear();

		keyLoaded = false;
	}

	public void buildKeyInfo(ByteBuffer2 bw, boolean clearCache)
	{
		// A cached KeyInfo is written as is.
		if(cachedKeyInfo.length() > 0)
		{
			bw.appendBuffer(cachedKeyInfo);
			// clearCache makes the cached markup one-shot.
			if(clearCache)
				cachedKeyInfo.clear();
			return;
		}

		ByteBuffer2 prologue = new ByteBuffer2();
		ByteBuffer2 epilogue = new ByteBuffer2();
		ByteBuffer2 keyInfo = new ByteBuffer2();

		// With an Id the opening tag goes into keyInfo itself, so the element is written even with
		// no children; without one it sits in the prologue and appears only if some child was
		// added, so a lone KeyName k gives <KeyInfo xmlns=...><KeyName>k</KeyName></KeyInfo>.
		if(keyName.length() > 0)
		{
			keyInfo.append(format("<KeyInfo xmlns=\"{0}\" Id=\"{1}\">","http://www.w3.org/2000/09/xmldsig#", keyName.text()));
		}
		else
		{
			prologue.append(formatValue("<KeyInfo xmlns=\"{0}\">","http://www.w3.org/2000/09/xmldsig#"));
		}

		if(keyValueName.length() > 0)
		{
			keyInfo.append(formatValue("<KeyName>{0}</KeyName>", keyValueName.text()));
		}

		if(keyValue.length() > 0)
		{
			keyInfo.append(formatValue("<KeyValue>{0}</KeyValue>", keyValue.text()));
		}

		if(retrievalUri.length() > 0 || retrievalType.length() > 0 || transforms.length() > 0)
		{
			keyInfo.append("<RetrievalMethod");
			if(retrievalUri.length() > 0) keyInfo.append(formatValue(" URI=\"{0}\"", retrievalUri.text()));
			if(retrievalType.length() > 0) keyInfo.append(formatValue(" Type=\"{0}\"", retrievalType.text()));
			// Transforms turn RetrievalMethod into an open element, otherwise it is self-closing;
			// a list that splits to nothing still gets the closing tag but no Transforms element.
			if(transforms.length() > 0){
				keyInfo.append(">");
				StringList l = new StringList();
				split(transforms.text(), ",", l);
				if(l.size() > 0)
				{
					keyInfo.append("<Transforms>");
					for(int i = 0;i<l.size();i++)
					{
						ByteBuffer2 algorithm = new ByteBuffer2();

						convertAlgorithm(l.get(i), algorithm);

						keyInfo.append(formatValue("<Transform Algorithm=\"{0}\"></Transform>", algorithm.text()));
					}
					keyInfo.append("</Transforms>");
				}
				keyInfo.append("</RetrievalMethod>");
			}
			else keyInfo.append("/>");
		}
		if(x509Data.length() > 0)
		{
			keyInfo.append(x509Data.text());
		}
		if(extraKeyInfo.length() > 0)
		{
			keyInfo.append(extraKeyInfo.text());
		}

		epilogue.append("</KeyInfo>");

		if(keyInfo.length() > 0)
		{
			bw.append(prologue.text());
			bw.append(keyInfo.text());
			bw.append(epilogue.text());
		}
	}

	public void parseKeyInfo(XmlDocument that, XmlParser r, String path, String prefix, CertificateWrapper pass_syntax, boolean addingSignature)
	{
		debug("Parsing KeyInfo element:");
		debug(path);

		r.setBuildDom(true);

		r.parse(path);

		// PGPData is refused with code 602 before anything is read.
		if(r.hasXPath(format("{0}{1}", prefix, "/KeyInfo/PGPData")))
			throw new CodedException2(602, "PGPData format is not supported.");

		readAttribute(r, format("{0}{1}",prefix, "/KeyInfo"), "id", keyName);
		readText(r, format("{0}{1}",prefix, "/KeyInfo/KeyName"), keyValueName);

		readAttribute(r, format("{0}{1}",prefix, "/KeyInfo/RetrievalMethod"), "URI", retrievalUri);
		readAttribute(r, format("{0}{1}",prefix, "/KeyInfo/RetrievalMethod"), "Type", retrievalType);

		readInnerXml(r, format("{0}{1}",prefix, "/KeyInfo/X509Data"), x509Data);
		readInnerXml(r, format("{0}{1}",prefix, "/KeyInfo/KeyValue"), keyValue);
		// Only the inner XML was read, so the element tags are restored around it.
		if(x509Data.length() > 0)x509Data.set(formatValue("<X509Data>{0}</X509Data>",x509Data.text()));


		certificates.clear();

		String base = format("{0}{1}",prefix, "/KeyInfo/X509Data/X509Certificate");
		if(r.hasXPath(base))
		{
			// XPath positions start at 1, and the loop stops at the first missing index.
			int i = 1;
			base = format("{0}{1}[{2}]",prefix, "/KeyInfo/X509Data/X509Certificate",i);
			while(r.hasXPath(base))
			{
				r.select(base);
				certificates.add(r.getNodeBuffer());

				i++;
				base = format("{0}{1}[{2}]",prefix, "/KeyInfo/X509Data/X509Certificate",i);
			}
		}

		// The value -1 skips the loop below when there is no Transforms element.
		int transformCount = -1;
		if(r.hasXPath(format("{0}{1}",prefix, "/KeyInfo/RetrievalMethod/Transforms")))
		{
			r.select(format("{0}{1}",prefix, "/KeyInfo/RetrievalMethod/Transforms"));
			transformCount = r.getChildCount();
		}
		ByteBuffer2 transformPath = new ByteBuffer2();
		transformPath.set(format("{0}{1}",prefix, "/KeyInfo/RetrievalMethod/Transforms"));
		int base2 = transformPath.length();

		for(int i = 0;i<transformCount;i++)
		{
			// The path is cut back to the Transforms prefix before each child index is appended.
			transformPath.setLength(base2); transformPath.append(formatIndex("/[{0}]",i+1));
			r.select(transformPath.text());

			String s = r.getAttribute("Algorithm");
			ByteBuffer2 algorithm = new ByteBuffer2();
			convertAlgorithm(s, algorithm);

			// Names are joined with commas after any existing entries.
			if(transforms.length() > 0) transforms.append(",");
			transforms.append(algorithm.text());
		}

		if(pass_syntax != null)
		{
			if(x509Data.length() > 0 || keyValue.length() > 0)
			{
				// The X509Data is preferred over the KeyValue.
				ByteBuffer2 publicKey = new ByteBuffer2();
				if(x509Data.length() > 0) publicKey.append(x509Data.text());
				else publicKey.append(keyValue.text());
				try{
					pass_syntax.setKeyStoreBytes(ByteUtil2.decode(publicKey.text()));
					pass_syntax.setStoreType(17);
					pass_syntax.setKeyPassword("*");

				}catch(Exception e){
					// A failed load is reported as code 611 when a document is given, and
					// keyLoaded ends false.
					if(that != null) that.reportError(611, "Failed to parse certificate: "+CodedException2.messageOf(e));
					keyLoaded = false; return;
				}
				keyLoaded = true;
			}
			else
			{
				// Missing key material is an error only when adding a signature; otherwise
				// keyLoaded keeps its value.
				if(addingSignature)
				{
					if(that != null) that.reportError(611, "Failed to parse certificate: KeyInfo does not contain X509Data or KeyValue.");
					keyLoaded = false; return;
				}
			}
		}


	}
}
