/*
 * Verifies an S/MIME signature while passing the signed content on to a sink. When the content
 * type names a boundary, consume splits the multipart/signed body: it digests and forwards the
 * first part's headers and body, skips the second part's headers and keeps that part's body as the
 * signature. Without a boundary, input goes to a SignedDataParser that was given this object as
 * its writer; bytes arriving through write are staged, digested and forwarded. Every content byte
 * feeds the digests that the constructor picked from micalg. finish must come last: it completes
 * the digests, checks the signature against the signer's certificate and fills the values the
 * getters return.
 */
package LanneTro;

import java.math.BigInteger;
import java.util.Vector;

class SmimeSignatureVerifier implements ByteWriter 
{
   private ByteSink2 sink = null;
   private SignedDataParser parser = null;
   /**
    * Bytes the parser has not yet consumed, carried over to the next consume call in the
    * non-boundary path.
    */
   private byte[] pending         = new byte[0];
   private byte[] digest          = new byte[0];
   /**
    * Raw body of the signature part, collected in state 4 and decoded in finish.
    */
   private byte[] signaturePart   = new byte[0];
   /**
    * Dash-prefixed delimiter, so boundary abc becomes --abc; it stays empty when the content type
    * gives none, and that selects the non-boundary path of consume.
    */
   private byte[] boundary        = new byte[0];
   private CertificateRecord signer = null;
   private Vector certificates    = null;
   /**
    * Only the digests chosen in the constructor are created; the rest stay null and are skipped
    * when updating and finishing.
    */
   private Digest md5Digest       = null;
   private Digest sha1Digest      = null;
   private Digest sha256Digest    = null;
   private Digest sha384Digest    = null;
   private Digest sha512Digest    = null;
   private Digest sha224Digest    = null;
   /**
    * Holds boundary-mode input that has not yet been assigned to a part.
    */
   private ByteArrayBuilder buffer      = new ByteArrayBuilder();
   /**
    * Progress through the multipart body: 0 before the first boundary, 1 in the signed part's
    * headers, 2 in its body, 3 in the signature part's headers, 4 in the signature body, 5 done.
    */
   private int        state       = 0;
   /**
    * Certificates from the signature that follow the signer's one in its certificate list.
    */
   private Vector extraCerts    = new Vector();
   /**
    * Set on the first consume call in the non-boundary path; a non-null decoder means every later
    * chunk is base64-decoded before parsing.
    */
   private boolean firstCall   = true;
   private Base64Encoder  decoder = null;
   private int bufferedLength     = 0;
   /**
    * Staging area for bytes passed to write, 0x10000 (65536) bytes long; bufferedLength counts how
    * much of it is filled.
    */
   private byte[] chunkBuffer       = new byte[0x10000];
   /**
    * This field and digest, signer, capabilities and signatureAlgorithm are filled only when
    * finish succeeds.
    */
   private String digestAlgorithm = "";
   private String capabilities    = "";
   private boolean canonicalize    = false;
   private boolean verifyDigest    = true;
   private boolean verifyContent   = true;
   private boolean strict          = false;
   private String signatureAlgorithm = "";
   private PartHandler listener = null;

   /**
   * Constructor.
   *
   * @param listener The PartHandler told about the signer of the message,
   * or <code>null</code>.
   * @param sink The destination ByteSink2 for the signed content.
   * @param certificates Certificates to check the signer against, or
   * <code>null</code>.  Without one, the certificate must be present in the
   * signature.
   * @param contentType The content type information for the S/MIME message;
   * its micalg and boundary parameters are used.
   * @param verifyDigest When <code>true</code>, RSA signatures are checked by
   * decrypting them and comparing the digest directly.
   * @param verifyContent Passed on to the signature check used otherwise.
   * @throws EncodingException Thrown when a message digest cannot be created.
   */

   SmimeSignatureVerifier(PartHandler listener, ByteSink2 sink, Vector certificates, 
      String contentType, boolean verifyDigest, boolean verifyContent) 
   {
      this.listener = listener;
      this.sink = sink;
      this.certificates = certificates;
      this.verifyDigest = verifyDigest;
      this.verifyContent = verifyContent;
      this.parser = new SignedDataParser(this);
      try
      {
         // Single-element arrays serve as output parameters for parseContentType.
         String[] micalg = new String[] { "" };
         String[] sboundary = new String[] { "" };
         parseContentType(contentType, micalg, sboundary);
         // Boundary mode is used only when a non-empty boundary parameter was found.
         if(sboundary[0] != null && sboundary[0].length() > 0)
         {
            boundary = ByteUtils.toBytes("--" + sboundary[0]);
         }
         // micalg decides which digests run: sha1 or sha-1 gives only SHA-1, and one of the other
         // known names gives only that digest. Any other value, including an empty one, starts all
         // six, so the algorithm named later in the signature can still be matched.
         if(!ByteUtils.equalsIgnoreCase(micalg[0], "sha1")
         && !ByteUtils.equalsIgnoreCase(micalg[0], "sha-1"))
         {
            if(ByteUtils.equalsIgnoreCase(micalg[0], "md5"))
            {
               md5Digest = CryptoUtils3.getDigest("md5");
            } 
            else if(ByteUtils.equalsIgnoreCase(micalg[0], "sha-256")
            || ByteUtils.equalsIgnoreCase(micalg[0], "sha256"))
            {
               sha256Digest = CryptoUtils3.getDigest("sha-256");
            } 
            else if(ByteUtils.equalsIgnoreCase(micalg[0], "sha-384")
            || ByteUtils.equalsIgnoreCase(micalg[0], "sha384"))
            {
               sha384Digest = CryptoUtils3.getDigest("sha-384");
            } 
            else if(ByteUtils.equalsIgnoreCase(micalg[0], "sha-512")
            || ByteUtils.equalsIgnoreCase(micalg[0], "sha512"))
            {
               sha512Digest = CryptoUtils3.getDigest("sha-512");
            } 
            else if(ByteUtils.equalsIgnoreCase(micalg[0], "sha-224")
            || ByteUtils.equalsIgnoreCase(micalg[0], "sha224"))
            {
               sha224Digest = CryptoUtils3.getDigest("sha-224");
            } 
            else
            {
               sha1Digest = CryptoUtils3.getDigest("sha1");
               md5Digest = CryptoUtils3.getDigest("md5");
               sha256Digest = CryptoUtils3.getDigest("sha-256");
               sha384Digest = CryptoUtils3.getDigest("sha-384");
               sha512Digest = CryptoUtils3.getDigest("sha-512");
               sha224Digest = CryptoUtils3.getDigest("sha-224");
            }
         }
         else
         {
            sha1Digest = CryptoUtils3.getDigest("sha1");
         }
      }
      catch(CryptoException2 e)
      {
         // A digest that cannot be created is reported with code 220.
         throw new EncodingException(220, e.getMessage());
      }
   }

   public byte[] getDigest()
   {
      return digest;
   }
   
   public CertificateRecord getSigner()
   {
      return signer;
   }

   public void setCertificates(Vector certificates)
   {
      this.certificates = certificates;
   }

   public Vector getExtraCerts()
   {
      return extraCerts;
   }

   public String getDigestAlgorithm()
   {
      return digestAlgorithm;
   }
   
   public String getSignatureAlgorithm()
   {
      return signatureAlgorithm;
   }
   
   public String getCapabilities()
   {
      return capabilities;
   }
   
   public void setCanonicalize(boolean canonicalize) 
   {
      this.canonicalize = canonicalize;
   }

   public void setStrict(boolean strict)
   {
      this.strict = strict;
   }

   /**
    * Returns 0 in every boundary-mode branch, because input is taken into the internal buffer;
    * otherwise it returns the count the parser reports.
    */
   public int consume(byte[] nextBytes, int offset, int length)
   {
      try
      {
         if(boundary.length > 0)
         {
            int offsetIn = offset;
            int maxIn = offset + length;
            int i = 0;
            // Cases fall through on purpose so one chunk can move through several states; after
            // the first append offsetIn equals maxIn, so later appends add nothing.
            switch(state)
            {
               case 0:
               {
                  buffer.appendRange(nextBytes, offsetIn, maxIn);
                  offsetIn = maxIn;
                  i = buffer.indexOf(boundary);
                  if(i < 0)
                  {
                     return 0;
                  }
                  // Drops the preamble, the boundary and two more bytes for the end of the
                  // boundary line.
                  buffer.remove(0, i + boundary.length + 2);
                  state = 1;
               }

               case 1:
               {
                  buffer.appendRange(nextBytes, offsetIn, maxIn);
                  offsetIn = maxIn;
                  i = buffer.indexOf(MimeConstants.DOUBLE_CRLF_BYTES);
                  if(i < 0)
                  {
                     return 0;
                  }
                  // The signed part's headers, up to and including the blank line, belong to the
                  // signed content, so they are digested and forwarded unchanged.
                  byte[] data = buffer.slice(0, i + MimeConstants.DOUBLE_CRLF_BYTES.length);
                  buffer.remove(0, i + MimeConstants.DOUBLE_CRLF_BYTES.length);
                  updateDigests(data);
                  sink.writeSync(data, 0, data.length, false);
                  state = 2;
               }

               case 2:
               {
                  buffer.appendRange(nextBytes, offsetIn, maxIn);
                  offsetIn = maxIn;
                  i = buffer.indexOf(boundary);
                  if(i < 0)
                  {
                     // Holds back boundary.length + 2 bytes so a delimiter split across chunks is
                     // not sent as content. For example, with --abc (5 bytes) and 100 buffered
                     // bytes, 93 are emitted and 7 are kept.
                     if(buffer.length() > boundary.length + 2)
                     {
                        byte[] data = buffer.slice(0, buffer.length() - (boundary.length + 2));
                        buffer.remove(0, data.length);
                        // With canonicalize set, bare LF line ends become CRLF before digesting,
                        // and the sink receives the same converted bytes.
                        if(canonicalize)
                        {
                           data = canonicalizeCrlf(data);
                        }
                        updateDigests(data);
                        sink.writeSync(data, 0, data.length, false);
                     }
                     return 0;
                  }
                  // The two bytes before the boundary are the line break that belongs to the
                  // delimiter, so the content ends at i - 2.
                  if(i > 1)
                  {
                     byte[] data = buffer.slice(0, i - 2);
                     if(canonicalize)
                     {
                        data = canonicalizeCrlf(data);
                     }
                     updateDigests(data);
                     buffer.remove(0, i + boundary.length + 2);
                     sink.writeSync(data, 0, data.length, false);
                  }
                  state = 3;
               }

               case 3:
               {
                  buffer.appendRange(nextBytes, offsetIn, maxIn);
                  offsetIn = maxIn;
                  // Skips the signature part's headers through the blank line; they are neither
                  // digested nor forwarded.
                  i = buffer.indexOf(MimeConstants.DOUBLE_CRLF_BYTES);
                  if(i < 0)
                  {
                     return 0;
                  }
                  buffer.remove(0, i + 4);
                  state = 4;
               }

               case 4:
               {
                  buffer.appendRange(nextBytes, offsetIn, maxIn);
                  offsetIn = maxIn;
                  i = buffer.indexOf(boundary);
                  if(i < 0)
                  {
                     return 0;
                  }
                  // The signature body is everything before the closing boundary; state 5 ignores
                  // any further input.
                  signaturePart = buffer.slice(0, i);
                  state = 5;
               }

               default:
                  return 0;
            }
         }
         // Only this first chunk is inspected; if it is text the whole stream is treated as base64
         // from then on.
         if(firstCall)
         {
            if(Detector.isAsciiText(nextBytes, offset, length))
            {
               this.decoder = new Base64Encoder();
            }
            firstCall = false;
         }
         if(this.decoder != null)
         {
            nextBytes = this.decoder.decode(nextBytes, offset, length);
            offset = 0;
            length = nextBytes.length;
         }
         // Leftover bytes come first, then the new ones; the parser reads from offset 0, and the
         // unconsumed tail becomes the next pending.
         byte[] tempData = new byte[pending.length + length];
         System.arraycopy(pending, 0, tempData, 0, pending.length);
         System.arraycopy(nextBytes, offset, tempData, pending.length, length);
         int consumed = parser.parse(tempData, 0);
         pending = new byte[tempData.length - consumed];
         System.arraycopy(tempData, consumed, pending, 0, tempData.length - consumed);
         return consumed;
      }
      catch(Exception e)
      {

         // Protocol exceptions pass through unchanged; encoding errors 447 and 304 keep their
         // codes, and every other failure is reported as code 196.
         if(e instanceof ProtocolErrorException)
         {
            throw (ProtocolErrorException)e;
         }

         if(e instanceof ProtocolException2)
         {
            throw (ProtocolException2)e;
         }

         if(e instanceof EncodingException
         && ((EncodingException)e).getCode() == 447)
         {
            throw new ErrorCodeException(e, 447, "Missing data.");
         }
         if(e instanceof EncodingException
         && ((EncodingException)e).getCode() == 304)
         {
            throw new ErrorCodeException(e, 304, EncodingException.messageOf(e));
         }
         else
         {
            throw new ErrorCodeException(e, 196, "Signature is not a correct PKCS7 signature.");
         }
      }
   }

   /**
    * Flushes bytes still staged by write with the final flag set, loads the signature part in
    * boundary mode, then verifies and stores the outcome for the getters. Any failure becomes an
    * ErrorCodeException that keeps an EncodingException's code and uses 196 otherwise.
    */
   public void finish()
   {
      try
      {
         if(bufferedLength > 0)
         {
            updateDigests(chunkBuffer, 0, bufferedLength);
            sink.writeSync(chunkBuffer, 0, bufferedLength, true);
         }
         if(boundary.length > 0)
         {
            // The signature part may be base64 text or raw DER; decodeBody decides which from its
            // first bytes.
            signaturePart = decodeBody(signaturePart);
            parser.load(signaturePart);
         }
         // Digests that were never started finish as null; which one gets compared is chosen later
         // from the digest OID in the signature.
         VerifyResult result = verifyMessage(parser, listener, certificates, extraCerts, 
            verifyDigest, verifyContent, strict, finishDigest(md5Digest), finishDigest(sha1Digest), finishDigest(sha256Digest), 
            finishDigest(sha384Digest), finishDigest(sha512Digest), finishDigest(sha224Digest));
         digestAlgorithm = result.digestName;
         digest = result.digest;
         signer = result.signer;
         capabilities = result.capabilities;
         signatureAlgorithm = result.signatureAlgorithm;
      }
      catch(Exception e)
      {
         if(e instanceof EncodingException)
         {
            EncodingException encodingEx = (EncodingException)e;
            throw new ErrorCodeException(encodingEx, encodingEx.getCode(), encodingEx.getMessage());
         }
         throw new ErrorCodeException(e, 196, EncodingException.messageOf(e));
      }
   }

   /**
    * Checks the overall signed-data shape before any signer is tried: parsing must be complete
    * (else 447), and the content must be a signed-data structure with at least one signer and
    * exactly one digest algorithm (else 196).
    */
   private static VerifyResult verifyMessage(SignedDataParser parser, PartHandler listener, 
      Vector certs, Vector extraCerts, boolean verifyDigest, boolean verifyContent, boolean strict, 
      byte[] md5Digest, byte[] sha1Digest, byte[] sha256Digest, byte[] sha384Digest, 
      byte[] sha512Digest, byte[] sha224Digest)
   {
      if(!parser.complete)
      {
         throw new ErrorCodeException(447, "No more data.");
      }

      if(!(parser.contentInfo.next instanceof ExtendedHeaderCodec))
      {
         throw new ErrorCodeException(196, "Signature is not a correct PKCS7 signature.");
      }

      ExtendedHeaderCodec signedData =
         (ExtendedHeaderCodec)parser.contentInfo.next;

      if(signedData.signerInfos.size() <= 0)
      {
         throw new ErrorCodeException(196, "Message was signed by multiple signers, or none.");
      }

      if(signedData.digestAlgorithms.size() != 1)
      {
         throw new ErrorCodeException(196, "Signed message contained multiple message digests, or else none.");
      }

      // With several signers each is tried in turn and the first one that verifies wins; if all
      // fail, the error from signer 0 is rethrown, which is why only i == 0 is kept.
      if(signedData.signerInfos.size() == 1)
      {
         return verifySigner(parser, 0, listener, certs, extraCerts, 
            verifyDigest, verifyContent, strict, md5Digest, sha1Digest, 
            sha256Digest, sha384Digest, sha512Digest, sha224Digest);
      }

      ErrorCodeException thisOne = null;
      for(int i = 0; i < signedData.signerInfos.size(); i++)
      {
         try
         {
            return verifySigner(parser, i, listener, certs, extraCerts, 
               verifyDigest, verifyContent, strict, md5Digest, sha1Digest, 
               sha256Digest, sha384Digest, sha512Digest, sha224Digest);
         }
         catch(ErrorCodeException e) 
         {
            if(i == 0)
            {
               thisOne = e;
            }
         }
      }
      throw thisOne;
   }

   /**
    * Verifies one signer. It checks the algorithms, builds the issuer name and serial to find the
    * certificate, picks the precomputed content digest, checks signed attributes if present and
    * then checks the RSA signature. The result carries the digest name, the digest, capabilities,
    * the signature algorithm name and the signer certificate.
    */
   private static VerifyResult verifySigner(SignedDataParser parser, int num, PartHandler listener,
      Vector certs, Vector extraCerts, boolean verifyDigest, boolean verifyContent,
      boolean strict, byte[] md5Digest, byte[] sha1Digest, byte[] sha256Digest,
      byte[] sha384Digest, byte[] sha512Digest, byte[] sha224Digest)
   {
      try{
      CertificateData cert;
      byte[] certBits = null;

      byte[] digest;
      VerifyResult result = new VerifyResult();
      ExtendedHeaderCodec signedData =
         (ExtendedHeaderCodec)parser.contentInfo.next;
      AlgorithmParamsReader hashAlg = (AlgorithmParamsReader)signedData.digestAlgorithms.item(0);

      SignerInfo signerInfo = (SignerInfo)signedData.signerInfos.item(num);
      // The signer's digest algorithm must be the same OID as the single entry in
      // digestAlgorithms.
      if(!signerInfo.thirdCodec.algorithmOid.oid.equals(
           hashAlg.algorithmOid.oid))
      {
          throw new ErrorCodeException(220, "Mismatch in message digest algorithm information.");
      }

      result.signatureAlgorithm = HashOidMapper.signatureOidToName(
         signerInfo.fourthCodec.algorithmOid.oid);

      // 1.2.840.113549.1.1.10 is the RSASSA-PSS OID; its parameters supply the salt length, and
      // strict mode rejects any other scheme with code 192.
      boolean tryPSS = signerInfo.fourthCodec.algorithmOid.oid.equals(
         "1.2.840.113549.1.1.10");

      int saltLength = -1;

      if(tryPSS)
      {
         saltLength = ((PbeParameters)signerInfo.fourthCodec.parameters).saltParams.value;
      } 
      else if(strict)
      {
         throw new EncodingException(192, "S/MIME message was not signed with RSASSA-PSS.");
      }

      // Accepted signature OIDs are rsaEncryption (1.1.1), the MD5, SHA-1, SHA-256, SHA-384,
      // SHA-512 and SHA-224 RSA variants (1.1.4, 1.1.5 and 1.1.11 to 1.1.14) and PSS; anything
      // else fails with code 220.
      if(!signerInfo.fourthCodec.algorithmOid.oid.equals(
           "1.2.840.113549.1.1.1"))
      {
         if(!signerInfo.fourthCodec.algorithmOid.oid.equals(
              "1.2.840.113549.1.1.4")
         && !signerInfo.fourthCodec.algorithmOid.oid.equals(
              "1.2.840.113549.1.1.5")
         && !signerInfo.fourthCodec.algorithmOid.oid.equals(
              "1.2.840.113549.1.1.11")
         && !signerInfo.fourthCodec.algorithmOid.oid.equals(
              "1.2.840.113549.1.1.12")
         && !signerInfo.fourthCodec.algorithmOid.oid.equals(
              "1.2.840.113549.1.1.13")
         && !signerInfo.fourthCodec.algorithmOid.oid.equals(
              "1.2.840.113549.1.1.14")
         && !tryPSS)
         {
            throw new ErrorCodeException(220, "Message digest was encrypted with unknown algorithm.");
         }
      }
      
      // Convert sender's certificate serial number to a BigInteger.  Then
      // convert that to a hex string, so it can be displayed and compared
      // to a certificate file.
      byte[] serialBits = signerInfo.secondCodec.serialNumber.content;
      String expectedSerial = new BigInteger(1, serialBits).toString(16);
      
      // Prepend zeros to the serial number, so its string representation
      // will be equal length to its byte-array representation.
      int theLength = expectedSerial.length();
      // Example: serial bytes 00 1F give BigInteger 31, hex 1f, and padding brings that to 001f,
      // two hex digits per byte.
      for(int i = theLength; i < serialBits.length * 2; i++)
      {
         expectedSerial = "0" + expectedSerial;
      }

      // Convert the sender's digital signature value into a byte array.
      byte[] signature = signerInfo.fifthCodec.value;

      // Get information about the certificate of the sender.  Put the 
      // issuer information into a string we can use to look up the correct
      // certificate from the store, and put that to the listener.
      Vector arrayOfRdSequences =
         signerInfo.secondCodec.issuer.children;
      String issuer = "";
                            
      for(int i = 0; i < arrayOfRdSequences.size(); i++)
      {
         Vector sequences = ((Attribute2)arrayOfRdSequences.get(i)).children;
         for(int j = 0; j < sequences.size(); j++)
         {
            Attribute32 rdSequenceA = (Attribute32)sequences.get(j);
            String attribute = rdSequenceA.key.oid;
            String value = "";
            // Tag 30 (0x1E) is BMPString, stored as UTF-16 big-endian; other string types are read
            // as plain bytes.
            if (rdSequenceA.value.expectedTag == 30)            // value in UTF-16
            {
               value = ByteUtils.decodeBytes(rdSequenceA.value.content, "UTF-16BE");
            }
            else
            {
               value = ByteUtils.asString(rdSequenceA.value.content);
            }
            // A value containing a comma is quoted, as in O="A, B", so the joined string stays
            // unambiguous; known OIDs are replaced by their names, and the parts are joined with a
            // comma and a space.
            if(value.indexOf(",") >= 0)
            {
               value = "\"" + value + "\"";
            }
            if(CertUtil.getOidName(attribute) != null)
            {
               attribute = CertUtil.getOidName(attribute);
            }
            issuer += (issuer.length() > 0 ? ", " : "") + attribute + "=" + value;
         }  
      }

      if(listener != null)
      {
         // The listener gets the issuer and serial before any lookup, even if verification fails
         // afterwards.
         listener.signerFound(issuer, expectedSerial);
      }

      CertificateRecord keypair = null;
      // Lookup order: first an entry whose getSignatureAlgorithm equals the issuer string and
      // whose getKeyFormat equals the serial ignoring case, then the first "*" entry loaded by
      // issuer and serial, then the first entry in the list.
      if(certs != null && certs.size() > 0)
      {
         for(int i = 0; i < certs.size(); i++)
         {
            keypair = (CertificateRecord)certs.get(i);
            if(keypair != null
            && keypair.getSignatureAlgorithm().equals(issuer)
            && keypair.getKeyFormat().toUpperCase().equals(
                  expectedSerial.toUpperCase()))
            {
               // Found a matching certificate in the supplied list.
               break;
            }
            keypair = null;
         }
         if(keypair == null)
         {
            for(int i = 0; i < certs.size(); i++)
            {
               keypair = (CertificateRecord)certs.get(i);
               if(keypair != null)
               {
                  if(keypair.getCertName().equals("*"))
                  {
                     try
                     {
                        keypair.loadCertificate(issuer, expectedSerial);
                     }
                     catch(Exception ignore)
                     {
                        // A failed load of the "*" entry ends the search with code 201 and does
                        // not fall back to the first entry.
                        throw new ErrorCodeException(201,
                           "The certificate was not found in the specified " +
                           "store. The expected certificate's serial number " +
                           "is: " + expectedSerial + ".");
                     }
                     break;
                  }
                  else
                  {
                     // Non-"*" entries are cleared. So after this loop keypair holds the first "*"
                     // entry, or null if there was no "*" entry.
                     keypair = null;
                  }
               }
            }                
         }
         if(keypair == null)
         {
             // try default certificate
            keypair = (CertificateRecord)certs.get(0);
         }
      }

      if(keypair == null)
      {
         certBits = MimeConstants.EMPTY_BYTES;
      }
      else
      {
         certBits = keypair.getRawCertificate();
      }

      // When no usable certificate was supplied, the signer's certificate must be embedded in the
      // signature and is matched on the raw serial bytes; if none is embedded, code 198 reports
      // the expected serial.
      if(certBits == null || certBits.length == 0)
      {
         if(signedData.certificates.size() == 0)
         {
            throw new ErrorCodeException(198, "A certificate was not provided, and was not " +
               "included in the signed message. The expected certificate's " +
               "serial number is: " + expectedSerial + ".");
         }

         cert = null;
         for(int i = 0; i < signedData.certificates.size(); i++)
         {
            CertificateData candidate;
            CertificateEntry place = (CertificateEntry)signedData.certificates.item(i);
            // An entry holds either a plain certificate or one wrapped in an extended form; an
            // entry with neither is rejected.
            if(place.certificate
                  != null)
            {
               candidate = place.certificate;
            }
            else if(place.extended
                  != null)
            {
               candidate = place.extended.info.certificate;
            }
            else
            {
               throw new ErrorCodeException(196,
                                            "Signed content contained an empty certificate.");
            }

            // The first serial match becomes the signer's certificate, and certificates after it
            // are added to extraCerts.
            if(cert == null)
            {
               if(bytesEqual(candidate.tbsCertificate.serialNumber.content, serialBits))
               {
                  cert = candidate;
                  certBits = cert.toBytes();
               }
            }
            else
            {
               extraCerts.add(new CertificateRecord(candidate.toBytes()));
            }
         }

         if(cert == null)
         {
            throw new ErrorCodeException(201,
                                         "Could not find a certificate matching the signature. The expected " +
               "certificate's serial number is: " + expectedSerial + ".");
         }
      }
      else
      {
         // A supplied certificate must still carry the serial the signer names, or verification
         // stops with code 201.
         cert = new CertificateData(); 
         cert.load(certBits);

         if(!bytesEqual(cert.tbsCertificate.serialNumber.content, serialBits))
         {
            throw new ErrorCodeException(201,
               "The certificate specified does not match the signature. The " +
               "expected certificate's serial number is: " + 
               expectedSerial + ".");
         }
      }

      // The key is read as an RSA public key; any other key type fails the cast, and the outer
      // catch reports that as code 196.
      RsaPublicKeySequence actualKey = (RsaPublicKeySequence)
         cert.tbsCertificate.subjectPublicKeyInfo.keyImpl;

      byte[] hashData;

      // hashData is used only in the direct-compare path. PSS or verifyDigest == false go through
      // CryptoUtils3.verify instead.
      if(verifyDigest == false || tryPSS)
      {
         hashData = null;
      }
      else
      {
         // Applies the public exponent to the signature so the recovered block can be compared
         // with the digest below.
         hashData = RsaEngine.decrypt(signature, actualKey.modulus.content,
                                        actualKey.publicExponent.content);
      }

      // Picks, by digest OID, the content digest computed during streaming; the value is null when
      // micalg chose a different algorithm.
      if(hashAlg.algorithmOid.oid.equals("1.2.840.113549.2.5"))
      {
         result.digestName = "md5";
         result.digest = md5Digest;
      } 
      else if(hashAlg.algorithmOid.oid.equals("1.3.14.3.2.26"))
      {
         result.digestName = "sha1";
         result.digest = sha1Digest;
      } 
      else if(hashAlg.algorithmOid.oid.equals("2.16.840.1.101.3.4.2.1"))
      {
         result.digestName = "sha-256";
         result.digest = sha256Digest;
      } 
      else if(hashAlg.algorithmOid.oid.equals("2.16.840.1.101.3.4.2.2"))
      {
         result.digestName = "sha-384";
         result.digest = sha384Digest;
      } 
      else if(hashAlg.algorithmOid.oid.equals("2.16.840.1.101.3.4.2.3"))
      {
         result.digestName = "sha-512";
         result.digest = sha512Digest;
      } 
      else if(hashAlg.algorithmOid.oid.equals("2.16.840.1.101.3.4.2.4"))
      {
         result.digestName = "sha-224";
         result.digest = sha224Digest;
      }
         
      byte[] data = ByteUtils.copy(result.digest);

      digest = null;

      // Without signed attributes the signature covers the content digest itself; with them it
      // covers the digest of the attributes, which must in turn contain the content digest.
      if(!signerInfo.firstTagHolder.present)
      {
         digest = data;
      }
      else
      {
         byte[] attr = signerInfo.firstTagHolder.toBytes();

         // The authenticatedAttributes value is implicitly tagged with 0xA0
         // in the message, but the signature covers it encoded with the
         // universal set tag 0x31, so the digest is computed with that tag.
         attr[0] = 0x31;

         digest = digestWith(attr, hashAlg.algorithmOid.oid);

         boolean ok = false;
         // 1.2.840.113549.1.9.4 is messageDigest and must hold exactly one value equal to the
         // content digest; 1.2.840.113549.1.9.15 is smimeCapabilities and is turned into a name
         // list. A missing messageDigest fails with code 196.
         for(int i = 0; i < signerInfo.firstTagHolder.size(); i++)
         {
            if(((SafeBag)signerInfo.firstTagHolder.item(i)).key.oid
               .equals("1.2.840.113549.1.9.4"))
            {
               TlvParser values = ((SafeBag)signerInfo.firstTagHolder.item(i)).value;
               if(values.size() != 1)
               {
                  throw new ErrorCodeException(196,
                     "Could not find Message Digest in authenticatedAttributes.");
               }

               Asn1Object2 object = 
                  values.item(0);
               OctetStringField octet = new OctetStringField();
               octet.load(object.toBytes());

               if(!bytesEqual(octet.value, data))
               {
                  throw new ErrorCodeException(196, "Message digest mismatch in signature.");
               }
               ok = true;
            }
            else if(((SafeBag)signerInfo.firstTagHolder.item(i)).key.oid
               .equals("1.2.840.113549.1.9.15"))
            {
               TlvParser values = ((SafeBag)signerInfo.firstTagHolder.item(i)).value;

               if(values.size() >= 1)
               {
                  result.capabilities = readDigestAlgorithms(
                     values.item(0).content);
               }
            }
         }

         if(!ok)
         {
            throw new ErrorCodeException(196, "Unable to find message digest in signature.");
         }
      }
      // PSS, or verifyDigest set to false, goes through CryptoUtils3.verify with the hash name,
      // salt length and verifyContent; otherwise the recovered block is compared with the digest
      // directly.
      if(verifyDigest == false || tryPSS)
      {
         RsaKey3 signer = new RsaKey3();
         signer.publicExponent = actualKey.publicExponent.content;
         signer.modulus = actualKey.modulus.content;
         String hash = HashOidMapper.hashOidToName(hashAlg.algorithmOid.oid);
         if(!CryptoUtils3.verify(signer, signature, digest,
               hash, tryPSS, hash, saltLength, verifyContent))
         {
            throw new ErrorCodeException(196, "Signature is not valid!");
         }
      }
      else 
      {
         // The recovered block is accepted if it equals the digest, or if it parses as a DER
         // structure whose body is the digest and re-encodes to exactly the same bytes, so extra
         // or differently encoded bytes are refused.
         if(!bytesEqual(digest, hashData))
         {
            // Try with a DER decoding
            TaggedSequence3 decoder = 
               new TaggedSequence3();
            decoder.load(hashData);
            if(!bytesEqual(digest, decoder.body.value)
            || !bytesEqual(decoder.toBytes(), hashData))
            {
               throw new ErrorCodeException(196, "Signature is not valid!");
            }
         }
      }
      // The signer is returned as the bytes of the certificate actually used for the check.
      result.signer = new CertificateRecord(certBits);
      return result;
      }
      catch(Exception e)
      {    
         // An EncodingException keeps its code; other exceptions are reported with code 196.
         if(e instanceof EncodingException)
         {
            EncodingException encodingEx = (EncodingException)e;
            throw new ErrorCodeException(encodingEx, encodingEx.getCode(), encodingEx.getMessage());
         }
         throw new ErrorCodeException(e, 196, EncodingException.messageOf(e));
      }
   }

   /**
    * Walks a run of DER elements, one per capability, takes the first OID inside each, maps it to
    * a name and joins the distinct names with commas. It stops at the first element whose tag
    * lacks 0x10 or whose length runs past the input. Example: capabilities for A, B and A give
    * A,B.
    */
   private static String readDigestAlgorithms(byte[] bytesIn)
   {
      String result = "";
      Vector algorithms = new Vector();
      byte[] next;
      for(;;)
      {
         byte[] rest = bytesIn;
         if(rest.length <= 0)
         {
            break;
         }
         AsnCodec parser = new AsnCodec(rest);
         parser.readHeader();
         if((parser.getTag() & 0x10) != 0x10
         || (parser.getOffset() + parser.length) > rest.length)
         {
            break;
         }
         // Splits off the whole element, header plus body, and keeps the remainder for the next
         // pass.
         next = new byte[parser.getOffset() + parser.length];
         rest = new byte[bytesIn.length - next.length];
         System.arraycopy(bytesIn, 0, next, 0, next.length);
         System.arraycopy(bytesIn, next.length, rest, 0, rest.length);
         bytesIn = rest;
         parser = new AsnCodec(next);
         parser.trimToElement();
         String algorithm = CertUtil.getOidNameFor(parser.readOidString());
         boolean ok = false;
         for(int i = 0; i < algorithms.size(); i++)
         {
            if(algorithms.get(i).equals(algorithm))
            {
               ok = true;
               break;
            }
         }
         if(!ok)
         {
            algorithms.add(algorithm);
         }
      }
      for(int i = 0; i < algorithms.size(); i++)
      {
         if(i == 0)
         {
            result += algorithms.get(i);
         }
         else
         {
            result += "," + algorithms.get(i);
         }
      }
      return result;
   }

   /**
    * Receives bytes from the parser, which was handed this object as its writer. Small writes are
    * staged in chunkBuffer; once the staged bytes plus the new ones reach its 65536-byte size,
    * both are digested and sent together. Example: 60000 staged plus 6000 new gives 66000, sent as
    * one block, and the stage is emptied.
    */
   public void write(byte[] data, int offset, int length) {
      if(bufferedLength + length >= chunkBuffer.length) {
         byte[] newData = new byte[bufferedLength + length];
         System.arraycopy(chunkBuffer, 0, newData, 0, bufferedLength);
         System.arraycopy(data, offset, newData, bufferedLength, length);
         updateDigests(newData, 0, newData.length);
         sink.writeSync(newData, 0, newData.length, false);
         bufferedLength = 0;
      } else {
         System.arraycopy(data, offset, chunkBuffer, bufferedLength, length);
         bufferedLength += length;
      }
   }

   /**
    * Scans the parsed headers for Content-Type and reads micalg and boundary from the parameters
    * after its first semicolon. A value already found is not overwritten, and the scan stops once
    * both are non-empty; both start as empty strings.
    */
   private void parseContentType(String contentType, String[] micalg, String[] sboundary)
   throws EncodingException
   {
      sboundary[0] = "";
      micalg[0] = "";

      Vector vector = new Vector();
      HeaderUtil.parseHeaders(vector, contentType);

      for(int i = 0; i < vector.size(); i++)
      {
         QualifiedName2 nameValuePair = (QualifiedName2)vector.elementAt(i);
         if(nameValuePair.isNameEqual("Content-Type"))
         {
            if(micalg[0].length() <= 0
               || sboundary[0].length() <= 0)
            {
               final String cValue = nameValuePair.getText();
               int semi = cValue.indexOf(';');
               // semi must be above 0, so a value that begins with a semicolon is ignored.
               if(semi > 0)
               {
                  String thisTime = cValue.substring(semi + 1).trim();
                  Vector params = MimeUtil.parse(thisTime);
                  if(micalg[0].length() <= 0)
                  {
                     micalg[0] = 
                        MimeUtil.findValue(params, "micalg");
                  }
                  if(sboundary[0].length() <= 0)
                  {
                     sboundary[0] = 
                        MimeUtil.findValue(params, "boundary");
                  }
               }
            }
            if(micalg[0].length() > 0
            && sboundary[0].length() > 0)
            {
               return;
            }
         }
      }
   }

   /**
    * Two nulls count as equal and one null as unequal; otherwise the lengths and every byte must
    * match.
    */
   public static boolean bytesEqual(byte[] a, byte[] b)
   {
      if(a == null && b == null)
      {
         return true;
      }

      if(a == null || b == null)
      {
         return false;
      }

      if(a.length != b.length)
      {
         return false;
      }

      for(int i = 0; i < a.length; i++)
      {
         if(a[i] != b[i])
         {
            return false;
         }
      }
      return true;
   }

   /**
    * Maps the OID to a hash name and hashes the data; a crypto failure becomes an
    * EncodingException.
    */
   private static byte[] digestWith(byte[] data, String hashOrSignatureOid)
   throws EncodingException
   {
      try
      {
         String hash = HashOidMapper.hashOidToName(hashOrSignatureOid);

         return HashDigest.digest( hash, data );
      }
      catch(CryptoException2 e)
      {
         throw new EncodingException(e);
      }
   }

   /**
    * Treats the body as base64 when its first 5000 bytes (or all of them, if fewer) lie between
    * '+' and 'z', apart from space, CR, LF and tab; that range covers the base64 alphabet and '='.
    * Java bytes are signed, so any byte of 0x80 or above is negative, which marks the body as
    * binary, and binary bodies are copied unchanged.
    */
   private static byte[] decodeBody(byte[] body)
   throws EncodingException
   {
      int octetMax = 5000;
      if(body.length < octetMax)
      {
         octetMax = body.length;
      }
      boolean isAscii = true;
      for(int i = 0; i < octetMax; i++)
      {
         if((body[i] < '+' && body[i] != ' ' && body[i] != '\r'
              && body[i] != '\n' && body[i] != '\t') || body[i] > 'z')
         {
            isAscii = false;
            break;
         }
      }
      if(isAscii)
      {
         return ByteUtils.decodeBase64(body);
      }
      else
      {
         return ByteUtils.copy(body);
      }
   }

   private void updateDigests(byte[] data)
   {
      updateDigests(data, 0, data.length);
   }

   /**
    * Feeds the same range to every digest that was created; a failure is reported as code 220.
    */
   private void updateDigests(byte[] data, int offset, int length)
   {
      try
      {
         if(md5Digest != null)
         {
            md5Digest.process(data, offset, length, data, 0);
         }
         if(sha1Digest != null)
         {
            sha1Digest.process(data, offset, length, data, 0);
         }
         if(sha256Digest != null)
         {
            sha256Digest.process(data, offset, length, data, 0);
         }
         if(sha384Digest != null)
         {
            sha384Digest.process(data, offset, length, data, 0);
         }
         if(sha512Digest != null)
         {
            sha512Digest.process(data, offset, length, data, 0);
         }
         if(sha224Digest != null)
         {
            sha224Digest.process(data, offset, length, data, 0);
         }
      }
      catch(Exception e)
      {
         throw new EncodingException(220, "Unable to calculate message digest.");
      }
   }

   /**
    * Returns null for a digest that was never created; otherwise completes it with an empty final
    * input and returns its value.
    */
   private byte[] finishDigest(Digest digestIn)
   {
      if(digestIn == null)
      {
         return null;
      }
      try
      {
         digestIn.finish(new byte[0], 0, 0);
      }
      catch(Exception e)
      {
         throw new EncodingException(220, "Unable to calculate message digest.");
      }
      return CryptoUtils3.getDigestValue(digestIn);
   }
   
   /**
    * Example: a LF b CR LF c becomes a CR LF b CR CR LF c after the first step and a CR LF b CR LF
    * c after the second. Null or empty input is returned unchanged.
    */
   private static byte[] canonicalizeCrlf(byte[] input)
   {
      if(input == null || input.length <= 0)
      {
         return input;
      }
      else
      {
         ByteArrayBuilder result = new ByteArrayBuilder();
         result.append(input);

         // Replace plain lf with CRLF
         result.replaceAll(MimeConstants.LF_BYTE, MimeConstants.CRLF_BYTES);

         // Collapse CR CR LF, left by the previous step from an existing
         // CRLF, back to CRLF.
         byte[] temp = new byte[] { '\r', '\r', '\n'};
         result.replaceAll(temp, MimeConstants.CRLF_BYTES);

         return result.toByteArray();
      }
   }
}
