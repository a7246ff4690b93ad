/*
 * Decrypts an enveloped (S/MIME style) message stream. feedHeader first gathers at least 512 bytes
 * to decide whether the input is Base64 text, then feeds decoded bytes to the SignedDataParser,
 * carrying over what it did not consume. write takes encrypted content; its first call runs
 * initDecryption, which picks the RecipientInfo that matches a held certificate, unwraps the
 * content key with RSA (PKCS#1 v1.5 or OAEP) and builds a block decryptor. Content is staged in 64
 * KB chunks and decrypted by decryptBlock, which always holds back the trailing block. finish
 * flushes that block through doFinal, so the order is feedHeader, then write, then finish.
 */
package LanneTro;

import java.math.BigInteger;
import java.util.Hashtable;
import java.util.Vector;

class EnvelopedDecryptor
  implements ByteWriter
{
  /**
   * Candidate certificates, tried in index order; the constructor starts the list with its one id
   * and addRecipient appends more.
   */
  private Vector recipients = new Vector();
  private ByteSink2 ostream = null;
  private SignedDataParser top = null;
  private BlockTransform2 bc = null;
  protected Hashtable ht = new Hashtable();
  private int bufferIdx = 0;
  /**
   * Bytes held back from decryption (bufferIdx of them) so that doFinal in finish sees the last
   * block and can remove its padding.
   */
  private byte[] buffer = null;
  /**
   * Bytes from earlier feedHeader calls that parseNext has not yet consumed; they are prepended to
   * the next input.
   */
  private byte[] pendingB64Buffer = new byte[0];
  private int blockPos = 0;
  /**
   * Staging area for encrypted content; write flushes it through decryptBlock before it can
   * overflow.
   */
  private byte[] block = new byte[65536];
  private boolean isFirst = true;
  /**
   * Collects the first input until 512 bytes are available for text sniffing; it is set to null
   * once that data has been processed.
   */
  private ByteArrayBuilder sniffer = new ByteArrayBuilder();
  private Base64Encoder decoder = null;
  private String encryptionOid;
  private String selectedRecipientOid;
  private String selectedRecipientAlgoOid;
  private String matchedRecipientCN = "";
  private boolean preferOAEP = true;
  /**
   * When false, a failed PKCS#1 v1.5 key unwrap is rethrown instead of being replaced by a random
   * key.
   */
  private boolean setCanUsePKCS1v15 = true;
  /**
   * Set only when the random-key fallback ran; finish then ignores a doFinal failure.
   */
  private boolean pkcs15used = false;
  private boolean requireOAEP = false;
  private ByteArrayBuilder envBodyData = new ByteArrayBuilder();

  private PartHandler errors = null;

  public void addRecipient(CertificateRecord cert)
  {
    this.recipients.add(cert);
  }

  public String getEncryptionAlgorithm()
  {
    return this.encryptionOid;
  }

  public String getKeyEncryptionAlgorithm() {
    return this.selectedRecipientAlgoOid;
  }

  /**
   * Resets the fallback flag, so wasPKCS15Used reflects only decryptions after this call.
   */
  public void setAllowPKCS15(boolean val) {
    this.setCanUsePKCS1v15 = val;
    this.pkcs15used = false;
  }

  public boolean wasPKCS15Used() {
    return this.pkcs15used;
  }

  public void setRequireOAEP(boolean val) {
    this.requireOAEP = val;
  }

  /**
   * The ht table maps name-attribute OIDs to short labels (CN, O, OU...) for the issuer strings
   * built by matchRecipient. Fails with code 222 when no id with a private key is given, and with
   * 201 when neither selector nor the id's serial is available.
   */
  EnvelopedDecryptor(PartHandler psh, ByteSink2 os, CertificateRecord newId, String sha_d, String sha_n, boolean preferOAEP)
  {
    this.errors = psh;
    this.ostream = os;
    this.recipients.clear();
    this.recipients.add(newId);

    this.top = new SignedDataParser(this);
    this.selectedRecipientOid = sha_d;
    this.matchedRecipientCN = sha_n;
    this.preferOAEP = preferOAEP;
    this.setCanUsePKCS1v15 = true;
    this.pkcs15used = false;
    HashtableUtil.put(this.ht, "1.2.840.113549.1.9.1", "E");
    HashtableUtil.put(this.ht, "2.5.4.3", "CN");
    HashtableUtil.put(this.ht, "2.5.4.6", "C");
    HashtableUtil.put(this.ht, "2.5.4.7", "L");
    HashtableUtil.put(this.ht, "2.5.4.8", "S");
    HashtableUtil.put(this.ht, "2.5.4.9", "STREET");
    HashtableUtil.put(this.ht, "2.5.4.10", "O");
    HashtableUtil.put(this.ht, "2.5.4.11", "OU");
    HashtableUtil.put(this.ht, "2.5.4.12", "T");
    HashtableUtil.put(this.ht, "2.5.4.17", "PostalCode");
    if ((newId == null) || (!newId.hasPrivateKey())) {
      throw new PgpException(222, "No digital id was specified.");
    }
    String certAlgo = newId.getKeyFormat();
    if (((sha_d == null) || (sha_d.length() == 0)) && ((sha_n == null) || (sha_n.length() == 0)) && ((certAlgo == null) || (certAlgo.length() == 0)))
    {
      throw new PgpException(201, "No recipient info could be matched with this certificate.  Please select another certificate or set the RecipientCert configuration.");
    }
  }

  /**
   * Returns how many bytes of the combined pending-plus-new buffer the parser consumed, counted
   * after any Base64 decoding.
   */
  public int feedHeader(byte[] buf, int pos, int len)
  {
    if (this.isFirst) {
      if (this.sniffer != null) {
        this.sniffer.append(buf, pos, len);
        // For example, a first call with 100 bytes returns 0; once the collected total reaches
        // 512, all collected bytes are processed together.
        if (this.sniffer.size() < 512) {
          return 0;
        }
        buf = this.sniffer.toByteArray();
        pos = 0;
        len = buf.length;
        this.sniffer = null;
      }

      // The text-or-binary choice is made once; an ASCII start means every later chunk is
      // Base64-decoded before parsing.
      if (TextDetector.isAsciiText(buf, pos, len)) this.decoder = new Base64Encoder();
      this.isFirst = false;
    }

    if (this.decoder != null) {
      buf = this.decoder.decode(buf, pos, len); pos = 0; len = buf.length;
    }

    byte[] inBuf = new byte[this.pendingB64Buffer.length + len];
    System.arraycopy(this.pendingB64Buffer, 0, inBuf, 0, this.pendingB64Buffer.length);
    System.arraycopy(buf, pos, inBuf, this.pendingB64Buffer.length, len);

    // With 3 pending and 10 new bytes, a consumed count of 9 leaves the last 4 bytes in
    // pendingB64Buffer for the next call.
    int consumed = this.top.parseNext(inBuf, 0);

    this.pendingB64Buffer = new byte[inBuf.length - consumed];
    System.arraycopy(inBuf, consumed, this.pendingB64Buffer, 0, inBuf.length - consumed);

    return consumed;
  }

  public void write(byte[] buf, int pos, int len)
  {
    if (this.bc == null) {
      // By the time content arrives the header has been parsed, so the recipient data
      // initDecryption needs is available.
      initDecryption();
    }

    // For example, blockPos 65000 plus 600 bytes reaches 65536, so the staged and new bytes are
    // merged into one array and decrypted at once; smaller writes are only copied into block.
    if (this.blockPos + len >= this.block.length)
    {
      byte[] inBuf = new byte[this.blockPos + len];
      System.arraycopy(this.block, 0, inBuf, 0, this.blockPos);
      System.arraycopy(buf, pos, inBuf, this.blockPos, len);
      decryptBlock(inBuf, 0, inBuf.length);
      this.blockPos = 0;
    }
    else
    {
      System.arraycopy(buf, pos, this.block, this.blockPos, len);
      this.blockPos += len;
    }
  }

  /**
   * Walks each RDN of the RecipientInfo's issuer; an RDN matches when it is non-empty and every
   * attribute value occurs as a substring of myCertIssuerStr, and the result is true if any RDN
   * matches. Each attribute is also prepended to issuerStr[0] as "LABEL=value", so RDNs C=US then
   * CN=X yield "CN=X, C=US".
   */
  private static boolean matchRecipient(String myCertIssuerStr, SerialNumberCodec issuer, Hashtable ht, String[] issuerStr)
  {
    boolean matches = false;
    Vector rdbv = issuer.issuer.children;
    for (int i = 0; i < rdbv.size(); i++) {
      boolean subMatches = true;
      Vector dbv = ((Attribute2)rdbv.get(i)).children;
      if (dbv.size() <= 0) subMatches = false;
      for (int j = 0; j < dbv.size(); j++) {
        Attribute32 atv = (Attribute32)dbv.get(j);
        String oid = atv.key.oid;
        String val = "";
        // tag 30 is a BMPString
        if (atv.value.expectedTag == 30)
          val = ByteUtils.decodeBytes(atv.value.content, "UTF-16BE");
        else {
          val = ByteUtils.bytesToString(atv.value.content);
        }
        if (myCertIssuerStr.indexOf(val) == -1) subMatches = false;
        // OIDs missing from ht stay in dotted form in the issuer string.
        if (HashtableUtil.get(ht, oid) != null) oid = (String)HashtableUtil.get(ht, oid);
        issuerStr[0] = (oid + "=" + val + (issuerStr[0].length() > 0 ? ", " + issuerStr[0] : issuerStr[0]))
          .toString();
      }
      matches |= subMatches;
    }

    return matches;
  }

  private void initDecryption()
  {
    String selDN = "";
    BigInteger selSerial = null;
    byte[] selSubjKeyID = null;
    try
    {
      // An explicit selector wins: a record built from it (kind 7 here, kind 6 for
      // matchedRecipientCN) supplies the issuer text, a hex serial and a subject key identifier to
      // match against.
      if ((this.selectedRecipientOid != null) && (this.selectedRecipientOid.length() > 0)) {
        CertificateRecord cr = new CertificateRecord(7, this.selectedRecipientOid, "", "*");
        selDN = cr.getSignatureAlgorithm();
        selSerial = new BigInteger(cr.getKeyFormat(), 16);
        selSubjKeyID = cr.getSubjectKeyIdentifier();
      }
      else if ((this.matchedRecipientCN != null) && (this.matchedRecipientCN.length() > 0)) {
        CertificateRecord cr = new CertificateRecord(6, this.matchedRecipientCN, "", "*");
        selDN = cr.getSignatureAlgorithm();
        selSerial = new BigInteger(cr.getKeyFormat(), 16);
        selSubjKeyID = cr.getSubjectKeyIdentifier();
      }
      else {
        // Without a selector, at least one candidate must have a serial or a subject key
        // identifier; the error is raised only when every candidate lacks both.
        boolean certHasNoIssuerOrSerial = true;
        boolean certHasNoSubjKeyID = true;
        for (int m = 0; m < this.recipients.size(); m++) {
          CertificateRecord mcr = (CertificateRecord)this.recipients.get(m);
          if (certHasNoIssuerOrSerial) certHasNoIssuerOrSerial = ByteUtils.isEmpty(mcr.getKeyFormat());
          if (certHasNoSubjKeyID) certHasNoSubjKeyID = (mcr.getSubjectKeyIdentifier() == null) || (mcr.getSubjectKeyIdentifier().length == 0);
        }
        if (certHasNoIssuerOrSerial & certHasNoSubjKeyID) {
          throw new PgpException(201, "No recipient info could be matched with this certificate.  Please select another certificate or set the RecipientCert configuration.");
        }
      }

      // The parsed ContentInfo must be followed by the enveloped structure, and its encrypted
      // content type must be id-data.
      if (!(this.top.contentInfo.next instanceof CompositeFilter)) {
        throw new PgpException(193, "Data is not encrypted data!");
      }
      CompositeFilter objectBER = (CompositeFilter)this.top.contentInfo.next;

      if (!objectBER.trailerCodec.contentType.oid.equals("1.2.840.113549.1.7.1")) {
        throw new PgpException(193, "Unrecognized encrypted content type.");
      }

      this.encryptionOid = objectBER.trailerCodec.algorithm.algorithmOid.oid;

      // Accepted ciphers: 3DES-CBC, RC2-CBC, RC4, DES-CBC and AES-128/192/256-CBC.
      if ((!this.encryptionOid.equals("1.2.840.113549.3.7")) && (!this.encryptionOid.equals("1.2.840.113549.3.2")) && (!this.encryptionOid.equals("1.2.840.113549.3.4")) && (!this.encryptionOid.equals("1.3.14.3.2.7")) && (!this.encryptionOid.equals("2.16.840.1.101.3.4.1.2")) && (!this.encryptionOid.equals("2.16.840.1.101.3.4.1.22")) && (!this.encryptionOid.equals("2.16.840.1.101.3.4.1.42"))) {
        throw new PgpException(194, "Unrecognized encryption algorithm.");
      }

      Asn1Object2 ah = objectBER.trailerCodec.algorithm.parameters;
      byte[] iv = null;

      int effectiveKeySize = 0;
      // For 3DES, DES and AES the parameter is the IV itself; RC2 parameters are a structure that
      // is decoded to get the IV; RC4 has no IV.
      if ((this.encryptionOid.equals("1.2.840.113549.3.7")) || (this.encryptionOid.equals("1.3.14.3.2.7")) || (this.encryptionOid.startsWith("2.16.840.1.101.3.4.1")))
      {
        iv = ah.content;
      }
      else if (this.encryptionOid.equals("1.2.840.113549.3.2"))
      {
        byte[] rc2p = ah.getBytes();
        Rc2Encryptor rc2 = new Rc2Encryptor();
        rc2.decode(rc2p);
        iv = rc2.ivParams.content;
        rc2.getKeySize();
      }
      // AES needs a 16-byte IV and DES, 3DES and RC2 an 8-byte one; RC4 is excluded from both
      // checks.
      if ((this.encryptionOid.startsWith("2.16.840.1.101.3.4.1")) && (iv.length != 16)) {
        throw new PgpException(192, "Length of initialization vector must be 16.");
      }
      if ((!this.encryptionOid.equals("1.2.840.113549.3.4")) && (!this.encryptionOid.startsWith("2.16.840.1.101.3.4.1")) && (iv.length != 8)) {
        throw new PgpException(192, "Length of initialization vector must be 8.");
      }
      if (objectBER.bodyCodec.size() == 0) {
        throw new PgpException(192, "No RecipientInfos specified!");
      }
      PacketSection mri = null;
      int mrIndex = -1;
      int mrCertIndex = -1;
      String issuerStr = "";
      for (int n = 0; n < objectBER.bodyCodec.size(); n++) {
        PacketSection ri = (PacketSection)objectBER.bodyCodec.get(n);
        byte[] uecPublicKey = ri.zeroLengthField.serialNumber.content;
        byte[] riSubjKeyId = ri.twoLengthField.content;
        // Going through BigInteger strips leading zero bytes, so serials 00 00 85 and 00 85 both
        // become 00 85 and compare equal.
        byte[] riSerial = new BigInteger(1, uecPublicKey).toByteArray();
        String serHex = new BigInteger(1, uecPublicKey).toString(16).toUpperCase();
        // Pads to whole bytes, for example "ABC" becomes "0ABC".
        if (serHex.length() % 2 == 1) serHex = "0" + serHex;

        String[] infoStr = new String[1];
        infoStr[0] = "";
        boolean serialNumberMatches = false;
        boolean cnMatches = false;
        boolean matchesSubjKeyID = false;

        // A match on the explicit selector is tied to the last certificate in recipients; the loop
        // continues unless the issuer matches as well.
        if ((selSerial != null) && 
          (equalBytes(riSerial, selSerial.toByteArray()))) {
          serialNumberMatches = true;
          cnMatches = matchRecipient(selDN, ((PacketSection)objectBER.bodyCodec.get(n)).zeroLengthField, this.ht, infoStr);

          mrIndex = n;
          mrCertIndex = this.recipients.size() - 1;
        }
        else if ((selSubjKeyID != null) && (selSubjKeyID.length > 0) && (equalBytes(riSubjKeyId, selSubjKeyID)))
        {
          matchesSubjKeyID = true;
          mrIndex = n;
          mrCertIndex = this.recipients.size() - 1;
        }
        else {
          // Tries each held certificate: a serial match with a matching issuer stops the search, a
          // serial match alone is remembered in mrIndex and the search goes on, and a subject key
          // identifier match stops it at once.
          for (int j = 0; j < this.recipients.size(); j++) {
            CertificateRecord myCert = (CertificateRecord)this.recipients.get(j);

            String myCertSerStr = myCert.getKeyFormat();

            if (!ByteUtils.isEmpty(myCertSerStr))
            {
              selSerial = new BigInteger(myCertSerStr, 16);
              if (equalBytes(riSerial, selSerial.toByteArray()))
              {
                serialNumberMatches = true;
                mrIndex = n;
                mrCertIndex = j;

                selDN = myCert.getSignatureAlgorithm();
                cnMatches = matchRecipient(selDN, ((PacketSection)objectBER.bodyCodec.get(n)).zeroLengthField, this.ht, infoStr);

                if (cnMatches) break;
              }

            }

            byte[] myCertSubjKeyId = myCert.getSubjectKeyIdentifier();
            if ((myCertSubjKeyId != null) && (myCertSubjKeyId.length > 0) && (equalBytes(riSubjKeyId, myCertSubjKeyId))) {
              matchesSubjKeyID = true;
              mrIndex = n;
              mrCertIndex = j;
              selDN = myCert.getSignatureAlgorithm();

              break;
            }
          }
        }

        // Builds the issuer description, if it is still empty, so the handler and the error text
        // can show who this RecipientInfo is for.
        if (ByteUtils.isEmpty(infoStr[0])) {
          cnMatches = matchRecipient(selDN, ((PacketSection)objectBER.bodyCodec.get(n)).zeroLengthField, this.ht, infoStr);
        }

        // The handler hears about every RecipientInfo examined up to and including the chosen one.
        if (this.errors != null) {
          this.errors.onRecipient(infoStr[0], serHex, this.encryptionOid);
        }

        // A RecipientInfo is accepted when both serial and issuer match, or when the subject key
        // identifier matches; others are listed in the error message.
        if (((!serialNumberMatches) || (!cnMatches)) && 
          (!matchesSubjKeyID))
        {
          String mrIssuer = infoStr[0];
          issuerStr = issuerStr + "\r\nRecipient SerialNumber: " + serHex + ";  ";
          issuerStr = issuerStr + "Recipient Issuer: " + mrIssuer + "";
        }
        else
        {
          mri = (PacketSection)objectBER.bodyCodec.get(n);
          break;
        }
      }

      // Without a full match, falls back to the last RecipientInfo that matched by serial alone.
      if ((mri == null) && (mrIndex != -1)) {
        mri = (PacketSection)objectBER.bodyCodec.get(mrIndex);
      }
      if (mri == null) {
        String errorMsg = "This certificate cannot be used to decrypt this message. The message can be decrypted with one of the following certificates:" + issuerStr;
        if (this.errors != null) {
          this.errors.onError(201, errorMsg);
        }
        throw new PgpException(201, "This certificate cannot be used to decrypt this message. Check the error event for more detailed information.");
      }

      byte[] encryptedKey = mri.checksumField.content;

      // mrCertIndex selects the candidate whose private key unwraps the content key.
      CertificateRecord myIdentity = (CertificateRecord)this.recipients.get(mrCertIndex);

      byte[] recoveredKey = null;

      boolean mriUsesOAEP = false;
      this.selectedRecipientAlgoOid = HashOidMapper.encryptionOidToName(mri.lengthField.algorithmOid.oid);

      // rsaEncryption means PKCS#1 v1.5 and id-RSAES-OAEP means OAEP; any other key transport
      // algorithm is rejected.
      if (mri.lengthField.algorithmOid.oid.equals("1.2.840.113549.1.1.1")) {
        mriUsesOAEP = false;
      }
      else if (mri.lengthField.algorithmOid.oid.equals("1.2.840.113549.1.1.7")) {
        mriUsesOAEP = true;
      } else {
        throw new PgpException(194, "Unrecognized secret key encryption algorithm (OID: " + mri.lengthField.algorithmOid.oid + "). Please use RSA.");
      }

      // A v1.5-wrapped key under preferOAEP goes through RsaEngine with the raw modulus and
      // private exponent; every other case uses CryptoUtils3.decryptKey with the padding chosen by
      // mriUsesOAEP.
      if ((this.preferOAEP) && (!mriUsesOAEP)) {
        if (this.requireOAEP) {
          throw new PgpException(192, "S/MIME message was not encrypted with RSAES-OAEP.");
        }
        try {
          recoveredKey = RsaEngine.decrypt(encryptedKey, myIdentity.getModulus3(), myIdentity.getPrivateExponent3());
        }
        catch (Exception e2)
        {
          if ((mriUsesOAEP) || (!this.setCanUsePKCS1v15)) {
            throw e2;
          }
          // If the cipher's key size is unknown (negative), the unwrap error is rethrown;
          // otherwise, for example, 128 bits gives 16 random bytes.
          int kbits = HashOidMapper.cipherOidToKeySize(this.encryptionOid);
          if (kbits < 0) {
            throw e2;
          }
          // continue with a random content key of the cipher's size
          recoveredKey = new byte[kbits / 8];
          CryptoUtils3.fillRandom(recoveredKey);
          this.pkcs15used = true;
        }
      }
      else {
        RsaKey3 keyParams = (RsaKey3)CertUtil.toRsaKeyHolder(myIdentity);
        byte[] recoveredParams = null;
        String labelHashAlg = null;
        String mgfHashAlg = null;
        if (mriUsesOAEP) {
          // Reads the OAEP hash, the mask function's hash and a non-empty label; any part that is
          // absent is passed on as null.
          TaggedSequence4 oaepParams = (TaggedSequence4)mri.lengthField.parameters;
          if (oaepParams != null) {
            if (oaepParams.algorithm != null)
              labelHashAlg = HashOidMapper.hashOidToName(oaepParams.algorithm.algorithmOid.oid);
            if (oaepParams.parameters != null)
              mgfHashAlg = HashOidMapper.hashOidToName(oaepParams.parameters.params.algorithmOid.oid);
            if ((oaepParams.value != null) && (oaepParams.value.parameters != null) && (oaepParams.value.parameters.content != null) && (oaepParams.value.parameters.content.length > 0))
            {
              recoveredParams = oaepParams.value.parameters.content;
            }

          }

        }
        else if (this.requireOAEP) {
          throw new PgpException(192, "S/MIME message was not encrypted with RSAES-OAEP.");
        }

        try {
          recoveredKey = CryptoUtils3.decryptKey(keyParams, encryptedKey, mriUsesOAEP, recoveredParams, labelHashAlg, mgfHashAlg);
        }
        catch (Exception e1) {
          if ((mriUsesOAEP) || (!this.setCanUsePKCS1v15)) {
            throw e1;
          }
          int kbits = HashOidMapper.cipherOidToKeySize(this.encryptionOid);
          if (kbits < 0) {
            throw e1;
          }
          // continue with a random content key of the cipher's size
          recoveredKey = new byte[kbits / 8];
          CryptoUtils3.fillRandom(recoveredKey);
          this.pkcs15used = true;
        }
      }

      SymmetricAlgorithm tce = null;
      if (this.encryptionOid.equals("1.2.840.113549.3.7"))
        tce = CryptoUtils3.getCipher("3des");
      else if (this.encryptionOid.equals("1.2.840.113549.3.2"))
        tce = CryptoUtils3.getCipher("rc2");
      else if (this.encryptionOid.equals("1.3.14.3.2.7"))
        tce = CryptoUtils3.getCipher("des");
      else if (this.encryptionOid.equals("1.2.840.113549.3.4"))
        tce = CryptoUtils3.getCipher("rc4");
      else if (this.encryptionOid.startsWith("2.16.840.1.101.3.4.1")) {
        tce = CryptoUtils3.getCipher("aes");
      }

      CryptoUtils3.setMode(tce, 2);
      this.bc = tce.createDecryptor(recoveredKey, iv);
      // One cipher block of space for the held-back tail; decryptBlock keeps bufferIdx at most one
      // block size.
      this.buffer = new byte[this.bc.getBlockSize()];
    }
    catch (Exception ex)
    {
      // Every failure, including a PgpException, is rethrown as code 192, with the original code
      // appended to the message.
      String errorMsg = "Unable to decrypt message: " + PgpException.describe(ex);
      if ((ex instanceof PgpException)) {
        errorMsg = errorMsg + " (Code " + ((PgpException)ex).getCode() + ")";
      }

      throw new CodedException(192, errorMsg);
    }
  }

  public void finish()
  {
    // Input shorter than 512 bytes never left the sniffer, so it is parsed here first.
    if ((this.isFirst) && (this.sniffer != null) && (this.sniffer.size() > 0)) {
      byte[] buf = this.sniffer.toByteArray();
      this.sniffer = null;

      feedHeader(buf, 0, buf.length);
    }

    if (this.blockPos > 0) {
      decryptBlock(this.block, 0, this.blockPos);
    }
    // The parser must have seen the whole structure, otherwise the input ended early.
    if (!this.top.complete) {
      throw new CodedException(447, "No more data.");
    }

    byte[] outBuf = ByteUtils2.EMPTY_BYTES;
    try
    {
      // doFinal decrypts the held-back tail and removes padding; when the random-key fallback was
      // used, its failure is ignored and an empty final chunk is written.
      outBuf = this.bc.doFinal(this.buffer, 0, this.bufferIdx);
    } catch (Exception e) {
      if (!this.pkcs15used)
        throw new CodedException(192, "Could not decode message.");
    }
    // The true flag marks this as the last write to the sink.
    this.ostream.write(outBuf, 0, outBuf.length, true);
  }

  /**
   * Joins the held-back tail with new data, decrypts all but a new tail and writes the plaintext
   * as a non-final chunk.
   */
  private void decryptBlock(byte[] buf, int pos, int len)
  {
    this.envBodyData.reset();
    this.envBodyData.append(this.buffer, 0, this.bufferIdx);
    this.envBodyData.append(buf, pos, pos + len);
    // the trailing block is held back for the final call
    this.bufferIdx = (this.envBodyData.size() % this.bc.getBlockSize());
    this.bufferIdx = (this.bufferIdx > 0 ? this.bufferIdx : this.bc.getBlockSize());
    int outlen = this.envBodyData.size() - this.bufferIdx;

    System.arraycopy(this.envBodyData.toByteArray(), outlen, this.buffer, 0, this.bufferIdx);
    byte[] outBuf = new byte[outlen];

    int blklen = 0;
    try {
      blklen = this.bc.update(this.envBodyData.toByteArray(), 0, outlen, outBuf, 0);
    }
    catch (Exception e) {
      throw new CodedException(220, "Unknown crypto error: " + 
        PgpException.describe(e));
    }

    this.ostream.write(outBuf, 0, blklen, false);
  }

  /**
   * Two null arrays count as equal; otherwise lengths and every byte must agree.
   */
  public static boolean equalBytes(byte[] b1, byte[] b2)
  {
    if ((b1 == null) && (b2 == null)) return true;
    if ((b1 == null) || (b2 == null)) return false;
    if (b1.length != b2.length) return false;
    for (int i = 0; i < b1.length; i++) if (b1[i] != b2[i]) return false;
    return true;
  }
}
