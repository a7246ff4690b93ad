/*
 * Signs XML documents and verifies the signatures they contain, keeping the signature settings and
 * parsed results in one XmlSignatureParser. sign adds a default reference when none exists, reads
 * input, computes digests, writes KeyInfo and appends the signature. verify collects every
 * signature, and for each one it parses the signature, checks its digests and then checks its
 * signature value with RSA, DSA or HMAC. Both operations report progress in sub-ranges, forward
 * events to a SignatureListener when the service object is one, and in finally set operationState
 * to 0, restore the source and clear the input XML. reset prepares the shared buffers and parser,
 * and the constructor calls it.
 */
package GardeZa;

import java.util.Vector;

public class XmlSignature extends XmlDocument
{
	/**
	 * The listener is taken from the service object only when it implements SignatureListener;
	 * otherwise every notify method does nothing.
	 */
	public XmlSignature(Object service, Object signer)
		{
		super(service, signer);

		if(service instanceof SignatureListener)
			{
			this.listener = (SignatureListener)service;
			} // if

		try
			{
			reset();
			} // try
		catch (CodedException2 ceV)
			{
			} // catch

		this.inProgress = false;
		} // XmlSignature.new

	public Vector getReferences()
		{
		return this.signatureData.references;
		} // XmlSignature.getReferences

	public CertificateWrapper getSignerCert()
		{
		return this.signerCert;
		} // XmlSignature.getSignerCert

	public void setSignerCert(CertificateWrapper signerCertX)
		{
		this.signerCert = signerCertX;
		} // XmlSignature.setSignerCert

	public CertificateWrapper getKeyInfoCert()
		{
		return this.keyInfoCert;
		} // XmlSignature.getKeyInfoCert

	public void setKeyInfoCert(CertificateWrapper keyInfoCertX)
		{
		this.keyInfoCert = keyInfoCertX;
		} // XmlSignature.setKeyInfoCert

	/**
	 * The same byteBuffer serves as the HMAC key during verification and is passed to
	 * SignatureAppender when signing.
	 */
	public byte []getSignatureValue()
		{
		return this.byteBuffer.getBytes();
		} // XmlSignature.getSignatureValue

	/**
	 * Each named option is read when isFlag is true and written otherwise, and a write returns an
	 * empty string. SignerCertCount and SignerCertEncoded are read-only: without the flag they
	 * fall through to the base class like any unknown name.
	 */
	@Override
	protected String getProperty(KeyValueOption optionX) throws CodedException2
		{
		if(optionX.matches("SignatureID"))
			{
			if(optionX.isFlag())
				{
				return getSignatureId();
				} // if

			setSignatureId(optionX.getValue());
			} // if
		else if(optionX.matches("SignatureXML"))
			{
			if(optionX.isFlag())
				{
				return getSignatureXml();
				} // if

			setSignatureXml(optionX.getValue());
			} // else if
		else if(optionX.matches("KeyInfoXML"))
			{
			if(optionX.isFlag())
				{
				return this.signatureData.validationContext.cachedKeyInfo.getValue();
				} // if

			this.signatureData.validationContext.cachedKeyInfo.setValue(optionX.getValue());
			} // else if
		else if(optionX.matches("KeyName"))
			{
			if(optionX.isFlag())
				{
				return this.signatureData.validationContext.keyName.getValue();
				} // if

			this.signatureData.validationContext.keyName.setValue(optionX.getValue());
			} // else if
		else if(optionX.matches("SignatureRelationship"))
			{
			if(optionX.isFlag())
				{
				return "" + this.relationship;
				} // if

			this.relationship = optionX.getInt();
			} // else if
		else if(optionX.matches("SignerCertCount") && optionX.isFlag())
			{
			return "" + this.signatureData.validationContext.certificates.size();
			} // else if
		else if(optionX.matches("SignerCertEncoded") && optionX.isFlag())
			{
			// An out-of-range index returns an empty string instead of throwing.
			int signerCertCountN = optionX.getIndex();

			if(signerCertCountN >= 0 && signerCertCountN < this.signatureData.validationContext.certificates.size())
				{
				return this.signatureData.validationContext.certificates.get(signerCertCountN);
				} // if
			return "";
			} // else if
		else
			{
			return super.getProperty(optionX);
			} // else

		return "";
		} // XmlSignature.getProperty

	@Override
	public void notifyMessage(int codeA, String stringA)
		{
		if(this.listener != null)
			{
			this.listener.notifyMessage(codeA, stringA);
			} // if
		} // XmlSignature.notifyMessage

	public void notifyStatus(String stringA, boolean statusA)
		{
		if(this.listener != null)
			{
			this.listener.notifyStatus(stringA, statusA);
			} // if
		} // XmlSignature.notifyStatus

	@Override
	public void notifyText(String stringA)
		{
		if(this.listener != null)
			{
			this.listener.notifyText(stringA);
			} // if
		} // XmlSignature.notifyText

	@Override
	public void notifyProgress(long valueV, int completedN, int rangeN, boolean mutexA[])
		{
		if(this.listener != null)
			{
			this.listener.notifyProgress(valueV, completedN, rangeN, mutexA);
			} // if
		} // XmlSignature.notifyProgress

	/**
	 * Returns the canonicalization method converted to its numeric code.
	 */
	public int getCanonicalizationMethod()
		{
		return toCanonicalizationCode(this.signatureData.canonicalizationMethod.getValue());
		} // XmlSignature.getCanonicalizationMethod

	public String getSignatureAlgorithm()
		{
		return this.signatureData.signatureMethod.getValue();
		} // XmlSignature.getSignatureAlgorithm

	public String getSignatureId()
		{
		return this.signatureData.signatureId.getValue();
		} // XmlSignature.getSignatureId

	public String getSignatureXml()
		{
		return this.signatureData.signatureDocument.getValue();
		} // XmlSignature.getSignatureXml

	public String getText()
		{
		return this.buffer.getValue();
		} // XmlSignature.getText

	/**
	 * The code is converted to a canonicalization name through the shared scratchBuffer field, which
	 * is overwritten on each call.
	 */
	public void setCanonicalizationMethod(int countN)
		{
		toCanonicalizationName(countN, scratchBuffer);
		this.signatureData.canonicalizationMethod.setValue(scratchBuffer.getValue());
		} // XmlSignature.setCanonicalizationMethod

	public void setSignatureAlgorithm(String algorithmA)
		{
		this.signatureData.signatureMethod.setValue(algorithmA);
		} // XmlSignature.setSignatureAlgorithm

	public void setSignatureId(String idA)
		{
		this.signatureData.signatureId.setValue(idA);
		} // XmlSignature.setSignatureId

	public void setSignatureXml(String xmlA)
		{
		this.signatureData.signatureDocument.setValue(xmlA);
		} // XmlSignature.setSignatureXml

	public void setText(String textA)
		{
		this.buffer.setValue(textA);
		} // XmlSignature.setText

	public void setSignatureValue(byte valueA[])
		{
		this.byteBuffer.setBytes(valueA);
		} // XmlSignature.setSignatureValue

	/**
	 * Creates any helper that is still null, then empties signatures and byteBuffer, resets the
	 * parser and gives it this component's config. The text buffer restarts as a slash,
	 * relationship returns to 0 and operationState to 1.
	 */
	@Override
	public void reset() throws CodedException2
		{
		super.reset();
		this.operationState = 1;
		this.relationship = 0;

		if(this.signatureData == null)
			{
			this.signatureData = new XmlSignatureParser();
			} // if

		if(this.signatures == null)
			{
			this.signatures = new StringList();
			} // if

		if(this.byteBuffer == null)
			{
			this.byteBuffer = new ByteBuffer2();
			} // if

		if(this.buffer == null)
			{
			this.buffer = new Buffer();
			} // if

		this.signatures.clear();
		this.byteBuffer.clear();
		setMode(2);
		this.signatureData.reset();
		// The parser reports through this component's channel.
		this.signatureData.setConfig(getConfig());
		this.buffer.setValue("/");
		} // XmlSignature.reset

	/**
	 * Runs the digest, KeyInfo and signature value stages in that order, between the 0 and 100
	 * percent progress reports.
	 */
	public void sign() throws CodedException2
		{
		this.operationState = 2;
		log("Starting to sign XML.");
		int referenceCountN = 0;

		try
			{
			// A document with no references gets one default SignatureReference for this call
			// only; the flag makes finally clear the list again, so the next sign starts empty.
			referenceCountN = (this.signatureData.references.size() == 0) ? 1 : 0;

			if(referenceCountN != 0)
				{
				SignatureReference referenceV = new SignatureReference();
				this.signatureData.references.add(referenceV);
				} // if

			// Input from a stream or channel replaces the input XML before any digest is computed.
			if(this.inputStream != null || readFromChannel)
				{
				Buffer contentV = new Buffer();
				readInput(contentV);
				setInputXml(contentV.getValue());
				} // if

			reportProgress(0, 100, 0, 0);
			computeDigests();
			buildKeyInfo();
			createSignatureValue();
			reportProgress(0, 100, 100, 0);
			} // try
		finally
			{
			log("Finished signing XML.");
			this.operationState = 0;

			if(referenceCountN != 0)
				{
				this.signatureData.references.clear();
				} // if

			setSource(getLogFile());
			setInputXml("");
			} // finally
		} // XmlSignature.sign

	/**
	 * validateInput runs before the try, so a failure there skips the finally block and leaves
	 * operationState at 1.
	 */
	public void verify() throws CodedException2
		{
		StringList signaturesV;
		int doneN;
		int stepDoneN;
		int iterationDoneN;

		this.operationState = 1;
		log("Starting to verify signature(s).");
		validateInput();

		try
			{
			if(this.inputStream != null || readFromChannel)
				{
				Buffer contentV = new Buffer();
				readInput(contentV);
				setInputXml(contentV.getValue());
				} // if

			reportProgress(0, 100, 0, 0);
			// collectSignatures throws code 606 when the document holds no signature, so the loop
			// below never divides by zero.
			collectSignatures();
			reportProgress(50, 95, 0, 0);
			signaturesV = this.signatures;

			for(doneN = 0; doneN < signaturesV.size(); doneN++)
				{
				// Splits 50 to 95 percent evenly between signatures. With 4 signatures, signature
				// 1 gets 50 + 45/4 = 61 up to 50 + 90/4 = 72 in integer arithmetic.
				iterationDoneN = 50 + (45 * doneN) / signaturesV.size();
				stepDoneN = 50 + (45 * (doneN + 1)) / signaturesV.size();
				log(formatWithNumber("Verifying signature {0}:", doneN));
				setRangeStart(iterationDoneN);
				setRangeEnd(stepDoneN);
				verifySignatureInfo(signaturesV.get(doneN));
				} // for

			reportProgress(50, 95, 100, 0);
			reportProgress(0, 100, 100, 0);
			} // try
		finally
			{
			log("Finished verify signature(s).");
			this.operationState = 0;
			setSource(getLogFile());
			setInputXml("");
			} // finally
		} // XmlSignature.verify

	/**
	 * Collects signatures between 5 and 45 percent and stores each one's XML in signatures, which
	 * verify walks in order.
	 */
	private void collectSignatures()
		{
		SignatureCollector collectorV = new SignatureCollector();
		setProgressMin(5);
		setProgressMax(45);
		collectorV.setConfig(getConfig());
		collectorV.copySettings((XmlSerializer)this);
		collectorV.collect(this.signatures);

		if(this.signatures.size() == 0)
			{
			throw new CodedException2(606, "Cannot find a valid signature in the XML document.");
			} // if
		} // XmlSignature.collectSignatures

	/**
	 * The parser is reset and given this signature's XML. signerCert is replaced by the parsed
	 * certificate only when a key was loaded; otherwise the previous one stays for
	 * verifySignatureValue.
	 */
	private void verifySignatureInfo(String signatureXmlX)
		{
		int minPercentCompleteN = getProgressMin();
		int maxPercentCompleteN = getProgressMax();
		CertificateWrapper signerCertV2;

		if(this.signerCert == null)
			{
			this.signerCert = new CertificateWrapper();
			} // if

		signerCertV2 = new CertificateWrapper();
		this.signatureData.resetState(true);
		setSource("");
		this.signatureData.signatureDocument.setValue(signatureXmlX);
		updateProgress(10, 0);
		this.signatureData.parseSignature(this, signerCertV2);
		updateProgress(30, 0);

		if(this.signatureData.validationContext.keyLoaded)
			{
			this.signerCert = signerCertV2;
			} // if

		logDetail("Firing SignatureInfo event.");
		// The listener is notified with the signature ID and the key-loaded flag before the
		// digests are checked.
		notifyStatus(getSignatureId(), this.signatureData.validationContext.keyLoaded);
		logDetail("SignatureInfo event has returned. The current references are:");
		this.signatureData.logReferences();
		// Digest checking gets the 35 to 65 percent slice of the current range. For min 5 and max
		// 45 that is 5 + 40*35/100 = 19 up to 5 + 40*65/100 = 31, and the full range is restored
		// afterwards.
		setProgressMin(minPercentCompleteN + ((maxPercentCompleteN - minPercentCompleteN) * 35) / 100);
		setProgressMax(minPercentCompleteN + ((maxPercentCompleteN - minPercentCompleteN) * 65) / 100);
		verifyDigests();
		setProgressMin(minPercentCompleteN);
		setProgressMax(maxPercentCompleteN);
		verifySignatureValue();
		} // XmlSignature.verifySignatureInfo

	private void verifyDigests()
		{
		log("Verifying digest value for all references.");
		ReferenceDigester digestProcessorV = new ReferenceDigester();
		digestProcessorV.setConfig(getConfig());
		digestProcessorV.copySettings((XmlSerializer)this);
		digestProcessorV.calculateDigests(this.signatureData, getProcessingOption(), getProcessingFlags());
		log("Finished verifying digest value for all references.");
		} // XmlSignature.verifyDigests

	/**
	 * Canonicalizes SignedInfo from the stored signature XML, then picks an engine by signature
	 * method name, recording 0 for RSA, 1 for DSA and 2 for HMAC in xmlBytesN. Any other method
	 * throws code 602 before anything is decoded.
	 */
	private void verifySignatureValue()
		{
		KeyEncryptionCipher rsaEngineV = new KeyEncryptionCipher(null, new Object());
		RowSource dsaEngineV = new RowSource(null, new Object());
		AesCbcCipher hmacEngineV = new AesCbcCipher(null, new Object());
		Buffer outputV = new Buffer();
		XmlPipe contentV = new XmlPipe();
		byte finalValueV[];
		byte decodedSignatureValueV[];
		int xmlBytesN;

		xmlBytesN = -1;
		log("Starting to verify signature value.");
		updateProgress(70, 0);
		contentV.setConfig(getConfig());
		contentV.addTransform(this.signatureData.canonicalizationMethod.getValue(), "SignedInfo", getProcessingOption(), getProcessingFlags(), this.signatureData.inclusivePrefixList.getValue());
		contentV.setFirstInput(this.signatureData.signatureDocument.getValue(), true);
		outputV.setValue(contentV.getOutput());

		if(sameName(this.signatureData.signatureMethod.getValue(), "RSA-SHA256"))
			{
			rsaEngineV.setHashAlgorithm(2);
			xmlBytesN = 0;
			} // if
		else if(sameName(this.signatureData.signatureMethod.getValue(), "RSA-SHA1"))
			{
			rsaEngineV.setHashAlgorithm(0);
			xmlBytesN = 0;
			} // else if
		else if(sameName(this.signatureData.signatureMethod.getValue(), "DSA-SHA1"))
			{
			dsaEngineV.setHashMode(0);
			xmlBytesN = 1;
			} // else if
		else if(sameName(this.signatureData.signatureMethod.getValue(), "HMAC-SHA1"))
			{
			xmlBytesN = 2;
			} // else if
		else
			{
			throw new CodedException2(602, formatWithText("Signature algorithm '{0}' is not supported.", this.signatureData.signatureMethod.getValue()));
			} // else

		finalValueV = ByteUtil2.toBytes(outputV.getValue());
		decodedSignatureValueV = ByteUtil2.decodeBase64(this.signatureData.signatureValue.getValue());

		// RSA and DSA need a signer certificate, while HMAC uses the byteBuffer key instead.
		if(((xmlBytesN == 0) || (xmlBytesN == 1)) && !hasCertificate(this.signerCert))
			{
			throw new CodedException2(611, "Failed to parse certificate: KeyInfo does not contain X509Data or KeyValue.");
			} // if

		if(xmlBytesN == 0)
			{
			rsaEngineV.setVerifierCertificate(this.signerCert);
			rsaEngineV.setSignature(decodedSignatureValueV);
			rsaEngineV.setInputBytes(finalValueV);

			if(!rsaEngineV.verify())
				{
				throw new CodedException2(604, "Failed to verify signature using SignerCert.");
				} // if
			} // if
		else if(xmlBytesN == 1)
			{
			dsaEngineV.setVerifierCertificate(this.signerCert);
			dsaEngineV.setSignature(decodedSignatureValueV);
			dsaEngineV.setInputBytes(finalValueV);

			if(!dsaEngineV.verify())
				{
				throw new CodedException2(604, "Failed to verify signature using SignerCert.");
				} // if
			} // else if
		else
			{
			Buffer calculatedSignatureBytesV = new Buffer();
			hmacEngineV.setOutputEnabled(false);
			hmacEngineV.setAlgorithm(11);
			hmacEngineV.setData(finalValueV);

			// An empty byteBuffer means no HMAC key, so the signature cannot be verified.
			if(this.byteBuffer.length() > 0)
				{
				hmacEngineV.setKey(this.byteBuffer.getBytes());
				} // if
			else
				{
				throw new CodedException2(604, "Failed to verify signature: no HMAC key is available.");
				} // else

			hmacEngineV.processFile();
			// The HMAC result is Base64-encoded and compared as text with the stored signature
			// value.
			calculatedSignatureBytesV.setValue(ByteUtil2.toText(ByteUtil2.encodeBase64(hmacEngineV.getResult(), false)));

			if(!calculatedSignatureBytesV.isEqual(this.signatureData.signatureValue.getValue()))
				{
				throw new CodedException2(604, "Failed to verify signature.");
				} // if
			} // else

		log("Finished verifying signature value.");
		updateProgress(90, 0);
		} // XmlSignature.verifySignatureValue

	/**
	 * Hands the parser's references to ReferenceDigester.verifyDigests within the 5 to 45 percent
	 * range.
	 */
	private void computeDigests()
		{
		ReferenceDigester digestProcessorV = new ReferenceDigester();
		setProgressMin(5);
		setProgressMax(45);
		digestProcessorV.setConfig(getConfig());
		digestProcessorV.copySettings((XmlSerializer)this);
		digestProcessorV.verifyDigests(this.signatureData, getProcessingOption(), getProcessingFlags());
		} // XmlSignature.computeDigests

	/**
	 * KeyInfo content is placed into the parser before it serializes, between 50 and 70 percent.
	 */
	private void buildKeyInfo()
		{
		reportProgress(50, 70, 0, 0);
		addX509Data();
		this.signatureData.serialize();
		reportProgress(50, 70, 100, 0);
		} // XmlSignature.buildKeyInfo

	/**
	 * Without keyInfoCert nothing is added. Otherwise the certificate XML, with CRLF pairs
	 * removed, goes to x509Data when it contains an X509Data element and to keyValue when it does
	 * not.
	 */
	private void addX509Data()
		{
		Buffer keyInfoV;

		if(this.keyInfoCert != null)
			{
			keyInfoV = new Buffer();
			keyInfoV.setValue(this.keyInfoCert.buildXmlBytes(false));
			keyInfoV.replace("\r\n", "");

			if(keyInfoV.contains("<X509Data>"))
				{
				this.signatureData.validationContext.x509Data.setValue(keyInfoV.getValue());
				} // if
			else
				{
				this.signatureData.validationContext.keyValue.setValue(keyInfoV.getValue());
				} // else
			} // if
		} // XmlSignature.addX509Data

	/**
	 * Marks the output as changed and hands the text buffer, relationship, parser state,
	 * keyInfoCert and byteBuffer to SignatureAppender within 75 to 95 percent.
	 */
	private void createSignatureValue()
		{
		SignatureAppender appenderV = new SignatureAppender();
		setProgressMin(75);
		setProgressMax(95);
		setOutputChanged(true);
		appenderV.setConfig(getConfig());
		appenderV.copySettings((XmlSerializer)this);
		appenderV.appendSignature(this, this.buffer.getValue(),
					this.relationship, getProcessingOption(), getProcessingFlags(), this.signatureData,
					this.keyInfoCert, this.byteBuffer);
		} // XmlSignature.createSignatureValue

	/**
	 * 2 while signing, 1 after reset and while verifying, 0 once either operation finishes.
	 */
	private int operationState;
	/**
	 * Read and written as the SignatureRelationship option and passed to SignatureAppender; reset
	 * sets it to 0.
	 */
	private int relationship;
	/**
	 * Certificate used to verify RSA and DSA signature values; after parsing it is replaced only
	 * when a key loads.
	 */
	private CertificateWrapper signerCert;
	private CertificateWrapper keyInfoCert;
	/**
	 * XML of each signature found by collectSignatures.
	 */
	private StringList signatures = new StringList();
	/**
	 * Text passed to SignatureAppender when signing; reset sets it to a slash.
	 */
	private Buffer buffer = new Buffer();
	private ByteBuffer2 byteBuffer = new ByteBuffer2();
	private XmlSignatureParser signatureData = new XmlSignatureParser();
	private boolean inProgress;
	private SignatureListener listener = null;
	private Vector pending = new Vector();
	} // class XmlSignature
//:~ XmlSignature
