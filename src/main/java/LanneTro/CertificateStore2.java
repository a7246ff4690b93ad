/*
 * Reads certificate store data of a numbered store type (raw or file-based DER, PEM, SSH2 public
 * key, PPK or XML) into a list of certificate entries and one asymmetric key, then answers lookups
 * and exports keys. setData records the key password and type and calls parseStore. parseStore
 * fills certEntries and key, and when a private key arrives without any certificate it wraps the
 * key in a generated certificate entry. Lookup methods scan certEntries by subject, issuer and
 * serial, or encoded bytes. selectCertificate stores the bytes of its result in certificateData,
 * which getRootCertificate later decodes. getSetting exports the key as PEM, or as an OpenSSH
 * private key built by encodeOpenSshKey and deriveBcryptKey.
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

public class CertificateStore2 extends CryptoBase2 implements KeyStoreProvider
{
  /**
   * The single key decoded from the store data. Each key block found while parsing is assigned
   * here, so when there are several key blocks the last one wins. getPrivateKey, decodePublicKey,
   * hasEntry and getSetting all read it.
   */
  protected AsymmetricKey key = null;

  /**
   * Holds ConnectionOptions objects: options is the parsed CertificateEntry, user is its formatted
   * subject DN, and enabled marks an entry generated from a loaded private key. parseStore appends
   * entries in data order and nothing here removes them.
   */
  protected Vector certEntries = new Vector();

  /**
   * Subject DN of the entry most recently chosen by selectCertificate.
   */
  protected String currentAlias = "";
  
  /**
   * Type code given to setData; parseStore works from its argument, not from this field.
   */
  protected int storeType = 0;
  
  /**
   * Password for decrypting private key blocks. parseStore reads the field directly, so it must be
   * set before parsing. In an untyped PEM block, a non-empty value also makes the block count as
   * private.
   */
  protected String keyPassword = "" ;
  
  /**
   * Encoded bytes of the last CertificateInfo2 built by selectCertificate; getRootCertificate
   * decodes them.
   */
  protected byte[] certificateData = EMPTY_BYTES;

  protected byte[] publicKeyData = EMPTY_BYTES;

  /**
   * Either the full text of a PUBLIC PEM block or the decoded SSH2 public key blob. When it is
   * non-empty, selectCertificate describes the key instead of a certificate and fingerprints these
   * bytes.
   */
  protected byte[] keyData = EMPTY_BYTES;  
  
  /**
   * File name for the file-based store types; close clears it.
   */
  protected String encodedData = null;
  
  protected CertificateStore2()
  {
    super(new Object());
  }

  /**
   * A second call appends to certEntries, because the list is never cleared. key is replaced only
   * if the new data holds a key, so earlier results persist.
   */
  public void setData(int cpi, byte[] certData, String keyPassword)
  {
    this.keyPassword = keyPassword;
    this.storeType = cpi;
    // Runs after both fields are assigned, because parseStore reads keyPassword from the field.
    parseStore(cpi, certData);
  }
  
  public void close()
  {
    // Only the file name is dropped; the parsed entries and key stay available.
    encodedData = null;
  }
  
  /**
   * Parses the store data of the given type into the key and the certificate entries.
   */
  private void parseStore(int cpi, byte[] derCert)
  {
    // Turns the raw bytes into text, so both the PEM matcher and the file-name branch below can
    // work on a string.
    String str = ByteUtil.readText(derCert);
    // For these store types the text is a file name. It is kept in encodedData, and parsing
    // continues on the file contents.
    if (cpi == 6 || cpi == 8 || cpi == 13 || cpi == 14 || cpi == 16)
    {
      encodedData = str;
      derCert = CertUtil.readFileBytes(str);
      str = ByteUtil.toText(derCert);
    }
    
    // Empty text leaves the store unchanged. For file types, encodedData has already been set by
    // this point.
    if (ByteUtil.isEmpty(str)) return;
    // The entry count before this call lets the last step tell whether this call added a
    // certificate. For example, if an earlier call left 2 entries and this data adds none, the
    // size is still 2 and a private key gets a generated certificate.
    int oldSize = certEntries.size();
    
    // split the certificates, if there are many
    RegexMatcherCursor ok = CertUtil.PEM_PATTERN.matcher(str);
    // Each match is one PEM block. Judging by use, group 0 is the whole block, group 3 is compared
    // with CERTIFICATE, group 5 becomes the key type passed to createKey, group 7 marks public or
    // private, group 8 holds the header lines and group 9 the body.
    if (ok.hasMatch())
    {
      String string, blockType, no, keyVisibility, headers;
      for (;;)
      {
        string = ok.group(0);
        blockType = ok.group(3);
        no = ok.group(5);
        keyVisibility = ok.group(7);
        headers = ok.group(8);
        String dataB64 = ok.group(9);
        
        // Blocks without a type are refused for types 6 to 9. For 10 and 13 the key type is built
        // from the matched visibility before it is overwritten, so a match of PUBLIC gives "SSH2
        // PUBLIC", which parseKeyData understands. The visibility is then re-derived from whether
        // a password was supplied.
        if (blockType == null || blockType.length() == 0)
        {
          switch (cpi)
          {
          case 6:
          case 7:
          case 8:
          case 9:
            throw new SshException(271, "Cannot open certificate store: public key encoding method is unknown.");
          case 10:
          case 13:
            no = "SSH2 " + keyVisibility;
            break;
          default:
            break;
          }
          
          if (keyPassword != null && keyPassword.length() > 0)
            keyVisibility = "PRIVATE";
          else
            keyVisibility = "PUBLIC";
        }
        
        // add certificate
        if (blockType != null && blockType.equalsIgnoreCase("CERTIFICATE"))
        {
          ConnectionOptions entry = new ConnectionOptions();
          // The body text is turned into bytes, ensurePrefixByte prepares it, and a new
          // CertificateEntry loads it; load errors propagate.
          entry.options = wrapCertificate(CertUtil.ensurePrefixByte(ByteUtil.toBytes(dataB64)));
          entry.user = getSubject(entry.options);
          certEntries.add(entry);
        }
        else
        {
          // The whole matched block, armor included, is kept so that selectCertificate can later
          // strip the armor with unwrapPem and fingerprint the key.
          if (ByteUtil.sameText(keyVisibility, "PUBLIC"))
            this.keyData = ByteUtil.toBytes(string);
          key = createKey(dataB64, keyPassword, headers, keyVisibility, no, password);
        }

        // find moves to the next PEM block; the loop ends after the last one.
        if (ok.find()) continue;       
        break;
      }
    }
    
    //----------------------
    // other than PEM encoded data.
    else
    {
      RegexMatcherCursor m;
      // Types 8 and 9 treat the whole data as one certificate and keep the original failure as the
      // cause of the 271 error.
      if (cpi == 8 || cpi == 9)
      {
        try
        {
          ConnectionOptions entry = new ConnectionOptions();
          entry.options = wrapCertificate(CertUtil.ensurePrefixByte(derCert));
          entry.user = getSubject(entry.options);
          certEntries.add(entry);
        } catch (SshException e)
        {
          throw new SshException(e, 271, "Invalid certificate.");
        }
      }
      else if (cpi == 13 || cpi == 10)
      {
        // An SSH public key line matched here has its key body taken from group 6. Without a
        // match, the raw bytes are used as the blob. Either way the blob goes to keyData, so
        // selectCertificate reports this key.
        m = CertUtil.SSH_PUBLIC_KEY_PATTERN.matcher(str);
        if (m.hasMatch())
          derCert = ByteUtil.decodeKeyBody(m.group(6));
        this.keyData = derCert;
        // SSH public keys carry no password or headers, hence the empty strings and the fixed
        // "SSH2 PUBLIC" type.
        key = parseKeyData(derCert, "", "", "PUBLIC", "SSH2 PUBLIC", password);
      }
      else if (cpi == 14 || cpi == 15)
      {
        // PPK text must match the pattern; the decrypting work is done by parseSshPemKey with the
        // store password.
        m = CertUtil.PUTTY_KEY_PATTERN.matcher(str);
        if (m.hasMatch())
          key = parseSshPemKey(m, keyPassword, password);
        else
          throw new SshException(271, "Cannot open certificate store: PPK encoding method is unknown.");       
      }
      else if (cpi == 16 || cpi == 17)
      {
        // Make sure the data looks like a supported XML format before parsing it
        if (str.indexOf("DSAKeyValue") >= 0 || str.indexOf("RSAKeyValue") >= 0 || str.indexOf("X509Data") >= 0)
        {
          // A DOM tree is built so collectXmlKeys can walk it from the root. Certificates go
          // straight into certEntries, keys into a local list; if neither turns up, the store is
          // rejected.
          XmlNode3 xmlParser = new XmlNode3(null, new Object());
          xmlParser.setBuildDom(true);
          xmlParser.parse(str);
          Vector xmlKeys = new Vector();
          collectXmlKeys(xmlParser.root, password, certEntries, xmlKeys);
          if (certEntries.size() <= 0 && xmlKeys.size() <= 0)
            throw new SshException(271, "Cannot open certificate store: XML encoding method is unknown.");
  
          // Use the first key found
          if (xmlKeys.size() > 0)
            key = (AsymmetricKey)xmlKeys.get(0);
        }
        else
          throw new SshException(271, "Cannot open certificate store: XML encoding method is unknown.");
      }
      else if (cpi == 7 || cpi == 6)
      {
        // Types 6 and 7 also read a single certificate, but on failure they report a read error
        // without keeping the cause.
        try
        {
          ConnectionOptions entry = new ConnectionOptions();
          entry.options = wrapCertificate(CertUtil.ensurePrefixByte(derCert));
          entry.user = getSubject(entry.options);
          certEntries.add(entry);
        } catch (SshException e)
        {
          throw new SshException(271, "Cannot open certificate store: could not read store data.");
        }
      }
      else
        throw new SshException(271, "Cannot open certificate store: could not read store data.");
    }
    
    // if a private key has been found in the encoded data
    // but that key has no corresponding certificate,
    // create a new certificate and add a certificate entry for it.
    if (  (certEntries.size() == oldSize) && 
           key != null && 
           key.getPrivateKey() != null    )
    {
      // enabled is set to true so that selectCertificate reports this entry as having a private
      // key. validate checks the generated encoding before the entry is stored.
      ConnectionOptions entry = new ConnectionOptions();
      entry.options = wrapKeyAsCertificate(key);
      ByteUtil.validate(getCertificateBytes(entry.options));
      entry.user = getSubject(entry.options);
      entry.enabled = true;
      certEntries.add(entry);
    }
  }

  /**
   * Chooses the CertUtil key holder matching the pair's algorithm code, casting both halves to the
   * matching interfaces. It then creates a certificate around that holder, with subject
   * "CN=pem_key_" followed by ByteUtil.uniqueId() and signature name "SHA1".
   */
  private static CertificateEntry wrapKeyAsCertificate(AsymmetricKey keyPair)
  {
    CertificateEntry cert = new CertificateEntry();
    Object certKey;
    // getKeyType returns the algorithm code: 1 RSA, 2 DSA, 3 EC, 4 EdDSA.
    // Any other code throws.
    if (keyPair.getKeyType() == 2)
      certKey = CertUtil.toDsaKeyHolder(
          (DSAPrivateKey)keyPair.getPrivateKey(),
          (DSAPublicKey)keyPair.getPublicKey());
    else if (keyPair.getKeyType() == 3)
      certKey = CertUtil.toEcKeyHolder(
          (ECPrivateKey)keyPair.getPrivateKey(),
          (ECPublicKey)keyPair.getPublicKey());
    else if (keyPair.getKeyType() == 1)
      certKey = CertUtil.toRsaKeyHolder(
          (RSAPrivateKey)keyPair.getPrivateKey(), 
          (RSAPublicKey)keyPair.getPublicKey());
    else if (keyPair.getKeyType() == 4)
      certKey = CertUtil.toEdKeyHolder(
          (EdDsaPrivateKey4)keyPair.getPrivateKey(), 
          (EdDsaPublicKey3)keyPair.getPublicKey());
    else
      throw new SshException("Unsupported key algorithm.");
    // CryptoException2 from certificate creation is rethrown as SshException, so callers handle a
    // single exception type.
    try
    {
      cert.certificate = CertUtil.createCertificate(certKey, 
          "CN=pem_key_" + ByteUtil.uniqueId(), 
          1, 
          0, 365, null, null, "SHA1");
    } catch (CryptoException2 e)
    {
      throw new SshException(e);
    }
    return cert;
  }

  /**
   * Loads DER bytes into a new CertificateEntry; parse errors from load reach the caller.
   */
  private static CertificateEntry wrapCertificate(byte[] derData)
  {
    CertificateEntry cert = new CertificateEntry();
    cert.load(derData);
    return cert;
  }

  /**
   * Walks the XML tree depth first. An X509Data node with an X509Certificate child becomes a
   * certificate, decoded from Base64 text. RSAKeyValue and DSAKeyValue nodes become keys, and
   * their children are not searched further. Any other node is searched child by child, so key
   * elements are found at any depth.
   */
  private static void collectXmlKeys(XPathNode parent, String alias, Vector certs, Vector keys)
  {
    if (parent == null) return;
    if (parent.matchesName("X509Data"))
    {
      XPathNode child = parent.findChild("X509Certificate");
      if (child != null)
      {
        ConnectionOptions entry = new ConnectionOptions();
        entry.options = wrapCertificate(ByteUtil.decodeBase64(child.getText()));
        entry.user = getSubject(entry.options);
        certs.add(entry);
      }
    }
    else if (parent.matchesName("RSAKeyValue"))
    {
      RsaKey3 keyParams = new RsaKey3();
      for (int i = 0; i < parent.getChildCount(); i++)
      {
        XPathNode child = parent.childAt(i);
        // Children are matched by element name, and unknown children are ignored. A missing
        // element leaves its field unset; for example, a public-only RSAKeyValue has no D, P, Q or
        // InverseQ. InverseQ fills the CRT coefficient.
        if (child.matchesName("Modulus"))
          keyParams.modulus = ByteUtil.decodeBase64(child.getText());
        else if (child.matchesName("Exponent"))
          keyParams.publicExponent = ByteUtil.decodeBase64(child.getText());
        else if (child.matchesName("D"))
          keyParams.privateExponent = ByteUtil.decodeBase64(child.getText());
        else if (child.matchesName("P"))
          keyParams.primeP = ByteUtil.decodeBase64(child.getText());
        else if (child.matchesName("Q"))
          keyParams.primeQ = ByteUtil.decodeBase64(child.getText());
        else if (child.matchesName("InverseQ"))
          keyParams.coefficient = ByteUtil.decodeBase64(child.getText());
      }
      // The store's password field arrives here as alias and is handed to the key constructor.
      keys.add(new RsaKeyPair(keyParams, alias));
    }
    else if (parent.matchesName("DSAKeyValue"))
    {
      DsaKeyData2 keyParams = new DsaKeyData2();
      for (int i = 0; i < parent.getChildCount(); i++)
      {
        XPathNode child = parent.childAt(i);
        // DSA values are mapped by element name (P, Q, G, Y, X) and wrapped in RsaKeyParams3.
        if (child.matchesName("P"))
          keyParams.p = ByteUtil.decodeBase64(child.getText());
        else if (child.matchesName("Q"))
          keyParams.q = ByteUtil.decodeBase64(child.getText());
        else if (child.matchesName("G"))
          keyParams.g = ByteUtil.decodeBase64(child.getText());
        else if (child.matchesName("Y"))
          keyParams.y = ByteUtil.decodeBase64(child.getText());
        else if (child.matchesName("X"))
          keyParams.x = ByteUtil.decodeBase64(child.getText());
      }
      keys.add(new RsaKeyParams3(keyParams, alias));
    }
    else
    {
      for (int n = 0; n < parent.getChildCount(); n++)
        collectXmlKeys(parent.childAt(n), alias, certs, keys);
    }
  }

  /**
   * Decodes an SSH key in PPK format.
   */
  private static AsymmetricKey parseSshPemKey(RegexMatcherCursor m, String keyPassword, String alias)
  {
    // Group 7 names the protection applied to the private blob and is passed to decryptPuttyKey.
    // Group 10 is the public blob and group 12 the private blob.
    String suojausA = m.group(7);
    String publicA = m.group(10);
    String privateA = m.group(12);
    // The private blob is decrypted with keyPassword, while the public blob is read as it stands.
    // Both buffers go to the key constructor.
    PacketBuffer2 key = new PacketBuffer2(
        CertUtil.decryptPuttyKey(
            CertUtil.ensurePrefixByte(ByteUtil.toBytes(privateA)), 
            keyPassword, 
            suojausA));
    PacketBuffer2 publicK = new PacketBuffer2(CertUtil.ensurePrefixByte(ByteUtil.toBytes(publicA)));
    String algorithm = "";
    
    try
    {
      // The leading string of the public blob picks the key class; if it cannot be read, the error
      // is rethrown with code 271.
      algorithm = publicK.readString();
    }
    catch (SshException e)
    {
      throw new SshException(e, 271, 
        "Cannot open certificate store: unknown key structure. Please verify that the PEM data is correctly encoded.");
    }
    AsymmetricKey privateKey;
    if (algorithm.equalsIgnoreCase("ssh-rsa"))
      privateKey = new SshRsaKeyPair(publicK, key, alias);
    else if (algorithm.equalsIgnoreCase("ssh-dss"))
      privateKey = new PasswordKeyDecoder(publicK, key, alias);
    else if (algorithm.equalsIgnoreCase("ssh-ed25519"))
      privateKey = new PasswordProtectedKey4(publicK, key, 3, alias);
    else if (algorithm.equalsIgnoreCase("ssh-ed448"))
      privateKey = new PasswordProtectedKey4(publicK, key, 4, alias);
    else if (algorithm.equalsIgnoreCase("ecdsa-sha2-nistp256")
        || algorithm.equalsIgnoreCase("ecdsa-sha2-nistp384")
        || algorithm.equalsIgnoreCase("ecdsa-sha2-nistp521"))
      privateKey = new PrivateKeyReader2(publicK, key, alias);
    else
      throw new SshException(271, "Cannot open certificate store: unrecognized SSH public key algorithm.");
    return privateKey;
  }
  
  /**
   * Converts the body text to bytes; the decoding itself happens in parseKeyData through
   * ensurePrefixByte.
   */
  private static AsymmetricKey createKey(
      String keyDataB64, 
      String keyPassword,
      String encInfo,
      String publicOrPrivate,
      String type,
      String alias)
  {
    byte[] keyData = ByteUtil.toBytes(keyDataB64);
    
    return parseKeyData(keyData, keyPassword, encInfo, publicOrPrivate, type, alias);
  }

  /**
   * Returns a key pair decoded from PEM, SSH2, PKCS8 or OpenSSH key data.
   */
  private static AsymmetricKey parseKeyData(
      byte[] keyData, 
      String keyPassword,
      String encInfo,
      String publicOrPrivate,
      String type,
      String alias)
  {
    String algorithm = null;
    byte[] iv = null;
    // Only a visibility of PRIVATE, in any letter case, sends PEM types into the private branches
    // below; a null visibility counts as public.
    boolean containsPrivateKey = publicOrPrivate != null && 
                                 publicOrPrivate.equalsIgnoreCase("PRIVATE"); // is the key maybe private
    AsymmetricKey key = null;
    
    // If the key is private, is also encryption information available
    if (encInfo != null && encInfo.length() > 0)
    {
      // Each header line is matched in turn. Only a non-empty DEK-Info value is used; other
      // headers are ignored. Without DEK-Info, algorithm and iv stay null, which later selects
      // PKCS8 instead of traditional PEM.
      RegexMatcherCursor headerScanner = CertUtil.HEADER_PATTERN.matcher(encInfo);
      
      if (headerScanner.hasMatch())
      {
        String optionType;
        String optionValue;
        
        for (;;)
        {
          optionType = headerScanner.group(1);
          optionValue = headerScanner.group(2);
          
          // Is it not-null?
          if (optionValue != null && optionValue.length() > 0)
          {
            optionValue = optionValue.trim();
            
            // Test which option we're looking at
            if (optionType.equalsIgnoreCase("DEK-Info"))
            {
              // The value is split on a comma. For "DES-EDE3-CBC,0011223344556677", algorithm
              // becomes "DES-EDE3-CBC" and the second part is converted from hex into the IV.
              String parts[] = ByteUtil.split(
                optionValue,
                ",",
                true);
              
              algorithm = parts[0];
              iv = ByteUtil.fromHex(8, ByteUtil.toBytes(parts[1]));
            }
          }
          
          // Advance to the next match
          if (headerScanner.find()) continue;

          break;
        }
      }
    }
    
    // Base64-decode the key body
    byte[] keyBytes = CertUtil.ensurePrefixByte(keyData);

    // Find out what kind of keys we're looking for
    if (type.equalsIgnoreCase("SSH2 ENCRYPTED PRIVATE"))
    {
      // Construct a ByteBuffer2 so we can read the elements
      ByteBuffer2 buf = new ByteBuffer2(keyBytes);
      
      // Check the header matches what we're looking for
      if (buf.readInt() != 0x3F6FF9EB)
      {
        // Data without the expected leading number is refused before any decryption is tried.
        throw new SshException(271,
            "Cannot open certificate store: invalid header in \""+type+"\" data.");
      }
      
      // Skip the next integer
      buf.readInt();
      
      // Get the algorithm type
      String rsaType = buf.readString();
      
      // Get the encryption type
      String cipherType = buf.readString();

      // Read the encrypted key data
      byte[] encKey = buf.readBytes();
      
      // Decrypt the key data
      byte[] decKey = CertUtil.decryptPem(
          encKey, 
          keyPassword, 
          cipherType,
          null, true);
      
      // Now what type of key is it?
      rsaType = rsaType.toLowerCase();
      
      // Is it RSA
      if (rsaType.startsWith("if-modn{sign{rsa"))
        key = new RsaPrivateKeyFromBytes(decKey, alias);
      
      // Is it DSA?
      else if (rsaType.startsWith("dl-modp{sign{dsa"))
        key = new EncryptedDsaKey(decKey, alias);
      
      // Is it ECDSA
      else if (rsaType.startsWith("ec-modp"))
        key = new EncryptedKeyDecoder2(decKey, alias);
    }
    
    // Is it a normal public key?
    else if (type.equalsIgnoreCase("SSH2 PUBLIC"))
    {
      // Create a byte buffer to read items from
      ByteBuffer2 key2 = new ByteBuffer2(keyBytes);
      
      // Assume we don't know
      String algorithm_ = "";
      
      // Read the algorithm
      try
      {
        // A blob whose leading string cannot be read is reported as badly encoded PEM with code
        // 271.
        algorithm_ = key2.readString();
      }
      catch (SshException e)
      {
        throw new SshException(e, 271, 
          "Cannot open certificate store: unknown key structure. Please verify that the PEM data is correctly encoded.");
      }
      
      // Is it RSA
      if (algorithm_.equalsIgnoreCase("ssh-rsa"))
        key = new EncryptedKeyReader(key2, alias);
      
      // Is it DSA
      else if (algorithm_.equalsIgnoreCase("ssh-dss"))
        key = new KeyMaterialLoader(key2, alias);
      
      // Is it ECDSA
      else if (algorithm_.startsWith("ecdsa-sha2-"))
        key = new EcKeyWriter(key2, alias);
      
      // Is it EDDSA
      else if (algorithm_.equalsIgnoreCase("ssh-ed25519"))
        key = new SshEd25519Key(key2, alias);
      else
        throw new SshException(271, "Cannot open certificate store: unrecognized SSH public key algorithm.");
    }
    
    // Otherwise it's a PEM or PKCS8 key
    else if (containsPrivateKey)
    {
      // PKCS8 key
      if ((algorithm == null) && (iv == null) && 
          (type.equalsIgnoreCase("ENCRYPTED PRIVATE") || type.equalsIgnoreCase("PRIVATE")) )
        key = parsePkcs8Key(keyBytes, false, type.equalsIgnoreCase("ENCRYPTED PRIVATE"), keyPassword, alias);
      
      // OpenSSH Private Key
      else if (type.equalsIgnoreCase("OPENSSH PRIVATE"))
        key = parseOpenSshKey(keyBytes, keyPassword, alias);
      
      // PEM key
      else
      {
        // Decrypt the key
        keyBytes = CertUtil.decryptPem(
            keyBytes, 
            keyPassword, 
            algorithm, 
            iv, 
            false);
        
        // RSA key?
        if (type.equalsIgnoreCase("RSA PRIVATE"))
          key = new PemRsaPrivateKey2(keyBytes, alias);
        
        // DSA key?
        else if (type.equalsIgnoreCase("DSA PRIVATE"))
          key = new DsaKeyDecoder2(keyBytes, alias);
        
        // ECDSA key?
        else if (type.equalsIgnoreCase("EC PRIVATE"))
          key = new EcPrivateKey4(keyBytes, alias);
      }
    }
    
    // Public key
    else
    {
      // RSA?
      if (type.equalsIgnoreCase("RSA PUBLIC"))
        key = new RsaKeyDecoder(keyBytes, alias);
      
      // DSA?
      else if (type.equalsIgnoreCase("DSA PUBLIC"))
        key = new DsaPrivateKeyDecoder2(keyBytes, alias);
      
      // ECDSA
      else if (type.equalsIgnoreCase("EC PUBLIC"))
        key = new EcKeyLoader2(keyBytes, alias);
      
      // PKCS8 existing public key?
      else if (type.equalsIgnoreCase("PUBLIC"))
        key = parseDerPublicKey(keyBytes, alias);
    }
    
    // A null key here means no branch recognized the type, for example a private type of "FOO
    // PRIVATE" or an unknown public type.
    if (key == null)
    {
      throw new SshException(271, "Cannot open certificate store: the private key format is unknown.");
    }
    
    return key;
  }
  
  
  /**
   * Under FIPS mode every OpenSSH key is refused, even an unencrypted one, because parseOpenSshKey
   * always calls this first. Only the name "bcrypt" derives anything; any other name leaves the
   * caller's output arrays untouched.
   */
  static void deriveBcryptKey(
      String passphrase, 
      String cipherName, 
      byte[] salt,
      int rounds, 
      byte[] output_key, 
      byte[] output_iv) throws CryptoException3
  {    
    if (fipsEnabled)
      throw new CryptoException3("OpenSSH formatted keys are not supported in FIPS compliance mode.");
    
    if (ByteUtil.sameText(cipherName, "bcrypt"))
    {
      byte[] output = new byte[48];
      byte[] count = new byte[32];
      byte[] tmp = new byte[count.length];
      
      int out_len = output.length;
      // With 48 output bytes and 32-byte blocks, stride = (48+31)/32 = 2 and amt = (48+1)/2 = 24.
      // Each block therefore supplies 24 bytes, spread two positions apart.
      int stride = (out_len + count.length - 1) / count.length;
      int amt = (out_len + stride - 1) / stride;
      int i = 0;
      
      DigestBase sha512 = ArrayUtils.createDigest("sha512");
      
      // Generate the hash pre-key
      sha512.reset();
      // The SHA-512 digest of the passphrase is the pre-key, and it is reused for every block and
      // round.
      byte[] pass = ByteUtil.toBytes(passphrase);
      sha512.transform(pass, 0, pass.length);
      byte[] pre_key = ArrayUtils.getDigest(sha512);
      byte[] tmp_salt = new byte[salt.length+4];
      System.arraycopy(salt, 0, tmp_salt, 0, salt.length);
      
      // Loop through deriving keys 
      while (out_len > 0)
      {
        ++i;

        int j;
        // The block number i is appended to the salt in big-endian order; for example, i = 1
        // appends 00 00 00 01, so each block starts from a different digest.
        tmp_salt[salt.length] = (byte)((i >> 24) & 0xff);
        tmp_salt[salt.length+1] = (byte)((i >> 16) & 0xff);
        tmp_salt[salt.length+2] = (byte)((i >> 8) & 0xff);
        tmp_salt[salt.length+3] = (byte)(i & 0xff);

        // Compute digest 
        sha512.reset();
        sha512.transform(tmp_salt, 0, tmp_salt.length);
        byte[] hash = ArrayUtils.getDigest(sha512);

        // Hash it 
        XorUtil.hash(
            pre_key, 
            hash, 
            count);

        // Save for later 
        System.arraycopy(count, 0, tmp, 0, tmp.length);
        
        /* Number of rounds */
        for (j = 1; j < rounds; j++)
        {
          // Compute digest 
          sha512.reset();
          sha512.transform(tmp, 0, tmp.length);
          hash = ArrayUtils.getDigest(sha512);
          
          // Hash it 
          XorUtil.hash(
              pre_key, 
              hash, 
              tmp);
          
          // XOR digest into count 
          for (int k = 0; k < count.length; k++)
            count[k] ^= tmp[k];
        }

        // Figure out how many bytes are left to get 
        int written = amt;
        // written starts as the unclamped amount and drops to j if a destination runs past the
        // end, so out_len shrinks by exactly the bytes placed. For 48 bytes that means 48, then
        // 24, then 0, which is two blocks.
        amt = amt > out_len ? out_len : amt;

        // Output the bytes into the proper places 
        for (j = 0; j < amt; j++)
        {
          // Block i writes its byte j to j*stride + i-1. Block 1 fills the even positions 0 to 46
          // and block 2 the odd positions 1 to 47.
          int dest = j * stride + (i - 1);
          if (dest >= output.length)
          {
            written = j;
            break;
          }
          output[dest] = count[j];
        }

        // Adjust our amount to go 
        out_len -= written;
      }
      
      // Now output our key
      System.arraycopy(output, 0, output_key, 0, output_key.length);
      // The key takes the first output_key.length bytes and the IV starts at offset 32. With the
      // callers' 32-byte key and 16-byte IV, that is bytes 0 to 31 and 32 to 47.
      System.arraycopy(output, count.length, output_iv, 0, output_iv.length);
    }
  }

  /**
   * Reads, in order: a C-string header, the cipher name, the KDF name, the KDF options, a key
   * count, a public key length, the public key fields, the private section length and the private
   * section. It returns a key for RSA, DSA, the three NIST curves or Ed25519. Any other private
   * type returns null, and parseKeyData then throws.
   */
  private static AsymmetricKey parseOpenSshKey(byte[] keyData, String password, String alias)
  {
    AsymmetricKey privateKey = null;
    
    try
    {
      String kdfname;
      int kdfrounds;
      byte[] salt = new byte[0];
      byte[] cipherKey = new byte[32];
      byte[] cipherIv = new byte[16];
      
      kdfrounds = 0;
      
      ByteBuffer2 buf = new ByteBuffer2(keyData);
      if (!buf.readCString().equalsIgnoreCase("openssh-key-v1"))
        throw new SshException("Error decoding MAGIC.");

      // Get the ciphername
      String cipherName = buf.readString();
      
      // Get the KDF name
      kdfname = buf.readString();
      
      // With "none" the options field is a single empty string. Otherwise the options are read as
      // a length, the salt and the round count, which is the layout encodeOpenSshKey writes.
      if (kdfname.equalsIgnoreCase("none"))
      {
        // This should be empty
        buf.readString();
      }
      else
      {
        // Get the KDF info
        buf.readInt();
        salt = buf.readBytes();
        kdfrounds = buf.readInt();
      }
      
      // Number of keys
      buf.readInt();

      // Length of the public key
      buf.readInt();
      
      // The call is made for every KDF name; with "none" it changes nothing, but it still applies
      // the FIPS check.
      deriveBcryptKey(
          password, 
          kdfname, 
          salt, 
          kdfrounds, 
          cipherKey, 
          cipherIv);
      
      // Read the public key info
      String keyType = buf.readString();
      // The public fields are skipped by count, since the private section repeats them: 2 for RSA,
      // 4 for DSA, a curve name and a point for EC, and 1 for Ed25519.
      if (keyType.equalsIgnoreCase("ssh-rsa"))
      {
        buf.readBytes();
        buf.readBytes();
      }
      else if (keyType.equalsIgnoreCase("ssh-dss"))
      {
        buf.readBytes();
        buf.readBytes();
        buf.readBytes();
        buf.readBytes();
      }
      else if (keyType.equalsIgnoreCase("ecdsa-sha2-nistp256") || keyType.equalsIgnoreCase("ecdsa-sha2-nistp384") || keyType.equalsIgnoreCase("ecdsa-sha2-nistp521"))
      {
        buf.readString();
        buf.readBytes();
      }
      else if (keyType.equalsIgnoreCase("ssh-ed25519"))
      {
        buf.readBytes();
      }
      
      // Length of the private section, used to cut exactly that many bytes for decryption.
      int keySize = buf.readInt();
        
      // If a KDF is used, decrypt the private section
      if (ByteUtil.sameText(kdfname, "bcrypt"))
      {
        SymmetricAlgorithm enc;

        try
        {
          enc = CryptoUtils3.getSymmetricCipher("aes");
        } catch (Exception e)
        {
          throw new SshException(271, SshException.describe(e));
        }

        // These are the same padding and mode settings that encodeOpenSshKey uses for encryption.
        CryptoUtils3.setPadding(enc, 1);
        enc.setMode(1);

        // Decrypt keydata
        byte[] encData;
        // Names ending in "-ctr" are decrypted through decryptCtr; any other name, such as
        // "aes256-cbc", goes through the block decryptor with the derived key and IV.
        if (cipherName.toLowerCase().endsWith("-ctr"))
          encData = decryptCtr(enc, cipherKey, cipherIv, buf.readRaw(keySize));
        else
          encData = enc.createDecryptor(cipherKey, cipherIv).doFinal(buf.readRaw(keySize), 0, keySize);
        
        // The buffer is reset and refilled with the plaintext, so the reads below run over the
        // decrypted private section.
        buf.reset();
        buf.append(encData, 0, encData.length);
      }

      // Skip two check integers, they should match
      buf.readInt();
      buf.readInt();
        
      // Retrieve the key
      String tyep = buf.readString();
      if (tyep.equalsIgnoreCase("ssh-rsa"))
      {
        RsaKey3 rsa2 = new RsaKey3();
        rsa2.modulus = buf.readBytes();
        rsa2.publicExponent = buf.readBytes();
        rsa2.privateExponent = buf.readBytes();
        // The private fields come in the order n, e, d, iqmp, p, q, so the coefficient is read
        // before the primes.
        rsa2.coefficient = buf.readBytes();
        rsa2.primeP = buf.readBytes();
        rsa2.primeQ = buf.readBytes();
        privateKey = new RsaKeyPair(rsa2, alias);
      }
      else if (tyep.equalsIgnoreCase("ssh-dss"))
      {
        DsaKeyData2 dsa = new DsaKeyData2();
        dsa.p = buf.readBytes();
        dsa.q = buf.readBytes();
        dsa.g = buf.readBytes();
        dsa.y = buf.readBytes();
        dsa.x = buf.readBytes();
        privateKey = new RsaKeyParams3(dsa, alias);
      }
      else if (tyep.equalsIgnoreCase("ecdsa-sha2-nistp256") || tyep.equalsIgnoreCase("ecdsa-sha2-nistp384") || tyep.equalsIgnoreCase("ecdsa-sha2-nistp521"))
      {
        // The curve name is turned into an OID, which both the point decoding and the key need.
        // The private scalar is read as an unsigned BigInteger.
        String curve = EcKeyBase.curveNameToOid(buf.readString());
        ECPoint Q = EcKeyBase.decodePoint(buf.readBytes(), curve);
        BigInteger mpD = new BigInteger(1, buf.readBytes());
        privateKey = new EcKeyLoader(curve, Q, mpD, alias);
      }
      else if (tyep.equalsIgnoreCase("ssh-ed25519"))
      {
        byte[] publicBytes = buf.readBytes();
        byte[] privateBytes = buf.readBytes();
        String comment = buf.readString();

        byte[] seed = new byte[32];
        // Only the first 32 bytes of the private field are kept as the seed. The comment is read
        // only for Ed25519 keys and passed to the key.
        System.arraycopy(privateBytes, 0, seed, 0, 32);
        privateKey = new EdDsaKey(3, publicBytes, seed, comment, alias);
      }
    }
    catch (SshException sExc)
    {
      // SshException passes through unchanged, so the messages above reach the caller. Other
      // failures are wrapped with code 271.
      throw sExc;
    }
    catch (CryptoException3 cExc)
    {
      throw new SshException(271, "Failed to decode OpenSSH private key: "+SshException.describe(cExc));
    }
    catch (Exception ex)
    {
      throw new SshException(271, "Failed to decode OpenSSH private key: "+SshException.describe(ex));
    }
    
    return privateKey;
  }
  
  private static byte[] decryptCtr(SymmetricAlgorithm enc, byte[] key, byte[] iv, byte[] data) throws Exception
  {
    // The IV is cloned so that incrementing the counter does not alter the caller's array.
    byte[] counter = (byte[])iv.clone();
    byte[] out = new byte[data.length];
    byte[] zero = new byte[16];
    for (int off = 0; off < data.length; off += 16)
    {
      // One CBC block over zeros with the counter as IV gives the keystream block.
      byte[] ks = enc.createEncryptor(key, counter).doFinal(zero, 0, 16);
      // The last block may be partial; only the remaining bytes are XORed, so the output length
      // equals the input length.
      for (int i = 0; i < 16 && off + i < data.length; i++)
        out[off + i] = (byte)(data[off + i] ^ ks[i]);
      for (int i = 15; i >= 0; i--)
      {
        // The counter counts up as a 16-byte big-endian number with carry; for example, …00 FF
        // becomes …01 00, and the loop stops at the first byte that did not wrap to zero.
        if (++counter[i] != 0)
          break;
      }
    }
    return out;
  }

  private static byte[] encodeKey(AsymmetricKey key, String password, String keyComment)
  {
    // Fixes the cipher to "aes256-cbc" and the round count to 16; encodeOpenSshKey still writes an
    // unencrypted key when the password is empty.
    return encodeOpenSshKey(key, password, keyComment, "aes256-cbc", 16);
  }
  
  private static byte[] encodeOpenSshKey(AsymmetricKey key, String password, String comment, String cipherName, int rounds)
  {
    String kdfName = "bcrypt";
    
    // A round count of zero or less becomes 16.
    if (rounds <= 0) rounds = 16;
    
    // An empty password gives an unencrypted key, with both the cipher and the KDF set to "none".
    // With a password, an empty cipher name means "aes256-cbc" and any other name is refused with
    // code 283.
    if (ByteUtil.isEmpty(password))
    {
      cipherName = "none";
      kdfName = "none";
    }
    else
    {
      if (ByteUtil.isEmpty(cipherName))
        cipherName = "aes256-cbc";
      else if (!ByteUtil.sameText(cipherName, "aes256-cbc"))
        throw new SshException(283, "Cannot encode certificate: unsupported encryption algorithm "+ cipherName);
    }
    
    // Key and IV derived from the password
    byte[] cipherKey = new byte[32];
    byte[] cipherIv = new byte[16];
    // The private section is padded to a multiple of this 16-byte block size.
    int ivecs = 16;
    
    // Create a new byte buffer to use for the encoding
    ByteBuffer2 encoded = new ByteBuffer2();
    
    // Add magic
    encoded.writeCString("openssh-key-v1");
    
    // Add ciphername
    encoded.writeString(cipherName);
    
    // Add KDF
    encoded.writeString(kdfName);
    
    try
    {
      // Generate a KDF if the password isn't blank
      if (ByteUtil.sameText(kdfName, "bcrypt"))
      {
        // Generate a random salt
        byte[] finalSalt = new byte[16];
        // A fresh random 16-byte salt is drawn for every encoding. The salt and the round count
        // are written as one length-prefixed field, which parseOpenSshKey reads back as a length,
        // the salt and the rounds.
        ArrayUtils.fillRandom(finalSalt);
        
        deriveBcryptKey(
            password, 
            kdfName, 
            finalSalt, 
            rounds, 
            cipherKey,
            cipherIv);
        
        // Create a buffer for the KDF encodings
        ByteBuffer2 kdfInfo = new ByteBuffer2();
        kdfInfo.writeBytes(finalSalt);
        kdfInfo.writeInt(rounds);
        
        // Add the KDF options
        encoded.writeBytes(kdfInfo.toByteArray());
      }
      
      // Or just add a blank salt field
      else if (ByteUtil.sameText(kdfName, "none"))
        encoded.writeString("");
      
      // Number of keys, always 1
      encoded.writeInt(1);
      
      // Random check integers
      int iv1 = new Random().nextInt();
      // Both check integers hold the same random value; a reader can compare them after
      // decryption.
      int iv2 = iv1;
      
      // Generate the padding checks
      ByteBuffer2 padding = new ByteBuffer2();
      padding.writeInt(iv1);
      padding.writeInt(iv2);
      
      // Now build the actual keys
      ByteBuffer2 publicBlob = new ByteBuffer2();
      int keyAlg = key.getKeyType();
      
      if (keyAlg == 1)
      {
        RsaKeyBase key2 = (RsaKeyBase)key;
        
        // Add the key type and public key
        publicBlob.writeString("ssh-rsa");
        padding.writeString("ssh-rsa");
        // The public blob holds e before n, while the private section repeats the values in the
        // order n, e, d, iqmp, p, q that parseOpenSshKey expects.
        publicBlob.writeBytes(key2.publicExponent.toByteArray());
        publicBlob.writeBytes(key2.modulus.toByteArray());
        
        // Add the private key
        padding.writeBytes(key2.modulus.toByteArray());
        padding.writeBytes(key2.publicExponent.toByteArray());
        padding.writeBytes(key2.privateExponent.toByteArray());
        padding.writeBytes(key2.crtCoefficient.toByteArray());
        padding.writeBytes(key2.prime1.toByteArray());
        padding.writeBytes(key2.prime2.toByteArray());
      }
      
      else if (keyAlg == 2)
      {
        // Add key type and public key
        publicBlob.writeString("ssh-dss");
        padding.writeString("ssh-dss");
        DsaKeyData3 dsaKey = (DsaKeyData3)key;
        publicBlob.writeBytes(dsaKey.prime.toByteArray());
        publicBlob.writeBytes(dsaKey.subprime.toByteArray());
        publicBlob.writeBytes(dsaKey.generator.toByteArray());
        publicBlob.writeBytes(dsaKey.publicValue.toByteArray());
        
        // Add the private key
        padding.writeBytes(dsaKey.prime.toByteArray());
        padding.writeBytes(dsaKey.subprime.toByteArray());
        padding.writeBytes(dsaKey.generator.toByteArray());
        padding.writeBytes(dsaKey.publicValue.toByteArray());
        padding.writeBytes(dsaKey.privateValue.toByteArray());
      }
      
      else if (keyAlg == 3)
      {
        EcKeyBase ecKey = (EcKeyBase)key;
        
        // Add key type
        int curveId = EcKeyBase.curveId(ecKey.curveSpec);
        String curveName;
        // Only curve ids 0, 1 and 2 have names here; any other curve is refused with code 283.
        switch (curveId)
        {
        case 0:
          publicBlob.writeString("ecdsa-sha2-nistp256");
          curveName = "nistp256";
          break;
        case 1:
          publicBlob.writeString("ecdsa-sha2-nistp384");
          curveName = "nistp384";
          break;
        case 2:
          publicBlob.writeString("ecdsa-sha2-nistp521");
          curveName = "nistp521";
          break;
        default:
          throw new SshException(283, "Unsupported curve.");
        }
        
        // Add the base key info
        byte[] pointBytes = EcKeyBase.encodePoint(ecKey.publicPoint.getAffineX().toByteArray(), ecKey.publicPoint.getAffineY().toByteArray(), curveId);
        publicBlob.writeString(curveName);
        publicBlob.writeBytes(pointBytes);
        
        // Now add the private key information
        padding.writeString("ecdsa-sha2-" + curveName);
        padding.writeString(curveName);
        padding.writeBytes(pointBytes);
        padding.writeBytes(ecKey.privateValue.toByteArray());
      }
      
      else if (keyAlg == 4)
      {
        // EdDSA keys are written as their raw encodings, with no type string before them.
        EdDsaKey edKey = (EdDsaKey)key;
        
        // Add the public key
        publicBlob.writeRaw(edKey.getPublicKey().getEncoded());
        
        // Add the private key
        padding.writeRaw(edKey.getPrivateKey().getEncoded());
      }
      else
        throw new SshException("Unsupported key algorithm.");
      
      encoded.writeBytes(publicBlob.toByteArray());
      // Add the key comment
      padding.writeString(comment);
      
      // Now get the data to be encrypted
      int encryptSize = padding.length();
      
      // Pad to the cipher block size
      int paddingLength = ivecs - (encryptSize % ivecs);
      byte[] pads = new byte[paddingLength];

      for (int i = 0; i < paddingLength; i++)
        pads[i] = (byte)(i+1);
      padding.writeRaw(pads);
      
      byte[] toEncrypt = padding.toByteArray();
      
      // Encrypt the data
      if (ByteUtil.sameText(cipherName, "aes256-cbc"))
      {
        SymmetricAlgorithm enc;
        enc = CryptoUtils3.getSymmetricCipher("aes");

        CryptoUtils3.setPadding(enc, 1);
        enc.setMode(1);

        // Encrypt the data
        BlockTransform2 trans = enc.createEncryptor(cipherKey, cipherIv);
        
        try
        {
          toEncrypt = trans.doFinal(
              toEncrypt, 
              0, 
              toEncrypt.length);
        } catch (Exception e)
        {
          throw new SshException(283, SshException.describe(e));
        }
      }

      // The private section, encrypted or not, is written length-prefixed after the public blob.
      encoded.writeBytes(toEncrypt);
    }
    catch (CryptoException2 e)
    {
      throw new SshException(271, "Failed to encode OpenSSH private key: "+SshException.describe(e));
    }
    
    return encoded.toByteArray();
  }
  
  /**
   * For encrypted input, the outer sequence holds the algorithm identifier as element 0 and the
   * encrypted octets as element 1. Inside the identifier's parameters, element 0 gives the KDF
   * with its salt and iteration count, and element 1 gives the cipher with its IV. The OID checks
   * accept only the schemes the error messages name.
   */
  private static AsymmetricKey parsePkcs8Key(byte[] keyData, boolean removeBase64, boolean encrypted, String password, String alias)
  {
    AsymmetricKey privateKey = null;
    DerEncoder asn;
    DerEncoder kdfParams;
    DerEncoder cryptAl;
    
    String algorithm0id, algorithm1id, algorithm2id;
    
    try
    {
      // Do we need to decode the base64 data?
      if (removeBase64)
        keyData = CertUtil.ensurePrefixByte(keyData);
      
      // Is it encrypted?
      if (encrypted)
      {
        // Open the ASN stream
        asn = new DerEncoder(keyData);
        
        // Get the first sequence 
        asn = asn.get(0);
        
        // Locate the encrypted data
        byte[] encryptedData = asn.getBytes(1);
        
        // Get the algorithm oids
        algorithm0id = asn.get(0).getOid();
        
        // Get the key derivation information
        algorithm1id = asn.get(0).get(1).get(0).getOid();
        kdfParams = asn.get(0).get(1).get(0).get(1);
        byte[] salt = kdfParams.getOctets();
        int iterations = kdfParams.getInt();
        
        // Get cipher algorithm information
        cryptAl = asn.get(0).get(1).get(1);
        algorithm2id = cryptAl.getOid();
        byte[] cipherIv = cryptAl.getOctets();
        
        // Ok now check all of our algorithm oids
        if (!algorithm1id.equals("1.2.840.113549.1.5.12") || !algorithm0id.equals("1.2.840.113549.1.5.13"))
          throw new SshException(271, "Failed to decode PKCS8 private key: we only support pkcs5PBKDF2 & pkcs5PBES2.");
        
        if (!algorithm2id.equals("1.2.840.113549.3.7"))
          throw new SshException(271, "Failed to decode PKCS8 private key: we only support DES-EDE3-CBC encryption schema.");
        
        // Decrypt the key data
        keyData = CertUtil.decryptPem(
            encryptedData, 
            password, 
            "DES-EDE3-CBC", 
            salt, 
            false,
            "hmacsha1",
            iterations,
            cipherIv);
      }
      
      // Get the data
      asn = new DerEncoder(keyData);
      
      // Read the header
      asn.readHeader();
      
      // Get the algorithm oid
      algorithm0id = asn.get(1).getOid();
      
      // It's an RSA key
      if (algorithm0id.equals("1.2.840.113549.1.1.1"))
        privateKey = new PemRsaPrivateKey2(keyData, alias);
      
      // It's a DSA key
      else if (algorithm0id.equals("1.2.840.10040.4.1"))
        privateKey = new DsaKeyDecoder2(keyData, alias);
      
      // It's an EC Key
      else if (algorithm0id.equals("1.2.840.10045.2.1"))
        privateKey = new PasswordKeyLoader(keyData, alias);
      else
        throw new SshException(271, "Cannot open certificate store: unknown algorithm OID: "+ algorithm0id);
    }
    catch (SshException e)
    {
      // SshException is rethrown unchanged; other failures, such as a malformed structure, are
      // wrapped with code 271.
      throw e;
    }
    catch (Exception e)
    {
      throw new SshException(271, "Failed to decode PKCS8 private key: "+SshException.describe(e));
    }
    
    return privateKey;
  }
  
  private static AsymmetricKey parseDerPublicKey(byte[] keyData, String alias)
  {
    DerEncoder asn;
    String algorithm = null;

    AsymmetricKey key = null;
    
    try
    {
      // Read in the ASN information
      asn = new DerEncoder(keyData);
      
      // Read the header
      asn.readHeader();
      
      // Get the algorithm oid
      algorithm = asn.get(0).getOid();
      
      // It's an RSA key
      if (algorithm.equals("1.2.840.113549.1.1.1"))
        key = new RsaKeyDecoder(keyData, alias);
      
      // It's a DSA key
      else if (algorithm.equals("1.2.840.10040.4.1"))
        key = new DsaPrivateKeyDecoder2(keyData, alias);
      
      // It's an ECC key
      else if (algorithm.equals("1.2.840.10045.2.1"))
        key = new EcKeyLoader2(keyData, alias);
      else
        throw new SshException(271, "Cannot open certificate store: unknown algorithm OID: "+algorithm);
    }
    catch (SshException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new SshException(271, "Failed to decode public key: "+SshException.describe(e));
    }
    
    return key;
  }

  public CertificateInfo2 getEntry(String alias, byte[] certificate)
  {
    // Empty issuer and serial select name and byte matching in selectCertificate.
    return selectCertificate("", "", alias, certificate);
  }
  
  /**
   * 
   * @param issuer Finds a certificate by its IssuerName, if <b>serial</b> is also defined. 
   * @param serial Finds a certificate by its SerialNumber, if <b>issuer</b> is also defined. 
   * @param alias Finds a certificate whose SubjectName matches or contains <b>alias</b>.
   *        "*" finds the first certificate.
   * @param certificate Finds a certificate with these encoded bytes.
   */
  protected CertificateInfo2 selectCertificate(String issuer, String serial, String alias, byte[] certificate)
  {
    ConnectionOptions entry = null;
    for (int i = 0; i < certEntries.size(); i++)
    {
      ConnectionOptions candidate = (ConnectionOptions)certEntries.elementAt(i);
      // Issuer and serial are used only when both are given. The serial comparison ignores case
      // and the loop never breaks, so the last matching entry wins.
      if ((issuer.length() > 0) && (serial.length() > 0))
      {
        String issuerName = getIssuer(candidate.options);
        String id = getSerialNumber(candidate.options);
        if (issuerName.equals(issuer))
          if (id.toUpperCase().equals(serial.toUpperCase()))
            entry = candidate;
      }
      else
      {
        String name = getSubject(candidate.options);
        // Here "*" and an exact or DN-normalized name match stop the search. A substring match is
        // kept only if nothing was chosen yet. A byte-for-byte match of the certificate overrides
        // an earlier choice but does not stop the loop, so a later exact name match can still
        // replace it.
        if (alias.equals("*"))
        {
          entry = candidate;
          break;
        }
        if (ByteUtil.sameText(name, alias) || ByteUtil.sameText(CertUtil.normalizeDn(name), CertUtil.normalizeDn(alias)))
        {
          entry = candidate;
          break;
        }
        if (entry == null)
        {
          if ((name.toLowerCase().indexOf(alias.toLowerCase()) > -1) ||
              (CertUtil.normalizeDn(name).toLowerCase().indexOf(CertUtil.normalizeDn(alias.toLowerCase())) > -1))
            entry = candidate;
        }
        
        if (ByteUtil.equalBytes(certificate, getCertificateBytes(candidate.options)))
        {
          entry = candidate;
        }
      }
    }

    CertificateInfo2 entryData = new CertificateInfo2();
    
    // add public key data
    if (keyData != null && keyData.length > 0)
    {
      entryData.setEncoded(keyData);
      if (key.getKeyType() == 1)
        entryData.setKeyAlgorithm("RSA");
      else if (key.getKeyType() == 2)
        entryData.setKeyAlgorithm("DSA");
      else if (key.getKeyType() == 3)
        entryData.setKeyAlgorithm("ECC");
      else if (key.getKeyType() == 4)
        entryData.setKeyAlgorithm("EdDSA");

      byte[] keyBytes;
      // PEM text is unwrapped to its body; anything else goes through ensurePrefixByte. The three
      // fingerprints are digests of the resulting bytes.
      if (!CertUtil.PEM_PATTERN.matcher
          (ByteUtil.asText(keyData)).hasMatch())
        keyBytes = CertUtil.ensurePrefixByte(keyData);
      else
        keyBytes = CertUtil.unwrapPem(keyData);

      entryData.setMd5Fingerprint(CertUtil.digestToHex("MD5", keyBytes));
      entryData.setSha1Fingerprint(CertUtil.digestToHex("SHA1", keyBytes));
      entryData.setSha256Fingerprint(CertUtil.digestToHex("SHA256", keyBytes));
      if (this.key != null)
        entryData.setKeySize(this.key.getKeySize());
    }
    
    // Add certificate data
    else if (entry != null)
    {
      // currentAlias records the subject of the chosen entry.
      currentAlias = getSubject(entry.options);
      byte[] cert = getCertificateBytes(entry.options);
      
      entryData.setEncoded(cert);
      entryData.setValidFrom(getValidFrom(entry.options));
      entryData.setValidTo(getValidTo(entry.options));
      entryData.setExtensions(getExtensions(entry.options));
      entryData.setIssuer(getIssuer(entry.options));

      entryData.setAlias(entry.user);
      String algorithm = getKeyAlgorithm(entry.options);
      entryData.setKeyAlgorithm(algorithm);

      int keySize = getKeySize(entry.options);
      entryData.setKeySize(keySize);

      entryData.setSerialNumber(getSerialNumber(entry.options));
      entryData.setSignatureAlgorithm(getSignatureAlgorithm(entry.options));
      entryData.setSubject(currentAlias);

      entryData.setMd5Fingerprint(CertUtil.digestToHex("MD5", cert));
      entryData.setSha1Fingerprint(CertUtil.digestToHex("SHA1", cert));
      entryData.setSha256Fingerprint(CertUtil.digestToHex("SHA256", cert));
      entryData.setVersion(getVersion(entry.options));
      entryData.setPassword(entry.password);
      // This is true only for entries generated from a loaded private key.
      entryData.setHasPrivateKey(entry.enabled);
    }
    else if (key == null)
    {
      throw new SshException(272, "Cannot find specified certificate.");
    }
    
    // Stored on every call, so getRootCertificate reflects the most recent selection.
    certificateData = entryData.getEncoded();
    return entryData;
  }

  public void deleteEntry(String alias)
  {
    throw new SshException(702, "Not implemented.");
  }

  protected byte[] getCertificateBytes(CertificateEntry cert)
  {
    return ByteUtils.copyBytes(cert.encode());
  }

  protected String getValidFrom(CertificateEntry cert)
  {
    // The tag byte tells the date parser which ASN.1 time form the value uses.
    return DateHelper2.formatDate(
      CertUtil.parseAsn1Date(
        cert.certificate.tbsCertificate.validity.notBefore.tagByte,
        cert.certificate.tbsCertificate.validity.notBefore.value),
      "dd-MMM-yyyy HH:mm:ss");
  }

  protected String getValidTo(CertificateEntry cert)
  {
    return DateHelper2.formatDate(
      CertUtil.parseAsn1Date(
        cert.certificate.tbsCertificate.validity.notAfter.tagByte,
        cert.certificate.tbsCertificate.validity.notAfter.value),
      "dd-MMM-yyyy HH:mm:ss");
  }

  protected Vector getExtensions(CertificateEntry cert)
  {
    if (cert.certificate.tbsCertificate.extensions.present)
    {
      ExtensionListType ext = new ExtensionListType();
      ext.load(cert.certificate.tbsCertificate.extensions.content);
      return CertUtil.toExtensionVector(ext);
    }
    
    // A certificate without extensions yields an empty Vector rather than null.
    return new Vector();
  }

  protected String getIssuer(CertificateEntry cert)
  {
    return CertUtil.formatDn(cert.certificate.tbsCertificate.issuer);
  }

  protected static String getKeyAlgorithmName(CertificateEntry cert)
  {
    return CertUtil.keyToPemText(cert.certificate.tbsCertificate.subjectPublicKeyInfo);
  }

  protected String getKeyAlgorithm(CertificateEntry cert)
  {
    return CertUtil.keyTypeOf(cert.certificate.tbsCertificate.subjectPublicKeyInfo);
  }

  protected int getKeySize(CertificateEntry cert)
  {
    return CertUtil.keySizeOf(cert.certificate.tbsCertificate.subjectPublicKeyInfo);
  }

  protected String getSerialNumber(CertificateEntry cert)
  {
    byte[] serial = cert.certificate.tbsCertificate.serialNumber.content;
    // The serial is read as unsigned and written as uppercase hex, then left-padded to two digits
    // per byte. For example, bytes 00 1A give 26, then "1A", then "001A".
    String serialNumber = (new BigInteger(1, serial)).toString(16).toUpperCase();

    for (int i = serialNumber.length(); i < serial.length*2; i++)
      serialNumber = "0"+ serialNumber;

    return serialNumber;
  }

  protected String getSignatureAlgorithm(CertificateEntry cert)
  {
    return CertUtil.getSignatureName(cert.certificate.signatureAlgorithm.algorithmOid.oid);
  }

  protected static String getSubject(CertificateEntry cert)
  {
    return CertUtil.formatDn(cert.certificate.tbsCertificate.subject);
  }

  protected String getVersion(CertificateEntry cert)
  {
    // X.509 stores the version minus one, so 0 maps to V1 and 2 to V3; any other value gives an
    // empty string.
    switch (((AsnIntegerValue)cert.certificate.tbsCertificate.version.next).value)
    {
    case 0:
      return "V1";
    case 1:
      return "V2";
    case 2:
      return "V3";
    default:
      return "";
    }
  }

  public PrivateKey getPrivateKey(String alias, String password)
  {
    // Both arguments are ignored; the result is the loaded key's private part, or null.
    if (this.key != null)
    {
      return (this.key.getPrivateKey());
    }
    return null;
  }

  public PublicKey decodePublicKey(String alias, byte[] certificate)
  {
    // A loaded key takes priority over any certificate. In the scan below, "*" keeps the last
    // entry, unlike selectCertificate. Name matching is case-sensitive, and a byte match overrides
    // earlier choices.
    if (this.key != null)
    {
      return this.key.getPublicKey();
    }
    ConnectionOptions entry = null;
    for (int i = 0; i < certEntries.size(); i++)
    {
      ConnectionOptions candidate = (ConnectionOptions)certEntries.elementAt(i);
      if (alias.equals("*"))
        entry = candidate;
      else if (getSubject(candidate.options).equals(alias))
        entry = candidate;
      else if (entry == null && getSubject(candidate.options).indexOf(alias) > -1)
        entry = candidate;
      if (ByteUtil.equalBytes(certificate, getCertificateBytes(candidate.options)))
        entry = candidate;
    }
    if (entry == null)
      return null;
    return publicKeyFor(entry.options);
  }

  protected PublicKey publicKeyFor(CertificateEntry cert)
  {
    if (cert == null) return null;
    // The Java public key is built from the certificate's subject public key info.
    return CertUtil.toJavaPublicKey(cert.certificate.tbsCertificate.subjectPublicKeyInfo);
  }
  
  /**
   * The result is the PEM text of a public key, not a signature. A matching certificate is
   * preferred over the loaded key, the opposite order to decodePublicKey. RSA, DSA and EC keys
   * become "… PUBLIC KEY" blocks, and EdDSA becomes an "SSH2 PUBLIC KEY" block.
   */
  public String sign(String alias, byte[] certificate)
  {
    ConnectionOptions entry = null;
    for (int i = 0; i < certEntries.size(); i++)
    {
      ConnectionOptions candidate = (ConnectionOptions)certEntries.elementAt(i);
      if (alias.equals("*"))
        entry = candidate;
      else if (getSubject(candidate.options).equals(alias))
        entry = candidate;
      else if (entry == null && getSubject(candidate.options).indexOf(alias) > -1)
        entry = candidate;
      if (ByteUtil.equalBytes(certificate, getCertificateBytes(candidate.options)))
        entry = candidate;
    }

    byte[] key = EMPTY_BYTES;
    PublicKey pk = null;
    String keyType = "";

    if (entry != null && entry.options != null)
    {
      pk = publicKeyFor(entry.options);
      keyType = getKeyAlgorithm(entry.options);
    }
    else if (this.key != null)
    {
      pk = this.key.getPublicKey();

      if (this.key.getKeyType() == 1)
        keyType = "RSA";
      else if (this.key.getKeyType() == 2)
        keyType = "DSA";
      else if (this.key.getKeyType() == 3)
        keyType = "ECC";
      else if (this.key.getKeyType() == 4)
        keyType = "EdDSA";

    }

    // With no entry and no key, the text of EMPTY_BYTES is returned.
    if (pk != null)
      key = pk.getEncoded();

    if (keyType.equals("RSA"))
      key = ByteUtil.toPem(key, "RSA PUBLIC KEY");
    else if (keyType.equals("DSA"))
      key = ByteUtil.toPem(key, "DSA PUBLIC KEY");
    else if (keyType.equals("ECC"))
      key = ByteUtil.toPem(key, "EC PUBLIC KEY");
    else if (keyType.equals("EdDSA"))
      key = ByteUtil.toPemBlock(key, "SSH2 PUBLIC KEY", 4, 72, "");

    return ByteUtil.toText(key);
  }


  public String getSetting(String alias, String password)
  {
    try
    {
      if (key == null) return null;
      
      PrivateKey privateKey = key.getPrivateKey();
      // This local array hides the key field, which is why the field is reached through this.key
      // below.
      byte[] key = EMPTY_BYTES;
  
      if (privateKey != null)
        key = privateKey.getEncoded();
  
      // getKeyType returns the key's own code here, since key is known to be non-null. Codes 1 to
      // 3 become PEM-wrapped encodings. Code 4 becomes an OpenSSH private key protected by the
      // given password. Any other code returns the bare encoding as text.
      switch (getKeyType())
      {
        case 1:
          key = ByteUtil.toPem(key, "RSA PRIVATE KEY");
          break;
        case 2:
          key = ByteUtil.toPem(key, "DSA PRIVATE KEY");
          break;
        case 3:
          key = ByteUtil.toPem(key, "EC PRIVATE KEY");
          break;
        case 4:
          if (this.key.getPrivateKey() != null && this.key.getPublicKey() != null)
          {
            byte[] keyData = encodeKey(this.key, password, ((EdDsaPublicKey4)privateKey).getComment());
            key = ByteUtil.toPem(keyData, "OPENSSH PRIVATE KEY");
          }
          else
            return null;
          break;
      }
      return ByteUtil.toText(key);
    } catch (Exception e)
    {
      // Any failure, including an encoding error, is reported as null instead of an exception.
      return null;
    }
  }

  public boolean hasEntry(String alias)
  {
    try
    {
      // The alias is ignored; the result is true only when the loaded key has a private part.
      if (key == null) return false;
      PrivateKey privateKey = this.key.getPrivateKey();
      return privateKey != null;
    } catch (Exception e)
    {
      return false;
    }
  }

  public String getAlias(String alias)
  {
    return "";
  }

  /**
   * Returns the type of the loaded key, -1 if only certificates are loaded, 0 if the store is empty.
   */
  public int getKeyType()
  {
    if (this.key == null)
    {
      if (certEntries.size() > 0)
        return -1;
      else
        return 0;
    }
    return this.key.getKeyType();
  }


  public CertificateRecord[] getColumns(String alias)
  {
    Vector certs = new Vector();
    ConnectionOptions entry;

    CertificateEntry cert = null;
    for (int i = 0; i < certEntries.size(); i++)
    {
      entry = (ConnectionOptions)certEntries.elementAt(i);
      // With no break, the last entry whose subject equals the alias exactly is used. When nothing
      // matches, the first entry is used.
      if (entry.user.equals(alias))
        cert = entry.options;
    }

    if (cert == null && certEntries.size() > 0)
      cert = ((ConnectionOptions)certEntries.elementAt(0)).options;

    if (cert != null)
    {
      // The first record is the chosen certificate itself; its issuers follow in chain order.
      certs.add(new CertificateRecord(ByteUtil.toPem(getCertificateBytes(cert), "CERTIFICATE")));
      addIssuerChain(cert, certs);
    }

    return (CertificateRecord[])certs.toArray(new CertificateRecord[0]);
  }


  private void addIssuerChain(CertificateEntry cert, Vector certs)
  {
    String subject = getSubject(cert);
    String issuer = getIssuer(cert);
    // A self-signed certificate, whose subject equals its issuer, ends the chain.
    if (subject.equals(issuer))
      return;

    ConnectionOptions entry;
    for (int i = 0; i < certEntries.size(); i++)
    {
      entry = (ConnectionOptions)certEntries.elementAt(i);
      if (issuer.equals(getSubject(entry.options)))
      {
        CertificateRecord cinfo = new CertificateRecord(ByteUtil.toPem(getCertificateBytes(entry.options), "CERTIFICATE"));
        try
        {
          // Only an entry whose subject names the issuer and whose key verifies the certificate is
          // added, and the chain then continues from it. An entry that fails verification with an
          // exception is passed over, and the next candidate is tried.
          if (CertUtil.verifyCertificate(cert.certificate, cinfo))
          {
            certs.add(cinfo);
            addIssuerChain(entry.options, certs);
            break;
          }
        }
        catch (CryptoException2 e)
        {
        }
      }
    }
  }


  public void configure(CertificateStore6 handler) throws Exception
  {
    CertificateEntry cert;

    for (int i = 0; i < certEntries.size(); i++)
    {
      cert = ((ConnectionOptions)certEntries.elementAt(i)).options;
      // Each stored certificate is reported once, in list order, as PEM with its subject, issuer
      // and serial.
      handler.fireCertList(
        ByteUtil.toPem(getCertificateBytes(cert), "CERTIFICATE"), 
        getSubject(cert), 
        getIssuer(cert), 
        getSerialNumber(cert), 
        false);
    }
  }

  public Certificate[] getCertificateChain(String alias)
  {
    CertificateRecord[] certs = getColumns(alias);
    Certificate[] chain = new Certificate[certs.length];

    for (int i = 0; i < certs.length; i++)
      chain[i] = CertUtil.decodeCertificate(certs[i].getEncoded());

    return chain;
  }


  /**
   * Passed as the alias argument to the key constructors when parseStore creates keys.
   */
  protected String password = "";


  public void setKeyEntry(String alias, Certificate cert, PrivateKey privateKey, String keyPassword, Certificate[] chain) 
  {
    throw new SshException(702, "Functionality not available");
  }

  public void createTable(
    String alias, 
    int keySize, 
    int hashType, 
    int validFor, 
    CertificateRecord subject, 
    CertificateInfo2 issuer, 
    Vector authorities, 
    String serialNumber, 
    int includePrivate, 
    String strength) 
  {
    throw new SshException(702, "Functionality not available");
  }

  public X509Certificate getRootCertificate()
  {
    // Null until selectCertificate has recorded encoded bytes.
    if (this.certificateData != null && this.certificateData.length > 0)
      return CertUtil.decodeCertificate(certificateData);

    return null;
  }
}
