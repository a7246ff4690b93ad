/*
 * Loads certificates and one asymmetric key from PEM, base64, raw DER, SSH2, PuTTY, XML and
 * OpenSSH encodings into memory, then answers lookups and exports over what was loaded. open
 * stores the passphrase and format code and calls loadStore, which appends parsed certificates to
 * entries and decodes key blocks into keyPair, generating a self-signed certificate when a private
 * key arrived without one. Key decoding goes from loadStore through decodeKey and parsePemKey into
 * parseOpenSshKey, parsePkcs8Key or parseDerPublicKey. encodeOpenSshKeyWithCipher does the reverse
 * for getPrivateKeyEncoded. searchCertificate caches the bytes of its result, which
 * getX509Certificate later decodes.
 */
package LanneTro;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECPoint;
import java.util.Random;
import java.util.Vector;

public class CertificateStore5 extends SecurityConfig implements CertificateStoreSpi{

  /**
   * Certificate records in load order. Each one pairs a parsed CertificateEntry (options) with its
   * formatted subject (user). Every lookup scans this vector from front to back.
   */
  protected Vector<ConnectionOptions> entries;
  /**
   * Subject of the certificate that searchCertificate last chose. It is set only when a
   * certificate, not a bare public key, was reported.
   */
  protected String selectedAlias;
  /**
   * Format code passed to open. loadStore branches on it: 6, 8, 13, 14 and 16 mean the input is
   * base64 text around the real content.
   */
  protected int format;
  /**
   * Encoded bytes of the last searchCertificate result. getX509Certificate decodes them, so it
   * returns null until a search has run.
   */
  protected byte[] certificateBytes;
  /**
   * The single key decoded from the store. Each later key block in the same input replaces it.
   * getPrivateKey, getPublicKey and the encoders read from it.
   */
  protected AsymmetricKey keyPair;
  /**
   * Passed to every key decoder as its last argument. The constructor sets it to "" and nothing
   * shown changes it.
   */
  protected String passphrase;
  /**
   * Holds the passphrase given to open. loadStore uses it to decrypt private keys and to label
   * unlabeled PEM blocks as PRIVATE or PUBLIC.
   */
  protected String alias;
  protected byte[] keyBlob;
  /**
   * Raw bytes of a public key block: the whole PEM match, or SSH2 key data. While non-empty,
   * searchCertificate reports this key instead of any certificate.
   */
  protected byte[] publicKeyBytes;
  /**
   * Base64 text of the input, kept only for the base64-wrapped format codes. reset clears it.
   */
  protected String encodedData;



  /**
   * Starts with no key, no certificates and empty byte arrays, so every lookup on an unopened
   * store works on empty state.
   */
  protected CertificateStore5() {
    super(new Object());
    this.keyPair = null;
    this.passphrase = "";
    this.alias = "";
    this.entries = new Vector();
    this.selectedAlias = "";
    this.format = 0;
    this.certificateBytes = EMPTY_BYTES;
    this.keyBlob = EMPTY_BYTES;
    this.publicKeyBytes = EMPTY_BYTES;
    this.encodedData = null;
  }


  public void open(int format, byte[] certificateData, String userPassphrase) {
    // Must be set before loadStore runs, because loadStore reads alias to choose the key type and
    // to decrypt. Entries are never cleared, so a second open appends to the certificates already
    // loaded.
    this.alias = userPassphrase;
    this.format = format;
    this.loadStore(format, certificateData);
  }


  /**
   * Clears only the kept base64 text. The entries, keyPair and cached certificate bytes stay as
   * they were.
   */
  public void reset() {
    encodedData = null;
  }


  /**
   * Splits on whether the text holds PEM blocks. If it does, each block is handled in turn. If
   * not, the format code picks a single decoder: raw DER, SSH2 public, PuTTY or XML. A failing
   * decode throws PgpException 271. Each branch either adds certificates to entries or sets
   * keyPair.
   */
  private void loadStore(int storeFormat, byte[] storeData) {
    String storeString;
    int previousCount;
    RegexMatcherCursor matchCursor;
    String fullMatch;
    String keyContent;
    String searchString;
    String encodingMethod;
    String textDatum;
    String algorithmName;
    XmlNode3 xmlDoc;
    Vector<AsymmetricKey> xmlKeys;
    RegexMatcherCursor pemIter;

    // The raw input is read as text first, so PEM and XML detection can run on it.
    storeString = ByteUtils.readText(storeData);
    // For the base64-wrapped codes, the outer text is kept, decoded, and read again as text. Every
    // later branch then sees the inner content, and storeData holds the decoded bytes.
    if (storeFormat == 6 || storeFormat == 8 || storeFormat == 13 ||
        storeFormat == 14 || storeFormat == 16){
      encodedData = storeString;
      storeData = ByteUtils.fromBase64(storeString);
      storeString = ByteUtils.toText(storeData);
    }
    // Empty input, after any base64 unwrapping, returns silently. Nothing is added and keyPair is
    // left unchanged.
    if (ByteUtils.isNullOrEmpty(storeString)){
      return;
    }
    // Remembered so the end of the method can tell whether this call added any certificate.
    previousCount = entries.size();
    matchCursor = CertUtil.PEM_PATTERN.matcher(storeString);
    if (matchCursor.hasMatch()){
      do{
        // The groups are used as follows: 3 is the block label, 5 the algorithm, 7 the key-kind
        // keyword, 8 the header lines such as DEK-Info, and 9 the body.
        fullMatch = matchCursor.group(0);
        encodingMethod = matchCursor.group(3);
        algorithmName = matchCursor.group(5);
        searchString = matchCursor.group(7);
        keyContent = matchCursor.group(8);
        textDatum = matchCursor.group(9);
        // A block with no label is an error for codes 6 to 9. Codes 10 and 13 prefix the algorithm
        // with "SSH2 ". In every unlabeled case the kind becomes PRIVATE when a passphrase was
        // given, otherwise PUBLIC. Example: code 10, no passphrase, group 7 "PUBLIC" gives
        // algorithm "SSH2 PUBLIC" and kind "PUBLIC".
        if (encodingMethod == null || encodingMethod.length() == 0){
          if (storeFormat == 6 || storeFormat == 7 ||
              storeFormat == 8 || storeFormat == 9) {
            throw new PgpException(271, "Cannot open certificate store: public key encoding method is unknown.");
          } else {
            if (storeFormat == 10 || storeFormat == 13) {
              algorithmName = "SSH2 " + searchString;
            }
          }
          if (alias != null && alias.length() > 0){
            searchString = "PRIVATE";
          } else {
            searchString = "PUBLIC";
          }
        }
        // Certificate blocks become entries with their subject cached in user. The label is
        // compared ignoring case.
        if (encodingMethod != null && encodingMethod.equalsIgnoreCase("CERTIFICATE")){
          ConnectionOptions conn = new ConnectionOptions();
          conn.options = loadCertificate(CertUtil.ensurePrefixByte(ByteUtils.toBytes(textDatum)));
          conn.user = getSubject(conn.options);
          entries.add(conn);
        } else {
          if (ByteUtils.equalsIgnoreCase(searchString, "PUBLIC")){
            // The whole matched block text, headers included, is kept here. Its presence makes
            // searchCertificate report this key.
            publicKeyBytes = ByteUtils.toBytes(fullMatch);
          }
          // Overwrites keyPair, so when several key blocks are present only the last one decoded
          // survives.
          keyPair = decodeKey(textDatum, alias, keyContent, searchString, algorithmName, passphrase);
        }
      } while (matchCursor.find());
    } else {
      // No PEM block was found. Codes 8 and 9 treat the decoded bytes as one DER certificate and
      // rethrow a parse failure with its cause attached.
      if (storeFormat == 8 || storeFormat == 9) {
        try{
          ConnectionOptions connCert = new ConnectionOptions();
          connCert.options = loadCertificate(CertUtil.ensurePrefixByte(storeData));
          connCert.user = getSubject(connCert.options);
          entries.add(connCert);
        } catch (PgpException ex) {
          throw new PgpException(ex, 271, "Invalid certificate.");
        }
      } else {
        if (storeFormat == 13 || storeFormat == 10) {
          // If the text matches the SSH public key pattern, group 6 holds the key body as ASCII.
          // Otherwise the whole input is used as the key data.
          pemIter = CertUtil.SSH_PUBLIC_KEY_PATTERN.matcher(storeString);
          if (pemIter.hasMatch()) {
            storeData = ByteUtils.asciiBytes(pemIter.group(6));
          }
          publicKeyBytes = storeData;
          // Empty password and header, with "SSH2 PUBLIC" as the file type, so parsePemKey takes
          // its SSH public key branch.
          keyPair = parsePemKey(storeData, "", "", "PUBLIC", "SSH2 PUBLIC", passphrase);

        } else if (storeFormat == 14 || storeFormat == 15){
          // PuTTY text must match the pattern. Otherwise no key is loaded and the store refuses
          // the input.
          pemIter = CertUtil.PUTTY_KEY_PATTERN.matcher(storeString);
          if (pemIter.hasMatch()) {
            keyPair = parseSshPublicKey(pemIter, alias, passphrase);
          } else {
            throw new PgpException(271, "Cannot open certificate store: PPK encoding method is unknown.");
          }
        } else if (storeFormat == 16 || storeFormat == 17){
          // A cheap substring check rejects XML that has none of the three element names before a
          // DOM is built.
          if (storeString.indexOf("DSAKeyValue") < 0 &&
               storeString.indexOf("RSAKeyValue") < 0 &&
               storeString.indexOf("X509Data") < 0){
            throw new PgpException(271, "Cannot open certificate store: XML encoding method is unknown.");
          }
          xmlDoc = new XmlNode3(null, new Object());
          xmlDoc.setBuildDom(true);
          xmlDoc.parse(storeString);
          xmlKeys = new Vector();
          // Walks the parsed tree. Certificates go straight into entries, keys into a local list.
          collectXmlEntries(xmlDoc.root, passphrase, entries, xmlKeys);
          // Fails only when the walk found neither certificates nor keys. If several keys were
          // found, the first in document order is kept, unlike PEM input, where the last wins.
          if (entries.size() <= 0 && xmlKeys.size() <= 0) {
            throw new PgpException(271, "Cannot open certificate store: XML encoding method is unknown.");
          } else if (xmlKeys.size() > 0) {
            keyPair = xmlKeys.get(0);
          }
        } else if (storeFormat == 7 || storeFormat == 6) {
          // Codes 6 and 7 read the bytes as one DER certificate. The original parse error is not
          // attached here.
          try{
            ConnectionOptions connPkcs = new ConnectionOptions();
            connPkcs.options = loadCertificate(CertUtil.ensurePrefixByte(storeData));
            connPkcs.user = getSubject(connPkcs.options);
            entries.add(connPkcs);
          } catch (PgpException e) {
            throw new PgpException(271, "Cannot open certificate store: could not read store data.");
          }
        } else {
          throw new PgpException(271, "Cannot open certificate store: could not read store data.");
        }
      }
    }
    // a private key without any certificate gets a generated self-signed one
    if (entries.size() != previousCount) {
    } else {
      // Only a key with a private half gets a generated certificate. A public-only key adds
      // nothing. keyPair may also come from an earlier open call.
      if (keyPair != null && keyPair.getPrivateKey() != null) {
        ConnectionOptions selfCert = new ConnectionOptions();
        selfCert.options = createCertificate(keyPair);
        ByteUtils.encodeBase64(getCertificateBytes(selfCert.options));
        selfCert.user = getSubject(selfCert.options);
        // enabled is what searchCertificate reports as hasPrivateKey for this entry.
        selfCert.enabled = true;
        entries.add(selfCert);
      }
    }
  }


  /**
   * The key type codes, judged by the casts, are 1 RSA, 2 DSA, 3 EC and 4 EdDSA. Any other code
   * throws. The converted key is passed to CertUtil.createCertificate with a subject of
   * "CN=pem_key_" plus a unique id, and SHA1 as the named hash. A CryptoException2 is rethrown as
   * PgpException, so callers see a single exception type.
   */
  private static CertificateEntry createCertificate(AsymmetricKey keyHolder){
    Object keyInfo;
    CertificateEntry result = new CertificateEntry();
    if (keyHolder.getKeyType() == 2){
      keyInfo = CertUtil.toDsaKeyHolder((DSAPrivateKey)keyHolder.getPrivateKey(), (DSAPublicKey)keyHolder.getPublicKey());
    } else if (keyHolder.getKeyType() == 3){
      keyInfo = CertUtil.toEcKeyHolder((ECPrivateKey)keyHolder.getPrivateKey(), (ECPublicKey)keyHolder.getPublicKey());
    } else if (keyHolder.getKeyType() == 1){
      keyInfo = CertUtil.toRsaKeyHolder((RSAPrivateKey)keyHolder.getPrivateKey(), (RSAPublicKey)keyHolder.getPublicKey());
    } else if (keyHolder.getKeyType() == 4){
      keyInfo = CertUtil.toEdKeyHolder((EdDsaPrivateKey4)keyHolder.getPrivateKey(), (EdDsaPublicKey3)keyHolder.getPublicKey());
    } else {
      throw new PgpException("Unsupported key algorithm.");
    }
    try {
    result.certificate = CertUtil.createCertificate(
      keyInfo, "CN=pem_key_" + ByteUtils.uniqueId(),
      1, 0, 365,
      null, null, "SHA1");
    } catch (CryptoException2 e) {
        throw new PgpException(e);
    }
    return result;
  }


  /**
   * Any parse error thrown by CertificateEntry.load reaches the caller unchanged.
   */
  private static CertificateEntry loadCertificate(byte[] certData){
    CertificateEntry result = new CertificateEntry();
    result.load(certData);
    return result;
  }


  /**
   * Recursive depth-first walk. X509Data contributes its X509Certificate child, base64-decoded,
   * and adds nothing if that child is missing. RSAKeyValue and DSAKeyValue fill key fields from
   * base64 children by element name. Unknown children are ignored and missing ones stay unset. A
   * matched element's children are not searched further. Any other element is descended into in
   * child order, so keys and certificates land in document order.
   */
  private static void collectXmlEntries(XPathNode node, String password,
      Vector<ConnectionOptions> certificates, Vector<AsymmetricKey> keys){
    if (node == null){
      return;
    }
    if (node.matchesName("X509Data")){
      XPathNode certificateData = node.findChild("X509Certificate");
      if (certificateData != null){
        ConnectionOptions certificate = new ConnectionOptions();
        certificate.options = loadCertificate(ByteUtils.fromBase64(certificateData.getText()));
        certificate.user = getSubject(certificate.options);
        certificates.add(certificate);
      }
    } else if (node.matchesName("RSAKeyValue")){
      RsaKey3 rsaKey = new RsaKey3();
      for (int j = 0; j < node.getChildCount(); j++) {
        XPathNode rsaNode = node.childAt(j);
        if (rsaNode.matchesName("Modulus")){
          rsaKey.modulus = ByteUtils.fromBase64(rsaNode.getText());
        } else if (rsaNode.matchesName("Exponent")){
          rsaKey.publicExponent = ByteUtils.fromBase64(rsaNode.getText());
        } else if (rsaNode.matchesName("D")){
          rsaKey.privateExponent = ByteUtils.fromBase64(rsaNode.getText());
        } else if (rsaNode.matchesName("P")){
          rsaKey.primeP = ByteUtils.fromBase64(rsaNode.getText());
        } else if (rsaNode.matchesName("Q")){
          rsaKey.primeQ = ByteUtils.fromBase64(rsaNode.getText());
        } else if (rsaNode.matchesName("InverseQ")){
          rsaKey.coefficient = ByteUtils.fromBase64(rsaNode.getText());
        }
      }
      keys.add(new RsaKeyPair(rsaKey, password));
    } else if (node.matchesName("DSAKeyValue")){
      DsaKey3 dsaKey = new DsaKey3();
      for (int j = 0; j < node.getChildCount(); j++) {
        XPathNode dsaNode = node.childAt(j);
        if (dsaNode.matchesName("P")){
          dsaKey.p = ByteUtils.fromBase64(dsaNode.getText());
        } else if (dsaNode.matchesName("Q")){
          dsaKey.q = ByteUtils.fromBase64(dsaNode.getText());
        } else if (dsaNode.matchesName("G")){
          dsaKey.g = ByteUtils.fromBase64(dsaNode.getText());
        } else if (dsaNode.matchesName("Y")){
          dsaKey.publicValue = ByteUtils.fromBase64(dsaNode.getText());
        } else if (dsaNode.matchesName("X")){
          dsaKey.privateValue = ByteUtils.fromBase64(dsaNode.getText());
        }
      }
      keys.add(new PrivateKeyParams(dsaKey, password));
    } else {
      for (int j = 0; j < node.getChildCount(); j++) {
        collectXmlEntries(node.childAt(j), password, certificates, keys);
      }
    }
  }


  /**
   * Reads the PuTTY pattern groups: 7 is the file type, 10 the public blob and 12 the private
   * blob. The private blob is decrypted with keyPassword according to the file type. The first
   * string of the public blob names the algorithm, which picks the key class. The password
   * argument only reaches the key constructors.
   */
  private static AsymmetricKey parseSshPublicKey(RegexMatcherCursor pemIter, String keyPassword,
      String password) {
    String fileType;
    String publicKeyData;
    String privateKeyData;
    PacketBuffer2 privateKeyBuf;
    PacketBuffer2 publicKeyBuf;
    String algorithm;
    AsymmetricKey keyholder;
    fileType = pemIter.group(7);
    publicKeyData = pemIter.group(10);
    privateKeyData = pemIter.group(12);

    privateKeyBuf = new PacketBuffer2(CertUtil.decryptPuttyKey(CertUtil.ensurePrefixByte(ByteUtils.toBytes(privateKeyData)), keyPassword, fileType));
    publicKeyBuf = new PacketBuffer2(CertUtil.ensurePrefixByte(ByteUtils.toBytes(publicKeyData)));
    algorithm = "";
    try {
      // A malformed public blob fails here and is rethrown with a hint about PEM encoding, keeping
      // the cause.
      algorithm = publicKeyBuf.readString();
    } catch (PgpException e){
      throw new PgpException(e, 271, "Cannot open certificate store: unknown key structure. Please verify that the PEM data is correctly encoded.");
    }
    if (algorithm.equalsIgnoreCase("ssh-rsa")){
      keyholder = new SshRsaKeyPair(publicKeyBuf, privateKeyBuf, password);
    } else if (algorithm.equalsIgnoreCase("ssh-dss")){
      keyholder = new PasswordKeyDecoder(publicKeyBuf, privateKeyBuf, password);
    } else if (algorithm.equalsIgnoreCase("ssh-ed25519")){
      // Ed25519 and Ed448 share one class and are told apart by the numeric argument, 3 or 4.
      keyholder = new PasswordProtectedKey4(publicKeyBuf, privateKeyBuf, 3, password);
    } else if (algorithm.equalsIgnoreCase("ssh-ed448")){
      keyholder = new PasswordProtectedKey4(publicKeyBuf, privateKeyBuf, 4, password);
    } else if (algorithm.equalsIgnoreCase("ecdsa-sha2-nistp256") ||
            algorithm.equalsIgnoreCase("ecdsa-sha2-nistp384") ||
            algorithm.equalsIgnoreCase("ecdsa-sha2-nistp521")) {
      keyholder = new PrivateKeyReader2(publicKeyBuf, privateKeyBuf, password);
    } else {
      throw new PgpException(271, "Cannot open certificate store: unrecognized SSH public key algorithm.");
    }
    return keyholder;
  }


  /**
   * Turns the PEM body text into bytes and delegates everything else to parsePemKey.
   */
  private static AsymmetricKey decodeKey(String base64Data,
      String password, String dekHeader, String keyType,
      String fileType, String SSHPassword) {
    byte[] keyData = ByteUtils.toBytes(base64Data);
    AsymmetricKey parsedKey = parsePemKey(keyData, password, dekHeader, keyType, fileType, SSHPassword);
    return parsedKey;
  }


  /**
   * Chooses a decoder from the file type and the PRIVATE/PUBLIC kind. The branches are the SSH2
   * encrypted container, SSH2 public blobs, private keys (traditional, OpenSSH or PKCS#8) and DER
   * public keys. Any path that leaves decodedKey null ends in the "format is unknown" error,
   * including a recognized branch with an unrecognized algorithm.
   */
  private static AsymmetricKey parsePemKey(byte[] keyData, String password,
      String dekHeader, String keyType, String fileType, String SSHPassword) {
    boolean needsEncryption;
    AsymmetricKey decodedKey;
    RegexMatcherCursor headerCursor;
    String headerText;
    String algPart;
    String[] algParts;
    PacketBuffer2 buffer;
    String keyAlgorithm;
    String errorMessage;
    byte[] decryptedKeyBlob;
    String encryptionAlgorithm = null;
    byte[] iv = null;
    byte[] decryptedData;
    // Despite the variable's name, this only records that the block is a private key. Whether
    // decryption happens depends on the headers and the label below.
    needsEncryption = keyType != null && keyType.equalsIgnoreCase("PRIVATE");
    decodedKey = null;
    if (dekHeader != null && dekHeader.length() > 0){
      headerCursor = CertUtil.HEADER_PATTERN.matcher(dekHeader);
      if (headerCursor.hasMatch()){
        do {
          headerText = headerCursor.group(1);
          algPart = headerCursor.group(2);
          if (algPart != null && algPart.length() > 0){
            algPart = algPart.trim();
            if (headerText.equalsIgnoreCase("DEK-Info")){
              // A DEK-Info value is split at the comma. For example "DES-EDE3-CBC,0011AABB" gives
              // the cipher name "DES-EDE3-CBC" and the IV text "0011AABB". The IV is then fitted
              // to 8 bytes.
              algParts = ByteUtils.split(algPart, ",", true);
              encryptionAlgorithm = algParts[0];
              iv = ByteUtils.toBytes(algParts[1]);
              iv = ByteUtils.fitLength(8, iv);
            }
          }
        } while (headerCursor.find());
      }
    }
    // All branches below work on this prefixed copy. The original keyData is only reused as an
    // output variable.
    decryptedKeyBlob = CertUtil.ensurePrefixByte(keyData);

    if (fileType.equalsIgnoreCase("SSH2 ENCRYPTED PRIVATE")){
      buffer = new PacketBuffer2(decryptedKeyBlob);
      // The container must start with this magic value. The next int is read and ignored. Then
      // come the key algorithm name, the cipher name, and the encrypted blob, which is decrypted
      // with password.
      if (buffer.readInt() == 0x3f6ff9eb){
        buffer.readInt();
        keyAlgorithm = buffer.readString();
        encryptionAlgorithm = buffer.readString();
        keyData = CertUtil.decryptPem(buffer.readBlob(), password, encryptionAlgorithm, null, true);
        // Lowercased before the prefix tests, so the match ignores case.
        keyAlgorithm = keyAlgorithm.toLowerCase();

        if (keyAlgorithm.startsWith("if-modn{sign{rsa")){
          decodedKey = new RsaPrivateKeyFromBytes(keyData, SSHPassword);
        } else if (keyAlgorithm.startsWith("dl-modp{sign{dsa")){
          decodedKey = new EncryptedDsaKey(keyData, SSHPassword);
        } else if (keyAlgorithm.startsWith("ec-modp")) {
          decodedKey = new EncryptedKeyDecoder2(keyData, SSHPassword);
        }
      } else {
        errorMessage = "Cannot open certificate store: invalid header in \"" + fileType + "\" data.";
        throw new PgpException(271, errorMessage);
      }
    } else if (fileType.equalsIgnoreCase("SSH2 PUBLIC")) {
      buffer = new PacketBuffer2(decryptedKeyBlob);
      keyAlgorithm = "";
      try {
        // The first string of an SSH public blob names the algorithm. A truncated blob fails here
        // with a PEM hint.
        keyAlgorithm = buffer.readString();
      } catch (PgpException e){
        throw new PgpException(e, 271, "Cannot open certificate store: unknown key structure. Please verify that the PEM data is correctly encoded.");
      }
      if (keyAlgorithm.equalsIgnoreCase("ssh-rsa")){
        decodedKey = new DsaPrivateKey2(buffer, SSHPassword);
      } else if (keyAlgorithm.equalsIgnoreCase("ssh-dss")){
        decodedKey = new SshDsaPublicKey(buffer, SSHPassword);
      } else if (keyAlgorithm.startsWith("ecdsa-sha2-")) {
        decodedKey = new SshEcdsaPublicKey(buffer, SSHPassword);
      } else if (keyAlgorithm.equalsIgnoreCase("ssh-ed25519")) {
        decodedKey = new SshEd25519PublicKey(buffer, SSHPassword);
      } else {
        throw new PgpException(271, "Cannot open certificate store: unrecognized SSH public key algorithm.");
      }
    } else if (needsEncryption){
      // The traditional or OpenSSH path is taken when a DEK-Info header supplied a cipher or IV,
      // or when the label is anything other than the generic "PRIVATE" or "ENCRYPTED PRIVATE".
      // Example: "RSA PRIVATE" goes here. A plain "PRIVATE" with no headers goes to the PKCS#8
      // branch.
      if (encryptionAlgorithm != null || iv != null || !(fileType.equalsIgnoreCase("ENCRYPTED PRIVATE") ||
          fileType.equalsIgnoreCase("PRIVATE"))) {
        if (fileType.equalsIgnoreCase("OPENSSH PRIVATE")){
          decodedKey = parseOpenSshKey(decryptedKeyBlob, password, SSHPassword);
        } else {
          // Decrypted with the cipher and IV from DEK-Info. When no header was present, both are
          // passed as null.
          decryptedData = CertUtil.decryptPem(decryptedKeyBlob, password, encryptionAlgorithm, iv, false);
          if (fileType.equalsIgnoreCase("RSA PRIVATE")) {
            decodedKey = new PemRsaPrivateKey2(decryptedData, SSHPassword);
          } else if (fileType.equalsIgnoreCase("DSA PRIVATE")) {
            decodedKey = new DsaKeyDecoder2(decryptedData, SSHPassword);
          } else if (fileType.equalsIgnoreCase("EC PRIVATE")){
            decodedKey = new EcPrivateKey4(decryptedData, SSHPassword);
          }
        }
      } else {
        // PKCS#8 input. Only an "ENCRYPTED PRIVATE" label makes parsePkcs8Key decrypt first.
        decodedKey = parsePkcs8Key(decryptedKeyBlob, false, fileType.equalsIgnoreCase("ENCRYPTED PRIVATE"), password, SSHPassword);
      }
    } else if (fileType.equalsIgnoreCase("RSA PUBLIC")){
      decodedKey = new RsaKeyDecoder4(decryptedKeyBlob, SSHPassword);
    } else if (fileType.equalsIgnoreCase("DSA PUBLIC")){
      decodedKey = new DsaPrivateKeyDecoder(decryptedKeyBlob, SSHPassword);
    } else if (fileType.equalsIgnoreCase("EC PUBLIC")){
      decodedKey = new EcPublicKey(decryptedKeyBlob, SSHPassword);
    } else if (fileType.equalsIgnoreCase("PUBLIC")){
      // A generic PUBLIC label is an unlabeled DER public key, so the algorithm comes from its
      // OID.
      decodedKey = parseDerPublicKey(decryptedKeyBlob, SSHPassword);
    }
    if (decodedKey == null){
      throw new PgpException(271, "Cannot open certificate store: the private key format is unknown.");
    }
    return decodedKey;
  }


  // bcrypt_pbkdf derivation: 48 bytes, the first 32 are the key, the rest the IV
  static void deriveBcryptKey(String SSHPassword,
                              String keyAlgorithm, byte[] salt,
                              int iter, byte[] key,
                              byte[] iv) throws CryptoException2{
    byte[] buf;
    byte[] out;
    byte[] tmpout;
    int stride, i, j, k, n, written;
    int origKeylen, tmpKeylen, keylen;
    Digest shashstate;
    byte[] salt2;
    byte[] buf2;

    // FIPS mode rejects the derivation outright. A kdf other than "bcrypt" returns without
    // writing, so key and iv keep whatever the caller put in them.
    if (useFipsCompliant){
      throw new CryptoException2("OpenSSH formatted keys are not supported in FIPS compliance mode.");
    } else {
      if (ByteUtils.equalsIgnoreCase(keyAlgorithm, "bcrypt")) {
        buf = new byte[48];
        out = new byte[32];
        tmpout = new byte[32];
        // With 48 output bytes and 32-byte blocks, tmpKeylen = (48+31)/32 = 2 blocks, and stride =
        // (48+2-1)/2 = 24 bytes taken from each block.
        origKeylen = buf.length;
        tmpKeylen = (buf.length + (32 - 1)) / 32;
        stride = (origKeylen + tmpKeylen - 1) / tmpKeylen;
        keylen = origKeylen;
        shashstate = CryptoUtils3.getDigest("sha512");
        shashstate.reset();
        // The password is hashed once with SHA-512. That digest is combined with each block's hash
        // below.
        buf2 = ByteUtils.toBytes(SSHPassword);
        shashstate.update(buf2, 0, buf2.length);
        salt2 = CryptoUtils3.getDigestValue(shashstate);
        buf2 = new byte[salt.length+4];
        ArrayUtil2.copy(salt, 0, buf2, 0, salt.length);

        for (i = 1; keylen > 0; i++) {
          // The block counter is appended to the salt as a 4-byte big-endian value. For example, i
          // = 2 gives 00 00 00 02.
          buf2[salt.length] = (byte)((i & 0xff000000) >> 24);
          buf2[salt.length+1] = (byte)((i & 0x00ff0000) >> 16);
          buf2[salt.length+2] = (byte)((i & 0x0000ff00) >> 8);
          buf2[salt.length+3] = (byte)(i & 0x000000ff);
          shashstate.reset();
          shashstate.update(buf2, 0, buf2.length);
          XorUtil.hash(salt2, CryptoUtils3.getDigestValue(shashstate), out);
          // tmpout carries the chain: each extra round feeds the previous round's output back into
          // the hash.
          System.arraycopy(out, 0, tmpout, 0, tmpout.length);
          // iter - 1 extra rounds. Each result is XORed into out, so iter = 1 or less uses only
          // the first hash.
          for (j = 1; j < iter; j++) {
            shashstate.reset();
            shashstate.update(tmpout, 0, tmpout.length);
            XorUtil.hash(salt2, CryptoUtils3.getDigestValue(shashstate), tmpout);
            for (k = 0; k < out.length; k++){
              out[k] ^= tmpout[k];
            }
          }
          written = stride;
          // Trace for 48 bytes: block 1 has stride 24 and writes buf[0], buf[2] … buf[46], leaving
          // keylen 24. Block 2 has stride min(24, 24) and writes buf[1] … buf[47], leaving keylen
          // 0. The blocks end up interleaved, not concatenated.
          stride = keylen > stride ? stride : keylen;
          for (n = 0; n < stride; n++) {
            // Interleaved position n * blocks + (i - 1). A position past the end stops this block
            // early, and only the bytes placed so far are counted.
            if (n * tmpKeylen + (i - 1) < origKeylen) {
              buf[n * tmpKeylen + (i - 1)] = out[n];
            } else {
              written = n;
              break;
            }
          }
          keylen -= written;
        }
        // The key takes buf from offset 0 and the IV from offset 32. With a 32-byte key and a
        // 16-byte IV, all 48 bytes are used.
        System.arraycopy(buf, 0, key, 0, key.length);
        System.arraycopy(buf, 32, iv, 0, iv.length);
      }
    }
  }


  /**
   * Parses the openssh-key-v1 layout: magic C-string, cipher name, kdf name and kdf options,
   * public key, then the private section. The private section is decrypted only when the kdf is
   * "bcrypt". Decoding errors other than PgpException become PgpException 271.
   */
  private static AsymmetricKey parseOpenSshKey(byte[] keyData,
      String password, String SSHPassword) {
    AsymmetricKey decodedKey = null;
    try{
      byte[] csffKey;
      int n;
      PacketBuffer2 buffer;
      buffer = new PacketBuffer2(keyData);
      String kdfName;
      csffKey = new byte[32];
      int rounds = 0;
      byte[] salt;
      byte[] iv = new byte[16];
      String keyTypeString;
      byte[] privateKeyBlob;
      byte[] publicKeyBlob;
      byte[] seed;
      BigInteger priv_key;
      String curveType;
      ECPoint point;
      if (!buffer.readCString().equalsIgnoreCase("openssh-key-v1")){
        throw new PgpException("Error decoding MAGIC.");
      }
      salt = new byte[0];
      String cipherName = buffer.readString();
      kdfName = buffer.readString();
      // With kdf "none" the options are one empty string. Otherwise they are read inline: a length
      // int, the salt blob and the round count.
      if (kdfName.equalsIgnoreCase("none")){
        buffer.readString();
      } else {
        buffer.readInt();
        salt = buffer.readBlob();
        rounds = buffer.readInt();
      }
      // Two 32-bit values that precede the public key fields are read and discarded.
      buffer.readInt();
      buffer.readInt();
      // Always called. For kdf "none" it writes nothing, so csffKey and iv stay zero-filled.
      deriveBcryptKey(password, kdfName, salt, rounds, csffKey, iv);

      // the public key section is skipped
      keyTypeString = buffer.readString();

      // The public key copy is skipped field by field, according to its type, to reach the private
      // section.
      if (keyTypeString.equalsIgnoreCase("ssh-rsa")){
        buffer.readBlob();
        buffer.readBlob();
      } else if (keyTypeString.equalsIgnoreCase("ssh-dss")) {
        buffer.readBlob();
        buffer.readBlob();
        buffer.readBlob();
        buffer.readBlob();
      } else if (keyTypeString.equalsIgnoreCase("ecdsa-sha2-nistp256") || keyTypeString.equalsIgnoreCase("ecdsa-sha2-nistp384") || keyTypeString.equalsIgnoreCase("ecdsa-sha2-nistp521")) {
        buffer.readString();
        buffer.readBlob();
      } else if (keyTypeString.equalsIgnoreCase("ssh-ed25519")) {
        buffer.readBlob();
      }
      // Length of the private section in bytes.
      n = buffer.readInt();
      if (ByteUtils.equalsIgnoreCase(kdfName, "bcrypt")){
        SymmetricAlgorithm cipher;
        try {
          cipher = CryptoUtils3.getSymmetricCipher("aes");
        } catch (Exception e){
          throw new PgpException(271, PgpException.messageOf(e));
        }
        // Mode 1 is the mode encodeOpenSshKeyWithCipher uses for aes256-cbc. Any cipher name not
        // ending in "-ctr" is decrypted this way.
        CryptoUtils3.setPadding(cipher, 1);
        cipher.setMode(1);
        if (cipherName.toLowerCase().endsWith("-ctr")){
          // CTR: the keystream is the ECB (mode 2) encryption of the counter blocks from the IV.
          byte[] counters = new byte[n];
          // Each 16-byte slot gets the current counter. The counter then grows by one as a 128-bit
          // big-endian number, carrying while a byte wraps to zero: …00 FF becomes …01 00. If n is
          // not a multiple of 16, the copy overruns, and the generic handler reports a decode
          // failure.
          for (int off = 0; off < n; off += 16){
            System.arraycopy(iv, 0, counters, off, 16);
            for (int i = 15; i >= 0 && ++iv[i] == 0; i--);
          }
          cipher.setMode(2);
          keyData = cipher.createEncryptor(csffKey, iv).transform(counters, 0, n);
          byte[] encrypted = buffer.readBytes(n);
          for (int i = 0; i < n; i++)
            keyData[i] ^= encrypted[i];
        } else {
          keyData = cipher.createDecryptor(csffKey, iv).transform(buffer.readBytes(n), 0, n);
        }
        buffer.reset();
        // From here the buffer reads the plaintext. With kdf "none", it keeps reading the original
        // data in place.
        buffer.setBuffer(keyData, 0, keyData.length);
      }
      // Two 32-bit check values are skipped before the key type.
      buffer.readInt();
      buffer.readInt();
      keyTypeString = buffer.readString();

      if (keyTypeString.equalsIgnoreCase("ssh-rsa")){
        RsaKey3 rsaKey = new RsaKey3();
        // Fields are read in the order modulus, public exponent, private exponent, coefficient, p,
        // q. encodeOpenSshKeyWithCipher writes them in the same order.
        rsaKey.modulus = buffer.readBlob();
        rsaKey.publicExponent = buffer.readBlob();
        rsaKey.privateExponent = buffer.readBlob();
        rsaKey.coefficient = buffer.readBlob();
        rsaKey.primeP = buffer.readBlob();
        rsaKey.primeQ = buffer.readBlob();
        decodedKey = new RsaKeyPair(rsaKey, SSHPassword);
      } else if (keyTypeString.equalsIgnoreCase("ssh-dss")) {
        DsaKey3 dsaKey = new DsaKey3();
        dsaKey.p = buffer.readBlob();
        dsaKey.q = buffer.readBlob();
        dsaKey.g = buffer.readBlob();
        dsaKey.publicValue = buffer.readBlob();
        dsaKey.privateValue = buffer.readBlob();
        decodedKey = new PrivateKeyParams(dsaKey, SSHPassword);
      } else if (keyTypeString.equalsIgnoreCase("ecdsa-sha2-nistp256") || keyTypeString.equalsIgnoreCase("ecdsa-sha2-nistp384") || keyTypeString.equalsIgnoreCase("ecdsa-sha2-nistp521")) {
        // The curve name string is mapped to an OID, which is needed to decode the public point.
        // The private scalar is read as an unsigned big integer.
        curveType = EcKeyBase.curveNameToOid(buffer.readString());
        point = EcKeyBase.decodePoint(buffer.readBlob(), curveType);

        priv_key = new BigInteger(1, buffer.readBlob());
        decodedKey = new EcKeyLoader(curveType, point, priv_key, SSHPassword);
      } else if (keyTypeString.equalsIgnoreCase("ssh-ed25519")) {
        publicKeyBlob = buffer.readBlob();
        privateKeyBlob = buffer.readBlob();
        String comment = buffer.readString();
        seed = new byte[32];
        // Only the first 32 bytes of the private blob are kept as the seed, together with the
        // public blob and the comment.
        System.arraycopy(privateKeyBlob, 0, seed, 0, 32);

        decodedKey = new EdDsaKey(3, publicKeyBlob, seed, comment, SSHPassword);
      }
    } catch (PgpException e){
      throw e;
    } catch (CryptoException2 e){
      throw new PgpException(271, "Failed to decode OpenSSH private key: " + PgpException.messageOf(e));
    } catch (Exception e){
      throw new PgpException(271, "Failed to decode OpenSSH private key: " + PgpException.messageOf(e));
    }
    return decodedKey;
  }


  /**
   * Defaults: aes256-cbc with 16 derivation rounds.
   */
  private static byte[] encodeOpenSshKey(AsymmetricKey keyHolder, String password, String comment){
    return encodeOpenSshKeyWithCipher(keyHolder, password, comment, "aes256-cbc", 16);
  }


  /**
   * Writes the openssh-key-v1 layout: magic, cipher, kdf and its options, a key count of 1, the
   * public blob, and the private section. With a password, the private section is encrypted with a
   * bcrypt-derived key and IV. Any error other than CryptoException2 reaches the caller as thrown.
   */
  private static byte[] encodeOpenSshKeyWithCipher(AsymmetricKey keyHolder, String password,
                                                    String comment, String cipher, int rounds){
    String kdf = "bcrypt";
    byte[] ivBytes = null;
    byte[] iv;
    PacketBuffer2 buffer2;
    Random rand;
    int checkint;
    PacketBuffer2 buffer3;
    int keyIndex;
    RsaKeyBase rsaKey;
    DsaKeyData3 dsaKey;
    byte[] pubKey;
    EcKeyBase ecKeyBase;
    String ecCurveId;
    EdDsaKey edDsaKey;
    byte[] checksum;
    byte[] privateKeyData;
    byte[] padding;
    int padLength;
    // A round count of zero or less falls back to 16.
    rounds = rounds <= 0 ? 16 : rounds;

    // No password means an unencrypted key: cipher and kdf are both "none", whatever cipher was
    // asked for.
    if (ByteUtils.isNullOrEmpty(password)){
      cipher = "none";
      kdf = "none";
    } else {
      if (ByteUtils.isNullOrEmpty(cipher)){
        cipher = "aes256-cbc";
      } else if (!ByteUtils.equalsIgnoreCase(cipher, "aes256-cbc")){
        throw new PgpException(283,
                               "Cannot encode certificate: unsupported encryption algorithm " + cipher);
      }
    }
    byte[] out = new byte[32];
    iv = new byte[16];
    PacketBuffer2 buffer = new PacketBuffer2();
    buffer.writeCString("openssh-key-v1");
    buffer.writeString(cipher);
    buffer.writeString(kdf);
    try {
      if (ByteUtils.equalsIgnoreCase(kdf, "bcrypt")){
        ivBytes = new byte[16];
        // The 16 random bytes serve as the salt. deriveBcryptKey fills out with the 32-byte AES
        // key and iv with the 16-byte IV.
        CryptoUtils3.fillRandom(ivBytes);
        deriveBcryptKey(password, kdf, ivBytes, rounds, out, iv);
        buffer2 = new PacketBuffer2();
        buffer2.writeBlob(ivBytes);
        buffer2.writeInt(rounds);

        // The kdf options go out as one blob holding the salt blob and the round count, the layout
        // parseOpenSshKey reads back.
        buffer.writeBlob(buffer2.toByteArray());
      } else {
        if (ByteUtils.equalsIgnoreCase(kdf, "none")){
          buffer.writeString("");
        }
      }
      buffer.writeInt(1);
      rand = new Random();
      // The same random value is written twice at the head of the private section.
      checkint = rand.nextInt();
      buffer3 = new PacketBuffer2();
      buffer3.writeInt(checkint);
      buffer3.writeInt(checkint);
      PacketBuffer2 publicBlob = new PacketBuffer2();
      keyIndex = keyHolder.getKeyType();
      if (keyIndex == 1) {
        rsaKey = (RsaKeyBase) keyHolder;

        publicBlob.writeString("ssh-rsa");
        buffer3.writeString("ssh-rsa");
        // The public blob puts the exponent before the modulus. The private section lists modulus,
        // exponents, coefficient and primes in the order parseOpenSshKey reads them.
        publicBlob.writeBlob(rsaKey.publicExponent.toByteArray());
        publicBlob.writeBlob(rsaKey.modulus.toByteArray());

        buffer3.writeBlob(rsaKey.modulus.toByteArray());
        buffer3.writeBlob(rsaKey.publicExponent.toByteArray());
        buffer3.writeBlob(rsaKey.privateExponent.toByteArray());
        buffer3.writeBlob(rsaKey.crtCoefficient.toByteArray());
        buffer3.writeBlob(rsaKey.prime1.toByteArray());
        buffer3.writeBlob(rsaKey.prime2.toByteArray());
      } else if (keyIndex == 2){
        publicBlob.writeString("ssh-dss");
        buffer3.writeString("ssh-dss");

        dsaKey = (DsaKeyData3) keyHolder;
        publicBlob.writeBlob(dsaKey.prime.toByteArray());
        publicBlob.writeBlob(dsaKey.subprime.toByteArray());
        publicBlob.writeBlob(dsaKey.generator.toByteArray());
        publicBlob.writeBlob(dsaKey.publicValue.toByteArray());

        buffer3.writeBlob(dsaKey.prime.toByteArray());
        buffer3.writeBlob(dsaKey.subprime.toByteArray());
        buffer3.writeBlob(dsaKey.generator.toByteArray());
        buffer3.writeBlob(dsaKey.publicValue.toByteArray());
        buffer3.writeBlob(dsaKey.privateValue.toByteArray());
      } else if (keyIndex == 3){
        ecKeyBase = (EcKeyBase) keyHolder;
        // The curve index is mapped to its SSH name: 0 nistp256, 1 nistp384, 2 nistp521. Any other
        // curve is refused with code 283.
        keyIndex = EcKeyBase.curveId(ecKeyBase.curveSpec);
        if (keyIndex == 0){
          publicBlob.writeString("ecdsa-sha2-nistp256");
          ecCurveId = "nistp256";
        } else if (keyIndex == 1) {
          publicBlob.writeString("ecdsa-sha2-nistp384");
          ecCurveId = "nistp384";
        } else if (keyIndex == 2) {
          publicBlob.writeString("ecdsa-sha2-nistp521");
          ecCurveId = "nistp521";
        } else {
          throw new PgpException(283, "Unsupported curve.");
        }
        pubKey = EcKeyBase.encodePoint(ecKeyBase.publicPoint.getAffineX().toByteArray(),
                                        ecKeyBase.publicPoint.getAffineY().toByteArray(), keyIndex);
        publicBlob.writeString(ecCurveId);
        publicBlob.writeBlob(pubKey);

        buffer3.writeString("ecdsa-sha2-" + ecCurveId);
        buffer3.writeString(ecCurveId);
        buffer3.writeBlob(pubKey);
        buffer3.writeBlob(ecKeyBase.privateValue.toByteArray());
      } else if (keyIndex == 4) {
        // EdDSA writes the getEncoded forms of both halves directly, with no type string added
        // here.
        edDsaKey = (EdDsaKey) keyHolder;
        publicBlob.writeBytes(edDsaKey.getPublicKey().getEncoded());
        buffer3.writeBytes(edDsaKey.getPrivateKey().getEncoded());
      } else {
        throw new PgpException("Unsupported key algorithm.");
      }
      buffer.writeBlob(publicBlob.toByteArray());
      buffer3.writeString(comment);

      // pad with 1, 2, 3, ... up to the 16 byte block size
      padLength = 16 - buffer3.getLength() % 16;
      padding = new byte[padLength];
      for (int i = 0; i < padLength; i++){
        padding[i] = (byte)(i + 1);
      }
      buffer3.writeBytes(padding);
      privateKeyData = buffer3.toByteArray();
      // Only aes256-cbc encrypts. With cipher "none", the padded plaintext is written as is.
      if (ByteUtils.equalsIgnoreCase(cipher, "aes256-cbc")){
        SymmetricAlgorithm cipherAlgorithm = CryptoUtils3.getSymmetricCipher("aes");
        CryptoUtils3.setPadding(cipherAlgorithm, 1);
        cipherAlgorithm.setMode(1);
        Transformer symTransform = cipherAlgorithm.createEncryptor(out, iv);
        try {
          checksum = symTransform.transform(privateKeyData, 0, privateKeyData.length);
        } catch (Exception ex){
          throw new PgpException(283, PgpException.messageOf(ex));
        }
        // Despite its name, checksum holds the ciphertext. It is copied into privateKeyData before
        // being written as a blob.
        privateKeyData = new byte[checksum.length];
        System.arraycopy(checksum, 0, privateKeyData, 0, checksum.length);
      }
      buffer.writeBlob(privateKeyData);
    } catch (CryptoException2 e){
      throw new PgpException(271, "Failed to encode OpenSSH private key: " + PgpException.messageOf(e));
    }
    return buffer.toByteArray();
  }

  /**
   * Decrypts the PKCS#8 container when encryptedSection is set, then reads the algorithm OID of
   * the inner structure and builds the matching key. Failures other than PgpException are reported
   * as PKCS8 decode errors with code 271.
   */
  private static AsymmetricKey parsePkcs8Key(
      byte[] keyData, boolean compatibility,
      boolean encryptedSection, String password,
      String SSHPassword){
    AsymmetricKey decodedKey = null;
    String errorMessage;
    AsnCodec asn1;
    AsnCodec kdfParams;
    AsnCodec schemeNode;
    String encryptionOid;
    String kdfOid;
    byte[] emBytes;
    int emc;
    String encryptionScheme;
    byte[] salt;
    byte[] iv;
    String algorithmOid;

    try {
      // parsePemKey passes false here, because its input already went through ensurePrefixByte.
      if (compatibility){
        keyData = CertUtil.ensurePrefixByte(keyData);
      }
      if (encryptedSection){
        asn1 = new AsnCodec(keyData);
        // The ASN.1 paths read the encrypted bytes, the scheme OID, the KDF OID, its salt and
        // iteration count, and the cipher OID with its IV.
        emBytes = asn1.child(0).childBytes(1);
        encryptionOid = asn1.child(0).child(0).getOid();
        kdfOid = asn1.child(0).child(0).child(1).child(0).getOid();
        kdfParams = asn1.child(0).child(0).child(1).child(0).child(1);
        salt = kdfParams.getBytes();
        emc = kdfParams.getInt();
        schemeNode = asn1.child(0).child(0).child(1).child(1);
        encryptionScheme = schemeNode.getOid();
        iv = schemeNode.getBytes();

        // Only PBES2 with PBKDF2 and DES-EDE3-CBC is accepted. Decryption uses HMAC-SHA1 with the
        // iteration count read above.
        if (kdfOid.equals("1.2.840.113549.1.5.12")
            && encryptionOid.equals("1.2.840.113549.1.5.13")){
          if (encryptionScheme.equals("1.2.840.113549.3.7")){
            keyData = CertUtil.decryptPem(emBytes, password, "DES-EDE3-CBC", salt, false, "hmacsha1", emc, iv);
          } else {
            throw new PgpException(271,
                    "Failed to decode PKCS8 private key: we only support DES-EDE3-CBC encryption schema.");
          }
        } else {
          throw new PgpException(271,
                  "Failed to decode PKCS8 private key: we only support pkcs5PBKDF2 & pkcs5PBES2.");
        }
      }
      asn1 = new AsnCodec(keyData);
      asn1.decode();
      // The second child's OID picks the key type: rsaEncryption, id-dsa or id-ecPublicKey.
      algorithmOid = asn1.child(1).getOid();

      if (algorithmOid.equals("1.2.840.113549.1.1.1")){
        decodedKey = new PemRsaPrivateKey2(keyData, SSHPassword);
      } else if (algorithmOid.equals("1.2.840.10040.4.1")) {
        decodedKey = new DsaKeyDecoder2(keyData, SSHPassword);
      } else if (algorithmOid.equals("1.2.840.10045.2.1")) {
        decodedKey = new PasswordKeyLoader(keyData, SSHPassword);
      } else {
        errorMessage = "Cannot open certificate store: unknown algorithm OID: " + algorithmOid;
        throw new PgpException(271, errorMessage);
      }
    } catch (PgpException e){
      throw e;
    } catch (Exception e){
      throw new PgpException(271,
              "Failed to decode PKCS8 private key: " + PgpException.messageOf(e));
    }
    return decodedKey;
  }


  /**
   * The first child's OID picks the public key class, using the same three OIDs as parsePkcs8Key.
   * Other failures are reported as public key decode errors.
   */
  private static AsymmetricKey parseDerPublicKey(
      byte[] keyData, String SSHPassword){
    AsymmetricKey decodedKey = null;
    String errorMessage;
    AsnCodec asn1;
    String id;

    try{
      asn1 = new AsnCodec(keyData);
      asn1.decode();

      id = asn1.child(0).getOid();

      if (id.equals("1.2.840.113549.1.1.1")){
        decodedKey = new RsaKeyDecoder4(keyData, SSHPassword);
      } else if (id.equals("1.2.840.10040.4.1")) {
        decodedKey = new DsaPrivateKeyDecoder(keyData, SSHPassword);
      } else if (id.equals("1.2.840.10045.2.1")) {
        decodedKey = new EcPublicKey(keyData, SSHPassword);
      } else {
        errorMessage = "Cannot open certificate store: unknown algorithm OID: " + id;
        throw new PgpException(271, errorMessage);
      }
    } catch (PgpException e) {
      throw e;
    } catch (Exception e) {
      throw new PgpException(271,
              "Failed to decode public key: " + PgpException.messageOf(e));
    }
    return decodedKey;
  }


  /**
   * Both arguments go to the first pair of searchCertificate. When both are non-empty, that
   * matches on issuer and serial number.
   */
  public CertificateInfo2 findCertificate(String subjectDn, String fingerprint) {
    CertificateInfo2 result = null;
    result = searchCertificate(subjectDn, fingerprint, "", null);
    return result;
  }


  /**
   * The first argument becomes the subject text to match and the second the certificate bytes to
   * compare.
   */
  public CertificateInfo2 findCertificateByKey(String subjectDn, byte[] fingerprint) {
    return searchCertificate("", "", subjectDn, fingerprint);
  }


  /**
   * Picks a certificate in one of two modes. With both DN arguments non-empty, it matches the
   * entry's issuer, compared exactly, and its hex serial number, compared ignoring case; the last
   * match wins. Otherwise it matches alias against subjects. A bare public key loaded from a PEM
   * or SSH2 block overrides any match. With no match and no keyPair it throws 272. The result's
   * bytes are cached for getX509Certificate.
   */
  protected CertificateInfo2 searchCertificate(
      String subjectDN, String issuerDN,
      String alias, byte[] fingerprint) {
    ConnectionOptions connectionOptions;
    ConnectionOptions match;
    String entrySubjectDN;
    String entryIssuerDN;

    CertificateInfo2 result = null;
    byte[] decodedFingerprint;
    byte[] keyData;
    match = null;
    for (int i = 0; i < entries.size(); i++){
      connectionOptions = entries.get(i);

      if (subjectDN.length() > 0 && issuerDN.length() > 0) {
        entrySubjectDN = getIssuer(connectionOptions.options);
        entryIssuerDN = getSerialNumber(connectionOptions.options);
        if (entrySubjectDN.equals(subjectDN)){
          if (entryIssuerDN.toUpperCase().equals(issuerDN.toUpperCase())){
            match = connectionOptions;
          }
        }
      } else {
        entrySubjectDN = getSubject(connectionOptions.options);
        // "*" takes the first entry immediately.
        if (alias.equals("*")){
          match = connectionOptions;
          break;
        }
        // An exact or DN-normalized match, ignoring case, ends the scan at once.
        if (ByteUtils.equalsIgnoreCase(entrySubjectDN, alias) ||
            ByteUtils.equalsIgnoreCase(CertUtil.normalizeDn(entrySubjectDN), CertUtil.normalizeDn(alias))) {
          match = connectionOptions;
          break;
        } else {
          // A substring hit is remembered only if nothing matched earlier. An empty alias is a
          // substring of every subject, so it picks the first entry.
          if (match == null && (entrySubjectDN.toLowerCase().indexOf(alias.toLowerCase()) > -1 ||
             CertUtil.normalizeDn(entrySubjectDN).toLowerCase().indexOf(CertUtil.normalizeDn(alias.toLowerCase())) > -1)) {
            match = connectionOptions;
          }
        }
        // The fingerprint is compared against the full encoded certificate. A later entry that is
        // equal overrides an earlier substring match.
        decodedFingerprint = getCertificateBytes(connectionOptions.options);
        if (ByteUtils.bytesEqual(fingerprint, decodedFingerprint)) {
          match = connectionOptions;
        }
      }
    }
    result = new CertificateInfo2();
    // A loaded public key block takes precedence, even when a certificate matched.
    if (publicKeyBytes != null && publicKeyBytes.length > 0) {
      result.setEncoded(publicKeyBytes);
      if (keyPair.getKeyType() == 1){
        result.setKeyAlgorithm("RSA");
      } else if (keyPair.getKeyType() == 2) {
        result.setKeyAlgorithm("DSA");
      } else if (keyPair.getKeyType() == 3) {
        result.setKeyAlgorithm("ECC");
      } else if (keyPair.getKeyType() == 4) {
        result.setKeyAlgorithm("EdDSA");
      }
      // Fingerprints are hashed over the DER key. PEM text is unwrapped first, and non-PEM data
      // only gets the prefix byte.
      if (CertUtil.PEM_PATTERN.matcher(ByteUtils.toRawText(publicKeyBytes)).hasMatch() == false){
        keyData = CertUtil.ensurePrefixByte(publicKeyBytes);
      } else {
        keyData = CertUtil.unwrapPem(publicKeyBytes);
      }
      result.setMd5Fingerprint(CertUtil.digestToHex("MD5", keyData));
      result.setSha1Fingerprint(CertUtil.digestToHex("SHA1", keyData));
      result.setSha256Fingerprint(CertUtil.digestToHex("SHA256", keyData));
      if (keyPair != null) {
        result.setHasPrivateKey(keyPair.hasPrivateKey());
      }
    } else if (match != null) {
      // Remembers the subject as the selected alias and fills every descriptive field from the
      // certificate. The private-key flag comes from the entry's enabled flag.
      selectedAlias = getSubject(match.options);
      decodedFingerprint = getCertificateBytes(match.options);
      result.setEncoded(decodedFingerprint);
      result.setValidFrom(getValidFrom(match.options));
      result.setValidTo(getValidTo(match.options));

      result.setExtensions(getExtensions(match.options));
      result.setIssuer(getIssuer(match.options));
      result.setSubject(match.user);

      result.setKeyAlgorithm(getKeyType(match.options));
      result.setKeySize(getKeySize(match.options));
      result.setSerialNumber(getSerialNumber(match.options));
      result.setSignatureAlgorithm(getSignatureAlgorithm(match.options));
      result.setAlias(selectedAlias);

      result.setMd5Fingerprint(CertUtil.digestToHex("MD5", decodedFingerprint));
      result.setSha1Fingerprint(CertUtil.digestToHex("SHA1", decodedFingerprint));
      result.setSha256Fingerprint(CertUtil.digestToHex("SHA256", decodedFingerprint));

      result.setVersion(getVersion(match.options));
      result.setPassword(match.password);
      result.setHasPrivateKey(match.enabled);
    } else if (keyPair == null){
      throw new PgpException(272, "Cannot find specified certificate.");
    }
    byte[] bytes = result.getEncoded();
    // Cached so getX509Certificate can decode the same certificate later.
    certificateBytes = bytes;
    return result;
  }


  public void save(String path){
    // Writing the store to a path always throws code 702.
    throw new PgpException(702, "Not implemented.");
  }


  /**
   * Returns a copy, so callers can change the array without touching the certificate.
   */
  protected byte[] getCertificateBytes(CertificateEntry certificate){
    byte[] result = null;
    result = ByteUtils.copyBytes(certificate.encode());
    return result;
  }


  protected String getValidFrom(CertificateEntry certificate){
    String result = "";
    // The ASN.1 tag byte tells the parser which time encoding notBefore uses. The result is
    // formatted with a day-month-year pattern.
    result = DateHelper.formatDate(CertUtil.parseAsn1Date(certificate.certificate.tbsCertificate.validity.notBefore.tagByte,
            certificate.certificate.tbsCertificate.validity.notBefore.value), "dd-MMM-yyyy HH:mm:ss");
    return result;
  }


  protected String getValidTo(CertificateEntry certificate){
    String result = "";
    result = DateHelper.formatDate(CertUtil.parseAsn1Date(certificate.certificate.tbsCertificate.validity.notAfter.tagByte,
            certificate.certificate.tbsCertificate.validity.notAfter.value), "dd-MMM-yyyy HH:mm:ss");
    return result;
  }


  protected Vector getExtensions(CertificateEntry certificate){
    Vector extensions = new Vector();
    ExtensionListType vExt = null;
    // A certificate without extensions yields an empty vector, never null.
    if (certificate.certificate.tbsCertificate.extensions.present){
      vExt = new ExtensionListType();
      vExt.load(certificate.certificate.tbsCertificate.extensions.content);
      return CertUtil.toExtensionVector(vExt);
    }
    return extensions;
  }


  protected String getIssuer(CertificateEntry certificate){
    String result = "";
    result = CertUtil.formatDn(certificate.certificate.tbsCertificate.issuer);
    return result;
  }


  protected static String getPublicKeyAlgorithmId(CertificateEntry certificate){
    String result = "";
    result = CertUtil.keyToPemText(certificate.certificate.tbsCertificate.subjectPublicKeyInfo);
    return result;
  }


  protected String getKeyType(CertificateEntry certificate){
    String result = "";
    result = CertUtil.keyTypeOf(certificate.certificate.tbsCertificate.subjectPublicKeyInfo);
    return result;
  }


  protected int getKeySize(CertificateEntry certificate){
    int result = 0;
    result = CertUtil.keySizeOf(certificate.certificate.tbsCertificate.subjectPublicKeyInfo);
    return result;
  }


  protected String getSerialNumber(CertificateEntry certificate){
    byte[] serial;
    String result;
    int i;
    serial = certificate.certificate.tbsCertificate.serialNumber.content;
    // The serial number is read as unsigned, written in uppercase hex, and left-padded to two
    // digits per content byte. Example: content {0x00, 0x0A} → 10 → "A" → "000A".
    result = new BigInteger(1, serial).toString(16).toUpperCase();
    for (i = result.length(); i < serial.length * 2; i++){
      result = "0" + result;
    }
    return result;
  }


  protected String getSignatureAlgorithm(CertificateEntry certificate){
    String result = "";
    result = CertUtil.getSignatureName(certificate.certificate.signatureAlgorithm.algorithmOid.oid);
    return result;
  }


  protected static String getSubject(CertificateEntry certificate){
    String result = "";

    result = CertUtil.formatDn(certificate.certificate.tbsCertificate.subject);
    return result;
  }


  protected String getVersion(CertificateEntry certificate){
    String result = "";
    // The encoded version values 0, 1 and 2 map to V1, V2 and V3. Any other value gives an empty
    // string.
    switch (((AsnIntegerValue)certificate.certificate.tbsCertificate.version.next).value){
            case 0:
                {
        result = "V1";
        break;
      }
      case 1:
          {
        result = "V2";
        break;
      }
      case 2:
          {
        result = "V3";
        break;
      }
    }
    return result;
  }


  /**
   * Both arguments are ignored. Only the single keyPair is consulted, and the result is null when
   * no key was loaded.
   */
  public PrivateKey getPrivateKey(String subjectDN, String alias) {
    PrivateKey keyInfo = null;
    if (keyPair != null) {
      PrivateKey key = keyPair.getPrivateKey();
      keyInfo = key;
    }
    return keyInfo;
  }


  /**
   * A loaded keyPair always wins, whatever the arguments. Otherwise entries are scanned
   * case-sensitively: "*" ends on the last entry, an exact subject beats an earlier substring hit,
   * and equal certificate bytes override both. No match returns null.
   */
  public PublicKey getPublicKey(String alias, byte[] fingerprint) {
    ConnectionOptions conn;
    ConnectionOptions match;
    byte[] decodedFingerprint;
    PublicKey publicKey;

    PublicKey result = null;
    match = null;
    if (keyPair != null) {
      publicKey = keyPair.getPublicKey();
      result = publicKey;
    } else {
      for (int i = 0; i < entries.size(); i++){
        conn = entries.get(i);

        if (alias.equals("*")){
          match = conn;
        } else {
          if (getSubject(conn.options).equals(alias)){
            match = conn;
          } else if (match == null && getSubject(conn.options).indexOf(alias) > -1) {
            match = conn;
          }
        }
        decodedFingerprint = getCertificateBytes(conn.options);
        if (ByteUtils.bytesEqual(fingerprint, decodedFingerprint)) {
          match = conn;
        }
      }
      if (match != null) {
        PublicKey key = toPublicKey(match.options);
        result = key;
      }
    }
    return result;
  }

  protected PublicKey toPublicKey(CertificateEntry certificate){
    if (certificate == null){
      return null;
    }
    PublicKey result = CertUtil.toJavaPublicKey(certificate.certificate.tbsCertificate.subjectPublicKeyInfo);
    return result;
  }


  /**
   * The reverse precedence of getPublicKey: a matching certificate beats keyPair. The key is
   * returned as PEM text labeled by type. EdDSA uses an SSH2 block layout. An unknown type returns
   * the raw encoding as text, and no key at all returns the empty array as text.
   */
  public String getPublicKeyEncoded(String alias, byte[] fingerprint){
    byte[] publicKey = EMPTY_BYTES;
    ConnectionOptions conn;
    ConnectionOptions match = null;
    PublicKey keyInfo = null;
    String keyType = "";
    for (int i = 0; i < entries.size(); i++){
      conn = entries.get(i);

      if (alias.equals("*")){
        match = conn;
      } else {
        if (getSubject(conn.options).equals(alias)){
          match = conn;
        } else if (match == null && getSubject(conn.options).indexOf(alias) > -1) {
          match = conn;
        }
      }
      byte[] certFingerprint = getCertificateBytes(conn.options);
      if (ByteUtils.bytesEqual(fingerprint, certFingerprint)) {
        match = conn;
      }
    }
    if (match != null && match.options != null){
      keyInfo = toPublicKey(match.options);
      keyType = getKeyType(match.options);
    } else if (keyPair != null) {
      PublicKey key = keyPair.getPublicKey();
      keyInfo = key;
      if (keyPair.getKeyType() == 1){
        keyType = "RSA";
      } else if (keyPair.getKeyType() == 2) {
        keyType = "DSA";
      } else if (keyPair.getKeyType() == 3) {
        keyType = "ECC";
      } else if (keyPair.getKeyType() == 4) {
        keyType = "EdDSA";
      } else {
        keyType = "";
      }
    }
    if (keyInfo != null){
      publicKey = keyInfo.getEncoded();
    }
    if (keyType.equals("RSA")){
      publicKey = ByteUtils.toPem(publicKey, "RSA PUBLIC KEY");
    } else if (keyType.equals("DSA")) {
      publicKey = ByteUtils.toPem(publicKey, "DSA PUBLIC KEY");
    } else if (keyType.equals("ECC")) {
      publicKey = ByteUtils.toPem(publicKey, "EC PUBLIC KEY");
    } else if (keyType.equals("EdDSA")){
      publicKey = ByteUtils.toPemBlock(publicKey, "SSH2 PUBLIC KEY", 4, 72, "");
    }
    return ByteUtils.toText(publicKey);
  }

  /**
   * Every failure, including a missing key, returns null instead of throwing. Codes 1 to 3 are
   * PEM-wrapped encodings of the private key. Code 4 is written in OpenSSH format, encrypted only
   * when a password is given, and needs both key halves. Other codes return the raw encoding as
   * text.
   */
  public String getPrivateKeyEncoded(String alias,String password) {
    try {
      if (keyPair == null) {
        return null;
      }
      byte[] encoded = EMPTY_BYTES;
      PrivateKey privateKey = keyPair.getPrivateKey();
      if (privateKey != null){
        encoded = privateKey.getEncoded();
      }
      switch (getKeyAlgorithm()){
        case 1: {
          encoded = ByteUtils.toPem(encoded, "RSA PRIVATE KEY");
          break;
        }
        case 2: {
          encoded = ByteUtils.toPem(encoded, "DSA PRIVATE KEY");
          break;
        }
        case 3: {
          encoded = ByteUtils.toPem(encoded, "EC PRIVATE KEY");
          break;
        }
        case 4: {
          if (keyPair.getPrivateKey() != null && keyPair.getPublicKey() != null){
            encoded = encodeOpenSshKey(keyPair, password, ((EdDsaPublicKey4)privateKey).getComment());
            encoded = ByteUtils.toPem(encoded, "OPENSSH PRIVATE KEY");
          } else {
            return null;
          }
          break;
        }
      }
      return ByteUtils.toText(encoded);
    } catch (Exception ex) {
      return null;
    }
  }


  /**
   * The argument is ignored. Any exception while reading the key counts as no private key.
   */
  public boolean hasPrivateKey(String adatationId) {
    try {
      if (keyPair == null) {
        return false;
      }
      return keyPair.getPrivateKey() != null;
    } catch (Exception ex) {
      return false;
    }
  }


  /**
   * Always returns an empty string, whatever subject is passed.
   */
  public String getAlias(String subjectDN) {
    String alias = "";
    return alias;
  }


  /**
   * Returns 0 for an empty store, -1 when only certificates were loaded, and otherwise the key's
   * type code (1 RSA, 2 DSA, 3 EC, 4 EdDSA in the shown switches).
   */
  public int getKeyAlgorithm(){
    int keyAlgorithm = 0;
    if (keyPair == null){
      if (entries.size() > 0) {
        keyAlgorithm = -1;
      } else {
        keyAlgorithm = 0;
      }
    } else {
      keyAlgorithm = keyPair.getKeyType();
    }
    return keyAlgorithm;
  }


  public CertificateRecord[] getCertificateChain(String name ){
    Vector certChain = new Vector();
    CertificateEntry certificate = null;
    // The last entry whose cached subject equals name wins. With no match, the first entry is
    // used. An empty store gives an empty array.
    for (int i = 0; i < entries.size(); i++){
      ConnectionOptions conn = entries.get(i);

      if (conn.user.equals(name)){
        certificate = conn.options;
      }
    }
    if (certificate == null && entries.size() > 0) {
      certificate = entries.get(0).options;
    }
    if (certificate != null) {
      CertificateRecord certRecord = new CertificateRecord(ByteUtils.toPem(getCertificateBytes(certificate), "CERTIFICATE"));
      certChain.add(certRecord);
      addIssuerChain(certificate, certChain);
    }
    return (CertificateRecord[])certChain.toArray(new CertificateRecord[0]);
  }


  /**
   * Stops at a self-issued certificate, one whose subject equals its issuer. Otherwise it tries
   * entries whose subject equals this certificate's issuer, in order. The first one whose
   * signature verifies is appended, and its own issuer is looked up next. A verification error
   * counts as not the issuer and the scan moves on.
   */
  private void addIssuerChain(CertificateEntry certificate, Vector chain) {
    String entrySubjectDN;
    String entryIssuerDN;
    CertificateEntry issuerCertificate;
    entrySubjectDN = getSubject(certificate);
    entryIssuerDN = getIssuer(certificate);
    if (entrySubjectDN.equals(entryIssuerDN) == false) {
      for (int i = 0; i < entries.size(); i++){
        issuerCertificate = entries.get(i).options;
        if (entryIssuerDN.equals(getSubject(issuerCertificate))) {
          CertificateRecord record = new CertificateRecord(ByteUtils.toPem(getCertificateBytes(issuerCertificate), "CERTIFICATE"));
          try{
            if (CertUtil.verifyCertificate(certificate.certificate, record) == false){
              continue;
            }
            chain.add(record);
            addIssuerChain(issuerCertificate, chain);
            break;
          } catch (CryptoException2 e){
          }
        }
      }
    }
  }


  public void exportCertificates(CertificateVisitor visitor) throws Exception{
    ConnectionOptions options;
    CertificateEntry top;
    // Hands every entry to the visitor in load order, as PEM with its subject, issuer and serial
    // number. The final argument is always false.
    for (int i = 0; i < entries.size(); i++){
      options = entries.get(i);
      top = options.options;
      visitor.appendLog(
        ByteUtils.toPem(getCertificateBytes(top), "CERTIFICATE"),
        getSubject(top),
        getIssuer(top), getSerialNumber(top), false);
    }
  }


  public Certificate[] getCertificates(String alias){
    Certificate[] certs = null;
    CertificateRecord[] certChain = null;
    // Builds the same chain as getCertificateChain and decodes each PEM record into a standard
    // Certificate, leaf first.
    certChain = getCertificateChain(alias);
    certs = new Certificate[certChain.length];
    for (int i = 0; i < certChain.length; i++){
      certs[i] = CertUtil.decodeCertificate(certChain[i].getEncoded());
    }
    return certs;
  }


  public void setKeyEntry(String alias, Certificate key,
          PrivateKey privateKey, String cn, Certificate[] certChain){
    // Adding key entries is not supported. The call always throws code 702.
    throw new PgpException(702, "Functionality not available");
  }


  public void addCertificate(
          String friendlyName, int trustStatus, int restrictions, int versionID,
          CertificateRecord issuerCertificate, CertificateInfo2 certificateInfo,
          Vector cps, String policyId, int expireDays,
          String usageRestrictions){
    // Adding certificates is not supported. The call always throws code 702, whatever the
    // arguments.
    throw new PgpException(702, "Functionality not available");
  }


  public java.security.cert.X509Certificate getX509Certificate(){
    // Decodes the bytes cached by the last searchCertificate call. It returns null before any
    // search or when that result had no encoding.
    if (certificateBytes != null && certificateBytes.length > 0){
      return CertUtil.decodeCertificate(certificateBytes);
    } else {
      return null;
    }
  }
}
