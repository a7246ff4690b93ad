/*
 * Runs S/MIME-style encrypt, sign, sign-and-encrypt, decrypt, verify and decrypt-and-verify
 * commands over one input and one output. Each public command calls performOperation with a
 * numeric code. performOperation opens the active streams, then runs a worker. The worker either
 * hands the work to a lazily created StreamingSmimeProcessor or configures a SmimeStreamBuilder or
 * Detector from the flags held in fields. Afterwards closeStreams closes the streams this object
 * opened and captures the output bytes. The header vectors are shared state: messageHeaders feeds
 * the builders and detectors, and the non-streaming workers append the MIME headers they produce
 * to outerHeaders.
 */
package LanneTro;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements PartHandler so it can receive log, recipient, signer and error events and pass each
 * one on to its own listener, if one was set.
 */
public class SmimeMessage extends MimeConstants implements PartHandler
{
  /**
   * operation holds the code of the command in progress and is set back to 0 only after
   * closeStreams succeeds; keySize is derived by setEncryptionAlgorithm from the algorithm name.
   */
  protected int operation, keySize;
  /**
   * applyBase64Encoding is passed to every createOutputStream call; skipBase64Encoding is its
   * opposite when set through the ApplyB64Encoding property and feeds setIncludeContent when
   * signing.
   */
  protected boolean
      applyBase64Encoding = true,
      skipBase64Encoding = false,
      includeSigningTime;
  /**
   * Set to 0 at the start of every non-streaming sign and sign-and-encrypt run.
   */
  protected int counter = 0;
  /**
   * True only for a stream that openStreams created itself, so closeStreams and the error path in
   * performOperation know they must close it.
   */
  protected boolean inputOwned = false, outputOwned = false;
  /**
   * Most of these flags go straight into builder or detector setters whose names differ from the
   * flag names, for example includeCerts into setMultipart and requireOaep into setIgnoreExpiry.
   * base64Output, set by the IncludeHeaders property, makes the builders' MIME headers be written
   * Base64-encoded ahead of the body instead of being added to outerHeaders. When decrypting or
   * verifying, it also forces the input's leading header block to be read.
   */
  protected boolean includeCerts, generateSignatureTimestamp = true,
      detachedSignature = false, base64Output = false, includeInternalHeaders = true, parseInternalHeaders = true,
      useOaep = false, useOldRsa = true, usePss = false, requireOaep = false, requirePss = false, useRandomFilling = true,
      checkRsaDigestInfo = true, wrapDigestInfo = true;
  /**
   * Passed unchanged to the builder when encrypting: the RSA hash goes to setDigestAlgorithm, the
   * MGF1 hash to setEncryptionParams and the params to setExtraParams.
   */
  private String oaepRsaHashAlgorithm = "sha256",
      oaepMgf1HashAlgorithm = "",
      oaepParams = "";

  /**
   * The header vectors hold QualifiedName2 name/text entries, recipientCerts holds
   * CertificateRecord objects, and signerCerts is replaced by the detector's signer list after
   * each verify.
   */
  protected Vector messageHeaders = new Vector(),
      outerHeaders = new Vector(),
      recipientCerts = new Vector(),
      signerCerts = new Vector();

  /**
   * encryptionAlgorithmOid and digestAlgorithmOid hold OIDs after lookup, not names; headers holds
   * the inner header text built by the last sign or encrypt run.
   */
  protected String
      defaultEncoding = "",
      defaultCharset = "",
      defaultMimeType = "",
      encryptionAlgorithmOid = "",
      digestAlgorithmOid = "",
      headers = "",
      defaultTransferEncoding = "";

  /**
   * Passed to the Detector, together with recipientCertFile, when decrypting.
   */
  protected String recipientCert = "";
  protected String recipientCertFile = ""; // File containing the recipient certificate

  /**
   * smimeCapabilities is filled from the detector's inner content type after verify;
   * encryptionPaddingScheme is filled from the detector after decrypt.
   */
  protected String smimeCapabilities = "", signatureScheme = "", encryptionPaddingScheme = "";

  /**
   * Cleared back to EMPTY_BYTES at the start of every performOperation.
   */
  protected byte[] defaultBytes = EMPTY_BYTES;

  /**
   * Streams supplied by the caller; they take precedence over the file paths and byte arrays, and
   * openStreams falls back to those only when these are null.
   */
  protected InputStream inputStream = null;
  protected OutputStream outputStream = null;

  /**
   * Reused by signMessage to lay out the two-part signed structure.
   */
  protected MimeMessage mimeBuilder;

  /**
   * signingCert serves both for signing and as the decryption certificate given to the Detector;
   * verificationCert is overwritten with the signer found by each verify.
   */
  protected CertificateRecord signingCert = null, verificationCert = null, decryptionCert = null, encryptionCert = null;

  /**
   * Given to the Detector ahead of verificationCert by collectVerificationCerts.
   */
  protected Vector additionalCerts = new Vector();

  /**
   * Maps X.509 name-attribute OIDs to short labels; filled once in the constructor.
   */
  protected Hashtable oidNames = new Hashtable();

  /**
   * Constructs a SmimeMessage object.
   */
  public SmimeMessage(Object listener, Object listener1) {
    super(listener1);
    if (listener instanceof PartHandler) {
      this.listener = (PartHandler) listener; // Message listener converts events into log messages
    }

    mimeBuilder = new MimeMessage(null, listener1); // Object used for generating multi-part messages
    // Runs before the OID table is filled and before the FIPS check below, so useOldRsa keeps its
    // default unless that check clears it.
    initDefaults();

    // Names used in X.509 certificates
    ArrayUtil2.put(oidNames, "1.2.840.113549.1.9.1", "E");
    ArrayUtil2.put(oidNames, "2.5.4.3", "CN");
    ArrayUtil2.put(oidNames, "2.5.4.6", "C");
    ArrayUtil2.put(oidNames, "2.5.4.7", "L");
    ArrayUtil2.put(oidNames, "2.5.4.8", "S");
    ArrayUtil2.put(oidNames, "2.5.4.9", "STREET");
    ArrayUtil2.put(oidNames, "2.5.4.10", "O");
    ArrayUtil2.put(oidNames, "2.5.4.11", "OU");
    ArrayUtil2.put(oidNames, "2.5.4.12", "T");
    ArrayUtil2.put(oidNames, "2.5.4.17", "PostalCode");

    // useFipsCompliantApi comes from the superclass; when it is set, useOldRsa starts out false,
    // which the workers pass to setIncludeTime or setStrictChecks.
    if (useFipsCompliantApi) {
      useOldRsa = false;
    }
  }

  /**
   * Reads or writes a class property.
   *
   * @param     node    The property name and the value supplied, if any.
   *
   * @return    The value of the property when it is read.
   */
  @Override
  protected String getConfigProperty(ConfigEntry4 node) throws PgpException {
    if (node.matchesKey("GenerateSignatureTimestamp")) {
      if (!node.isValueless()) {
        generateSignatureTimestamp = node.asBoolean();
      } else {
        return "" + generateSignatureTimestamp;
      }
    } else if (node.matchesKey("IncludeHeaders")) {
      if (!node.isValueless()) {
        // The IncludeHeaders key controls base64Output, not includeInternalHeaders.
        base64Output = node.asBoolean();
      } else {
        return "" + base64Output;
      }
    } else if (node.matchesKey("UseRandomFilling")) {
      if (!node.isValueless()) {
        useRandomFilling = node.asBoolean();
      } else {
        return "" + useRandomFilling;
      }
    } else if (node.matchesKey("RecipientCert")) {
      if (!node.isValueless()) {
        recipientCert = node.getValueText();
      } else {
        return recipientCert;
      }
    } else if (node.matchesKey("RecipientCertFile")) {
      if (!node.isValueless()) {
        recipientCertFile = node.getValueText();
      } else {
        return recipientCertFile;
      }
    } else if (node.matchesKey("ApplyB64Encoding")) {
      if (!node.isValueless()) {
        applyBase64Encoding = node.asBoolean();
        // Keeps the two Base64 flags opposite, so signing gets setIncludeContent(true) exactly
        // when the encoding is turned off here.
        skipBase64Encoding = !applyBase64Encoding;
      } else {
        return "" + applyBase64Encoding;
      }
    } else if (node.matchesKey("ParseInternalHeaders")) {
      if (!node.isValueless()) {
        parseInternalHeaders = node.asBoolean();
      } else {
        return "" + parseInternalHeaders;
      }
    } else if (node.matchesKey("IncludeInternalHeaders")) {
      if (!node.isValueless()) {
        includeInternalHeaders = node.asBoolean();
      } else {
        return "" + includeInternalHeaders;
      }
    } else if (node.matchesKey("InputMessageSigned") && node.isValueless()) {
      // Derived from a substring search of messageHeaders, so it reflects only headers already
      // parsed or added.
      return "" + isSignedMessage();
    } else if (node.matchesKey("InputMessageEncrypted") && node.isValueless()) {
      return "" + isEncryptedMessage();
    } else if (node.matchesKey("useOAEP")) {
      if (!node.isValueless()) {
        useOaep = node.asBoolean();
      } else {
        return "" + useOaep;
      }
    } else if (node.matchesKey("OAEPRSAHashAlgorithm")) {
      if (node.isValueless()) {
        return "" + getOaepRsaHashAlgorithm();
      } else {
        setOaepRsaHashAlgorithm(node.getValueText());
        return super.getConfigProperty(node);
      }
    } else if (node.matchesKey("OAEPMGF1HashAlgorithm")) {
      if (node.isValueless()) {
        return "" + getOaepMgf1HashAlgorithm();
      } else {
        setOaepMgf1HashAlgorithm(node.getValueText());
        return super.getConfigProperty(node);
      }
    } else if (node.matchesKey("OAEPParams")) {
      if (node.isValueless()) {
        return "" + getOaepParams();
      } else {
        setOaepParams(node.getValueText());
        return super.getConfigProperty(node);
      }
    } else if (node.matchesKey("ApplyB64Encoding")) {
      if (node.isValueless()) {
        return "" + applyBase64Encoding;
      } else {
        applyBase64Encoding = node.asBoolean();
        return super.getConfigProperty(node);
      }
    } else if (node.matchesKey("UseOldRSA")) {
      if (!node.isValueless()) {
        useOldRsa = node.asBoolean();
      } else {
        return "" + useOldRsa;
      }
    } else if (node.matchesKey("UsePSS")) {
      if (!node.isValueless()) {
        usePss = node.asBoolean();
      } else {
        return "" + usePss;
      }
    } else if (node.matchesKey("RequireOAEP")) {
      if (!node.isValueless()) {
        requireOaep = node.asBoolean();
      } else {
        return "" + requireOaep;
      }
    } else if (node.matchesKey("RequirePSS")) {
      if (!node.isValueless()) {
        requirePss = node.asBoolean();
      } else {
        return "" + requirePss;
      }
    } else if (node.matchesKey("CheckRSADigestInfo")) {
      if (!node.isValueless()) {
        checkRsaDigestInfo = node.asBoolean();
      } else {
        return "" + checkRsaDigestInfo;
      }
    } else if (node.matchesKey("WrapDigestInfo")) {
      if (node.isValueless()) {
        return "" + isWrapDigestInfo();
      } else {
        setWrapDigestInfo(node.asBoolean());
      }
    } else if (node.matchesKey("CloseInputStreamAfterProcess")) {
      if (node.isValueless()) {
        return "" + closeInputAfterProcess;
      } else {
        closeInputAfterProcess = node.asBoolean();
      }
    } else if (node.matchesKey("CloseOutputStreamAfterProcess")) {
      if (node.isValueless()) {
        return "" + closeOutputAfterProcess;
      } else {
        closeOutputAfterProcess = node.asBoolean();
      }
    } else if (node.matchesKey("SMIMECapabilities") && node.isValueless()) {
      return smimeCapabilities;
    } else if (node.matchesKey("SignatureScheme") && node.isValueless()) {
      return signatureScheme;
    } else if (node.matchesKey("EncryptionPaddingScheme") && node.isValueless()) {
      return encryptionPaddingScheme;
    } else {
      return super.getConfigProperty(node);
    }
    // Reached after any branch that stored a value without returning one.
    return "";
  }

  /**
   * Specifies the input stream to read the data from.
   *
   * @param     stream     An InputStream object already opened for
   *                       reading.
   */
  public void setInputStream(InputStream stream) throws PgpException {
    // A stream set here is closed after a run only if CloseInputStreamAfterProcess is true,
    // because openStreams does not mark it as owned.
    inputStream = stream;
  }

  /**
   * Specifies the output stream to write the data to.
   *
   * @param     stream    An OutputStream object already opened for
   *                      writing.
   */
  public void setOutputStream(OutputStream stream) throws PgpException {
    // As with input, a caller stream is closed only when CloseOutputStreamAfterProcess is set, and
    // outputBytes is not filled from it.
    outputStream = stream;
  }

  /**
   * Adds a recipient's certificate to the list of certificates which will be
   * used to encrypt the message.
   *
   * @param     cert   The recipient's certificate.
   */
  public void addRecipientCert(byte cert[]) throws PgpException {
    // Certificates are appended and never deduplicated; checkEncryptionCert counts only those
    // whose encoding is non-empty.
    CertificateRecord certRecord = new CertificateRecord(cert);
    recipientCerts.add(certRecord);
  }

  /**
   * Encrypts the message using the specified recipient cert.
   */
  public void encrypt() throws PgpException {
    // Code 2 opens the streams and runs encryptMessage through performOperation.
    performOperation(2);
  }

  /**
   * Signs the input using the specified certificate.
   */
  public void sign() throws PgpException {
    performOperation(3);
  }

  /**
   * Signs and encrypts the input using the specified certificates.
   */
  public void signClear() throws PgpException {
    // Code 4 runs signClearMessage, which both signs and encrypts.
    performOperation(4);
  }

  /**
   * Decrypts the message using your own decryption certificate.
   */
  public void decrypt() throws PgpException {
    performOperation(5);
  }

  /**
   * Verifies the contents of a signed message.
   */
  public void verify() throws PgpException {
    performOperation(6);
  }

  /**
   * Decrypts a message and verifies the embedded signature.
   */
  public void decryptAndVerify() throws PgpException {
    performOperation(7);
  }

  /**
   * Resets all properties to their default values.
   */
  public void reset() throws PgpException {
    // Code 1 opens no streams and calls initDefaults; caller-supplied streams and signing
    // certificates are left as they are.
    performOperation(1);
  }

  /**
   * Specifies the digital ID to use for signing outgoing messages.
   */
  public void setSigningCert(CertificateRecord certRecord) {
    signingCert = certRecord;
  }

  public CertificateRecord getSigningCert() {
    return signingCert;
  }

  /**
   * Specifies the digital ID to use for verifying incoming signatures.
   */
  public void setVerificationCert(CertificateRecord certRecord) {
    verificationCert = certRecord;
  }

  public CertificateRecord getVerificationCert() {
    return verificationCert;
  }

  /** The signer's certificate: the verification certificate, which verify sets to the signer found. */
  public CertificateRecord getSignerCert() { return getVerificationCert(); }

  /**
   * Writes the same field as setVerificationCert, so a verify run will overwrite it.
   */
  public void setSignerCert(CertificateRecord certRecord) { setVerificationCert(certRecord); }

  /**
   * Specifies whether the certificate should be encoded in the PKCS #7
   * object.
   * The default is TRUE
   */
  public void setIncludeCerts(boolean value) {
    includeCerts = value;
  }

  public boolean isIncludeCerts() {
    return includeCerts;
  }

  public void setWrapDigestInfo(boolean value) {
    wrapDigestInfo = value;
  }

  public boolean isWrapDigestInfo() {
    return wrapDigestInfo;
  }

  /**
   * the encryption algorithm OID to use when encrypting a message.
   */
  public void setEncryptionAlgorithm(String name) {
    // The upper-cased, normalized name is checked against six fixed names to pick keySize, and
    // then replaced by its OID. Example: "aescbc192" becomes "AESCBC192", keySize 192, then that
    // name's OID. Any other name, such as "3DES", gives keySize 0.
    encryptionAlgorithmOid = ByteUtils.normalize(name.toUpperCase());
    if (encryptionAlgorithmOid.equals("RC2CBC40"))
      keySize = 40;
    else if (encryptionAlgorithmOid.equals("RC2CBC64"))
      keySize = 64;
    else if (encryptionAlgorithmOid.equals("RC2CBC128"))
      keySize = 128;
    else if (encryptionAlgorithmOid.equals("AESCBC128"))
      keySize = 128;
    else if (encryptionAlgorithmOid.equals("AESCBC192"))
      keySize = 192;
    else if (encryptionAlgorithmOid.equals("AESCBC256"))
      keySize = 256;
    else
      keySize = 0;

    // Only for the two OIDs tested below is an unset key size raised to 128; any other algorithm
    // keeps keySize 0.
    encryptionAlgorithmOid = AlgorithmOids.lookupOid(encryptionAlgorithmOid);
    if (encryptionAlgorithmOid.equals("1.2.840.113549.3.2") || encryptionAlgorithmOid.equals("2.16.840.1.101.3.4.1.2")) {
      if (keySize == 0)
        keySize = 128; // Default key size is 128 bits.
    }
  }

  /**
   * Returns the encryption algorithm OID to use when encrypting a message.
   */
  public String getEncryptionAlgorithm() {
    return encryptionAlgorithmOid;
  }

  /**
   * Specifies whether the signing time should be included.
   * The default is TRUE
   */
  public void setIncludeSigningTime(boolean value) {
    includeSigningTime = value;
  }

  public boolean isIncludeSigningTime() {
    return includeSigningTime;
  }

  /**
   * Specifies the headers of the message content.
   */
  public void setHeaders(String value) {
    headers = ByteUtils.normalize(value);
  }

  public String getHeaders() {
    return headers;
  }

  /**
   * Specifies whether a detached signature should be created.
   * The default is FALSE
   */
  public void setDetachedSignature(boolean value) {
    detachedSignature = value;
  }

  public boolean isDetachedSignature() {
    return detachedSignature;
  }

  public Vector getMessageHeaders() {
    return messageHeaders;
  }

  public String getMessageHeadersText() {
    return formatHeaderLines(messageHeaders);
  }

  public void addMessageHeader(String value) {
    // Parses the text into entries appended to messageHeaders; earlier entries stay in place.
    HeaderUtil.parseHeaders(messageHeaders, value);
  }

  public Vector getOuterHeaders() {
    return outerHeaders;
  }

  /**
   * Produces "Name: text\r\n" per entry; an entry with an empty name gives " text\r\n" with a
   * leading space. Example: (Content-Type, text/plain) gives "Content-Type: text/plain\r\n". The
   * content-type checks and the detectors read this text.
   */
  public String formatHeaderLines(Vector values) {
    String result = "";
    for (int i = 0; i < values.size(); i++) {
      if (((QualifiedName2) values.elementAt(i)).getName().length() > 0)
        result += ((QualifiedName2) values.elementAt(i)).getName() + ":";

      result += " " + ((QualifiedName2) values.elementAt(i)).getText() + "\r\n";
    }

    return result;
  }

  public String getOuterHeadersText() {
    return formatHeaderLines(outerHeaders);
  }

  public void addOuterHeader(String value) {
    HeaderUtil.parseHeaders(outerHeaders, value);
  }

  public boolean isSignedContentType() {
    // Substring test over all outer header lines, lower-cased, so a match in any header, not only
    // Content-Type, counts.
    String contentType = formatHeaderLines(outerHeaders).toLowerCase();
    if (contentType.indexOf("application/pkcs7-signature") != -1)
      return true;
    else if (contentType.indexOf("application/x-pkcs7-signature") != -1)
      return true;
    else if (contentType.indexOf("signed-data") != -1)
      return true;
    else
      return false;
  }

  public boolean isEnvelopedContentType() {
    String contentType = formatHeaderLines(outerHeaders).toLowerCase();
    if (contentType.toLowerCase().indexOf("enveloped-data") != -1)
      return true;
    else
      return false;
  }

  public boolean isSignedMessage() {
    // Same test as isSignedContentType but over messageHeaders; it backs the InputMessageSigned
    // property.
    String contentType = formatHeaderLines(messageHeaders).toLowerCase();
    if (contentType.indexOf("application/pkcs7-signature") != -1)
      return true;
    else if (contentType.indexOf("application/x-pkcs7-signature") != -1)
      return true;
    else if (contentType.indexOf("signed-data") != -1)
      return true;
    else
      return false;
  }

  public boolean isEncryptedMessage() {
    String contentType = formatHeaderLines(messageHeaders).toLowerCase();
    // Also true for any header mentioning enveloped-data, so it backs InputMessageEncrypted with a
    // loose substring match.
    if (contentType.indexOf("application/pkcs7-mime") != -1)
      return true;
    else if (contentType.indexOf("application/x-pkcs7-mime") != -1)
      return true;
    else if (contentType.toLowerCase().indexOf("enveloped-data") != -1)
      return true;
    else
      return false;
  }

  public Vector getRecipientCerts() {
    return recipientCerts;
  }

  public Vector getSignerCerts() {
    return signerCerts;
  }

  public Vector getSignerCertChain() { return getSignerCerts(); }

  /**
   * the hash algorithm OID to use when creating a signature.
   */
  public String getDigestAlgorithm() {
    return digestAlgorithmOid;
  }

  public void setDigestAlgorithm(String name) {
    // Stores the OID looked up from the upper-cased name, so getDigestAlgorithm returns an OID,
    // for example after initDefaults passes "SHA256".
    digestAlgorithmOid = ByteUtils.normalize(name.toUpperCase());
    digestAlgorithmOid = AlgorithmOids.lookupOid(digestAlgorithmOid);
  }

  /**
   * Same layout as formatHeaderLines except that an entry with an empty name yields "text\r\n"
   * without a leading space. The builders and the header-only writer receive this form.
   */
  public String formatHeaderBlock(Vector values) {
    String result = "";
    for (int i = 0; i < values.size(); i++) {
      QualifiedName2 qualifiedName = (QualifiedName2) values.elementAt(i);
      if (qualifiedName.getName().length() > 0)
        result += qualifiedName.getName() + ": ";

      result += qualifiedName.getText() + "\r\n";
    }

    return result;
  }

  /**
   * the hash algorithm to be used when generating the OAEP padding
   * that protects the symmetric cipher key.
   */
  public void setOaepRsaHashAlgorithm(String name) {
    oaepRsaHashAlgorithm = name;
  }

  public String getOaepRsaHashAlgorithm() {
    return oaepRsaHashAlgorithm;
  }

  /**
   * the hash algorithm to be used by the MGF1
   * generation function when creating the OAEP padding bits.
   */
  public String getOaepMgf1HashAlgorithm() {
    return oaepMgf1HashAlgorithm;
  }

  public void setOaepMgf1HashAlgorithm(String name) {
    oaepMgf1HashAlgorithm = name;
  }

  public void setOaepParams(String encryptionParams) {
    oaepParams = encryptionParams;
  }

  public String getOaepParams() {
    return oaepParams;
  }

  // --------------------------------------------------------------------------
  // Internal Routines

  private Object streamingProcessor = null;
  /**
   * Set only by the constructor; every forwarding method checks it for null.
   */
  private PartHandler listener = null; // Listener that converts events into log messages

  void resetDefaultBytes() {
    // Called first by performOperation so each command starts without leftover default bytes.
    defaultBytes = EMPTY_BYTES;
  }

  /**
   * Created on first use and reused for every later command on this object, so its begin/finish
   * calls pair up across operations.
   */
  private StreamingSmimeProcessor getStreamingProcessor() {
    if (streamingProcessor == null) {
      streamingProcessor = new StreamingSmimeProcessor(this);
    }
    return (StreamingSmimeProcessor) streamingProcessor;
  }

  /**
   * Restores the per-message state: headers, recipient certificates, input and output bytes, file
   * paths, close flags and algorithm choices. The caller streams, signing and verification
   * certificates and signer list are left untouched. With no stream or path set afterwards, the
   * next run reads an empty byte array.
   */
  public void initDefaults() throws PgpException {
    operation = 0;

    // Initialize defaults for outgoing messages
    includeSigningTime = true;
    includeCerts = true;

    inputBytes = EMPTY_BYTES;
    outputBytes = EMPTY_BYTES;

    messageHeaders.clear();
    outerHeaders.clear();

    recipientCerts.clear();

    // Various defaults
    setForceAlgorithm(true);
    // Goes through setEncryptionAlgorithm so keySize and the OID are derived exactly as for a
    // caller's choice.
    setEncryptionAlgorithm("3DES");
    setDigestAlgorithm("SHA256");

    headers = "Content-Type: text/plain\r\n";

    inputFilePath = "";
    outputFilePath = "";
    closeInputAfterProcess = closeOutputAfterProcess = false;
    useRandomFilling = true;
  }

  /**
   * Performs the specified message operation on the input.
   */
  void performOperation(int operation) throws PgpException {
    resetDefaultBytes();

    this.operation = operation;
    // Opening happens before the try block, so a failure to open a file propagates without the
    // cleanup below.
    if (operation != 0 && operation != 1) {
      openStreams();
    }

    try {
      switch (this.operation) {

      case 0: // Reset
      case 1: // Reset
        initDefaults();
        return;

      case 2: // Encrypt
        encryptMessage();
        break;

      case 3: // Sign message
        signMessage();
        break;

      case 4: // Sign and encrypt message
        signClearMessage();
        break;

      case 5: // Decrypt message
        decryptMessage();
        break;

      case 6: // Verify signature
        verifyMessage();
        break;

      case 7: // Decrypt message and verify signature
        decryptVerifyMessage();
        break;

      case 8: // Headers only
        writeHeadersOnly();
        break;
      }
    } catch (PgpException ex) {
      if (usesStreaming()) {
        getStreamingProcessor().finish();
      } else {
        try {
          if (inputOwned) {
            activeInput.close();
            activeInput = null;
          }
          if (outputOwned) {
            activeOutput.close();
            activeOutput = null;
          }
        } catch (Exception e) {
          // Ignore any cleanup error
        }
      }
      throw ex;
    }

    // Runs only on success; it also copies an owned in-memory output into outputBytes before
    // closing it.
    closeStreams();

    this.operation = 0;
  }

  public void writeHeaders() {
    // Code 8 opens the streams without starting the streaming processor, and closeStreams neither
    // finishes it nor updates outputBytes.
    performOperation(8);
  }

  public void writeHeadersOnly() {
    // Hands the inner header block and the active input to an EnvelopeDecryptor; nothing is
    // written to activeOutput here.
    EnvelopeDecryptor decryptor = new EnvelopeDecryptor(listener);
    decryptor.decryptStream(formatHeaderBlock(messageHeaders), activeInput);
  }

  /**
   * implements the "Encrypt" command.
   */
  public void encryptMessage() throws PgpException {
    if (usesStreaming()) {
      getStreamingProcessor().encrypt(activeInput, activeOutput, messageHeaders, outerHeaders);
      return;
    }

    // Fails with code 199 before any output is written when no recipient has a non-empty encoding.
    checkEncryptionCert();

    // Works on a copy so the default headers added below never end up in messageHeaders.
    Vector internalHeaders = (Vector) messageHeaders.clone();
    if (internalHeaders.size() == 0) {
      internalHeaders.add(new QualifiedName2("Content-Type", "text/plain; charset=\"iso-8859-1\""));
      internalHeaders.add(new QualifiedName2("Content-Transfer-Encoding", "8bit"));
    }

    headers = formatHeaderBlock(internalHeaders);

    SmimeStreamBuilder streamBuilder = new SmimeStreamBuilder(syncObject);
    streamBuilder.setCipher(encryptionAlgorithmOid);
    streamBuilder.setRecipients(recipientCerts);
    streamBuilder.setOaep(useOaep);
    streamBuilder.setDigestAlgorithm(getOaepRsaHashAlgorithm());
    streamBuilder.setEncryptionParams(getOaepMgf1HashAlgorithm());
    streamBuilder.setExtraParams(getOaepParams());
    streamBuilder.setIncludeTime(useOldRsa);

    byte[] buffer;
    // The second argument is true here and for sign-and-encrypt; the fourth is true for both
    // signing commands. When includeInternalHeaders is false, an empty header string is passed.
    InputStream encryptedStream = streamBuilder.createOutputStream(activeInput, true, false, false, includeInternalHeaders ? headers : "", applyBase64Encoding, 0);
    try {
      // The MIME headers are fetched after createOutputStream and placed either Base64-encoded
      // ahead of the body or into outerHeaders for the caller.
      if (base64Output) {
        buffer = ByteUtils.encodeBase64(streamBuilder.getMimeHeaders());
        activeOutput.write(buffer);
      } else {
        addOuterHeader(streamBuilder.getMimeHeaders());
      }

      int totalLength = 0;
      // Copies in 64 KiB chunks until read returns 0 or -1.
      buffer = new byte[65536];
      int length;
      while ((length = encryptedStream.read(buffer)) > 0) {
        activeOutput.write(buffer, 0, length);
      }
    } catch (IOException e) {
      // Any I/O failure during the copy becomes code 220.
      throw new PgpException(220, "Unable to encrypt stream (" + PgpException.describe(e, true) + ").");
    }
  }

  /**
   * implements the "Sign" command.
   */
  public void signMessage() throws PgpException {
    if (usesStreaming()) {
      getStreamingProcessor().sign(activeInput, activeOutput, messageHeaders, outerHeaders);
      return;
    }

    // Fails with code 222 unless a signing certificate with a private key is set.
    checkSigningCert();

    // Resets the shared builder to two empty parts, one for the content and one for the signature,
    // with an empty boundary.
    mimeBuilder.executeAction(5);
    mimeBuilder.setBoundary("");
    mimeBuilder.getParts().add(new MimePart()); // Add the "To be signed" part
    mimeBuilder.getParts().add(new MimePart()); // Add the "Signature" part

    Vector internalHeaders = (Vector) messageHeaders.clone();
    // Without parsed headers, part 0 becomes a plain-text part; with them, it carries the
    // formatted header block unchanged.
    if (internalHeaders.size() == 0) {
      // Use default headers and textual encoding
      mimeBuilder.getPart(0).setPartType(0);
      mimeBuilder.getPart(0).setContentType("text/plain");
      mimeBuilder.getPart(0).setContentParams("charset=\"iso-8859-1\"");
    } else {
      // Use parsed headers from the message
      mimeBuilder.getPart(0).setPartType(3);
      mimeBuilder.getPart(0).setHeaderText(formatHeaderBlock(internalHeaders));
    }

    // The header text is read back from part 0, so the builder decides the exact layout passed to
    // createOutputStream.
    headers = mimeBuilder.getPart(0).getHeaderText();

    counter = 0;

    SmimeStreamBuilder streamBuilder = new SmimeStreamBuilder(syncObject);
    // The same flag-to-setter mapping is repeated in signClearMessage; changing one without the
    // other makes the two commands behave differently.
    streamBuilder.setIncludeContent(skipBase64Encoding);
    streamBuilder.setSignerCert(signingCert);
    streamBuilder.setSignerKey(encryptionCert);
    streamBuilder.setMultipart(includeCerts);
    streamBuilder.setIncludeSignerCerts(generateSignatureTimestamp);
    streamBuilder.setHashName(digestAlgorithmOid);
    streamBuilder.setIncludeCrls(includeSigningTime);
    streamBuilder.setIncludeChain(detachedSignature);
    streamBuilder.setSignedAttrs(wrapDigestInfo);
    streamBuilder.setIncludeTime(useOldRsa);
    streamBuilder.setIncludeSignerInfo(usePss);

    byte[] buffer;
    InputStream encryptedStream = streamBuilder.createOutputStream(activeInput, false, false, true, includeInternalHeaders ? headers : "", applyBase64Encoding, 0);
    try {
      if (base64Output) {
        buffer = ByteUtils.encodeBase64(streamBuilder.getMimeHeaders());
        activeOutput.write(buffer);
      } else {
        addOuterHeader(streamBuilder.getMimeHeaders());
      }

      int totalLength = 0;
      buffer = new byte[65536];
      int length;
      while ((length = encryptedStream.read(buffer)) > 0) {
        activeOutput.write(buffer, 0, length);
      }
    } catch (IOException e) {
      throw new PgpException(220, "Unable to encrypt stream (" + PgpException.describe(e, true) + ").");
    }
  }

  /**
   * implements the sign-and-encrypt command.
   */
  public void signClearMessage() throws PgpException {
    if (usesStreaming()) {
      getStreamingProcessor().signClear(activeInput, activeOutput, messageHeaders, outerHeaders);
      return;
    }

    Vector internalHeaders = (Vector) messageHeaders.clone();
    // Default headers get 7bit. Existing headers without the exact, case-sensitive text
    // Content-Transfer-Encoding gain an 8bit entry. Example: only "Content-Type: text/html"
    // becomes that plus "Content-Transfer-Encoding: 8bit".
    if (internalHeaders.size() == 0) {
      internalHeaders.add(new QualifiedName2("Content-Type", "text/plain; charset=\"iso-8859-1\""));
      internalHeaders.add(new QualifiedName2("Content-Transfer-Encoding", "7bit"));
    } else if (formatHeaderLines(internalHeaders).indexOf("Content-Transfer-Encoding") < 0) {
      internalHeaders.add(new QualifiedName2("Content-Transfer-Encoding", "8bit"));
    }

    headers = formatHeaderBlock(internalHeaders);

    checkEncryptionCert();

    counter = 0;

    SmimeStreamBuilder streamBuilder = new SmimeStreamBuilder(syncObject);
    streamBuilder.setIncludeContent(skipBase64Encoding);
    streamBuilder.setSignerCert(signingCert);
    streamBuilder.setSignerKey(encryptionCert);
    streamBuilder.setMultipart(includeCerts);
    streamBuilder.setCipher(encryptionAlgorithmOid);
    streamBuilder.setIncludeSignerCerts(generateSignatureTimestamp);
    streamBuilder.setHashName(digestAlgorithmOid);
    streamBuilder.setIncludeCrls(includeSigningTime);
    streamBuilder.setIncludeChain(detachedSignature);
    streamBuilder.setRecipients(recipientCerts);
    streamBuilder.setOaep(useOaep);
    streamBuilder.setDigestAlgorithm(getOaepRsaHashAlgorithm());
    streamBuilder.setEncryptionParams(getOaepMgf1HashAlgorithm());
    streamBuilder.setExtraParams(getOaepParams());
    streamBuilder.setSignedAttrs(wrapDigestInfo);
    streamBuilder.setIncludeTime(useOldRsa);
    streamBuilder.setIncludeSignerInfo(usePss);

    byte[] buffer;
    // Here the inner headers are always passed, whatever includeInternalHeaders says.
    InputStream encryptedStream = streamBuilder.createOutputStream(activeInput, true, false, true, headers, applyBase64Encoding, 0);
    try {
      if (base64Output) {
        buffer = ByteUtils.encodeBase64(streamBuilder.getMimeHeaders());
        activeOutput.write(buffer);
      } else {
        addOuterHeader(streamBuilder.getMimeHeaders());
      }

      int totalLength = 0;
      buffer = new byte[65536];
      int length;
      while ((length = encryptedStream.read(buffer)) > 0) {
        activeOutput.write(buffer, 0, length);
      }
    } catch (IOException e) {
      throw new PgpException(220, "Unable to encrypt stream (" + PgpException.describe(e, true) + ").");
    }
  }

  /**
   * implements the "Decrypt message" command.
   */
  public void decryptMessage() {
    if (usesStreaming()) {
      getStreamingProcessor().decrypt(activeInput, activeOutput, messageHeaders, outerHeaders);
      return;
    }

    // base64Output short-circuits the peek. Otherwise isBase64Data wraps activeInput in a pushback
    // stream. Either way readHeaderBlock then moves the leading header block into messageHeaders
    // before the detector sees the input.
    if (base64Output || isBase64Data()) {
      readHeaderBlock();
    }

    Detector messageProcessor = new Detector(listener, syncObject, activeOutput);
    // The detector's checks take the configured flags under different setter names, and
    // useRandomFilling decides setRequireMatch.
    messageProcessor.setRequireMatch(useRandomFilling);
    messageProcessor.setDecrypting(true);

    messageProcessor.setStrictChecks(useOldRsa);
    messageProcessor.setIgnoreExpiry(requireOaep);
    messageProcessor.setIgnoreCrl(requirePss);
    messageProcessor.setValidateChain(checkRsaDigestInfo);

    // signingCert is offered as the decryption certificate and decryptionCert as a second,
    // rollover choice.
    messageProcessor.setDecryptCert(signingCert);
    messageProcessor.setRolloverCert(decryptionCert);

    messageProcessor.setRecipientCert(recipientCert);
    messageProcessor.setRecipientCertFile(recipientCertFile);

    messageProcessor.setVerifyIntegrity(parseInternalHeaders);

    // Receives the header text gathered so far, including any block just read from the input.
    messageProcessor.processMessage(getMessageHeadersText(), activeInput);

    addOuterHeader(messageProcessor.getMimeHeaders());

    // Save the algorithm that was used to encrypt the message
    setEncryptionAlgorithm(messageProcessor.getDecryptorName());
    encryptionPaddingScheme = messageProcessor.getDecryptorCert();

    if (messageProcessor.getSignatureValid())
      throw new PgpException(192, "Unable to decrypt message.");
  }

  /**
   * implements the "Verify" command.
   */
  public void verifyMessage() {
    if (usesStreaming()) {
      getStreamingProcessor().verify(activeInput, activeOutput, messageHeaders, outerHeaders);
      return;
    }

    if (base64Output || isBase64Data()) {
      readHeaderBlock();
    }

    try {
      Detector messageProcessor = new Detector(listener, syncObject, activeOutput);
      messageProcessor.setSignatureSeen(true);
      messageProcessor.setStrictChecks(useOldRsa);
      messageProcessor.setIgnoreExpiry(requireOaep);
      messageProcessor.setIgnoreCrl(requirePss);
      messageProcessor.setValidateChain(checkRsaDigestInfo);

      // Built fresh each run from additionalCerts and the current verificationCert.
      messageProcessor.setCertificates(collectVerificationCerts());

      messageProcessor.setVerifyIntegrity(parseInternalHeaders);

      messageProcessor.processMessage(getMessageHeadersText(), activeInput);

      // Save the output headers
      addOuterHeader(messageProcessor.getMimeHeaders());

      // Store the signer's certificate for future use
      verificationCert = messageProcessor.getSignerCert();
      signerCerts = messageProcessor.getSigners();
      smimeCapabilities = messageProcessor.getInnerContentType();

    } catch (Exception ex) {
      if (ex instanceof PgpException) {
        int errorCode = ((PgpException) ex).getCode();
        if (errorCode != 201)
          errorCode = 196;
        throw new ErrorCodeException(ex, errorCode, "Unable to verify signature: " + PgpException.describe(ex));
      } else {
        throw new ErrorCodeException(ex, 196, "Unable to verify signature: " + PgpException.describe(ex));
      }
    }
  }

  /**
   * Returns a new vector with additionalCerts first and verificationCert last; it is empty when
   * neither is set.
   */
  private Vector collectVerificationCerts() {
    Vector certificates = new Vector();
    if (additionalCerts != null && additionalCerts.size() > 0) {
      certificates.addAll(additionalCerts);
    }

    if (verificationCert != null) {
      certificates.add(verificationCert);
    }

    return certificates;
  }

  /**
   * implements the "Decrypt and Verify" command.
   */
  public void decryptVerifyMessage() {
    if (usesStreaming()) {
      getStreamingProcessor().decryptAndVerify(activeInput, activeOutput, messageHeaders, outerHeaders);
      return;
    }

    // Checked before any input is read, so a missing signing certificate fails with code 222 and
    // leaves the input unconsumed.
    checkSigningCert();

    if (base64Output || isBase64Data()) {
      readHeaderBlock();
    }

    Detector messageProcessor = new Detector(listener, syncObject, activeOutput);
    messageProcessor.setRequireMatch(useRandomFilling);
    messageProcessor.setDecrypting(true);
    messageProcessor.setSignatureSeen(true);
    messageProcessor.setStrictChecks(useOldRsa);
    messageProcessor.setIgnoreExpiry(requireOaep);
    messageProcessor.setIgnoreCrl(requirePss);
    messageProcessor.setValidateChain(checkRsaDigestInfo);
    messageProcessor.setDecryptCert(signingCert);
    messageProcessor.setRecipientCert(recipientCert);
    messageProcessor.setRecipientCertFile(recipientCertFile);
    messageProcessor.setCertificates(collectVerificationCerts());

    messageProcessor.processMessage(getMessageHeadersText(), activeInput);
    addOuterHeader(messageProcessor.getMimeHeaders());

    // Save the certificate for future verifications
    verificationCert = messageProcessor.getSignerCert();
    signerCerts = messageProcessor.getSigners();

    if (messageProcessor.getSignatureValid()) {
      throw new PgpException(192, "Unable to decrypt message.");
    }
  }

  /**
   * Peeks at the input and checks whether it starts with a header block
   * followed by an empty line.
   */
  public boolean isBase64Data() {
    try {
      boolean encodedBase64 = false;
      PushbackInputStream2 pbis = new PushbackInputStream2(activeInput);
      byte[] buffer = new byte[4096];
      int length = pbis.read(buffer);
      if (length > 0) {
        ByteArrayBuffer2 sink = new ByteArrayBuffer2(buffer, 0, length);
        int headerLength = sink.indexOf(DOUBLE_CRLF_BYTES);
        if (headerLength >= 0 && Detector.isTextHeader(sink.getRange(0, headerLength), true)) {
          encodedBase64 = true;
        }

        pbis.unread(sink.toByteArray());
      }

      activeInput = pbis;
      return encodedBase64;
    } catch (IOException e) {
      throw new PgpException(0, "Error reading data:" + PgpException.describe(e));
    }
  }

  /**
   * Reads the input up to the first empty line and adds it to the message
   * headers.
   */
  public void readHeaderBlock() {
    try {
      int b;
      ByteArrayBuffer2 sink = new ByteArrayBuffer2();
      while ((b = activeInput.read()) > -1) {
        sink.append((byte) b);
        if (b == 0x0A) {
          b = activeInput.read();
          sink.append((byte) b);
          if (b == 0x0D) {
            b = activeInput.read();
            sink.append((byte) b);
            if (b == 0x0A)
              break;
          } else {
            if (b == 0x0A)
              break;
          }
        }
      }

      addMessageHeader(sink.toText());
    } catch (IOException e) {
      throw new PgpException(0, "Error reading data:" + PgpException.describe(e));
    }
  }

  // --------------------------------------------------------------------------
  // Internal Routines

  private boolean usesStreaming() {
    // Streaming is used exactly when the superclass says the platform API should not be used.
    if (!shouldUsePlatformApi()) {
      return true;
    }

    return false;
  }

  /**
   * The streams for the run in progress; isBase64Data may swap activeInput for a pushback wrapper
   * mid-run.
   */
  private InputStream activeInput;
  private OutputStream activeOutput;

  /**
   * Open the input and output streams.
   */
  protected void openStreams() {
    // The streaming processor is started for every code except 8, matching the finish call in
    // closeStreams.
    if (usesStreaming() && operation != 8) {
      getStreamingProcessor().begin();
    }

    // Always open input before output
    outputOwned = inputOwned = false;
    // Input precedence: caller stream, then input file path, then inputBytes. Anything opened here
    // is owned and closed afterwards.
    activeInput = inputStream;

    if (activeInput == null) {
      if (! ByteUtils.isEmpty(inputFilePath)) {
        try {
          activeInput = new BufferedInputStream(new FileInputStream(inputFilePath));
        } catch (FileNotFoundException e) {
          throw new PgpException(e);
        }
      } else {
        activeInput = new ByteArrayInputStream(inputBytes);
      }

      inputOwned = true;
    }

    // Output uses the same precedence, ending with an in-memory buffer whose bytes closeStreams
    // copies into outputBytes.
    activeOutput = outputStream;
    if (activeOutput == null) {
      if (! ByteUtils.isEmpty(outputFilePath)) {
        try {
          activeOutput = new BufferedOutputStream(new FileOutputStream(outputFilePath));
        } catch (FileNotFoundException e) {
          throw new PgpException(e);
        }
      } else {
        activeOutput = new ByteArrayOutputStream();
      }

      outputOwned = true;
    }
  }

  protected void closeStreams() throws PgpException {
    if (usesStreaming() && operation != 8) {
      getStreamingProcessor().finish();
    }

    // Close input stream
    try {
      // A caller's input stream is closed only when CloseInputStreamAfterProcess is set.
      if (inputOwned || closeInputAfterProcess) {
        activeInput.close();
        activeInput = null;
      }

      if (outputOwned) {
        // outputBytes is replaced only for an owned in-memory output and never for code 8, so
        // after writeHeaders it keeps its earlier value.
        if (operation != 8 && activeOutput instanceof ByteArrayOutputStream) {
          outputBytes = ((ByteArrayOutputStream) activeOutput).toByteArray();
        }
      }

      // Close output stream
      if (outputOwned || closeOutputAfterProcess) {
        activeOutput.close();
        activeOutput = null;
      }
    } catch (IOException e) {
      throw new PgpException(0, "Error writing data (" + PgpException.describe(e, true) + ").");
    }
  }

  /**
   * Many commands use a client certificate so the code for checking one or
   * more matching certs is in a separate subroutine.
   */
  protected void checkSigningCert() throws PgpException {
    // Requires both a certificate and its private key; used before signing and before
    // decrypt-and-verify.
    if (signingCert == null || !signingCert.hasPrivateKey()) {
      throw new PgpException(222, "No digital id was specified.");
    }
  }

  /**
   * This code is used to determine if an encryption certificate is specified.
   */
  protected void checkEncryptionCert() throws PgpException {
    // Counts recipients with a non-empty encoding; an empty list, or only empty certificates,
    // fails with code 199.
    int validCerts = 0;
    for (int i = 0; i < recipientCerts.size(); i++) {
      CertificateRecord certificateRecord = (CertificateRecord) recipientCerts.elementAt(i);
      byte[] encodedCert = certificateRecord.getEncoded();
      if (encodedCert.length > 0)
        ++validCerts;
    }

    if (validCerts == 0)
      throw new PgpException(199, "An encryption certificate was not specified.");
  }

  /**
   * Forwards log events to the listener.
   */
  @Override
  public void logEvent(int level, String text) {
    if (listener != null) {
      listener.logEvent(level, text);
    }
  }

  public void logMessage(String averageLevel, String errorMessage, String dataToText) {
    if (listener != null) {
      listener.logMessage(averageLevel, errorMessage, dataToText);
    }
  }

  /**
   * Logs the specified message.
   */
  public void logMessage(String message, String line) {
    if (listener != null) {
      listener.logMessage(message, line);
    }
  }

  /**
   * Forwards a recipient found in an encrypted message to the listener.
   */
  public void onRecipient(String issuer, String serialNumber, String algorithmOid) {
    if (listener != null) {
      listener.onRecipient(issuer, serialNumber, algorithmOid);
    }
  }

  /**
   * Forwards an error to the listener.
   */
  public void onError(int code, String description) {
    if (listener != null) {
      listener.onError(code, description);
    }
  }

  /**
   * Forwards a signer found in a signed message to the listener.
   */
  public void signerFound(String issuer, String serialNumber) {
    if (listener != null) {
      listener.signerFound(issuer, serialNumber);
    }
  }

  public static String getHeaderValue(Vector headers, String name) {
    // Looks up the named header, unfolds continuation lines, then decodes MIME encoded words.
    return MimeHeaderCodec.decodeWords(HeaderUtil.unfold(HeaderUtil.getHeaderValue(headers, name)));
  }

  /**
   * Set by initDefaults: the paths to empty strings, the byte arrays to EMPTY_BYTES and both close
   * flags to false.
   */
  private String inputFilePath;
  private byte[] inputBytes;
  private String outputFilePath;
  private byte[] outputBytes;
  private boolean closeInputAfterProcess;
  private boolean closeOutputAfterProcess;

  public void setInputFilePath(String value) {
    inputFilePath = value;
  }

  public String getInputFilePath() {
    return inputFilePath;
  }

  public void setInputBytes(byte[] value) {
    inputBytes = value;
  }

  public byte[] getInputBytes() {
    return inputBytes;
  }

  public void setOutputFilePath(String value) {
    outputFilePath = value;
  }

  public String getOutputFilePath() {
    return outputFilePath;
  }

  /**
   * Filled only by a run whose output this object owned in memory; initDefaults resets it to
   * empty.
   */
  public byte[] getOutputBytes() {
    return outputBytes;
  }
}
