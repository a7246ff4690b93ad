/*
 * Signs and verifies XML signatures over an input document and reports log and progress events to
 * an optional listener. reset2 prepares the shared state (signature data, reference list, key
 * bytes and canonicalizer text) and runs from the constructor. sign reads the input, computes
 * reference digests, fills key info from verifyCert and appends the signature. verify reads the
 * input, finds every signature element, then checks each one's reference digests and its RSA, DSA
 * or HMAC signature value. Both set operationState while running and, in a finally block, reset it
 * to 0 and clear the attribute info.
 */
package LanneTro;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class XmlSignatureContext extends XmlTransformer
{
	/**
	 * The signature being built or checked (references, method names, key info, signature XML and
	 * value), shared by every step.
	 */
	private XmlSignature signatureData = new XmlSignature();
	/**
	 * Locations of the signature elements found during verify, one per signature to check.
	 */
	private StringList2 referenceList = new StringList2();
	/**
	 * Text handed to the signature writer during sign; reset2 sets it to "/".
	 */
	private TextBuffer3 canonicalizer = new TextBuffer3();
	/**
	 * Key bytes: HMAC verification needs them and fails when they are empty, and sign passes them
	 * to the writer.
	 */
	private TextBuffer m_keyData = new TextBuffer();
	private int operationState;	// 0 = none, 1 = verify, 2 = sign
	/**
	 * Passed to the signature writer; read and set through the SignatureRelationship config key.
	 */
	private int signerCertIndex;
	/**
	 * Certificate used when checking RSA and DSA values; it is replaced when a signature's key
	 * info loads a certificate.
	 */
	private CertificateRecord signerCert;
	/**
	 * When signing, its XML key info is copied into the signature's X509Data or KeyValue.
	 */
	private CertificateRecord verifyCert;
	private Vector signatureList = new Vector();
	private boolean initialized;
	/**
	 * Null unless the listener passed in implements TokenSink.
	 */
	private TokenSink listener = null;

	public XmlSignatureContext(Object cryptListener, Object data)
	{
		super(cryptListener, data);

		if (cryptListener instanceof TokenSink) {
			listener = (TokenSink)cryptListener;
		}

		// A reset failure during construction is swallowed, so the constructor still completes.
		try {
			this.reset2();

		} catch (PgpException exc) {
		}
		initialized = false;
	}

	public Vector getSignatures()
	{
		return signatureData.references;
	}

	public CertificateRecord getSignerCert()
	{
		return signerCert;
	}

	public void setSignerCert(CertificateRecord newCert)
	{
		signerCert = newCert;
	}

	public CertificateRecord getVerifyCert() {
		return verifyCert;
	}

	public void setVerifyCert(CertificateRecord cert) {
		verifyCert = cert;
	}

	public byte[] getKeyBytes() {
		return m_keyData.getBytes();
	}

	/**
	 * Each key acts as a getter when it has no value and as a setter otherwise; setters fall
	 * through to return an empty string. SignerCertCount and SignerCertEncoded are read-only, so
	 * given a value they go to the parent. SignerCertEncoded returns an empty string for an index
	 * outside 0 to count-1, e.g. index 2 when there are two certificates.
	 */
	@Override
	protected String getConfigProperty(ConfigEntry4 prop) throws PgpException
	{
		// ID of the containing Signature element
		if (prop.matchesKey("SignatureID"))
		{
			if (prop.isValueless()) return this.getSignatureId();
			else setSignatureId(prop.getValue());
		}
		else if (prop.matchesKey("SignatureXML"))
		{
			if (prop.isValueless()) return this.getSignatureXml();
			else setSignatureXml(prop.getValue());
		}
		else if (prop.matchesKey("KeyInfoXML"))
		{
			if (prop.isValueless()) return signatureData.keyInfoBuilder.cachedXml.getText();
			else signatureData.keyInfoBuilder.cachedXml.setText(prop.getValue());
		}
		else if (prop.matchesKey("KeyName"))
		{
			if (prop.isValueless()) return signatureData.keyInfoBuilder.keyName.getText();
			else signatureData.keyInfoBuilder.keyName.setText(prop.getValue());
		}
		else if (prop.matchesKey("SignatureRelationship"))
		{
			if (prop.isValueless()) return ((Integer)signerCertIndex).toString();
			else signerCertIndex = prop.asInt();
		}
		else if (prop.matchesKey("SignerCertCount") && prop.isValueless())
		{
			return "" + signatureData.keyInfoBuilder.certificates.count();
		}
		else if (prop.matchesKey("SignerCertEncoded") && prop.isValueless())
		{
			int idx = prop.getIndex();
			if (idx >= 0 && idx < signatureData.keyInfoBuilder.certificates.count())
				return signatureData.keyInfoBuilder.certificates.get(idx);
			else
				return "";
		}
		else
			return super.getConfigProperty(prop);

		return "";
	}

	/**
	 * This and the callbacks below do nothing when no TokenSink was supplied.
	 */
	@Override
	public void logEvent(int level, String message)
	{
		if (listener != null) listener.onIndexedString(level, message);
	}

	public void onSignatureInfo(String message, boolean verified) {
		if (listener != null) listener.onTextFlag(message, verified);
	}

	@Override
	public void onMessage(String text) {
		if (listener != null) listener.onText(text);
	}

	@Override
	public void reportProgress(long value, int lowerLimit, int upperLimit, boolean[] increasing)
	{
		if (listener != null)
			listener.onLongFlags(value, lowerLimit, upperLimit, increasing);
	}

	public int getSignerCertCount() {
		return signatureData.keyInfoBuilder.certificates.count();
	}

	public String getSignatureMethod() {
		return signatureData.signatureMethod.getText();
	}

	public String getSignatureId() {
		return signatureData.signatureId.getText();
	}

	public String getSignatureXml() {
		return signatureData.xmlBuffer.getText();
	}

	public String getCanonicalized() {
		return canonicalizer.getText();
	}

	/**
	 * Converts the numeric method into its name through the inherited tempBuffer, then stores that
	 * name.
	 */
	public void setCanonicalizationMethod(int value) {
		this.canonicalizationIndexToName(value, tempBuffer);
		signatureData.canonicalizationMethod.setText(tempBuffer.getText());
	}

	public void setSignatureMethod(String method) {
		signatureData.signatureMethod.setText(method);
	}

	public void setSignatureId(String signatureId) {
		signatureData.signatureId.setText(signatureId);
	}

	public void setSignatureXml(String signatureXml) {
		signatureData.xmlBuffer.setText(signatureXml);
	}

	public void setCanonicalizer(String _canonicalizer) {
		this.canonicalizer.setText(_canonicalizer);
	}

	public void setKeyBytes(byte[] bytes) {
		m_keyData.setBytes(bytes);
	}

	/**
	 * Resets the parent, sets operationState to 1 and the signer index to 0, and recreates any
	 * buffer that is null. It then clears the references and key bytes and binds the signature
	 * data to this object as its cursor.
	 */
	@Override
	public void reset2() throws PgpException
	{
		super.reset2();

		operationState = 1;
		signerCertIndex = 0;

		// Init data instances
		if (signatureData == null)
			signatureData = new XmlSignature();

		if (referenceList == null)
			referenceList = new StringList2();

		if (m_keyData == null)
			m_keyData = new TextBuffer();

		if (canonicalizer == null)
			canonicalizer = new TextBuffer3();

		// Clear
		referenceList.clear();
		m_keyData.clear();

		this.scan(2);

		signatureData.clearInput();
		signatureData.setHandler((StreamCursor) this);
		// This text is passed unchanged to the signature writer unless setCanonicalizer replaces
		// it.
		canonicalizer.setText("/");
	}

	/**
	 * Signs the current input and writes the result to outputText even when a step throws.
	 */
	public void sign() throws PgpException
	{
		boolean addedOne = false;

		operationState = 2;
		logInfo("Starting to sign XML.");
		try {

			// With no references, a default one is added for this run only and removed in the
			// finally block, so repeated calls start from the same state.
			if (signatureData.references.size() == 0) {

				// Create a default SignedReference
				XmlSignatureBuilder reference = new XmlSignatureBuilder();
				signatureData.references.add(reference);
				addedOne = true;
			}

			// Input is read only when there is a stream, a non-empty path or the progress-event
			// flag; its text is passed to makeAttrInfo.
			if (inputStream != null || getInputPath().length() > 0 || readFromProgressEvent) {
				TextBuffer3 r = new TextBuffer3();
				this.readInput(r);
				makeAttrInfo(r.getText());
			}

			// Progress is reported in regions: the third applyRegion argument goes from 0 when a
			// stage starts to 100 when it finishes.
			applyRegion(0, 100, 0, 0);

			// Calculate digest values
			computeDigests();

			// Build key info
			this.buildKeyInfo();

			// Write the signature
			writeSignatureValue();

			// Finished
			applyRegion(0, 100, 100, 0);

		} finally {
			// Runs on failure too: it puts operationState back to 0, removes a default reference
			// added here, copies the echo text into outputText and clears the attribute info.
			logInfo("Finished signing XML.");
			operationState = 0;

			// Remove if necessary
			if (addedOne)
				signatureData.references.clear();

			outputText.setText(getEchoText());

			makeAttrInfo("");
		}
	}

	/**
	 * Reads the input, finds every signature, then checks each in turn; the first failing
	 * signature throws, which ends the loop.
	 */
	public void verify() throws PgpException
	{
		operationState = 1;
		logInfo("Starting to verify signature(s).");
		logInputSource();

		try {

			if (inputStream != null || getInputPath().length() > 0 || readFromProgressEvent) {
				TextBuffer3 r = new TextBuffer3();
				this.readInput(r);
				makeAttrInfo(r.getText());
			}
			applyRegion(0, 100, 0, 0);

			// Read Signature object(s)
			checkSignatures();
			applyRegion(50, 95, 0, 0);

			// Verify digest and signature for each signature in the document
			for (int i=0; i<referenceList.count(); i++) {

				// Each signature gets an equal slice of 50 to 95, with integer division after the
				// multiplication; e.g. with 3 signatures, i=1 gives 50+45*1/3 = 65 up to 50+45*2/3
				// = 80.
				int progLow = (50 + (45 * i/referenceList.count()));
				int progHi = (50 + (45 * (i + 1)/referenceList.count()));

				logInfo(this.formatInt("Verifying signature {0}:", i));

				this.flushText(progLow);

				this.parse(progHi);

				verifySignature(referenceList.get(i));
			}

			applyRegion(50, 95, 100, 0);

			// Finished
			applyRegion(0, 100, 100, 0);

		} finally {
			logInfo("Finished verify signature(s).");
			operationState = 0;

			outputText.setText(getEchoText());

			makeAttrInfo("");
		}
	}

	/**
	 * Parses the document once and collects the location of every signature element into
	 * referenceList; finding none is error 606.
	 */
	private void checkSignatures()
	{
		SignatureCanonicalizer reader = new SignatureCanonicalizer();

		flushText(5);
		parse(45);

		// The reader copies this object's settings and reports back through it as cursor, the same
		// pattern the digest calculator and signature writer use.
		reader.copyFrom(this);
		reader.setHandler((StreamCursor) this);
		reader.findSignatureElements(referenceList);

		if (referenceList.count() == 0)
			throw new PgpException(606, "Cannot find a valid signature in the XML document.");
	}

	/**
	 * Checks one signature. It loads the element at the given location into the shared signature
	 * data, fires the SignatureInfo event, then verifies the reference digests and finally the
	 * signature value. The intermediate progress points lie 35 and 65 percent between reset() and
	 * getMaxProgress(); e.g. 50 and 80 give 60 and 69 with integer division.
	 */
	private void verifySignature(String xpath)
	{
		int progLow = reset();
		int progHi = getMaxProgress();

		// Create Cert
		if (signerCert == null)
			signerCert = new CertificateRecord();
		
		// A new record on each call; it replaces signerCert only when key info loaded a
		// certificate, otherwise the earlier signerCert stays in use.
		CertificateRecord certToVerify = new CertificateRecord();

		signatureData.startElement(true);
		outputText.setText("");
		signatureData.xmlBuffer.setText(xpath);

		applyRegion(10, 0);

		this.signatureData.verify(this, certToVerify);
		applyRegion(30, 0);

		if (signatureData.keyInfoBuilder.certificateLoaded) {
			signerCert = certToVerify;
		}

		// Notify listener
		logDebug("Firing SignatureInfo event.");
		this.onSignatureInfo(getSignatureId(), this.signatureData.keyInfoBuilder.certificateLoaded);
		logDebug("SignatureInfo event has returned. The current references are:");

		signatureData.reset();

		flushText(progLow + ((progHi - progLow) * 35/100));
		parse(progLow + ((progHi - progLow) * 65/100));

		// Calculate digest values, comparing with signature
		this.verifyReferenceDigests();

		flushText(progLow);
		parse(progHi);

		// Verify signature value
		this.verifySignatureValue();
	}

	private void verifyReferenceDigests()
	{
		logInfo("Verifying digest value for all references.");

		XmlSignatureProcessor calc = new XmlSignatureProcessor();

		calc.copyFrom(this);
		calc.setHandler((StreamCursor) this);
		calc.verify(signatureData, getPreserveWhitespace(), getNormalizeLineEndings());

		logInfo("Finished verifying digest value for all references.");
	}

	/**
	 * Checks the signature value over the canonical SignedInfo, throwing code 602 for an
	 * unsupported method, 604 for a mismatch and 611 when RSA or DSA has no certificate data.
	 */
	private void verifySignatureValue()
	{
		logInfo("Starting to verify signature value.");

		RsaVerifier pkcs1Cipher = new RsaVerifier(null, new Object());
		DsaSigner2 dsa = new DsaSigner2(null, new Object());
		HashEngine2 hasher = new HashEngine2(null, new Object());

		TextBuffer3 messageToSign = new TextBuffer3();
		int signatureType = -1;
		byte[] digest;
		byte[] sigValue;

		TransformPipe canonicalizer2 = new TransformPipe();

		applyRegion(70, 0);

		// Canonicalize the SignedInfo using the specified canonicalization method
		canonicalizer2.setListener(getLogger());
		// SignedInfo is canonicalized with the method and inclusive namespaces named in the
		// signature data, and that canonical text is what the signature value is checked against.
		canonicalizer2.addTransform(signatureData.canonicalizationMethod.getText(), "SignedInfo", getPreserveWhitespace(), getNormalizeLineEndings(), signatureData.inclusiveNamespaces.getText());

		// Add our signed info
		canonicalizer2.process(signatureData.xmlBuffer.getText(), true);

		// Fetch canonicalized XML
		messageToSign.setText(canonicalizer2.getOutput());

		// RSA-SHA256
		if (contains(signatureData.signatureMethod.getText(), "RSA-SHA256")) {
			// signatureType records the family chosen by substring match on the method name: 0 for
			// RSA, 1 for DSA, 2 for HMAC.
			pkcs1Cipher.setHashAlgorithm(2);
			signatureType = 0;
		}

		// RSA-SHA1
		else if (contains(signatureData.signatureMethod.getText(), "RSA-SHA1")) {
			pkcs1Cipher.setHashAlgorithm(0);
			signatureType = 0;
		}

		// DSA-SHA1
		else if (contains(signatureData.signatureMethod.getText(), "DSA-SHA1")) {
			dsa.setHashAlgorithm(0);
			signatureType = 1;
		}

		// HMAC-SHA1
		else if (contains(signatureData.signatureMethod.getText(), "HMAC-SHA1")) {
			signatureType = 2;
		}

		// Invalid
		else {
			// Any other method name fails here, before any bytes are decoded.
			throw new PgpException(602, formatOne("Signature algorithm '{0}' is not supported.", signatureData.signatureMethod.getText()));
		}

		// Fetch bytes
		digest = ByteUtils.textToBytes(messageToSign.getText());
		// sigValue is the Base64-decoded stored signature, while digest above holds the canonical
		// SignedInfo bytes themselves, not a hash of them.
		sigValue = ByteUtils.fromBase64(signatureData.signatureValue.getText());

		// RSA and DSA need a certificate; HMAC does not
		if ((signatureType != 0 && signatureType != 1) || hasCertificateData(signerCert))
		{
			// Reached for RSA or DSA only when signerCert has certificate data; without it the
			// else branch throws 611.
			if (signatureType == 0) {
				pkcs1Cipher.setCertificate(signerCert);
				pkcs1Cipher.setSignature(sigValue);
				pkcs1Cipher.setData(digest);
				if (!pkcs1Cipher.verify())
					throw new PgpException(604, "Failed to verify signature using SignerCert.");

			} else if (signatureType == 1) {
				dsa.setSignerCertificate(signerCert);
				dsa.setSignature(sigValue);
				dsa.setData(digest);

				if (!dsa.verify())
					throw new PgpException(604, "Failed to verify signature using SignerCert.");

			} else {
				// HMAC path: hashes the canonical bytes keyed with m_keyData, Base64-encodes the
				// result and compares it as text with the stored signature value; an empty key
				// fails with 604 before hashing.
				TextBuffer3 computedBase64 = new TextBuffer3();
				hasher.setEncodeOutput(false);
				hasher.setAlgorithm(11);
				hasher.setBuffer(digest);

				if (m_keyData.length() == 0)
					throw new PgpException(604, "Failed to verify signature: no key is set for HMAC.");

				hasher.setKey(m_keyData.getBytes());

				hasher.processStream();
				byte[] computed = ByteUtils.toByteArray(hasher.getHash(), false);
				computedBase64.setText(ByteUtils.asString(ByteUtils.encodeBase64(computed)));

				// Compare to signature value
				if (!computedBase64.equalsText(signatureData.signatureValue.getText()))
					throw new PgpException(604, "Failed to verify signature.");
			}

			logInfo("Finished verifying signature value.");

			applyRegion(90, 0);
		}
		else
		{
			throw new PgpException(611, "Failed to parse certificate: KeyInfo does not contain X509Data or KeyValue.");
		}
	}

	/**
	 * Parses the document and lets a calculator fill in the digest of each reference in the shared
	 * signature data.
	 */
	private void computeDigests()
	{
		XmlSignatureProcessor calc = new XmlSignatureProcessor();

		flushText(5);
		parse(45);

		calc.copyFrom(this);
		calc.setHandler((StreamCursor) this);
		calc.calculateDigests(signatureData, getPreserveWhitespace(), getNormalizeLineEndings());
	}

	/**
	 * Copies verifyCert's key info into the signature data and then initializes it, within
	 * progress region 50 to 70.
	 */
	private void buildKeyInfo()
	{
		applyRegion(50, 70, 0, 0);

		this.fillCertificates();

		signatureData.init();

		applyRegion(50, 70, 100, 0);
	}

	/**
	 * Without verifyCert nothing is filled. Otherwise its key info XML has its CRLFs removed and
	 * goes into X509Data when it contains an <X509Data> element, or into KeyValue when it does
	 * not.
	 */
	private void fillCertificates() {
		if (verifyCert != null) {

			TextBuffer3 parser = new TextBuffer3();

			parser.setText(ByteUtils.asString(verifyCert.getXmlKeyInfo(false)));
			parser.replace("\r\n", "");

			if (parser.contains("<X509Data>"))
				signatureData.keyInfoBuilder.x509Data.setText(parser.getText());
			else
				signatureData.keyInfoBuilder.keyValue.setText(parser.getText());
		}
	}

	/**
	 * Parses the document once more and appends the signature, passing the canonicalizer text,
	 * signer index, verifyCert and key bytes to the writer.
	 */
	private void writeSignatureValue()
	{
		SignatureAppender writer = new SignatureAppender();

		flushText(75);
		parse(95);
		this.endElement(true);

		writer.copyFrom(this);
		writer.setHandler((StreamCursor) this);

		writer.appendSignature(this, canonicalizer.getText(), signerCertIndex, getPreserveWhitespace(), getNormalizeLineEndings(), signatureData, verifyCert, m_keyData);
	}

	/**
	 * Reads the whole input, from the stream or else the input file, into out, so that each pass
	 * over the document can parse it again as text.
	 */
	private void readInput(TextBuffer3 out)
	{
		InputStream in = null;
		try {
			if (inputStream != null)
				in = inputStream;
			else if (getInputPath().length() > 0)
				in = new FileInputStream(getInputPath());
			// Decodes using the configured encoding; with neither a stream nor a path, out keeps
			// its current text.
			if (in != null)
				out.setText(new String(in.readAllBytes(), getEncoding()));
		} catch (IOException e) {
			// A read failure becomes a PgpException with code 303 that keeps the cause.
			throw new PgpException(e, 303, "Could not read XML input: " + PgpException.describeError(e));
		} finally {
			// Only the file opened here is closed; the caller's stream stays open.
			if (in != null && in != inputStream) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

}
