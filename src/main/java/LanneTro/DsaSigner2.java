/*
 * Signs and verifies DSA signatures over a digest, which comes either straight from setHashValue
 * or from hashing a file, a byte array or a caller's stream. sign and verifySignature both run
 * prepareHash first, which fills hashValue from the chosen input. They then load the signing key
 * (key or certificate) or the verifying key (signerKey or signerCertificate) into the single
 * shared dsa engine, check the digest length against the key's q, and call the engine. Progress
 * and log events go to the constructor's listener only when it is an EventListener.
 */
package LanneTro;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Configuration entries not handled in getConfigProperty fall through to the MimeConstants
 * superclass.
 */
public class DsaSigner2
  extends MimeConstants
{

//-------------------------- INTERNAL VARIABLES --------------------------

  private ResultSetHandle                                     dsa;
  /**
   * Signing key; when it is empty, loadKey falls back to certificate.
   */
  private DsaKey2    key = new DsaKey2();
  private DsaKey2    signerKey = new DsaKey2();
  /**
   * Holds raw signature bytes, or the text built from them when encoded is true.
   */
  private TextBuffer3                                    hashSignature = new TextBuffer3();
  /**
   * Written in place by hashInput when an input source is set; otherwise it must already hold the
   * digest.
   */
  private TextBuffer3                                    hashValue = new TextBuffer3();
  /**
   * Code passed to CodecUtil.hashAlgorithmName; initialize resets it to 2.
   */
  private int                                                 hashAlgorithm;
  /**
   * Decides whether computeSignature and checkSignature hex-decode hashValue, and whether results
   * pass through CodecUtil.computeHash.
   */
  private boolean                                             encoded;
  private CertificateRecord                                     certificate = null;
  private CertificateRecord                                     signerCertificate = null;
  private EventListener                                     eventListener = null;

  /**
   * A stream set by the caller takes precedence over inputFile and inputData in openInputStream.
   */
  protected InputStream                                 inputStream = null;
  protected TextBuffer3                                inputFile = new TextBuffer3();
  protected StringUtil2                               inputData = new StringUtil2();

  /**
   * Byte count from available() when the input is opened, or -1 if that fails; progress
   * percentages need it above zero.
   */
  private long inputSize;
  private long bytesProcessed;
  /**
   * Requested size for generateKey; loadKey and loadSignerKey overwrite it with the engine's size.
   */
  private int                                                 keySize;
  private int                                                 hashSignatureFormat;
  /**
   * Set per operation by openInputStream and read by closeInputStream; it starts false, so the
   * constructor's initialize closes nothing.
   */
  private boolean closeInput = false;
  /**
   * Applies only to a stream the caller supplied; streams this class opens are always closed.
   */
  private boolean closeInputStreamAfterProcessing = true;

//-------------------------- CONSTRUCTOR --------------------------

  public DsaSigner2(Object getEventHandler, Object getUserLicenseFunc)
  {
    super(getUserLicenseFunc);

    if (getEventHandler instanceof EventListener) {
      eventListener = (EventListener) getEventHandler;
    }

    // dsa must be created before initialize runs, because initialize calls dsa.close().
    keySize                = 1024;  // the default
    hashSignatureFormat                = 0;
    dsa     = new ResultSetHandle(CoreUtil.newInstance("dsa"), keySize);

    initialize();
  }

//-------------------------- GETTERS/SETTERS --------------------------

  /**
   * The hash value to be signed or verified.
   */
  public byte[] getHashValue()
  {
    return hashValue.getBytes();
  }
  /**
   * Clearing the other inputs sends prepareHash down the branch that uses this value as is.
   */
  public void setHashValue(byte[] newvalue)
  {
    inputStream = null;
    inputData.clear();
    inputFile.clear();
    hashValue.setBytes(newvalue);
  }


  /**
   * The hash signature.
   */
  public byte[] getHashSignature()
  {
    return hashSignature.getBytes();
  }
  public void setHashSignature(byte[] newvalue)
  {
    hashSignature.setBytes(newvalue);
  }

  public int getHashAlgorithm()
  {
    return hashAlgorithm;
  }
  public void setHashAlgorithm(int newvalue)
  {
    hashAlgorithm = newvalue;
  }

  /**
   * The input data to be hashed.
   */
  public byte[] getInputData()
  {
    return inputData.getBytes();
  }
  /**
   * Clears only hashValue; if a file name is also set, openInputStream prefers the file over these
   * bytes.
   */
  public void setInputData(byte[] newvalue)
  {
    hashValue.clear();
    inputData.setBytes(newvalue);
  }

  /**
   * The input file to be hashed.
   */
  public String getInputFile()
  {
    return inputFile.getText();
  }
  public void setInputFile(String newvalue)
  {
    hashValue.clear();
    inputFile.setText(newvalue);
  }

  /**
   * Whether the hash value and the hash signature are kept in encoded form.
   */
  public boolean isEncoded()
  {
    return encoded;
  }
  public void setEncoded(boolean newvalue)
  {
    encoded = newvalue;
  }

  /**
   * The key used for signing.
   */
  public DsaKey2 getKey()
  {
    return key;
  }
  public void setKey(DsaKey2 newvalue)
  {
    key = newvalue;
  }

  /**
   * The key used for verifying signatures.
   */
  public DsaKey2 getSignerKey()
  {
    return signerKey;
  }
  public void setSignerKey(DsaKey2 newvalue)
  {
    signerKey = newvalue;
  }

  /**
   * The certificate whose key is used for signing.
   */
  public void setCertificate(CertificateRecord newvalue)
  {
    certificate = newvalue;
  }
  public CertificateRecord getCertificate()
  {
    return certificate;
  }

  /**
   * The certificate whose key is used for signature verification.
   */
  public void setSignerCertificate(CertificateRecord newvalue)
  {
    signerCertificate = newvalue;
  }
  public CertificateRecord getSignerCertificate()
  {
    return signerCertificate;
  }

  /**
   * Handles each recognised name as a query, which returns the current value, or as an assignment,
   * which returns an empty string. Unrecognised names go to the superclass.
   */
  @Override
  protected String getConfigProperty(ConfigEntry4 entry) throws PgpException
  {
    if (entry.matches("ExchangeAlgorithm")) {
      if (entry.isQuery()) {
        return "";
      }
    }
    else if (entry.matches("KeySize")) {
      if (entry.isQuery()) {
        return "" + keySize;
      }
      keySize = entry.intValue();
    }
    else if (entry.matches("SignatureAlgorithm")) {
      if (entry.isQuery()) {
        return "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
      }
    }
    else if (entry.matches("CloseInputStreamAfterProcessing")) {
      if (entry.isQuery()) {
        return "" + closeInputStreamAfterProcessing;
      }
      closeInputStreamAfterProcessing = entry.boolValue();
    }
    else if (entry.matches("KeyFormat")) {
      if (entry.isQuery()) {
        return "" + key.getFormat();
      }
      // Sets the format on both keys, so signing and verifying read key material the same way.
      key.setFormat(entry.intValue());
      signerKey.setFormat(entry.intValue());
    }
    else if (entry.matches("UseFIPSCompliantAPI")) {
      if (entry.isQuery()) {
        return super.getConfigProperty(entry);
      }
      // The engine is rebuilt only when the flag actually changes, and it uses the current
      // keySize.
      if (useFipsCompliantApi != entry.boolValue()) {
        super.getConfigProperty(entry);
        dsa = new ResultSetHandle(CoreUtil.newInstance("dsa"), keySize);
      }
    }
    else if (entry.matches("HashSignatureFormat")) {
      if (entry.isQuery()) {
        return "" + hashSignatureFormat;
      }
      hashSignatureFormat = entry.intValue();
    }
    else {
      return super.getConfigProperty(entry);
    }
    return "";
  }

//-------------------------- METHODS --------------------------

  public void generateKey()
  {
    // Applies keySize to the engine and closes it before asking for credentials, then copies the
    // generated parameters into key. Engine failures are rethrown as PgpException.
    try {
      setEngineKeySize(keySize);
      dsa.close();
      DsaKey3 generated = dsa.getCredentials(true, false);
      key.importParameters(generated);
    } catch (CryptoException2 e) {
      throw new PgpException(e);
    }
  }

  /**
   * Leaves configuration fields such as keySize, hashSignatureFormat and
   * closeInputStreamAfterProcessing unchanged.
   */
  public void reset()
  {
    initialize();
  }

  public void sign()
  {
    prepareHash();
    computeSignature();
  }

  /**
   * Loads signerKey, not key, into the shared engine, replacing whatever sign loaded before.
   */
  public boolean verifySignature()
  {
    prepareHash();
    return checkSignature();
  }

  /**
   * Clearing hashValue makes prepareHash hash this stream instead of using a preset digest.
   */
  public void setInputStream(InputStream value)
  {
    hashValue.clear();
    inputStream = value;
  }

//-------------------------- HELPER FUNCTIONS --------------------------

  protected void initialize()
    throws PgpException
  {
    // Closes the input stream only if the last openInputStream marked it for closing, then drops
    // the reference either way.
    dsa.close();
    key.clear();
    signerKey.clear();

    hashValue.clear();
    hashSignature.clear();

    inputData.clear();
    inputFile.clear();

    closeInputStream();
    inputStream = null;

    hashAlgorithm = 2;
    inputSize     = 0;
    bytesProcessed = 0;
    encoded    = false;
  }

  /**
   * An explicitly set key wins over certificate; the certificate is read only when key is empty.
   */
  private void loadKey()
  {
    boolean havecert = certificate != null;
    if (key.isEmpty() && havecert == false) {
      throw new PgpException(102, "No Key specified.");
    }

    DsaKey3 dsaKey = new DsaKey3();

    if (havecert && key.isEmpty()) {
      dsaKey = keyFromCertificate(certificate);
    }
    else {
      key.exportParameters(dsaKey);
    }

    try {
      dsa.importParameters(dsaKey);
    }
    catch (CryptoException2 ex) {
      throw new PgpException(ex);
    }
    // Records the size reported by the engine after the import, so later generateKey calls use the
    // loaded key's size.
    keySize = dsa.getPosition();
  }

  private void loadSignerKey()
  {
    boolean havecert = signerCertificate != null;

    if (signerKey.isEmpty() && havecert == false) {
      throw new PgpException(102, "No SignerKey specified.");
    }

    DsaKey3 dsaKey = new DsaKey3();

    if (havecert && signerKey.isEmpty()) {
      dsaKey = keyFromCertificate(signerCertificate);
    }
    else {
      signerKey.exportParameters(dsaKey);
    }

    try {
      dsa.importParameters(dsaKey);
    }
    catch (CryptoException2 ex) {
      throw new PgpException(ex);
    }
    keySize = dsa.getPosition();
  }

  /**
   * With no file, data or stream, a preset hashValue is required. Otherwise the input is hashed
   * into hashValue and, when encoded, replaced by CodecUtil.computeHash of that digest, so
   * computeSignature's hex decode reads text.
   */
  private void prepareHash()
  {
    // we have a constraint here that we can sign/verify the
    // hashvalue OR filename OR preloaded data.

    if (inputFile.length() <= 0 &&
        inputData.length() <= 0 &&
        inputStream == null) {
      if (hashValue.length() <= 0) {
        throw new PgpException(113,
                               "Input data or HashValue must be specified.");
      }
    }
    else {
      hashInput(hashValue);

      if (encoded) {
        TextBuffer3 target = new TextBuffer3();
        CodecUtil.computeHash(hashValue.getBytes(), hashValue.length(), target);
        hashValue.copyFrom(target.getBytes(), target.length());
      }
    }
  }

  /**
   * Compares the digest length with the significant length of q from the loaded key. For a q of 21
   * bytes with one leading zero, 20 bytes count: a 16-byte digest fails with "Requires a 160 bit",
   * and a 32-byte digest is cut to 20 bytes.
   */
  private void checkHashSize(TextBuffer3 target, int size)
  {
    DsaKey2 ekey = new DsaKey2();

    try {
      ekey.importParameters(dsa.getCredentials(false));
    }
    catch (CryptoException2 ex) {
      throw new PgpException(ex);
    }

    int keysize = 0;
    byte[] keyy = ekey.getQ();

    int offset = 0;
    keysize = keyy.length;
    // skip leading zero bytes
    while(keysize > 0 && keyy[offset] == 0)
    {
      keysize--;
      offset++;
    }

    if (keysize > size) {
      TextBuffer3 msg = new TextBuffer3();
      msg.setText("Incorrect hash size for DSA.  Requires a ");
      msg.appendInt(keysize * 8);
      msg.appendText(" bit or larger hash.");
      throw new PgpException(106, msg.getText());
    }

    if (keysize < size)
    {
      // Only target is shortened; hashValue keeps the full digest.
      target.truncate(0, keysize);
    }
  }

  private void setEngineKeySize(int keysize) {
    dsa.setPosition(keysize);
  }

  /**
   * Reads the DSA key of the given certificate.
   */
  private DsaKey3 keyFromCertificate(CertificateRecord cert)
  {
    try {
      DsaKey3 dsaKey = (DsaKey3)CertUtil.toDsaKeyHolder(cert);
      CertUtil.normalizeDsaKey(dsaKey);
      return dsaKey;
    }
    catch (Exception ex) {
      throw new PgpException(121,
                             "The specified certificate is not suitable for this operation.");
    }
  }

  /**
   * Resets the counters, then uses the caller's stream if there is one; otherwise it opens
   * inputFile when non-empty, or else wraps inputData. Streams opened here are always marked for
   * closing.
   */
  private void openInputStream() {
    bytesProcessed = 0;
    inputSize = 0;
    closeInput = false;

    if(inputStream == null) {
        closeInput = true;
      if(inputFile.length() > 0) {
        try {
        inputStream = new FileInputStream(inputFile.getText());
        }
        catch(FileNotFoundException ex) {
          throw new PgpException(305,
                  "An I/O exception has occurred: " + PgpException.describe(ex));
        }
      }
      else {
        inputStream = new ByteArrayInputStream(inputData.getBytes());
      }
    }
    else {
        closeInput = closeInputStreamAfterProcessing;
    }

    try {
      // available() counts only bytes readable without blocking, so for some streams the
      // percentages in updateProgress can be off.
      inputSize = inputStream.available();
    }
    catch(IOException ex) {
      inputSize = -1;
    }
  }

  private void closeInputStream() {
    try {
      if (closeInput) {
        if (inputStream != null) {
          inputStream.close();
          inputStream = null;
        }
      }
    }
    catch (IOException ex) {
      throw new PgpException(304, "Error writing data.");
    }
  }

  /**
   * Streams the input through the digest in 256 KiB chunks until read returns 0 or -1. The final
   * call with the true flag and an empty buffer writes the finished digest into output. The
   * finally block closes the stream even when hashing fails.
   */
  private void hashInput(TextBuffer3 output)
  {
    String hashAlg =
    CodecUtil.hashAlgorithmName(hashAlgorithm);

    byte[] buffer = new byte[262144];
    int numread = 0;
    openInputStream();
    try {
      Digest digest = CryptoUtils3.createDigest(hashAlg);
      do {
        numread = inputStream.read(buffer);
        if(numread > 0) {
          CoreUtil.updateDigest(digest, buffer, numread, false, output);
        }
        // Called on every read; updateProgress ignores the final -1.
        updateProgress((long) numread);
      } while(numread > 0);

      CoreUtil.updateDigest(digest, EMPTY_BYTES, 0, true, output);
    }
    catch(IOException ex) {
      throw new PgpException(104, "An I/O exception has occurred: " + PgpException.describe(ex));
    }
    catch (CryptoException2 ex) {
      throw new PgpException(106, PgpException.describe(ex));
    }
    finally {
      closeInputStream();
    }
  }

  /**
   * Signs with key or certificate. hashSignature is cleared before the size check, so a failed
   * check leaves no signature from an earlier call.
   */
  private void computeSignature()
  {
    String hashAlg = CodecUtil.hashAlgorithmName(hashAlgorithm);
    TextBuffer3 temp = new TextBuffer3();

    loadKey();

    if(encoded) {
      CodecUtil.hexDecodeTo(hashValue.getText(), temp);
    }
    else {
      temp.copyFrom(hashValue.getBytes(), hashValue.length());
    }

    hashSignature.clear();

    checkHashSize(temp, temp.length());

    try {
      if (encoded) {
        TextBuffer3 output = new TextBuffer3();
        // hashSignatureFormat is passed straight to the engine, which decides the byte layout of
        // the signature.
        output.setBytes(dsa.sign(temp.getBytes(), hashAlg, hashSignatureFormat));
        CodecUtil.computeHash(output.getBytes(), output.length(), hashSignature);
      }
      else {
        hashSignature.setBytes(dsa.sign(temp.getBytes(), hashAlg, hashSignatureFormat));
      }
      return;
    }
    catch (CryptoException2 ex) {
      throw new PgpException(ex);
    }
  }

  /**
   * The signer key is loaded before checking that a signature is present, so a missing key is
   * reported ahead of a missing signature.
   */
  private boolean checkSignature()
  {
    String hashAlg = CodecUtil.hashAlgorithmName(hashAlgorithm);
    TextBuffer3 hashdata = new TextBuffer3();
    TextBuffer3 hashsig = new TextBuffer3();

    loadSignerKey();

    if (hashSignature.length() <= 0) {
      throw new PgpException(124,
                             "HashSignature must be specified.");
    }
    if(encoded) {
      CodecUtil.hexDecodeTo(hashValue.getText(), hashdata);
      CodecUtil.hexDecodeTo(hashSignature.getText(), hashsig);
    }
    else {
      hashdata.copyFrom(hashValue.getBytes(), hashValue.length());
      hashsig.copyFrom(hashSignature.getBytes(), hashSignature.length());
    }

    // The same truncation as in signing is applied, so a longer digest is compared against the
    // signature on its first q-length bytes.
    checkHashSize(hashdata, hashdata.length());

    try {
      return dsa.verify(hashdata.getBytes(), hashAlg, hashsig.getBytes());
    }
    catch (CryptoException2 ex) {
      throw new PgpException(ex);
    }
  }

  /**
   * Non-positive counts are skipped. With inputSize 1000 and 250 bytes read, complete is 25; it is
   * capped at 100 and stays -1 when the size is unknown.
   */
  public void updateProgress(long numread) {
    if(numread <= 0) {
      return;
    }
    bytesProcessed += numread;

    int complete = -1;
    if(inputSize > 0) {
      complete = (int)((bytesProcessed * 100) / inputSize);
      if(complete > 100) {
        complete = 100;
      }
    }

    fireProgress(bytesProcessed, complete);
  }

  /**
   * Verbosity and message go unchanged to onLog; without a listener they are dropped.
   */
  @Override
  public void logEvent(int verbosity, String message) {
    if (eventListener != null) {
      eventListener.onLog(verbosity, message);
    }
  }

  public void fireProgress(long bytesprocessed, int complete) {
    if (eventListener != null) {
      eventListener.onProgress(bytesprocessed, complete);
    }
  }

  /**
   * Short aliases that forward to setHashSignature, setInputData and verifySignature.
   */
  public void setSignature(byte[] newvalue) { setHashSignature(newvalue); }

  public void setData(byte[] newvalue) { setInputData(newvalue); }

  public boolean verify() { return verifySignature(); }
}
