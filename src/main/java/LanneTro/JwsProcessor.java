/*
 * Signs, verifies and parses JSON Web Signatures in compact form. Input is read from a caller-set
 * stream, a file or the in-memory payload, and output goes to a stream, a file or an in-memory
 * buffer that is captured when the streams close. sign() signs the payload with an HMAC, ECDSA or
 * RSA/PSS key and writes header.payload.signature. verify() parses the token, checks its signature
 * and writes the payload, and parse() does the same without the check. Each operation wraps its
 * work between openStreams and a closeStreams in a finally block, and shares header, payload and
 * signature state through jws and headerEntries.
 */
package LanneTro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class JwsProcessor extends CryptoBase2 {
   /**
    * Holds the header algorithm, payload and signature, which are shared by the sign, verify and
    * parse paths.
    */
   private SigningContext jws = new SigningContext();
   private TextBuilder inputData = new TextBuilder();
   private TextBuilder outputData = new TextBuilder();
   private TextBuilder inputFile = new TextBuilder();
   private TextBuilder outputFile = new TextBuilder();
   /**
    * Raw key material; for HMAC it is decoded through keyEncoding before use.
    */
   private ByteBufferWriter keyBytes = new ByteBufferWriter();
   private boolean overwrite;
   /**
    * Algorithm id chosen by the caller, compared with the parsed header when strictValidation is
    * on.
    */
   private int algorithmId;
   private CertificateInfo3 certificate = null;
   /**
    * Extra entries added for signing; parseHeaders replaces them with the members of a parsed
    * header.
    */
   private Vector headerEntries = new Vector();
   /**
    * Set from available() when the streams open, or -1 if that call fails.
    */
   private long inputSize;
   private long bytesProcessed;
   /**
    * These two flags tell closeStreams whether it should close the input and output streams.
    */
   private boolean ownsInput = false;
   private boolean ownsOutput = false;
   private InputStream inputStream = null;
   private OutputStream outputStream = null;
   /**
    * Used only for caller-supplied streams, to decide whether they are closed after an operation.
    */
   private boolean closeInputAfterProcess = true;
   private boolean closeOutputAfterProcess = true;
   protected RecordSink3 listener = null;
   private int keyEncoding;
   /**
    * 0 selects compact serialization, and writeCompact rejects any other value; parseCompact sets
    * it to 0 or 1.
    */
   private int serializationMethod;
   private boolean strictValidation;

   /**
    * The source receives callbacks only if it implements RecordSink3; otherwise every report
    * call does nothing.
    */
   public JwsProcessor(Object source, Object config) {
      super(config);
      if (source instanceof RecordSink3) {
         this.listener = (RecordSink3)source;
      }

      this.clearState();
      this.serializationMethod = 0;
      this.keyEncoding = 0;
      this.strictValidation = false;
   }

   public void setPayload(byte[] data) {
      this.inputData.setBytes(data);
   }

   public void setInput(String text) {
      this.inputData.setText(text);
   }

   /**
    * The payload to sign, or the token to verify or parse.
    */
   public TextBuilder getPayload() {
      return this.inputData;
   }

   /**
    * Returns the input buffer as text; a token produced by sign() is read through getOutput() when
    * output is in memory.
    */
   public String getCompactToken() {
      return this.inputData.getText();
   }

   /**
    * outputData is filled only by closeStreams, from an owned ByteArrayOutputStream.
    */
   public byte[] getOutput() {
      return this.outputData.toBytes();
   }

   public String getKeyId() {
      return this.jws.algorithm.getKid();
   }

   public void setKeyId(String keyId) {
      this.jws.algorithm.setKid(keyId);
   }

   public int getAlgorithmId() {
      return this.jws.algorithm.getAlgorithmId();
   }

   /**
    * Sets both the expected id used by strict validation and the header algorithm used when
    * signing.
    */
   public void setAlgorithmId(int algorithmId) {
      this.algorithmId = algorithmId;
      this.jws.algorithm.setAlgorithmId(algorithmId);
   }

   public void setKeyBytes(byte[] key) {
      this.keyBytes.setBytes(key);
   }

   /**
    * Returns the live vector, so changes by the caller affect the next sign.
    */
   public Vector getHeaderEntries() {
      return this.headerEntries;
   }

   public void setCertificate(CertificateInfo3 certificate) {
      this.certificate = certificate;
   }

   /**
    * clearState leaves the streams, listener, serializationMethod, keyEncoding, strictValidation
    * and the close flags unchanged.
    */
   public void reset() {
      this.clearState();
   }

   public void sign() {
      this.signPayload();
   }

   public void verify() {
      this.verifyPayload();
   }

   public void addHeaderEntry(String name, String value, int type) {
      JoseBase.addEntry(this.headerEntries, name, value, type);
   }

   public void parse() {
      this.parseJws();
   }

   /**
    * A key-only option returns the current value as a string, and an option with a value sets it
    * and returns "". RawHeader can only be read; with a value it falls through to the superclass,
    * as do unknown keys.
    */
   @Override
   protected String processProperty(ConnectionOption option) throws ConfigException {
      if (option.matchesKey("SerializationMethod")) {
         if (option.isKeyOnly()) {
            return "" + this.serializationMethod;
         }

         this.serializationMethod = option.getInt();
      } else if (option.matchesKey("StrictValidation")) {
         if (option.isKeyOnly()) {
            return "" + this.strictValidation;
         }

         this.strictValidation = option.getBoolean();
      } else {
         if (option.matchesKey("RawHeader") && option.isKeyOnly()) {
            return "" + this.jws.algorithm.toString();
         }

         if (option.matchesKey("CloseInputStreamAfterProcess")) {
            if (option.isKeyOnly()) {
               return "" + this.closeInputAfterProcess;
            }

            this.closeInputAfterProcess = option.getBoolean();
         } else if (option.matchesKey("CloseOutputStreamAfterProcess")) {
            if (option.isKeyOnly()) {
               return "" + this.closeOutputAfterProcess;
            }

            this.closeOutputAfterProcess = option.getBoolean();
         } else {
            if (!option.matchesKey("KeyEncoding")) {
               return super.processProperty(option);
            }

            if (option.isKeyOnly()) {
               return "" + this.keyEncoding;
            }

            this.keyEncoding = option.getInt();
         }
      }

      return "";
   }

   private void clearState() throws ConfigException {
      this.inputData.clear();
      this.outputData.clear();
      this.inputFile.clear();
      this.outputFile.clear();
      this.jws.clear();
      this.keyBytes.clear();
      this.headerEntries.clear();
      this.algorithmId = 0;
      this.overwrite = false;
      this.inputSize = 0L;
      this.bytesProcessed = 0L;
      this.ownsInput = false;
      this.ownsOutput = false;
      this.certificate = null;
   }

   /**
    * The input source is chosen in this order: caller stream, then input file, then inputData. The
    * output is chosen in this order: caller stream, then output file, then a new in-memory buffer.
    * Streams created here are always owned and closed later.
    */
   private void openStreams() {
      this.bytesProcessed = 0L;
      this.inputSize = 0L;
      // An existing output file is refused unless overwrite is set, and this check runs before any
      // stream is opened.
      if (this.outputStream == null && this.outputFile.length() > 0 && !this.overwrite && CodecUtil.fileExists(this.outputFile.getText())) {
         throw new ConfigException(207, "OutputFile already exists and Overwrite is False.");
      } else {
         this.ownsOutput = false;
         this.ownsInput = false;
         if (this.inputStream == null) {
            this.ownsInput = true;
            if (this.inputFile.length() > 0) {
               try {
                  this.inputStream = new FileInputStream(this.inputFile.getText());
               } catch (FileNotFoundException e) {
                  throw new ConfigException(305, "An I/O exception has occurred: " + ConfigException.describe(e));
               }
            } else {
               // Takes a snapshot of inputData bytes at this moment.
               this.inputStream = new ByteArrayInputStream(this.inputData.toBytes());
            }
         } else {
            this.ownsInput = this.closeInputAfterProcess;
         }

         try {
            this.inputSize = this.inputStream.available();
         } catch (IOException e) {
            this.inputSize = -1L;
         }

         if (this.outputStream == null) {
            this.ownsOutput = true;
            if (this.outputFile.length() > 0) {
               try {
                  this.outputStream = new FileOutputStream(this.outputFile.getText());
               } catch (FileNotFoundException e) {
                  throw new ConfigException(306, "An I/O exception has occurred: " + ConfigException.describe(e));
               }
            } else {
               this.outputStream = new ByteArrayOutputStream();
            }
         } else {
            this.ownsOutput = this.closeOutputAfterProcess;
         }

      }
   }

   /**
    * Owned streams are nulled after closing so the next operation opens new ones. A caller stream
    * that is not owned stays set and is reused next time.
    */
   private void closeStreams() {
      try {
         if (this.ownsInput && this.inputStream != null) {
            this.inputStream.close();
            this.inputStream = null;
         }

         if (this.ownsOutput && this.outputStream != null) {
            // The in-memory result is copied into outputData before close, including a caller's
            // ByteArrayOutputStream when closeOutputAfterProcess made it owned.
            if (this.outputStream instanceof ByteArrayOutputStream) {
               this.outputData.setBytes(((ByteArrayOutputStream)this.outputStream).toByteArray());
            }

            this.outputStream.close();
            this.outputStream = null;
         }

      } catch (IOException e) {
         throw new ConfigException(304, "Error writing data.");
      }
   }

   private void signPayload() {
      this.openStreams();

      try {
         // Clearing first keeps a repeated sign from appending to the previous payload.
         this.jws.payload.clear();
         JweIo.copyStream(this.inputStream, this.jws.payload);
         this.applyAlgorithm(this.jws);
         this.writeCompact(this.jws);
      } finally {
         this.closeStreams();
      }

   }

   /**
    * The whole input is read as text. Parse and signature errors propagate as exceptions after the
    * streams close, and the payload is written only if the check passes.
    */
   private void verifyPayload() {
      this.openStreams();

      try {
         TextBuilder content = new TextBuilder();
         JweIo.copyStream(this.inputStream, content);
         this.parseCompact(content.getText(), this.jws);
         this.checkSignature(this.jws);
         this.writeOutput();
      } finally {
         this.closeStreams();
      }

   }

   /**
    * Same as verify but with no signature check, so the decoded payload is written whatever the
    * signature is.
    */
   private void parseJws() {
      this.openStreams();

      try {
         TextBuilder content = new TextBuilder();
         JweIo.copyStream(this.inputStream, content);
         this.parseCompact(content.getText(), this.jws);
         this.writeOutput();
      } finally {
         this.closeStreams();
      }

   }

   private void applyAlgorithm(SigningContext context) {
      // Extra entries are attached before the header is encoded, so they become part of the signed
      // input.
      context.algorithm.setExtraHeaders(this.headerEntries);
      byte[] key;
      if (context.algorithm.isHmac()) {
         if (this.keyBytes.length() <= 0) {
            throw new ConfigException(203, "Key must be specified.");
         }

         ByteBufferWriter decodedKey = new ByteBufferWriter();
         // The key is decoded before the length check in setHmacSignature, so that check sees
         // decoded bytes.
         CodecUtil.applyEncoding(this.keyBytes, this.keyEncoding, decodedKey);
         key = decodedKey.toBytes();
         setHmacSignature(key, context);
      } else if (context.algorithm.isEcdsa()) {
         // Passing false makes loadCertificate demand a private key.
         EccKeyParams eccKey = loadCertificate(this.certificate, false);
         if (eccKey.isPublicOnly()) {
            throw new ConfigException(205, "Certificate must be specified.");
         }

         signEc(eccKey, context);
      } else if (context.algorithm.isRsa() || context.algorithm.isPss()) {
         // RSA and PSS signing need a certificate that holds a private key.
         if (this.certificate == null || !this.certificate.hasPrivateKey()) {
            throw new ConfigException(205, "Certificate must be specified.");
         }

         signRsa(this.certificate, context);
      } else {
         throw new ConfigException(206, "Unsupported JWS algorithm.");
      }

   }

   private void checkSignature(SigningContext context) {
      byte[] key;
      boolean valid;
      // With strict validation, an id set by setAlgorithmId that differs from the token header's
      // id fails with error 202 before any key is touched. For example, setAlgorithmId(0) against
      // a header resolving to id 1 fails here. Without it, the token's own header decides the
      // algorithm.
      if (this.strictValidation && context.algorithm.getAlgorithmId() != this.algorithmId) {
         throw new ConfigException(202, "Failed to verify signature: invalid Algorithm.");
      } else {
         if (context.algorithm.isHmac()) {
            if (this.keyBytes.length() <= 0) {
               throw new ConfigException(203, "Key must be specified.");
            }

            ByteBufferWriter decodedKey = new ByteBufferWriter();
            CodecUtil.applyEncoding(this.keyBytes, this.keyEncoding, decodedKey);
            key = decodedKey.toBytes();
            valid = verifyHmac(key, context);
         } else if (context.algorithm.isEcdsa()) {
            if (!this.hasCertificate()) {
               throw new ConfigException(205, "Certificate (or SignerCert) must be specified.");
            }

            // Verification accepts a public-only EC key.
            EccKeyParams eccKey = loadCertificate(this.certificate, true);
            valid = verifyEc(eccKey, context);
         } else if (context.algorithm.isRsa() || context.algorithm.isPss()) {
            if (!this.hasCertificate()) {
               throw new ConfigException(205, "Certificate (or SignerCert) must be specified.");
            }

            valid = verifyRsa(this.certificate, context);
         } else {
            throw new ConfigException(206, "Unsupported JWS algorithm.");
         }

         // The verify helpers return false rather than throwing, and this converts false into
         // error 202.
         if (!valid) {
            throw new ConfigException(202, "Failed to verify signature.");
         }
      }
   }

   private void writeCompact(SigningContext context) {
      TextBuilder compact = new TextBuilder();
      // The output is the encoded header, a dot, the payload and signature each run through
      // CodecUtil.compressTo, with a dot between them.
      if (this.serializationMethod == 0) {
         context.algorithm.encodeTo(compact);
         compact.append('.');
         CodecUtil.compressTo(context.payload.toBytes(), 0, context.payload.length(), compact);
         compact.append('.');
         CodecUtil.compressTo(context.signature.toBytes(), 0, context.signature.length(), compact);

         try {
            this.outputStream.write(compact.toBytes(), 0, compact.length());
         } catch (IOException e) {
            throw new ConfigException(e, 208, "Error writing data.");
         }
      } else {
         throw new ConfigException(206, "JSON Serialization is not supported.");
      }
   }

   /**
    * Two parts means header and payload without a signature; the signature is then left empty.
    */
   private void parseCompact(String serialized, SigningContext context) {
      // Empty input is rejected with error 201.
      if (lengthOf(serialized) <= 0) {
         throw new ConfigException(201, "Invalid serialized JWS value.");
      } else {
         StringList parts = new StringList();
         JweIo.splitInto(serialized, parts);
         // Three parts mean header, payload and signature. Any other count is run through the JSON
         // reader only to tell malformed input (201) from JSON serialization, which always ends
         // with error 206.
         if (parts.size() == 2 || parts.size() == 3) {
            this.serializationMethod = 0;
            this.parseHeaders(parts.getItem(0), context.algorithm);
            context.payload.clear();
            CodecUtil.decompressStringTo(parts.getItem(1), context.payload);
            context.signature.clear();
            if (parts.size() == 3) {
               CodecUtil.decompressStringTo(parts.getItem(2), context.signature);
            }
         } else {
            JsonStreamWriter json = new JsonStreamWriter(this, this);
            json.setFlushOnEnd(true);
            json.setPendingName(serialized);

            try {
               json.processInput();
            } catch (ConfigException e) {
               throw new ConfigException(201, "Invalid serialized JWS value.");
            }

            this.serializationMethod = 1;
            throw new ConfigException(206, "JSON deserialize is not supported.");
         }
      }
   }

   /**
    * Clearing headerEntries and the header first keeps members of an earlier token from leaking
    * in. Each member is recorded, reported to the listener and routed to its named setter, and
    * unknown names go to addHeader.
    */
   private void parseHeaders(String encodedHeader, SigningAlgorithm header) {
      TextBuilder decoded = new TextBuilder();
      this.headerEntries.clear();
      header.reset();
      header.setPayload(encodedHeader);
      CodecUtil.decompressStringTo(encodedHeader, decoded);
      int index = 1;
      TextBuilder path = new TextBuilder();
      JsonStreamWriter json = new JsonStreamWriter(null, new Object());
      json.setPendingName(decoded.getText());
      json.setFlushOnEnd(true);
      json.setStringOptions(1);
      json.setShowXTextForComplexElement(true);
      json.processInput();

      // Walks the members of the header object by position until no further one matches.
      path.setText("/json/[1]");
      for (boolean matched = json.isXPathMatched(path.getText()); matched; matched = json.isXPathMatched(path.getText())) {
         TextBuilder name = new TextBuilder();
         name.setText(json.getLastChunk());
         String value = json.getErrorMessage();
         int type = json.getStackDepth();
         JoseBase.addEntry(this.headerEntries, name.getText(), value, type);
         this.reportValue(name.getText(), value, type);
         if (name.textEquals("alg")) {
            header.setAlgorithmName(value);
            // An "alg" value that resolves to none stops parsing with error 206 and names the
            // value.
            if (header.isNone()) {
               TextBuilder message = new TextBuilder();
               message.append("Unsupported algorithm ");
               message.append(value);
               throw new ConfigException(206, message.getText());
            }
         } else if (name.textEquals("cty")) {
            header.setContentType(value);
         } else if (name.textEquals("crit")) {
            header.setCritical(value);
         } else if (name.textEquals("jwk")) {
            header.setJwk(value);
         } else if (name.textEquals("jku")) {
            header.setJku(value);
         } else if (name.textEquals("kid")) {
            header.setKid(value);
         } else if (name.textEquals("typ")) {
            header.setType(value);
         } else if (name.textEquals("x5c")) {
            header.setX5c(value);
         } else if (name.textEquals("x5t")) {
            header.setX5t(value);
         } else if (name.textEquals("x5t#S256")) {
            header.setX5tS256(value);
         } else if (name.textEquals("x5u")) {
            header.setX5u(value);
         } else {
            header.addHeader(name.getText(), value, type);
         }

         ++index;
         // Relative path from the current member to its next sibling; for example, index 3 gives
         // "../[3]".
         path.setText("../[");
         path.append(index);
         path.append(']');
      }

      // Reported once, after all members have been walked.
      this.reportInfo(header.getKid(), header.getAlgorithmName());
   }

   private void writeOutput() {
      try {
         // Writes the decoded payload bytes, not the token.
         this.outputStream.write(this.jws.payload.toBytes(), 0, this.jws.payload.length());
      } catch (IOException e) {
         throw new ConfigException(e, 208, "Error writing data.");
      }
   }

   private boolean hasCertificate() {
      return this.certificate != null;
   }

   /**
    * Builds the bytes that are signed and verified: the encoded header, a dot, then the encoded
    * payload. Sign and verify both use this method, so they see the same input.
    */
   private static void appendSigningInput(SigningContext context, TextBuilder target) {
      context.algorithm.encodeTo(target);
      target.append('.');
      CodecUtil.compressTo(context.payload.toBytes(), 0, context.payload.length(), target);
   }

   private static byte[] computeHmac(SigningContext context, byte[] key) {
      TextBuilder signingInput = new TextBuilder();
      appendSigningInput(context, signingInput);
      int algorithm = context.algorithm.getAlgorithmId();
      HashEngine engine = new HashEngine(null, new Object());
      // Algorithm id 0 maps to engine 13, id 1 to engine 14, and any other id to 15.
      if (algorithm == 0) {
         engine.setAlgorithm(13);
      } else if (algorithm == 1) {
         engine.setAlgorithm(14);
      } else {
         engine.setAlgorithm(15);
      }

      engine.setFinalizing(false);
      engine.addKey(key);
      return engine.processBlock(signingInput.toBytes(), true);
   }

   private static void setHmacSignature(byte[] key, SigningContext context) {
      int algorithm = context.algorithm.getAlgorithmId();
      int minBits;
      // The minimum key size is 256 bits for id 0, 384 for id 1 and 512 otherwise. For example, a
      // 20-byte key with id 0 fails because 20 < 256/8 = 32, giving error 204 "at least 256 bits".
      if (algorithm == 0) {
         minBits = 256;
      } else if (algorithm == 1) {
         minBits = 384;
      } else {
         minBits = 512;
      }

      if (key.length < minBits / 8) {
         TextBuilder message = new TextBuilder();
         message.append("The Key length must be at least ");
         message.append(minBits);
         message.append(" bits.");
         throw new ConfigException(204, message.getText());
      } else {
         byte[] mac = computeHmac(context, key);
         context.signature.setBytes(mac);
      }
   }

   private static boolean verifyHmac(byte[] key, SigningContext context) {
      // A token with critical headers that are not understood fails verification without any MAC
      // being computed.
      if (!context.algorithm.criticalHeadersUnderstood()) {
         return false;
      } else {
         byte[] mac = computeHmac(context, key);
         return context.signature.equalsBytes(mac);
      }
   }

   /**
    * Ids 3, 4 and 5 select non-PSS padding and ids 9, 10 and 11 select PSS, with hash 2, 3 and 4
    * in each group. Any other id throws 206.
    */
   private static void configureRsa(RsaVerifier verifier, int algorithm) {
      verifier.setOutputEncoded(false);
      if (algorithm == 3) {
         verifier.setUsePss(false);
         verifier.setHashAlgorithm(2);
      } else if (algorithm == 4) {
         verifier.setUsePss(false);
         verifier.setHashAlgorithm(3);
      } else if (algorithm == 5) {
         verifier.setUsePss(false);
         verifier.setHashAlgorithm(4);
      } else if (algorithm == 9) {
         verifier.setUsePss(true);
         verifier.setHashAlgorithm(2);
      } else if (algorithm == 10) {
         verifier.setUsePss(true);
         verifier.setHashAlgorithm(3);
      } else {
         if (algorithm != 11) {
            throw new ConfigException(206, "Unsupported Algorithm. Should not happen.");
         }

         verifier.setUsePss(true);
         verifier.setHashAlgorithm(4);
      }

   }

   private static void signRsa(CertificateInfo3 certificate, SigningContext context) {
      TextBuilder signingInput = new TextBuilder();
      appendSigningInput(context, signingInput);
      RsaVerifier signer = new RsaVerifier(null, new Object());
      // The signer uses the certificate's private key, which applyAlgorithm checked beforehand.
      signer.setSigningCertificate(certificate);
      configureRsa(signer, context.algorithm.getAlgorithmId());
      signer.setInputData(signingInput.toBytes());
      signer.sign();
      context.signature.setBytes(signer.getSignature());
   }

   private static boolean verifyRsa(CertificateInfo3 certificate, SigningContext context) {
      if (!context.algorithm.criticalHeadersUnderstood()) {
         return false;
      } else {
         TextBuilder signingInput = new TextBuilder();
         appendSigningInput(context, signingInput);
         RsaVerifier verifier = new RsaVerifier(null, new Object());
         verifier.setVerifyCertificate(certificate);
         configureRsa(verifier, context.algorithm.getAlgorithmId());
         verifier.setInputData(signingInput.toBytes());
         verifier.setSignature(context.signature.toBytes());
         return verifier.verify();
      }
   }

   /**
    * Any ConfigException from JweIo.createResult is replaced by error 205. A public-only key is
    * rejected unless publicKeyAllowed is true.
    */
   private static EccKeyParams loadCertificate(CertificateInfo3 certificate, boolean publicKeyAllowed) {
      EccKeyParams eccKey;
      try {
         eccKey = JweIo.createResult(certificate);
      } catch (ConfigException e) {
         throw new ConfigException(205, "Missing or invalid certificate.");
      }

      if (!publicKeyAllowed && eccKey.isPublicOnly()) {
         throw new ConfigException(205, "Certificate must have private key.");
      } else {
         return eccKey;
      }
   }

   /**
    * Ids 6, 7 and 8 select curve 0, 1 and 2 with hash 2, 3 and 4; any other id throws 206.
    */
   private static void configureEc(EcdsaSigner signer, int algorithm) {
      signer.setOutputEncoded(false);
      if (algorithm == 6) {
         signer.setCurve(0);
         signer.setHashAlgorithm(2);
      } else if (algorithm == 7) {
         signer.setCurve(1);
         signer.setHashAlgorithm(3);
      } else {
         if (algorithm != 8) {
            throw new ConfigException(206, "Unsupported Algorithm. Should not happen.");
         }

         signer.setCurve(2);
         signer.setHashAlgorithm(4);
      }

   }

   private static void signEc(EccKeyParams eccKey, SigningContext context) {
      TextBuilder signingInput = new TextBuilder();
      appendSigningInput(context, signingInput);
      EcdsaSigner signer = new EcdsaSigner(null, new Object());
      configureEc(signer, context.algorithm.getAlgorithmId());
      signer.setSigningKey(eccKey);
      signer.setInputData(signingInput.toBytes());
      signer.sign();
      context.signature.setBytes(signer.getSignature());
   }

   private static boolean verifyEc(EccKeyParams eccKey, SigningContext context) {
      // As with HMAC and RSA, critical headers that are not understood make verification return
      // false.
      if (!context.algorithm.criticalHeadersUnderstood()) {
         return false;
      } else {
         TextBuilder signingInput = new TextBuilder();
         appendSigningInput(context, signingInput);
         EcdsaSigner verifier = new EcdsaSigner(null, new Object());
         configureEc(verifier, context.algorithm.getAlgorithmId());
         verifier.setVerifyKey(eccKey);
         verifier.setInputData(signingInput.toBytes());
         verifier.setSignature(context.signature.toBytes());
         return verifier.verify();
      }
   }

   @Override
   public void onResult(int code, String message) {
      if (this.listener != null) {
         this.listener.putIndexed(code, message);
      }

   }

   public void reportInfo(String keyId, String algorithmName) {
      if (this.listener != null) {
         this.listener.put(keyId, algorithmName);
      }

   }

   public void reportValue(String name, String value, int type) {
      if (this.listener != null) {
         this.listener.putWithCount(name, value, type);
      }

   }
}
