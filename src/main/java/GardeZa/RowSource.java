/*
 * Signs and verifies data with DSA. The input is a byte array, a file path or a caller stream to
 * be hashed, or a precomputed value from setData. sign and verify both run validateInput first: it
 * hashes any byte, file or stream source into inputData, and encodes the hash when hashData is
 * set. They then load a key into the shared DsaEngine and check the hash length against that key's
 * subprime. A key comes from privateKey or publicKey, or from a certificate when that key is
 * empty. Hashing progress goes to the parent when it is a LogSink4.
 */
package GardeZa;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class RowSource extends SecurityConfig 
{
  //----------------------------------------------------------------------------
  private                              DsaEngine  dsaEngine;
  private                                DsaKey  privateKey                  = new DsaKey();
  private                                DsaKey  publicKey                   = new DsaKey();
  private                            ByteBuffer2  signatureData              = new ByteBuffer2();
  private                            ByteBuffer2  inputData                  = new ByteBuffer2();
  /**
   * Turned into an algorithm name by CodecUtil2.hashAlgorithmName for hashing, signing and
   * verifying; resetState sets it to 2.
   */
  private                                    int  hashMode; 
  /**
   * When true, hashes and signatures travel in encoded text form. validateInput encodes a computed
   * hash, computeSignature encodes the signature, and sign and verify decode inputData from hex. A
   * value given through setData must therefore already be in that form.
   */
  private                                boolean  hashData;
  private                     CertificateWrapper  signerCertificate          = null;
  private                     CertificateWrapper  verifierCertificate        = null;
  private                               LogSink4  progressListener            = null;
  //----------------------------------------------------------------------------
  protected                         InputStream  inputStream                 = null;
  protected                         ByteBuffer2  inputFilePath               = new ByteBuffer2();
  protected                          ByteBuffer2  inputBytes                 = new ByteBuffer2();
  //----------------------------------------------------------------------------
  private                                 long  totalBytes;                      // total size of the input, -1 if unknown
  private                                 long  bytesProcessed;                  // the total bytes that have been processed.
  //----------------------------------------------------------------------------
  private                                  int  keySize;
  private                                  int  signatureFormat;
  //----------------------------------------------------------------------------
  private                              boolean  ownsInputStream               = false;
  private                              boolean  closeInputStreamAfterProcessing = true;
  //----------------------------------------------------------------------------

  //----------------------------------------------------------------------------
  public RowSource(Object parent, Object config)
  {
    super(config); 

    // Codes and progress are forwarded only when the parent implements LogSink4; otherwise they
    // are dropped.
    if (parent instanceof LogSink4)
      this.progressListener = (LogSink4)parent;

    keySize = 1024;
    signatureFormat = 0;
    // The engine must exist before resetState runs, since resetState calls dsaEngine.reset.
    dsaEngine = new DsaEngine(CodecUtil2.parseKey("dsa"), keySize);

    resetState();
  }

  //----------------------------------------------------------------------------
  // Input/Output -
  //----------------------------------------------------------------------------
  public byte[] getData()
  {
    return inputData.getBytes();
  }

  //----------------------------------------------------------------------------
  public void setData(byte[] value)
  {
    // With the byte, file and stream sources cleared, validateInput finds nothing to hash and uses
    // this value as the hash itself.
    this.inputStream = null;

    inputBytes.clear();
    inputFilePath.clear();

    inputData.set(value);
  }

  //----------------------------------------------------------------------------
  public byte[] getSignature()
  {
    return signatureData.getBytes();
  }
  //----------------------------------------------------------------------------
  public void setSignature(byte[] value)
  {
    signatureData.set(value);
  }

  //----------------------------------------------------------------------------
  // Configuration Settings -
  //----------------------------------------------------------------------------
  public int getHashMode()
  {
    return hashMode;
  }
  //----------------------------------------------------------------------------
  public void setHashMode(int value)
  {
    this.hashMode = value;
  }

  //----------------------------------------------------------------------------
  public byte[] getInputBytes()
  {
    return inputBytes.getBytes();
  }

  //----------------------------------------------------------------------------
  public void setInputBytes(byte[] value)
  {
    // Clearing inputData keeps an earlier value from standing in for the hash of these bytes.
    this.inputData.clear();
    this.inputBytes.set(value);
  }

  //----------------------------------------------------------------------------
  public String getInputFilePath()
  {
    return inputFilePath.getString();
  }

  //----------------------------------------------------------------------------
  public void setInputFilePath(String value)
  {
    this.inputData.clear();
    this.inputFilePath.set(value);
  }

  //----------------------------------------------------------------------------
  public boolean getHashData()
  {
    return hashData;
  }
  //----------------------------------------------------------------------------
  public void setHashData(boolean value)
  {
    this.hashData = value;
  }

  //----------------------------------------------------------------------------
  public DsaKey getPrivateKey()
  {
    return privateKey;
  }
  //----------------------------------------------------------------------------
  public void setPrivateKey(DsaKey value)
  {
    this.privateKey = value;
  }

  //----------------------------------------------------------------------------
  public DsaKey getPublicKey()
  {
    return publicKey;
  }
  //----------------------------------------------------------------------------
  public void setPublicKey(DsaKey value)
  {
    this.publicKey = value;
  }

  //----------------------------------------------------------------------------
  public void setSignerCertificate(CertificateWrapper value)
  {
    this.signerCertificate = value;
  }
  //----------------------------------------------------------------------------
  public CertificateWrapper getSignerCertificate()
  {
    return signerCertificate;
  }

  //----------------------------------------------------------------------------
  public void setVerifierCertificate(CertificateWrapper value)
  {
    this.verifierCertificate = value;
  }
  //----------------------------------------------------------------------------
  public CertificateWrapper getVerifierCertificate()
  {
    return verifierCertificate;
  }

  //----------------------------------------------------------------------------
  @Override
  protected String handleConfigProperty(KeyValueOption p) throws CodedException2
  {
    // Each name answers a flag query with its current value and otherwise stores the new one.
    // ExchangeAlgorithm and SignatureAlgorithm only answer queries, and names not listed go to the
    // base class. Stored settings fall through to return an empty string.
    if (p.matches("ExchangeAlgorithm")) {
        if (p.isFlag()) return "";
    }
    else if (p.matches("KeySize")) {
        if (p.isFlag()) return keySize + "";
        // Only the stored size changes here. generateKeyPair passes it to the engine, and loading
        // a key for signing or verifying overwrites it with that key's size.
        this.keySize = p.getInt();
    }
    else if (p.matches("SignatureAlgorithm")) {
        if (p.isFlag()) return "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
    }
    else if (p.matches("CloseInputStreamAfterProcessing")) {
      if (p.isFlag()) return closeInputStreamAfterProcessing + "";
      closeInputStreamAfterProcessing = p.getBoolean();
    }
    else if (p.matches("KeyFormat")) {
        if (p.isFlag()) return privateKey.getMode() + "";
        // Both keys take the same format, so a generated private key and a loaded public key are
        // read and written alike.
        privateKey.setMode(p.getInt());
        publicKey.setMode(p.getInt());
    }
    else if(p.matches("UseFIPSCompliantAPI")) {
        if (p.isFlag()) return super.handleConfigProperty(p);
        // The engine is rebuilt, with the current keySize, only when the FIPS setting actually
        // changes, and only after the base class has stored it.
        if (this.fipsCompliant != p.getBoolean()) {
            super.handleConfigProperty(p);
            dsaEngine = new DsaEngine(CodecUtil2.parseKey("dsa"), keySize);
        }
    }
    else if (p.matches("HashSignatureFormat")) {
        if (p.isFlag()) return signatureFormat + "";
            signatureFormat = p.getInt();
    } else
        return super.handleConfigProperty(p);

    return "";
  }

  //----------------------------------------------------------------------------
  //  D S A   S P E C I F I C   M E T H O D S -
  //----------------------------------------------------------------------------
  public void generateKeyPair() 
  {
    // Applies the stored size, resets the engine and exports its key into privateKey; publicKey is
    // not touched.
    try {
        this.applyKeySize(keySize);
        this.dsaEngine.reset();
        DsaParams dsaParams = this.dsaEngine.exportKey(true, false);
        this.privateKey.loadFrom(dsaParams);
    } catch (CryptoException ex) {
        throw new CodedException2(ex);
    }
  }

  //----------------------------------------------------------------------------
  //  C O M M O N   M E T H O D S -
  //----------------------------------------------------------------------------
  public void reset()
  {
    this.resetState();
  }

  //----------------------------------------------------------------------------
  public void sign()
  {
    // The result lands in signatureData, read back with getSignature.
    this.validateInput();
    this.computeSignature();
  }

  // ---------------------------------------------------------------------------
  public boolean verify()
  {
    this.validateInput();
    return this.checkSignature();
  }

  //----------------------------------------------------------------------------
  //  U T I L I T I E S -
  //----------------------------------------------------------------------------
  public void setInputStream(InputStream stream)
  {
    inputData.clear();

    this.inputStream = stream;
  }

  //----------------------------------------------------------------------------
  protected void resetState() throws CodedException2
  {
    // Clears keys, data, signature and sources, and closes only a stream this class owns. It
    // restores hashMode 2 and hashData false, and zeroes the progress counters. keySize,
    // signatureFormat, both certificates and closeInputStreamAfterProcessing keep their values.
    dsaEngine.reset();
    this.privateKey.reset();
    this.publicKey.reset();
    this.inputData.clear();
    this.signatureData.clear();
    this.inputBytes.clear();
    this.inputFilePath.clear();
    this.closeInputStream();
    // The reference is dropped even for a caller stream that was not closed, so it is not read
    // again after a reset.
    this.inputStream = null;

    this.hashMode   = 2;
    this.totalBytes = 0;
    this.bytesProcessed = 0;
    this.hashData = false;
  }

  //----------------------------------------------------------------------------
  private void prepareSigningKey()
  {
    // A non-empty privateKey takes precedence; signerCertificate is used only when the key is
    // empty, and with neither one error 102 is raised.
    boolean certProvided = (signerCertificate != null);

    if (privateKey.isEmpty() && !certProvided)
      throw new CodedException2(102, "No Key specified.");
    
    DsaParams p = new DsaParams();

    if (certProvided && privateKey.isEmpty())
          p = loadCertificateKey(signerCertificate);
      else privateKey.storeTo(p);

    try {
        this.dsaEngine.setKey(p);
    } catch (CryptoException ex) {
        throw new CodedException2(ex);
    }

    // keySize follows the key actually loaded, so a KeySize query afterwards reports it.
    this.keySize = this.dsaEngine.getKeySize();
  }

  //----------------------------------------------------------------------------
  private void prepareVerifyingKey()
  {
    // Mirrors prepareSigningKey with publicKey and verifierCertificate.
    boolean certProvided = (verifierCertificate != null);

    if (publicKey.isEmpty() && !certProvided)
      throw new CodedException2(102, "No SignerKey specified.");
    
    DsaParams p = new DsaParams();
    
    if (certProvided && publicKey.isEmpty())
          p = loadCertificateKey(verifierCertificate);
      else publicKey.storeTo(p);
        
    try {
        this.dsaEngine.setKey(p);
    } catch (CryptoException ex) {
        throw new CodedException2(ex);
    }

    this.keySize = this.dsaEngine.getKeySize();
  }

  //----------------------------------------------------------------------------
  private void validateInput()
  {
    // Any byte, file or stream source means the hash is computed now; otherwise inputData must
    // already hold the hash, or error 113 is raised.
    boolean HashExists = (inputBytes.length()  > 0);
    boolean FileExists = (inputFilePath.length()> 0);
    boolean StreamExists = (inputStream != null);

    if (HashExists || FileExists || StreamExists)
    {  
        this.computeHash(inputData);

        if (hashData)
        {   
            ByteBuffer2 temp = new ByteBuffer2();
    
            CodecUtil2.writeEncodedBytes(
                inputData.getBytes(), inputData.length(), temp);
          inputData.set(temp.getBytes(), temp.length());
        }
    } 
    else if (inputData.length() <= 0) {
        throw new CodedException2(113, "Input data or HashValue must be specified.");
    } 

  }

  //----------------------------------------------------------------------------
  private void checkHashSize(ByteBuffer2 hash, int hashSize)
  {
    // Measures the subprime of the key now loaded in the engine, so a key must be set first. A
    // hash shorter than the subprime raises error 106, and a longer one is cropped to the
    // subprime's length. Example: a 21-byte subprime starting with 00 counts as 20 bytes. A
    // 32-byte hash is then cut to 20, while a 16-byte hash fails with a message asking for a
    // 160-bit or larger hash.
    DsaKey testKey = new DsaKey();

    try {
        testKey.loadFrom(this.dsaEngine.exportKey(false));
    } catch (CryptoException ex) {
        throw new CodedException2(ex);
    }

    int offset      = 0;
    int length      = 0;
    byte[] data;

    data   = testKey.getSubprime();
    length = data.length;

    /* skip the leading '00' if we can.
     */
    while (length > 0 && data[offset] == 0)    
    {
        length--;
        offset++;
    }

    if (length > hashSize)
    {
        ByteBuffer2 bb = new ByteBuffer2();
        bb.set("Incorrect hash size for DSA.  Requires a ");
        bb.append((length * 8));
        bb.append(" bit or larger hash.");

        throw new CodedException2(106, bb.getString());
    }

    if (length <  hashSize)
        hash.crop(0, length);
  }  

  //----------------------------------------------------------------------------
  private void applyKeySize(int value) 
  {
    this.dsaEngine.setKeySize(value);
  }

  //----------------------------------------------------------------------------
  private DsaParams loadCertificateKey(CertificateWrapper cer)
  {
    DsaParams testKey = null;
    try {
        testKey = (DsaParams)KeyUtil.dsaKeyPairFrom(cer);
        KeyUtil.padDsaParams(testKey);
    } catch (Exception ex) {
        throw new CodedException2(121,
          "The specified certificate is not suitable for this operation.");
    }
    return testKey;
  }

  //----------------------------------------------------------------------------
  private void openInputStream()
  {
    // Resets the progress counters, then picks the source. A caller stream is kept and owned only
    // when closeInputStreamAfterProcessing is set. Otherwise a file stream from inputFilePath, or
    // a byte stream over inputBytes, is opened and owned.
    this.totalBytes      = 0;
    this.bytesProcessed  = 0;
    this.ownsInputStream = false;

    if (inputStream == null)
    {
        ownsInputStream = true;

        if (inputFilePath.length() > 0)
        {
            try { inputStream = new FileInputStream(inputFilePath.getString()); }
            catch (FileNotFoundException fnfe)
            { 
             throw new CodedException2(305, 
               "An I/O exception has occurred: " + CodedException2.messageOf(fnfe));
            }
        }
        else inputStream = new ByteArrayInputStream(inputBytes.getBytes());
    }
    else ownsInputStream = closeInputStreamAfterProcessing;

    // totalBytes becomes -1 when available() fails, and then no percentage is reported.
    try { totalBytes = inputStream.available(); }
    catch (java.io.IOException ioe) { totalBytes = -1; } 

  }

  //----------------------------------------------------------------------------
  private void closeInputStream()
  {
    try
    {
        // A stream is closed only when owned, and only an owned, closed stream is cleared here; a
        // close failure raises error 304.
        if (ownsInputStream && inputStream != null)
        {
            inputStream.close(); 
            inputStream = null;
        }
    } catch(IOException e) {
      throw new CodedException2(304, "Error writing data.");
    }
  }

  //----------------------------------------------------------------------------
  private void computeHash(ByteBuffer2 hashValue)
  {
    // Reads the source in 262144-byte chunks, feeding each into the digest and the progress
    // report. An empty final block with the final flag set then completes the digest into
    // hashValue. I/O errors become code 104 and crypto errors code 106, and the stream is closed
    // in finally either way.
    String           hashAlgo = CodecUtil2.hashAlgorithmName(hashMode);
    byte[]           buffer   = new byte[262144];
    HashAlgorithm digest;
    int              bytesRead;
    
    openInputStream();

    try 
    { 
        digest = BinaryCodec.getCipher(hashAlgo);            
        bytesRead = 0;

        do
        {
            bytesRead = inputStream.read(buffer);

            if (bytesRead > 0)
                CodecUtil2.processCipherBlock(digest, buffer, bytesRead, false, hashValue);

            // The -1 that read returns at end of stream is ignored by updateProgress.
            this.updateProgress(bytesRead);
        }
        while (bytesRead > 0);

        CodecUtil2.processCipherBlock(digest, emptyBytes, 0, true, hashValue);
    }
    catch (java.io.IOException ioe)
    {    throw new CodedException2(104, 
                "An I/O exception has occurred: " + CodedException2.messageOf(ioe));    }
    catch (CryptoException ce)
    {    throw new CodedException2(106, CodedException2.messageOf(ce));  }
    finally
    {
      this.closeInputStream();
    }
  }

  //----------------------------------------------------------------------------
  private void computeSignature()
  {
    String        hashAlgo = CodecUtil2.hashAlgorithmName(hashMode);
    ByteBuffer2   hash     = new ByteBuffer2();

    // The key is loaded before checkHashSize, which measures the subprime of whatever key is in
    // the engine.
    prepareSigningKey();

    // A hashData digest arrives hex encoded (see validateInput), so it is decoded here before
    // signing.
    if (hashData)
        CodecUtil2.writeHexString(inputData.getString(), hash);
    else
        hash.set(inputData.getBytes(), inputData.length());

    signatureData.clear();
    // Passing the hash's own length leaves the subprime length to decide between error and
    // cropping.
    checkHashSize(hash, hash.length());
    try 
    {
    	// With hashData, the raw signature is encoded before storing, so checkSignature can decode
    	// it from hex.
    	if (hashData) {
         ByteBuffer2 temp = new ByteBuffer2();
         temp.set(dsaEngine.sign(hash.getBytes(), hashAlgo, signatureFormat));
         CodecUtil2.writeEncodedBytes(temp.getBytes(), temp.length(), signatureData);
    	} else {
            signatureData.set(dsaEngine.sign(hash.getBytes(), hashAlgo, signatureFormat));
    	}
    }
    catch (CryptoException ce)
    {
      throw new CodedException2(ce);
    }
  }

  //----------------------------------------------------------------------------
  private boolean checkSignature()
  {
    // With hashData set, both the hash and the signature are decoded from hex, mirroring
    // computeSignature.
    String      hashAlgo  = CodecUtil2.hashAlgorithmName(hashMode);
    ByteBuffer2 hash      = new ByteBuffer2();
    ByteBuffer2 signature = new ByteBuffer2();

    prepareVerifyingKey();

    // The key is loaded before this check, so a missing key (code 102) is reported ahead of a
    // missing signature (code 124).
    if (signatureData.length() <= 0)
    	throw new CodedException2(124, "HashSignature must be specified.");

    if (hashData)
    {
        CodecUtil2.writeHexString(inputData.getString(), hash);
        CodecUtil2.writeHexString(signatureData.getString(), signature);
    }
    else {
        hash.set(inputData.getBytes(), inputData.length());
        signature.set(signatureData.getBytes(), signatureData.length());
    }

    checkHashSize(hash, hash.length());
    try
    {
    	return dsaEngine.verify(hash.getBytes(), hashAlgo, signature.getBytes());
    }
    catch (CryptoException ce)
    {
    	throw new CodedException2(ce);
    }

  }

  //--------------------------------------------------------------------------
  public void updateProgress(long bytesDone) 
  {
    // Example: with totalBytes 1000, reads of 600 and 600 report 60 and then 120, which is capped
    // to 100. With totalBytes 0 or -1 the percentage stays -1, and zero or negative counts report
    // nothing.
    if (bytesDone <= 0) return;

    bytesProcessed += bytesDone;
    int percent = -1;

    if (totalBytes > 0)
    {
        percent = (int) ((bytesProcessed * 100) / totalBytes);
        if (percent > 100) percent = 100;
    }

    this.reportProgress(bytesProcessed, percent);
  }

  //----------------------------------------------------------------------------
  @Override
  public void reportCode(int code, String message) 
  {
    // Codes are dropped when no LogSink4 parent was given.
    if (progressListener != null) progressListener.report(code, message);
  }

  //----------------------------------------------------------------------------
  public void reportProgress(long bytes, int percent) 
  {
    if (progressListener != null) progressListener.reportCount(bytes, percent);
  }
}
