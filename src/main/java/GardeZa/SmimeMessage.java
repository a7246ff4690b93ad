/*
 * Runs S/MIME encrypt, sign, decrypt and verify operations over one input and one output,
 * configured through setters and through the named options handled by handleConfigProperty. The
 * public actions such as encrypt or verify go through runOperation, which opens the streams from a
 * caller stream, a file or a byte array, runs one operation method and then closes what it opened,
 * copying in-memory output for getOutputBytes. Each operation method takes one of two paths: when
 * usesHelper is true it delegates to a lazily built StreamStage, otherwise it configures a
 * SmimeEncoder or SmimeDecoder from the fields. The message and content header vectors, the
 * certificate fields and the cipher and digest settings are state shared between calls, and reset
 * restores most defaults.
 */
package GardeZa;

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

public class SmimeMessage
    extends SecurityConfig
    implements StatusReporter
{
/**
 * Kept as the inverse of applyBase64 by the ApplyB64Encoding option, and passed to the encoder's
 * setDetached in both signing paths.
 */
protected boolean base64Disabled = false;
protected boolean applyBase64 = true;
/**
 * Code of the running operation (see runOperation) while streams are open, 0 when idle;
 * openStreams and closeStreams check it for 8, the header-only operation.
 */
protected int operationMode;
/**
 * Key size in bits that setCipher derives from the cipher name; 0 when the name carries none.
 */
protected int keySize;
protected int sequenceCounter = 0;

/**
 * Set by openStreams when this class created the stream itself, so that closeStreams and the error
 * path close it; caller-supplied streams stay open unless the close-after options are set.
 */
protected boolean inputOwned = false;
protected boolean outputOwned = false;

protected boolean detached;
protected boolean generateSigningTime = true;

protected boolean textMode;

/**
 * When true the encoder header is written to the output ahead of the body, and decoding first
 * reads a header block from the input; when false the encoder header is appended to
 * contentHeaders.
 */
protected boolean includeHeaders = false;
/**
 * Decides whether encryptMime and encryptAndSignOpaque hand contentHeader to the encoder; signMime
 * passes it whatever this holds.
 */
protected boolean includeInternalHeaders = true;
protected boolean parseInternalHeaders = true;
protected boolean unwrapped = false;

protected boolean useOaep = false;
protected boolean useOldRsa = true;
protected boolean usePss = false;
protected boolean requireOaep = false;
protected boolean requirePss = false;
protected boolean useRandomFilling = true;
protected boolean checkDigestInfo = true;

protected boolean wrapDigestInfo = true;
private String hashAlgorithm = "sha256";
private String oaepMgf1Hash = "";
private String oaepParams = "";

/**
 * Input message headers as PrefixedText entries: read to build the payload headers when producing,
 * filled by readHeaders and passed as text to the decoder when consuming.
 */
protected Vector messageHeaders = new Vector();
/**
 * Headers produced by operations, either the encoder header or the decoder's output headers; only
 * reset clears this vector, so successive operations keep appending to it.
 */
protected Vector contentHeaders = new Vector();
protected Vector encryptionCerts = new Vector();
protected Vector verifiedSignerCerts = new Vector();

protected String innerContentHeader = "";
protected String contentType = "";
protected String decryptedHeader = "";
protected String cipherName = "";
protected String digestName = "";
protected String contentHeader = "";
protected String innerHeader = "";
protected String recipientCert = "";
protected String recipientCertFile = "";
protected String smimeCapabilities = "";
protected String signatureScheme = "";
protected String encryptionPadding = "";

/**
 * Set back to emptyBytes by clearBuffer at the start of every runOperation.
 */
protected byte[] defaultBuffer = emptyBytes;

/**
 * Caller-supplied streams; when null, openStreams falls back to the file names and then to
 * inputBytes or an in-memory output.
 */
protected InputStream inputStream = null;
protected OutputStream outputStream = null;

/**
 * Part container that encryptAndSignOpaque uses to build the header of its first part.
 */
protected MimeDocument helper;

protected CertificateWrapper signingId = null;
protected CertificateWrapper senderCert = null;
protected CertificateWrapper verifyCert = null;
protected CertificateWrapper encryptCert = null;
/**
 * Certificates offered to the verifier ahead of senderCert; see collectVerifyCerts.
 */
protected Vector extraCerts = new Vector();

/**
 * Maps attribute OID strings to the short labels the constructor fills in.
 */
protected Hashtable attributeNames = new Hashtable();
/**
 * StreamStage created on first use by getHelper and reused afterwards.
 */
private Object helperLazy = null;
/**
 * Receives forwarded reports; stays null when the constructor's reporter is not a StatusReporter.
 */
private StatusReporter listener = null;
private String inputFile;
private byte[] inputBytes;
private String outputFile;
private byte[] outputBytes;
/**
 * The streams the current operation actually reads and writes, chosen by openStreams;
 * isSignedInputStream may replace activeInput with a pushback wrapper.
 */
private InputStream activeInput;
private OutputStream activeOutput;
/**
 * Make closeStreams close caller-supplied streams too; reset turns both off.
 */
private boolean closeInputAfter;
private boolean closeOutputAfter;

/**
 * Reports reach the reporter only when it implements StatusReporter and are dropped otherwise.
 * Because reset runs here, a new instance starts with the 3DES cipher, SHA256 digest, text mode,
 * detached signing and a text/plain content header.
 */
public SmimeMessage(Object reporter, Object config)
{
   super(config);
   if (reporter instanceof StatusReporter)
   {
      listener = (StatusReporter) reporter;
   }
   helper = new MimeDocument(null, config);
   reset();
   NetUtils.mapPut(attributeNames, "1.2.840.113549.1.9.1", "E");
   NetUtils.mapPut(attributeNames, "2.5.4.3", "CN");
   NetUtils.mapPut(attributeNames, "2.5.4.6", "C");
   NetUtils.mapPut(attributeNames, "2.5.4.7", "L");
   NetUtils.mapPut(attributeNames, "2.5.4.8", "S");
   NetUtils.mapPut(attributeNames, "2.5.4.9", "STREET");
   NetUtils.mapPut(attributeNames, "2.5.4.10", "O");
   NetUtils.mapPut(attributeNames, "2.5.4.11", "OU");
   NetUtils.mapPut(attributeNames, "2.5.4.12", "T");
   NetUtils.mapPut(attributeNames, "2.5.4.17", "PostalCode");
   // A FIPS-compliant configuration turns the old RSA handling off from the start; reset does not
   // restore it.
   if (fipsCompliant)
   {
      useOldRsa = false;
   }
}

/**
 * Each recognised option is stored when the property carries a value and read back as a string
 * when isFlag is true, and a store returns the empty string. Example:
 * GenerateSignatureTimestamp=false sets generateSigningTime and returns "", while the flag form
 * then returns "false". Unmatched names, and values given for the query-only SMIMECapabilities,
 * SignatureScheme and EncryptionPaddingScheme, go on to the base class.
 */
@Override
protected String handleConfigProperty(KeyValueOption prop)
     throws CryptoException4
{
   if (prop.matches("GenerateSignatureTimestamp"))
   {
      if (!prop.isFlag())
      {
         generateSigningTime = prop.getBoolean();
         return "";
      }
      return "" + generateSigningTime;
   }
   if (prop.matches("IncludeHeaders"))
   {
      if (!prop.isFlag())
      {
         includeHeaders = prop.getBoolean();
         return "";
      }
      return "" + includeHeaders;
   }
   if (prop.matches("UseRandomFilling"))
   {
      if (!prop.isFlag())
      {
         useRandomFilling = prop.getBoolean();
         return "";
      }
      return "" + useRandomFilling;
   }

   if (prop.matches("RecipientCert"))
   {
      if (!prop.isFlag())
      {
         recipientCert = prop.getRawValue();
         return "";
      }
      return recipientCert;
   }
   if (prop.matches("RecipientCertFile"))
   {
      if (!prop.isFlag())
      {
         recipientCertFile = prop.getRawValue();
         return "";
      }
      return recipientCertFile;
   }
   if (prop.matches("ApplyB64Encoding"))
   {
      if (!prop.isFlag())
      {
         applyBase64 = prop.getBoolean();
         // Keeps the inverse flag in step so the signing paths can pass it on directly.
         base64Disabled = !applyBase64;
         return "";
      }
      return "" + applyBase64;
   }

   if (prop.matches("ParseInternalHeaders"))
   {
      if (!prop.isFlag())
      {
         parseInternalHeaders = prop.getBoolean();
         return "";
      }
      return "" + parseInternalHeaders;
   }
   if (prop.matches("IncludeInternalHeaders"))
   {
      if (!prop.isFlag())
      {
         includeInternalHeaders = prop.getBoolean();
         return "";
      }
      return "" + includeInternalHeaders;
   }
   // Query-only: reports whether the current message headers name a signed or an encrypted type.
   if (prop.matches("InputMessageSigned")
       && prop.isFlag())
   {
      return "" + isSignedInput();
   }
   if (prop.matches("InputMessageEncrypted")
       && prop.isFlag())
   {
      return "" + isEncryptedInput();
   }
   if (prop.matches("useOAEP"))
   {
      if (!prop.isFlag())
      {
         useOaep = prop.getBoolean();
         return "";
      }
      return "" + useOaep;
   }
   if (prop.matches("OAEPRSAHashAlgorithm"))
   {
      if (prop.isFlag())
      {
         return "" + getHashAlgorithm();
      }
      setHashAlgorithm(prop.getRawValue());
   }
   else if (prop.matches("OAEPMGF1HashAlgorithm"))
   {
      if (prop.isFlag())
      {
         return "" + getOaepMgf1Hash();
      }
      setOaepMgf1Hash(prop.getRawValue());
   }
   else if (prop.matches("OAEPParams"))
   {
      if (prop.isFlag())
      {
         return "" + getOaepParams();
      }
      setOaepParams(prop.getRawValue());
   }
   else if (prop.matches("ApplyB64Encoding"))
   {
      if (prop.isFlag())
      {
         return "" + applyBase64;
      }
      applyBase64 = prop.getBoolean();
   }
   else if (prop.matches("UseOldRSA"))
   {
      if (!prop.isFlag())
      {
         useOldRsa = prop.getBoolean();
         return "";
      }
      return "" + useOldRsa;
   }
   else if (prop.matches("UsePSS"))
   {
      if (!prop.isFlag())
      {
         usePss = prop.getBoolean();
         return "";
      }
      return "" + usePss;
   }
   else if (prop.matches("RequireOAEP"))
   {
      if (!prop.isFlag())
      {
         requireOaep = prop.getBoolean();
         return "";
      }
      return "" + requireOaep;
   }
   else if (prop.matches("RequirePSS"))
   {
      if (!prop.isFlag())
      {
         requirePss = prop.getBoolean();
         return "";
      }
      return "" + requirePss;
   }
   else if (prop.matches("CheckRSADigestInfo"))
   {
      if (!prop.isFlag())
      {
         checkDigestInfo = prop.getBoolean();
         return "";
      }
      return "" + checkDigestInfo;
   }
   else if (prop.matches("WrapDigestInfo"))
   {
      if (prop.isFlag())
      {
         return "" + isWrapDigestInfo();
      }
      setWrapDigestInfo(prop.getBoolean());
      return "";
   }
   else if (prop.matches("CloseInputStreamAfterProcess"))
   {
      if (prop.isFlag())
      {
         return "" + closeInputAfter;
      }
      closeInputAfter = prop.getBoolean();
      return "";
   }
   else if (prop.matches("CloseOutputStreamAfterProcess"))
   {
      if (prop.isFlag())
      {
         return "" + closeOutputAfter;
      }
      closeOutputAfter = prop.getBoolean();
      return "";
   }
   else if (prop.matches("SMIMECapabilities"))
   {
      if (prop.isFlag())
      {
         return smimeCapabilities;
      }
   }
   else if (prop.matches("SignatureScheme"))
   {
      if (prop.isFlag())
      {
         return signatureScheme;
      }
   }
   else if (prop.matches("EncryptionPaddingScheme"))
   {
      if (prop.isFlag())
      {
         return encryptionPadding;
      }
   }
   return super.handleConfigProperty(prop);

}

/**
 * Only stored here; openStreams picks it up at the next operation, ahead of any input file or
 * bytes.
 */
public void setInputStream(InputStream inputStream)
     throws CryptoException4
{
   this.inputStream = inputStream;
}

public void setOutputStream(OutputStream outputStream)
     throws CryptoException4
{
   this.outputStream = outputStream;
}

public void addEncryptionCert(byte[] certData)
     throws CryptoException4
{
   CertificateWrapper cert = new CertificateWrapper(certData);
   encryptionCerts.add(cert);
}

public void encrypt()
     throws CryptoException4
{
   runOperation(2);
}

public void encryptAndSign()
     throws CryptoException4
{
   runOperation(3);
}

public void signClear()
     throws CryptoException4
{
   runOperation(4);
}
public void decrypt()
     throws CryptoException4
{
   runOperation(5);
}
public void verify()
     throws CryptoException4
{
   runOperation(6);
}
public void decryptAndVerify()
     throws CryptoException4
{
   runOperation(7);
}

public void resetMode()
     throws CryptoException4
{
   runOperation(1);
}

public void setSigningId(CertificateWrapper signingId)
{
   this.signingId = signingId;
}

public CertificateWrapper getSigningId()
{
   return signingId;
}

public void setSenderCert(CertificateWrapper senderCert)
{
   this.senderCert = senderCert;
}

public CertificateWrapper getSenderCert()
{
   return senderCert;
}

public void setDetached(boolean detached)
{
   this.detached = detached;
}

public boolean isDetached()
{
   return detached;
}

public void setWrapDigestInfo(boolean wrapDigestInfo)
{
   this.wrapDigestInfo = wrapDigestInfo;
}

public boolean isWrapDigestInfo()
{
   return wrapDigestInfo;
}

/**
 * Derives keySize from the recognised names before turning the name into an OID: AESCBC256 gives
 * 256, while 3DES or any unlisted name gives 0. After the lookup, either of the two listed
 * identifiers that got no size from its name falls back to 128.
 */
public void setCipher(String cipher)
{
   cipherName = ByteArrays3.trimValue(cipher.toUpperCase());
   if (cipherName.equals("RC2CBC40"))
   {
      keySize = 40;
   }
   else if (cipherName.equals("RC2CBC64"))
   {
      keySize = 64;
   }
   else if (cipherName.equals("RC2CBC128"))
   {
      keySize = 128;
   }
   else if (cipherName.equals("AESCBC128"))
   {
      keySize = 128;
   }
   else if (cipherName.equals("AESCBC192"))
   {
      keySize = 192;
   }
   else if (cipherName.equals("AESCBC256"))
   {
      keySize = 256;
   }
   else
   {
      keySize = 0;
   }
   cipherName = AlgorithmOid.lookupOid(cipherName);
   if ((cipherName.equals("1.2.840.113549.3.2")
        || cipherName.equals("2.16.840.1.101.3.4.1.2"))
       && keySize == 0)
   {
      keySize = 128;
   }
}

public String getCipher()
{
   return cipherName;
}

public void setTextMode(boolean textMode)
{
   this.textMode = textMode;
}

public boolean isTextMode()
{
   return textMode;
}

public void setContentHeader(String contentHeader)
{
   this.contentHeader = ByteArrays3.trimValue(contentHeader);
}

public String getContentHeader()
{
   return contentHeader;
}

public void setUnwrapped(boolean unwrapped)
{
   this.unwrapped = unwrapped;
}

public boolean isUnwrapped()
{
   return unwrapped;
}

/**
 * Returns the live vector, so the caller's changes affect the next operation.
 */
public Vector getMessageHeaders()
{
   return messageHeaders;
}

public String getMessageHeaderText()
{
   return formatHeaders(messageHeaders);
}

public void addMessageHeader(String headers)
{
   MimeHeaderParser.parseHeaders(messageHeaders, headers);
}

public Vector getContentHeaders()
{
   return contentHeaders;
}

/**
 * Writes each header as name, colon, then a space and the text, so (Content-Type, text/plain)
 * becomes "Content-Type: text/plain" plus CRLF; an entry with an empty name yields a line that
 * starts with a space. Used for the substring checks and for the header text passed to decoders.
 */
public String formatHeaders(Vector headers)
{
   String result = "";
   for (int i = 0; i < headers.size(); i++)
   {
      if (((PrefixedText) headers.elementAt(i)).getPrefix().length() > 0)
      {
         result = result + ((PrefixedText) headers.elementAt(i)).getPrefix() + ":";
      }
      result = result + " " + ((PrefixedText) headers.elementAt(i)).getText() + "\r\n";
   }
   return result;
}

public String getContentHeaderText()
{
   return formatHeaders(contentHeaders);
}

public void addContentHeader(String headers)
{
   MimeHeaderParser.parseHeaders(contentHeaders, headers);
}

/**
 * Case-insensitive substring search of the produced content headers; any of the three markers
 * matches, including signed-data inside a parameter value.
 */
public boolean isSignedContentType()
{
   String ctypes = formatHeaders(contentHeaders).toLowerCase();
   if (ctypes.indexOf("application/pkcs7-signature") != -1)
   {
      return true;
   }
   if (ctypes.indexOf("application/x-pkcs7-signature") != -1)
   {
      return true;
   }
   if (ctypes.indexOf("signed-data") != -1)
   {
      return true;
   }
   return false;
}

public boolean isEnvelopedContentType()
{
   String ctypes = formatHeaders(contentHeaders).toLowerCase();
   ctypes = ctypes.toLowerCase();
   if (ctypes.indexOf("enveloped-data") != -1)
   {
      return true;
   }
   return false;
}

/**
 * Same markers as isSignedContentType, but searched in the input message headers.
 */
public boolean isSignedInput()
{
   String ctypes = formatHeaders(messageHeaders).toLowerCase();
   if (ctypes.indexOf("application/pkcs7-signature") != -1)
   {
      return true;
   }
   if (ctypes.indexOf("application/x-pkcs7-signature") != -1)
   {
      return true;
   }
   if (ctypes.indexOf("signed-data") != -1)
   {
      return true;
   }
   return false;
}

/**
 * Any pkcs7-mime content type counts, as does enveloped-data anywhere in the header text.
 */
public boolean isEncryptedInput()
{
   String ctypes = formatHeaders(messageHeaders).toLowerCase();
   if (ctypes.indexOf("application/pkcs7-mime") != -1)
   {
      return true;
   }
   if (ctypes.indexOf("application/x-pkcs7-mime") != -1)
   {
      return true;
   }
   if (ctypes.toLowerCase().indexOf("enveloped-data") != -1)
   {
      return true;
   }
   return false;
}

public Vector getEncryptionCerts()
{
   return encryptionCerts;
}

public Vector getVerifiedSignerCerts()
{
   return verifiedSignerCerts;
}

public String getDigestName()
{
   return digestName;
}

/**
 * Upper-cases and trims the name before mapping it to an OID, so getDigestName returns the mapped
 * form.
 */
public void setDigestName(String digestName)
{
   this.digestName = AlgorithmOid.lookupOid(ByteArrays3.trimValue(digestName.toUpperCase()));
}

/**
 * Same output as formatHeaders except that an entry with an empty name gives its text with no
 * leading space; used for headers embedded in produced content.
 */
public String formatHeaderLines(Vector headers)
{
   String result = "";
   for (int i = 0; i < headers.size(); ++i)
   {
      PrefixedText header = ((PrefixedText) headers.elementAt(i));
      if (header.getPrefix().length() > 0)
      {
         result += header.getPrefix() + ": ";
      }
      result += header.getText() + "\r\n";
   }
   return result;
}
public void setHashAlgorithm(String hash)
{
   hashAlgorithm = hash;
}

public String getHashAlgorithm()
{
   return hashAlgorithm;
}

public String getOaepMgf1Hash()
{
   return oaepMgf1Hash;
}

public void setOaepMgf1Hash(String oaepMgf1Hash)
{
   this.oaepMgf1Hash = oaepMgf1Hash;
}

public void setOaepParams(String oaepParams)
{
   this.oaepParams = oaepParams;
}

public String getOaepParams()
{
   return oaepParams;
}

/**
 * Built on the first call; usesHelper decides whether the operations use it at all.
 */
private StreamStage getHelper()
{
   if (helperLazy == null)
   {
      helperLazy = new StreamStage(this);
   }
   return (StreamStage) helperLazy;
}

void clearBuffer()
{
   defaultBuffer = emptyBytes;
}

/**
 * Does not touch the caller streams, signingId, senderCert and the other certificate fields,
 * verifiedSignerCerts, or the RSA and encoding options apart from useRandomFilling.
 */
public void reset()
     throws CryptoException4
{
   operationMode = 0;
   textMode = true;
   detached = true;
   inputBytes = emptyBytes;
   outputBytes = emptyBytes;
   messageHeaders.clear();
   contentHeaders.clear();
   encryptionCerts.clear();
   setForceSecurityApi(true);
   setCipher("3DES");
   setDigestName("SHA256");
   contentHeader = "Content-Type: text/plain\r\n";
   inputFile = "";
   outputFile = "";
   closeInputAfter = false;
   closeOutputAfter = false;
   useRandomFilling = true;

}

/**
 * Codes: 0 or 1 reset, 2 encrypt, 3 encrypt and sign, 4 sign, 5 decrypt, 6 verify, 7 decrypt and
 * verify, 8 header write. Streams are opened before the switch, so each operation method works
 * only on activeInput and activeOutput, and closeStreams runs only after success.
 */
void runOperation(int operation)
     throws CryptoException4
{
   clearBuffer();
   operationMode = operation;
   // Reset needs no streams, and its case returns before closeStreams.
   if (operation != 0 && operation != 1)
   {
      openStreams();
   }
   try
   {
      switch (operation)
      {
         case 0:
         case 1:
            reset();
            return;
         case 2:
            encryptMime();
            break;
         case 3:
            encryptAndSignOpaque();
            break;
         case 4:
            {
               signMime();
            }
            break;
         case 5:
            decryptMime();
            break;
         case 6:
            {
               verifyMime();
            }
            break;
         case 7:
            decryptAndVerifyMime();
            break;
         case 8:
            writeHeaderBytes();
            break;
      }
   }
   catch (CryptoException4 error)
   {
      // On a CryptoException4 the helper is finished, or only the streams this class opened are
      // closed, with close errors swallowed so the original error is rethrown; outputBytes is not
      // captured and operationMode keeps the failed code.
      if (usesHelper())
      {
         getHelper().finish();
      }
      else
      {
         try
         {
            if (inputOwned)
            {
               activeInput.close();
               activeInput = null;
            }
            if (outputOwned)
            {
               activeOutput.close();
               activeOutput = null;
            }
         }
         catch (Exception ignore)
         {
         }
      }
      throw error;
   }
   closeStreams();
   operationMode = 0;
}

public void writeHeaders()
{
   runOperation(8);
}
/**
 * Hands the formatted message headers and the active input to a CmsDecryptor built with the
 * listener; activeOutput is not written here.
 */
public void writeHeaderBytes()
{
   new CmsDecryptor(listener).decrypt(formatHeaderLines(messageHeaders), activeInput);
}

/**
 * Without the helper, needs at least one encryption certificate with encoded bytes, builds the
 * inner content header from the message headers, configures the encoder and copies the wrapped
 * stream to the output in 65536-byte chunks.
 */
public void encryptMime()
     throws CryptoException4
{
   if (usesHelper())
   {
      StreamStage helper = getHelper();
      helper.encrypt(activeInput, activeOutput, messageHeaders, contentHeaders);
      return;
   }
   checkRecipientCerts();
   // Works on a copy, so the default headers added below never enter messageHeaders.
   Vector headers = (Vector) messageHeaders.clone();
   if (headers.size() == 0)
   {
      headers.add(new PrefixedText("Content-Type", "text/plain; charset=\"iso-8859-1\""));
      headers.add(new PrefixedText("Content-Transfer-Encoding", "8bit"));
   }
   // contentHeader is overwritten here; it is what the encoder places inside the payload when
   // includeInternalHeaders is true.
   contentHeader = formatHeaderLines(headers);
   SmimeEncoder encoder = new SmimeEncoder(syncObject);
   encoder.setCipher(cipherName);
   encoder.setRecipients(encryptionCerts);
   encoder.setKeyWrapped(useOaep);
   encoder.setDigestName(getHashAlgorithm());
   encoder.setPassphrase(getOaepMgf1Hash());
   encoder.setRecipientId(getOaepParams());
   encoder.setBinaryMode(useOldRsa);

   InputStream payload = encoder.wrap(activeInput, true, false, false, includeInternalHeaders ? contentHeader : "", applyBase64, 0);

   try
   {
      // The encoder header is taken only after wrap returns and before any payload byte is copied,
      // so with includeHeaders the output starts with it.
      if (includeHeaders)
      {
         activeOutput.write(ByteArrays3.toBytes(encoder.getHeader()));
      }
      else
      {
         addContentHeader(encoder.getHeader());
      }
      int cnt = 0;
      byte[] buffer = new byte[65536];
      // Copies until read reports end of stream.
      while ((cnt = payload.read(buffer)) > 0)
      {
         activeOutput.write(buffer, 0, cnt);
      }
   }
   catch (IOException error)
   {
      // Any IOException during the copy becomes error 220.
      throw new CryptoException4(220, "Unable to encrypt stream (" + CryptoException4.messageOf(error, true) + ").");
   }
}

/**
 * Without the helper, needs a signing id with a private key. The inner header comes from the first
 * MimeDocument part: with no message headers it is a text/plain part, otherwise it carries the
 * formatted message headers, and contentHeader takes that part's header string.
 */
public void encryptAndSignOpaque()
     throws CryptoException4
{
   if (usesHelper())
   {
      StreamStage helper = getHelper();
      helper.decrypt(activeInput, activeOutput, messageHeaders, contentHeaders);
      return;
   }
   checkSigningId();
   helper.runAction(2 + 3);
   helper.setBoundary("");

   helper.getParts().add(new MimePart());
   helper.getParts().add(new MimePart());
   Vector headers = (Vector) messageHeaders.clone();
   if (headers.size() == 0)
   {
      helper.getPart(0).setPartKind(0);
      helper.getPart(0).setContentType("text/plain");
      helper.getPart(0).setContentTypeParams("charset=\"iso-8859-1\"");
   }
   else
   {
      helper.getPart(0).setPartKind(3);
      helper.getPart(0).setHeaders(formatHeaderLines(headers));
   }
   contentHeader = helper.getPart(0).getHeaderString();
   sequenceCounter = 0;

   SmimeEncoder encoder = new SmimeEncoder(syncObject);
   // The encoder names differ from the fields: base64Disabled feeds setDetached, detached feeds
   // setMultipart, generateSigningTime setCheckChain, textMode setVerbose, unwrapped setStrict,
   // wrapDigestInfo setMimeSafe and usePss setSkipValidation.
   encoder.setDetached(base64Disabled);
   encoder.setSignerCert(signingId);
   encoder.setRecipientCert(encryptCert);
   encoder.setMultipart(detached);
   encoder.setCheckChain(generateSigningTime);
   encoder.setDigestAlgorithm(digestName);
   encoder.setVerbose(textMode);
   encoder.setStrict(unwrapped);
   encoder.setMimeSafe(wrapDigestInfo);
   encoder.setBinaryMode(useOldRsa);
   encoder.setSkipValidation(usePss);
   InputStream payload = encoder.wrap(activeInput, false, false, true, includeInternalHeaders ? contentHeader : "", applyBase64, 0);

   try
   {
      if (includeHeaders)
      {
         activeOutput.write(ByteArrays3.toBytes(encoder.getHeader()));
      }
      else
      {
         addContentHeader(encoder.getHeader());
      }
      int cnt = 0;
      byte[] buffer = new byte[65536];
      while ((cnt = payload.read(buffer)) > 0)
      {
         activeOutput.write(buffer, 0, cnt);
      }
   }
   catch (IOException error)
   {
      throw new CryptoException4(220, "Unable to encrypt stream (" + CryptoException4.messageOf(error, true) + ").");
   }
}

/**
 * Without the helper, sets up the encoder with both the signer fields and the recipient and OAEP
 * settings, and always passes contentHeader to the encoder.
 */
public void signMime()
     throws CryptoException4
{
   if (usesHelper())
   {
      getHelper().flush(activeInput, activeOutput, messageHeaders, contentHeaders);
      return;
   }

   Vector headers = (Vector) messageHeaders.clone();
   // With no message headers a plain-text header pair marked 7bit is used; when given headers have
   // no Content-Transfer-Encoding line an 8bit one is added. The check is a case-sensitive
   // substring test on the formatted text.
   if (headers.size() == 0)
   {
      headers.add(new PrefixedText("Content-Type", "text/plain; charset=\"iso-8859-1\""));
      headers.add(new PrefixedText("Content-Transfer-Encoding", "7bit"));
   }
   else if (formatHeaders(headers).indexOf("Content-Transfer-Encoding") < 0)
   {
      headers.add(new PrefixedText("Content-Transfer-Encoding", "8bit"));
   }
   contentHeader = formatHeaderLines(headers);
   // Throws 199 when no encryption certificate has encoded bytes.
   checkRecipientCerts();
   sequenceCounter = 0;

   SmimeEncoder encoder = new SmimeEncoder(syncObject);
   encoder.setDetached(base64Disabled);
   encoder.setSignerCert(signingId);
   encoder.setRecipientCert(encryptCert);
   encoder.setMultipart(detached);
   encoder.setCipher(cipherName);
   encoder.setCheckChain(generateSigningTime);
   encoder.setDigestAlgorithm(digestName);
   encoder.setVerbose(textMode);
   encoder.setStrict(unwrapped);
   encoder.setRecipients(encryptionCerts);
   encoder.setKeyWrapped(useOaep);
   encoder.setDigestName(getHashAlgorithm());
   encoder.setPassphrase(getOaepMgf1Hash());
   encoder.setRecipientId(getOaepParams());
   encoder.setMimeSafe(wrapDigestInfo);
   encoder.setBinaryMode(useOldRsa);
   encoder.setSkipValidation(usePss);
   InputStream payload = encoder.wrap(activeInput, true, false, true, contentHeader, applyBase64, 0);

   try
   {
      if (includeHeaders)
      {
         activeOutput.write(ByteArrays3.toBytes(encoder.getHeader()));
      }
      else
      {
         addContentHeader(encoder.getHeader());
      }
      int cnt = 0;
      byte[] buffer = new byte[65536];
      while ((cnt = payload.read(buffer)) > 0)
      {
         activeOutput.write(buffer, 0, cnt);
      }
   }
   catch (IOException error)
   {
      throw new CryptoException4(220, "Unable to encrypt stream (" + CryptoException4.messageOf(error, true) + ").");
   }
}
/**
 * Without the helper, reads a header block first when includeHeaders is set or the input starts
 * with one, then lets the decoder consume the rest of the input with activeOutput as its output.
 */
public void decryptMime()
{
   if (usesHelper())
   {
      getHelper().collect(activeInput, activeOutput, messageHeaders, contentHeaders);
      return;
   }
   // With includeHeaders set the input is not peeked; otherwise isSignedInputStream swaps in a
   // pushback stream, so readHeaders sees the peeked bytes again.
   if (includeHeaders || isSignedInputStream())
   {
      readHeaders();
   }
   SmimeDecoder decoder = new SmimeDecoder(listener,
                                  syncObject, activeOutput);
   decoder.setUseRandomFilling(useRandomFilling);
   decoder.setDecrypt(true);

   decoder.setUseOldRsa(useOldRsa);
   decoder.setRequireOaep(requireOaep);
   decoder.setRequirePss(requirePss);
   decoder.setCheckDigestInfo(checkDigestInfo);

   decoder.setDecryptionCert(signingId);
   decoder.setVerifyCert(verifyCert);
   decoder.setRecipientCert(recipientCert);
   decoder.setRecipientCertFile(recipientCertFile);
   decoder.setParseInternalHeaders(parseInternalHeaders);

   // The message headers, including any just read, go to the decoder as text alongside the body
   // stream.
   decoder.process(getMessageHeaderText(), activeInput);

   addContentHeader(decoder.getOutputHeaders());
   // Replaces cipherName and keySize with what the message used, so a later encrypt keeps this
   // cipher unless setCipher or reset runs first.
   setCipher(decoder.getContentCipher());
   encryptionPadding = decoder.getPaddingScheme();

   // Checked only after the decoder has run and its headers and cipher have been recorded; error
   // 192 follows.
   if (decoder.isDecryptFailed())
   {
      throw new CryptoException4(192, "Unable to decrypt message.");
   }
}

/**
 * Verification results replace senderCert, verifiedSignerCerts and smimeCapabilities. Any
 * exception becomes a ProtocolException2 that keeps code 201 from a CryptoException4 and uses 196
 * for every other case.
 */
public void verifyMime()
{
   if (usesHelper())
   {
      getHelper().verify(activeInput, activeOutput, messageHeaders, contentHeaders);
      return;
   }
   if (includeHeaders || isSignedInputStream())
   {
      readHeaders();
   }
   try
   {
      SmimeDecoder verifier = new SmimeDecoder(listener,
                                     syncObject, activeOutput);

      verifier.setVerify(true);

      verifier.setUseOldRsa(useOldRsa);
      verifier.setRequireOaep(requireOaep);
      verifier.setRequirePss(requirePss);
      verifier.setCheckDigestInfo(checkDigestInfo);

      // The senderCert held before the call is offered as a trusted certificate and is then
      // overwritten by the signer found below.
      verifier.setTrustedCerts(collectVerifyCerts());
      verifier.setParseInternalHeaders(parseInternalHeaders);

      verifier.process(getMessageHeaderText(), activeInput);

      addContentHeader(verifier.getOutputHeaders());
      senderCert = verifier.getSignerCert();
      // The field is reassigned to the decoder's vector rather than filled.
      verifiedSignerCerts = verifier.getSignerCerts();
      smimeCapabilities = verifier.getSmimeCapabilities();
   }
   catch (Exception error)
   {
      if (error instanceof CryptoException4)
      {
         int code = ((CryptoException4) error).getErrorCode();
         if (code != 201)
         {
            code = 196;
         }
         throw new ProtocolException2(error, code,
                                      "Unable to verify signature: "
                                      + CryptoException4.messageOf(error));
      }
      throw new ProtocolException2(error, 196, "Unable to verify signature: "
                                   + CryptoException4.messageOf(error));
   }
}

/**
 * Builds a new vector with extraCerts first and senderCert last; it is empty when neither is set.
 */
private Vector collectVerifyCerts()
{
   Vector certs = new Vector();
   if (extraCerts != null && extraCerts.size() > 0)
   {
      certs.addAll(extraCerts);
   }
   if (senderCert != null)
   {
      certs.add(senderCert);
   }
   return certs;
}

/**
 * Like decryptMime with verification added: needs a signing id with a private key before the input
 * is touched, and records the signer results as verifyMime does. Decoder errors are not translated
 * here, and smimeCapabilities, encryptionPadding and the cipher are not updated.
 */
public void decryptAndVerifyMime()
{
   if (usesHelper())
   {
      getHelper().decryptAndVerify(activeInput, activeOutput, messageHeaders, contentHeaders);
      return;
   }
   checkSigningId();
   if (includeHeaders || isSignedInputStream())
   {
      readHeaders();
   }
   SmimeDecoder decoder = new SmimeDecoder(listener,
                                  syncObject, activeOutput);
   decoder.setUseRandomFilling(useRandomFilling);
   decoder.setDecrypt(true);
   decoder.setVerify(true);

   decoder.setUseOldRsa(useOldRsa);
   decoder.setRequireOaep(requireOaep);
   decoder.setRequirePss(requirePss);
   decoder.setCheckDigestInfo(checkDigestInfo);

   decoder.setDecryptionCert(signingId);
   decoder.setRecipientCert(recipientCert);
   decoder.setRecipientCertFile(recipientCertFile);

   decoder.setTrustedCerts(collectVerifyCerts());

   decoder.process(getMessageHeaderText(), activeInput);

   addContentHeader(decoder.getOutputHeaders());
   senderCert = decoder.getSignerCert();
   verifiedSignerCerts = decoder.getSignerCerts();

   if (decoder.isDecryptFailed())
   {
      throw new CryptoException4(192, "Unable to decrypt message.");
   }
}

/**
 * Reports whether the input begins with a header block: it reads one chunk of at most 4096 bytes,
 * looks for the doubleCrlfBytes separator and asks SmimeDecoder.looksLikeHeaders about the bytes
 * before it. The chunk is pushed back and activeInput becomes the pushback stream, so no input is
 * lost; a header block longer than the first read is not detected.
 */
public boolean isSignedInputStream()
{
   try
   {
      boolean result = false;
      // Peek at the start of the input and push it back afterwards
      BufferedPushbackStream inputs = new BufferedPushbackStream(activeInput);
      byte[] preview = new byte[4096];
      int cnt = inputs.read(preview);
      if (cnt > 0)
      {
         ByteBuilder area = new ByteBuilder(preview, 0, cnt);
         int crlf = area.indexOf(doubleCrlfBytes);
         if (crlf >= 0 && SmimeDecoder.looksLikeHeaders(area.copyRange(0, crlf), true))
         {
            result = true;
         }
         // Pushes back exactly the bytes read, so the next reader starts at the original first
         // byte.
         inputs.unread(area.toByteArray());
      }
      activeInput = inputs;
      return result;
   }
   catch (IOException error)
   {
      throw new CryptoException4(0,
                                 "Error reading data:" + CryptoException4.messageOf(error));
   }
}

/**
 * Consumes bytes until a line break is followed by an empty line, in either the LF LF or the LF CR
 * LF form. For "To: x", CRLF, CRLF, "body" it stops after the second LF, leaving activeInput at
 * the b. The collected text, blank line included, is parsed and appended to messageHeaders, which
 * is not cleared first.
 */
public void readHeaders()
{
   try
   {
      // Read header lines up to the first empty line
      ByteBuilder headerLines = new ByteBuilder();
      int c;
      while ((c = activeInput.read()) > -1)
      {
         headerLines.appendByte((byte) c);
         if (c != '\n')
         {
            continue;
         }
         // Looks one byte past each LF to see whether the next line is empty.
         c = activeInput.read();
         headerLines.appendByte((byte) c);
         if (c == '\r')
         {
            c = activeInput.read();
            headerLines.appendByte((byte) c);
            if (c != '\n')
            {
               continue;
            }
         }
         else if (c != '\n')
         {
            continue;
         }
         break;
      }
      addMessageHeader(headerLines.toStringWithCharset());
   }
   catch (IOException error)
   {
      throw new CryptoException4(0,
                                 "Error reading data:" + CryptoException4.messageOf(error));
   }
}

/**
 * True when usesSecurityApi reports false; every operation method then delegates to the
 * StreamStage.
 */
private boolean usesHelper()
{
   if (!usesSecurityApi())
   {
      return true;
   }
   return false;
}

/**
 * Input comes from inputStream, else from inputFile when it is non-empty, else from inputBytes;
 * output goes to outputStream, else to outputFile, else to a fresh in-memory buffer. A file that
 * cannot be opened becomes a CryptoException4. The helper is prepared first, except for the header
 * operation.
 */
protected void openStreams()
{
   if (usesHelper() && operationMode != 8)
   {
      getHelper().prepare();
   }
   outputOwned = false;
   inputOwned = false;
   activeInput = inputStream;

   if (activeInput == null)
   {
      if (!ByteArrays3.isEmpty(inputFile))
      {
         try
         {
            activeInput = new BufferedInputStream(new FileInputStream(
                  inputFile));
         }
         catch (FileNotFoundException error)
         {
            throw new CryptoException4(error);
         }
      }
      else
      {
         activeInput = new ByteArrayInputStream(inputBytes);
      }
      inputOwned = true;
   }

   activeOutput = outputStream;
   if (activeOutput == null)
   {
      if (!ByteArrays3.isEmpty(outputFile))
      {
         try
         {
            activeOutput = new BufferedOutputStream(new FileOutputStream(
                  outputFile));
         }
         catch (FileNotFoundException error)
         {
            throw new CryptoException4(error);
         }
      }
      else
      {
         activeOutput = new ByteArrayOutputStream();
      }
      outputOwned = true;
   }
}

/**
 * Closes the streams created here and any stream whose close-after option is set. Owned in-memory
 * output is copied to outputBytes before it is closed, except in the header operation, so a
 * caller-supplied ByteArrayOutputStream leaves outputBytes unchanged.
 */
protected void closeStreams()
     throws CryptoException4
{
   if (usesHelper() && operationMode != 8)
   {
      getHelper().finish();
   }
   try
   {
      if (inputOwned || closeInputAfter)
      {
         activeInput.close();
         activeInput = null;
      }
      if (outputOwned && operationMode != 8 && (activeOutput instanceof ByteArrayOutputStream))
      {
         outputBytes = ((ByteArrayOutputStream) activeOutput).toByteArray();
      }
      if (outputOwned || closeOutputAfter)
      {
         activeOutput.close();
         activeOutput = null;
      }
   }
   catch (IOException error)
   {
      throw new CryptoException4(0, "Error writing data ("
                                 + CryptoException4.messageOf(error, true) + ").");
   }
}

/**
 * Error 222 unless signingId is set and has a private key.
 */
protected void checkSigningId()
     throws CryptoException4
{
   if (signingId == null || !signingId.hasPrivateKey())
   {
      throw new CryptoException4(222, "No digital id was specified.");
   }
}

/**
 * Counts certificates with a non-empty encoded form; empty entries are tolerated as long as one
 * real certificate exists, otherwise error 199.
 */
protected void checkRecipientCerts()
     throws CryptoException4
{
   int validCount = 0;
   for (int i = 0; i < encryptionCerts.size(); ++i)
   {
      CertificateWrapper certItem = (CertificateWrapper) encryptionCerts.elementAt(i);
      if (certItem.getEncoded().length > 0)
      {
         ++validCount;
      }
   }
   if (validCount == 0)
   {
      throw new CryptoException4(199,
                                 "An encryption certificate was not specified.");
   }
}

/**
 * Each report method forwards to the listener and drops the report when there is none.
 */
@Override
public void reportCode(int errorCode, String details)
{
   if (listener != null)
   {
      listener.reportCode(errorCode, details);
   }
}

public void reportDetails(String code, String details, String category)
{
   if (listener != null)
   {
      listener.reportDetails(code, details, category);
   }
}

public void reportNotice(String kind, String message)
{
   if (listener != null)
   {
      listener.reportNotice(kind, message);
   }
}

/**
 * Looks up the named header, joins folded continuation lines, then passes the result through
 * MimeHeaderCodec.decodeText.
 */
public static String findHeaderValue(Vector headers, String name)
{
   return MimeHeaderCodec.decodeText(MimeHeaderParser.unfoldLines(MimeHeaderParser.getHeaderValue(headers, name)));
}

/**
 * Takes precedence over inputBytes but not over a set input stream.
 */
public void setInputFile(String inputFile)
{
   this.inputFile = inputFile;
}

public String getInputFile()
{
   return inputFile;
}

/**
 * Used only when neither an input stream nor an input file name is set.
 */
public void setInputBytes(byte[] inputBytes)
{
   this.inputBytes = inputBytes;
}

public byte[] getInputBytes()
{
   return inputBytes;
}

public void setOutputFile(String outputFile)
{
   this.outputFile = outputFile;
}

public String getOutputFile()
{
   return outputFile;
}

/**
 * In-memory result of the last successful operation that wrote to a buffer created by openStreams;
 * reset empties it.
 */
public byte[] getOutputBytes()
{
   return outputBytes;
}

}
