/*
 * Holds the fields of an XML encryption EncryptedData or EncryptedKey element, reads them from XML
 * and writes them back out. initialize parses a document and fills the fields from paths under the
 * root element that isKey selects. appendHeader, the stored cipher value and appendFooter then
 * write the element in that order, and appendTo does all three. The isKey flag decides the element
 * name and which parts are read or written: digest, MGF, OAEP parameters and the reference list
 * belong only to keys, and MimeType only to data. clearInput resets most fields, and clone copies
 * them into a fresh instance.
 */
package LanneTro;

/**
 * EncryptedDataXml
 * Reads and writes XML encryption EncryptedData / EncryptedKey elements.
 */
class EncryptedDataXml extends XmlAlgorithmMapper implements Cloneable {
	public TextBuffer3 id;
	public TextBuffer3 digestMethod;
	public TextBuffer3 encryptionMethod;
	public TextBuffer3 type;
	/**
	 * clone does not share this object; it copies a set of its fields into the clone's own
	 * XmlKeyInfo.
	 */
	public XmlKeyInfo keyInfo;
	public TextBuffer3 cipherValue;
	public TextBuffer3 mimeType;
	public TextBuffer3 mgfAlgorithm;
	public TextBuffer3 oaepParams;
	public TextBuffer3 carriedKey;
	/**
	 * Holds DataReference URIs without their leading '#'; appendFooter adds the '#' back when
	 * writing.
	 */
	public StringList2 referenceList;
	/**
	 * Chooses between the EncryptedKey and EncryptedData forms when reading, writing and cloning.
	 */
	public boolean isKey;

	/**
	 * constructor
	 */
	public EncryptedDataXml() {
		// init vars
		id 					= new TextBuffer3();
		digestMethod 		= new TextBuffer3();
		encryptionMethod 	= new TextBuffer3();
		type 				= new TextBuffer3();
		keyInfo 			= new XmlKeyInfo();
		cipherValue 		= new TextBuffer3();
		mimeType 			= new TextBuffer3();
		mgfAlgorithm 		= new TextBuffer3();
		oaepParams 			= new TextBuffer3();
		carriedKey 			= new TextBuffer3();
		referenceList 		= new StringList2();
		
		// call to clear
		clearInput();
	}

	@Override
	public void clearInput() {
		// clear all fields
		id.clear();
		encryptionMethod.clear();
		digestMethod.clear();
		type.clear();
		cipherValue.clear();
		carriedKey.clear();
		keyInfo.clearInput();
		mgfAlgorithm.clear();
		oaepParams.clear();
		referenceList.clear();
		// isKey goes back to false, so a cleared instance writes the EncryptedData form until
		// initialize or a caller sets it again.
		isKey = false;
	}
	
	/**
	 * initialize
	 * @param xml
	 * @param isKey
	 */
	public void initialize(String xml, boolean isKey) {
		// Stored before parsing, so later writes use the same element form that was read.
		this.isKey = isKey;
		XmlNode3 xmlParser=null;
		TextBuffer3 elementName = new TextBuffer3();
		if (isKey) {
            // The {0} slot takes a sub-path: formatOne with "" addresses the root element itself,
            // and with "/EncryptionMethod" it addresses that child.
            elementName.setText("/EncryptedKey{0}");
        } else {
            elementName.setText("/EncryptedData{0}");
        }
        xmlParser= new XmlNode3(null,new Object());
        xmlParser.setBuildDom(true);
        xmlParser.parse(xml);
        readAttribute(xmlParser, formatOne(elementName.getText(), ""), "Id", id);
        readAttribute(xmlParser, formatOne(elementName.getText(), ""), "Type", type);
        // MimeType is read only for EncryptedData.
        if (!isKey) {
            readAttribute(xmlParser, formatOne(elementName.getText(), ""), "MimeType", mimeType);
        }

        readAttribute(xmlParser, formatOne(elementName.getText(), "/EncryptionMethod"), "Algorithm", encryptionMethod);
        // Digest, MGF and OAEP parameters are read only for EncryptedKey, which matches what
        // appendHeader writes for keys.
        if (isKey) {
            readAttribute(xmlParser, formatOne(elementName.getText(), "/EncryptionMethod/DigestMethod"), "Algorithm", digestMethod);
            readAttribute(xmlParser, formatOne(elementName.getText(), "/EncryptionMethod/MGF"), "Algorithm", mgfAlgorithm);
            readNodePath(xmlParser, formatOne(elementName.getText(), "/EncryptionMethod/OAEPparams"), oaepParams);
        }

        keyInfo.parseKeyInfo(null, xmlParser, xml, formatOne(elementName.getText(), ""), null, false);
        readNodePath(xmlParser, formatOne(elementName.getText(), "/CipherData/CipherValue"), cipherValue);

        // The reference list is read only for keys, and only when at least one DataReference
        // exists. Each child of ReferenceList is then addressed by its 1-based index.
        if (isKey && xmlParser.hasXPath("/EncryptedKey/ReferenceList/DataReference")) {
        	// The child count is taken after checkXPath on ReferenceList, and the loop below
        	// indexes that list's children starting from 1.
        	xmlParser.checkXPath("/EncryptedKey/ReferenceList");
            int level = xmlParser.getChildCount();
            for (int i = 0; i < level; i++) {
                TextBuffer3 uriBuilder = new TextBuffer3();
                readAttribute(xmlParser, formatInt("/EncryptedKey/ReferenceList/[{0}]", i + 1), "URI", uriBuilder);
                // A child with no URI is skipped. A leading '#' is stripped, so the URI "#part1"
                // is stored as "part1".
                if (uriBuilder.length() > 0) {
                    if (uriBuilder.charAt(0) == '#') {
                    	uriBuilder.removeStart(1);
                    }

                    referenceList.add(uriBuilder.getText());
                }
            }
        }
	}

	/**
	 * Writes the opening element up to the start of the cipher value.
	 * @param sb
	 */
	public void appendHeader(TextBuffer3 sb) {
		TextBuffer3 key = new TextBuffer3();
		if (isKey) {
            key.setText("EncryptedKey");
        } else {
            key.setText("EncryptedData");
        }

        TextBuffer3 id_str = new TextBuffer3();
        // The Id text carries its own trailing space, which separates it from the namespace
        // declaration that follows. With no Id, the space after the element name serves instead.
        if (id.length() > 0) {
            id_str.setText(formatOne("Id=\"{0}\" ", id.getText()));
        }

        TextBuffer3 type_str = new TextBuffer3();
        if (type.length() > 0) {
            type_str.setText(formatOne("Type=\"{0}\"", type.getText()));
        }

        // Example: with Id "k1" and no Type, a key opens as <EncryptedKey Id="k1" xmlns='…' >. For
        // data, any MimeType is added just before the closing ">".
        sb.append(formatTwo("<{0} {1}", key.getText(), id_str.getText()));

        if (type_str.length() == 0) {
            sb.append(formatOne("xmlns='{0}'", "http://www.w3.org/2001/04/xmlenc#"));
        } else {
            sb.append(formatTwo("xmlns='{0}' {1}", "http://www.w3.org/2001/04/xmlenc#", type_str.getText()));
        }

        if (!isKey && mimeType.length() > 0) {
            sb.append(formatOne(" MimeType=\"{0}\"", mimeType.getText()));
        }

        sb.append(" >");

        // No EncryptionMethod element is written when the algorithm is empty.
        if (encryptionMethod.length() > 0) {
            if (isKey) {
                TextBuffer3 encMethod = new TextBuffer3();
                encMethod.setText(encryptionMethod.getText());
                // An RSA-OAEP-MGF1P key algorithm is written as the XML Encryption 1.1 RSA-OAEP
                // identifier in two cases: when the digest is SHA-384 or SHA-512, or when an MGF
                // other than MGF1 with SHA-1 is set. Only the local copy is rewritten;
                // encryptionMethod itself is left unchanged.
                if (sameText(encMethod.getText(), "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p")) {
                    if (sameText(digestMethod.getText(), "http://www.w3.org/2001/04/xmldsig-more#sha384") || sameText(digestMethod.getText(), "http://www.w3.org/2001/04/xmlenc#sha512")) {
                        encMethod.setText("http://www.w3.org/2009/xmlenc11#rsa-oaep");
                    }if (mgfAlgorithm.length() > 0 && !sameText(mgfAlgorithm.getText(), "http://www.w3.org/2009/xmlenc11#mgf1sha1")) {
                        encMethod.setText("http://www.w3.org/2009/xmlenc11#rsa-oaep");
                    }
                }

                sb.append(formatOne("<EncryptionMethod Algorithm=\"{0}\">", encMethod.getText()));

                // A SHA-1 digest and MGF1-SHA1 are left out, so only other choices appear as child
                // elements.
                if (digestMethod.length() > 0 && !sameText(digestMethod.getText(), "http://www.w3.org/2000/09/xmldsig#sha1")) {
                    sb.append(formatTwo("<ds:DigestMethod xmlns:ds=\"{0}\" Algorithm=\"{1}\"/>", "http://www.w3.org/2000/09/xmldsig#", digestMethod.getText()));
                }

                if (mgfAlgorithm.length() > 0 && !sameText(mgfAlgorithm.getText(), "http://www.w3.org/2009/xmlenc11#mgf1sha1")) {
                    TextBuffer3 mgf = new TextBuffer3();
                    mgf.setText(formatTwo("<xenc11:MGF xmlns:xenc11=\"{0}\" Algorithm=\"{1}\"/>", "http://www.w3.org/2009/xmlenc11#", mgfAlgorithm.getText()));
                    sb.append(mgf.getText());
                }

                if (oaepParams.length() > 0) {
                    // OAEP parameters are written verbatim as element text.
                    sb.append(formatOne("<OAEPparams>{0}</OAEPparams>", oaepParams.getText()));
                }

                sb.append("</EncryptionMethod>");
            } else {
                // Data uses a self-closing element with no child parameters.
                sb.append(formatOne("<EncryptionMethod Algorithm='{0}'/>", encryptionMethod.getText()));
            }
        }

        TextBuffer3 keyInfo_str = new TextBuffer3();
        keyInfo.writeKeyInfo(keyInfo_str,true);
        sb.append(keyInfo_str.getText());

        // Leaves CipherData and CipherValue open. appendFooter closes them, so a caller can write
        // cipher text between the two calls.
        sb.append("<CipherData><CipherValue>");
	}

	/**
	 * Writes everything after the cipher value.
	 * @param sb
	 */
	public void appendFooter(TextBuffer3 sb) {
		TextBuffer3 key = new TextBuffer3();
		if (isKey) {
            key.setText("EncryptedKey");
        } else {
            key.setText("EncryptedData");
        }

        // Closes the elements that appendHeader left open.
        sb.append("</CipherValue></CipherData>");

        if (isKey && referenceList.size() > 0) {
            sb.append("<ReferenceList>");
            for (int i = 0; i < referenceList.size(); i++) {
                // Each stored reference gets its '#' back, undoing the strip done in initialize.
                sb.append(formatOne("<DataReference URI=\"#{0}\" />", referenceList.get(i)));
            }

            sb.append("</ReferenceList>");
        }

        sb.append(formatOne("</{0}>", key.getText()));
	}
	
	/**
	 * Writes the whole element.
	 * @param buffer
	 */
	public void appendTo(TextBuffer3 buffer) {
		// The order is required: the header opens CipherValue, the stored cipher value fills it,
		// and the footer closes it.
		appendHeader(buffer);
        buffer.append(cipherValue.getText());
        appendFooter(buffer);
	}	

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Starting from a fresh instance makes every text buffer and the reference list new
		// objects; values are then copied into them.
		EncryptedDataXml clone = new EncryptedDataXml();
		
		// clone
		clone.id.setText(this.id.getText());
		clone.encryptionMethod.setText(this.encryptionMethod.getText());
		clone.digestMethod.setText(this.digestMethod.getText());
		clone.mgfAlgorithm.setText(this.mgfAlgorithm.getText());
		clone.oaepParams.setText(this.oaepParams.getText());
		clone.type.setText(this.type.getText());
		clone.cipherValue.setText(this.cipherValue.getText());
		clone.mimeType.setText(this.mimeType.getText());

		// Entries go one by one into the clone's own list, so later changes to either list do not
		// reach the other.
		for (int i = 0; i < this.referenceList.size(); i++) {
			clone.referenceList.add(this.referenceList.get(i));
		}
		clone.carriedKey.setText(this.carriedKey.getText());
		clone.isKey = this.isKey;

		// These keyInfo fields are copied into the clone's own XmlKeyInfo instead of sharing this
		// one.
		clone.keyInfo.keyId.setText(this.keyInfo.keyId.getText());
		clone.keyInfo.keyName.setText(this.keyInfo.keyName.getText());
		clone.keyInfo.keyValue.setText(this.keyInfo.keyValue.getText());
		clone.keyInfo.x509Data.setText(this.keyInfo.x509Data.getText());
		clone.keyInfo.retrievalType.setText(this.keyInfo.retrievalType.getText());
		clone.keyInfo.retrievalUri.setText(this.keyInfo.retrievalUri.getText());
		clone.keyInfo.transformList.setText(this.keyInfo.transformList.getText());
		clone.keyInfo.cachedXml.setText(this.keyInfo.cachedXml.getText());
		clone.keyInfo.extraXml.setText(this.keyInfo.extraXml.getText());
		clone.keyInfo.certificateLoaded = this.keyInfo.certificateLoaded;
	    return clone;
	}
}
