/*
 * Loads one key and any number of X.509 certificates from a single encoded input, then answers
 * lookups and exports over them. load stores the password and format code, and parseStore picks a
 * decoding path from PEM block labels or from the numeric format. Certificates go into the entries
 * vector, while importKeyBytes and its OpenSSH, PKCS#8, PuTTY, XML and DER helpers build the
 * single key field. Every query method reads those two pieces of state, and lookupCertificateInfo
 * also saves the bytes that getCertificate decodes later. Operations that would add, change,
 * remove or generate entries throw ServiceException code 702.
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
import java.util.Vector;

/**
 * This class provides the basic services of a key/certificate store.
 *
 */
public class SshKeyStore
  extends SecurityConfig implements CertificateStore4
{
  /**
   * parseOpenSshKey requires this value as the leading C-string of an OpenSSH private key body and
   * aborts with "Error decoding MAGIC." on any other value.
   */
  public static final String OPENSSH_MAGIC = "openssh-key-v1";

  /**
   * The one key the store holds; each parsed key block overwrites it, so with several PEM key
   * blocks in one input the last one wins.
   */
  protected AsymmetricKey key = null;

  /**
   * Passed to every key decoder at parse time, so setAlias must run before load to affect the
   * loaded key.
   */
  protected String alias = "";
  /**
   * parseStore reads this field, not a parameter, to choose PRIVATE or PUBLIC for unlabeled PEM
   * blocks and to decrypt keys.
   */
  protected String password = "";
  /**
   * ConfigEntry3 items in insertion order; lookups that keep the first or last match depend on
   * this order.
   */
  protected Vector entries = new Vector();

  /// Parameter variables
  protected String name = "";
  protected int formatCode = 0;
  /**
   * Set by lookupCertificateInfo and decoded by getCertificate.
   */
  protected byte[] certificateData = EMPTY_BYTES;
  protected byte[] rawData = EMPTY_BYTES;
  /**
   * The public key exactly as read, either the whole matched PEM block text or raw SSH2 wire data;
   * when non-empty, lookupCertificateInfo describes this key instead of a certificate.
   */
  protected byte[] publicKeyBlob = EMPTY_BYTES;

  /// Cached data invalidated on cleanup
  protected String encodedText = null;

  protected SshKeyStore()
  {
    super(new Object());
  }

  /**
   * Normalizes the alias and turns the wildcard "*" into an empty alias.
   */
  public void setAlias(String str)
    {
      alias = StringUtil4.normalize(str);
      if (alias.equals("*")) alias = "";
    }

  /**
   * The password is stored before parsing because parseStore reads the field. Entries accumulate
   * across calls, since the vector is never emptied here.
   */
  @Override
  public void load(int format, byte[] data, String password)
    {
      /// Set parameters
      this.password = password;
      formatCode = format;

      /// Parse store
      parseStore(format, data);
    }

  /**
   * Drops only the cached encoded text; the key, entries and publicKeyBlob stay loaded.
   */
  @Override
  public void clear()
    {
      /// Clear cached data
      encodedText = null;
    }

  /**
   * A PEM match anywhere in the text takes precedence over the format code. Without one, 8/9 mean
   * a binary certificate, 10/13 an SSH2 public key, 14/15 a PuTTY key, 16/17 XML and 6/7
   * certificate data; any other code throws 271. Formats 6, 8, 13, 14 and 16 are base64 text and
   * are decoded to bytes first.
   */
  private void parseStore(int format, byte[] data)
    {
      ConfigEntry3 cert;
      String text = StringUtil4.decodeText(data);

      /// Convert encoded formats to binary
      if ( (format == 6) ||
           (format == 8) ||
           (format == 13) ||
           (format == 14) ||
           (format == 16) )
      {
        // encodedText keeps the original base64 text, while data and text are replaced by the
        // decoded payload, so the later branches see the binary form.
        encodedText = text;
        data = StringUtil4.decodeBase64(text);
        text = StringUtil4.toText(data);
      }
      // Empty input returns without loading anything and without an error.
      if (StringUtil4.isEmpty(text)) return;

      /// Parse according to encoding format
      int offset = entries.size();
      String header, headers, data1, type, text1;
      String proc_type;
      // offset, taken just above, counts the entries that existed before this call, so the final
      // step can tell whether this input added any certificate.
      PatternMatch mc = CertUtil.PEM_PATTERN.match(text);
      if (mc.found())
      {
        do
        {
          data1 = mc.group(0);
          type = mc.group(3);
          headers = mc.group(5);
          proc_type = mc.group(7);
          header = mc.group(8);
          text1 = mc.group(9);
          // A PEM match with no type label is rejected for formats 6 to 9. For formats 10 and 13,
          // headers becomes "SSH2 " plus the matched group 7 text, which is read before proc_type
          // is replaced below. The store password then decides between PRIVATE and PUBLIC.
          if ( (type == null) || (type.length() == 0) )
      {
            switch (format)
            {
            case 6:
            case 7:
            case 8:
            case 9:
              throw new ServiceException(271,
                "Cannot open certificate store: public key encoding method is unknown.");
            case 10:
            case 13:
              headers = "SSH2 " + proc_type;
            }
            if ( (password != null) && (password.length() > 0) )
            {
              proc_type = "PRIVATE";
            }
            else
            {
              proc_type = "PUBLIC";
            }
          }
          /// Parse certificate
          if ( (type != null) &&
              (type.equalsIgnoreCase("CERTIFICATE")) )
      {
            // PEM certificate blocks become entries whose alias is the certificate subject DN, not
            // the store alias.
            ConfigEntry3 entry = new ConfigEntry3();
            entry.certificate = certificateFromBytes(CertUtil.ensurePrefixByte(StringUtil4.toBytes(text1)));
            entry.alias = getSubject(entry.certificate);
            entries.add(entry);
          }

          /// Parse key
          else
      {
            // For public blocks, the whole matched text (group 0, armor included) is kept as
            // publicKeyBlob; lookupCertificateInfo unwraps it later.
            if (StringUtil4.sameText(proc_type, "PUBLIC"))
            {
              publicKeyBlob = StringUtil4.toBytes(data1);
            }
              // parseKeyText receives header as fingerprint, proc_type as format and headers as
              // algorithm. It forwards them in positions where importKeyBytes names them the other
              // way round, so inside importKeyBytes "algorithm" holds proc_type and "format" holds
              // the block label.
              key = parseKeyText(text1, password, header, proc_type, headers, alias);
          }
        }
        while (mc.next());
      }

      /// Binary certificate
      else if ( (format == 8) ||
               (format == 9) )
      {
        /// Parse certificate
        try
        {
          // A failure to decode the binary certificate is rethrown as 271 with the original
          // exception as cause.
          cert = new ConfigEntry3();
          cert.certificate = certificateFromBytes(CertUtil.ensurePrefixByte(data));
          cert.alias = getSubject(cert.certificate);
          entries.add(cert);
        }
        catch (ServiceException ex)
        {
          throw new ServiceException(ex,
            271, "Invalid certificate.");
        }
      }

      /// SSH2 public key
      else if ( (format == 13) ||
               (format == 10) )
      {
        // When the SSH public key text pattern matches, group 6 becomes the key data; otherwise
        // the bytes already in data are parsed as wire-format key data as they are.
        mc = CertUtil.SSH_PUBLIC_KEY_PATTERN.match(text);
        if (mc.found())
        {
          /// Extract key data
          data = StringUtil4.encodeText(mc.group(6));
        }
        /// Parse public key
        publicKeyBlob = data;
        // "PUBLIC" lands in importKeyBytes' algorithm slot and "SSH2 PUBLIC" in its format slot,
        // which selects the SSH wire-format public key branch.
        key = importKeyBytes(data, "", "", "PUBLIC", "SSH2 PUBLIC", alias);
      }

      /// PPK (PuTTY private key) text
      else if ( (format == 14) || (format == 15) )
      {
        // PPK text must match the PuTTY pattern; parsePemKey then reads the captured groups.
        mc = CertUtil.PUTTY_KEY_PATTERN.match(text);
        if (mc.found())
        {
          /// Parse key
          key = parsePemKey(mc, password, alias);
        }
        else
        {
          throw new ServiceException(271,
            "Cannot open certificate store: PPK encoding method is unknown.");
        }
      }

      /// XML standard encoded public/private key
      else if ( (format == 16) ||
               (format == 17) )
      {
        // A substring check for the three element names gates XML parsing, so text containing none
        // of them is rejected before a DOM is built.
        if ( (text.indexOf("DSAKeyValue") >= 0) ||
             (text.indexOf("RSAKeyValue") >= 0) ||
             (text.indexOf("X509Data") >= 0) )
        {
          /// Parse XML data
          XmlNode3 doc = new XmlNode3(null, new Object());
          doc.setBuildDom(true);
          doc.parse(text);
          Vector keys = new Vector();
          // Certificates go straight into entries and keys into a local list; only the first key
          // found in document order becomes the store key.
          parseXmlKeys(doc.root, alias, entries, keys);

          /// Use key in specified store
          if ( (entries.size() > 0) || (keys.size() > 0) )
          {
            if (keys.size() > 0)
            {
              key = (AsymmetricKey)keys.get(0);
            }
          }

          /// Unknown XML encoding method
          else
      {
            // Reached when the XML names one of the elements but nothing decodable was found.
            throw new ServiceException(271,
              "Cannot open certificate store: XML encoding method is unknown.");
          }
        }
        else
        {
          throw new ServiceException(271,
            "Cannot open certificate store: XML encoding method is unknown.");
        }

      }

      /// Certificate data
      else if ( (format == 7) ||
                (format == 6) )
      {
        // For formats 6 and 7, any decode failure is replaced by a generic 271 message and the
        // cause is dropped.
        try
        {
          cert = new ConfigEntry3();
          cert.certificate = certificateFromBytes(CertUtil.ensurePrefixByte(data));
          cert.alias = getSubject(cert.certificate);
          entries.add(cert);
        }
        catch (ServiceException ex)
        {
          throw new ServiceException(271,
              "Cannot open certificate store: could not read store data.");
        }
      }

      /// Unsupported certificate store format
      else
      {
        throw new ServiceException(271,
          "Cannot open certificate store: could not read store data.");
      }

      /// Extract certificate from key
      if ( (entries.size() == offset) &&
          (key != null) && (key.getPrivateKey() != null) )
      {
        // Runs after every branch. If this call added no entry but produced a key with a private
        // part, a certificate is built from the key and marked generated, so subject lookups,
        // chains and exportTo still have an entry.
        cert = new ConfigEntry3();
        cert.certificate = createCertificate(key);
        StringUtil4.encodeBase64(getEncoded(cert.certificate));
        cert.alias = getSubject(cert.certificate);
        cert.generated = true;
        entries.add(cert);
      }
    }

  /// Create a certificate for serializing a key
  private static CertificateEntry createCertificate(
    AsymmetricKey key)
  {
    // Key types 2 and 3 select the DSA and EC holders, and every other type is handled as RSA. The
    // casts therefore require the key objects to implement the matching java.security interfaces,
    // or a ClassCastException follows.
    CertificateEntry cert = new CertificateEntry();

    /// Extract keys
    Object kp = null;
    if (key.getKeyType() == 2)
    {
      kp = CertUtil.toDsaKeyHolder(
        (DSAPrivateKey)key.getPrivateKey(),
        (DSAPublicKey)key.getPublicKey());
    }
    else if (key.getKeyType() == 3)
    {
      kp = CertUtil.toEcKeyHolder(
        (ECPrivateKey)key.getPrivateKey(),
        (ECPublicKey)key.getPublicKey());
    }
    else
    {
      kp = CertUtil.toRsaKeyHolder(
        (RSAPrivateKey)key.getPrivateKey(),
        (RSAPublicKey)key.getPublicKey());
    }

    /// Sign certificate
    try
    {
      // A unique id is appended to the subject CN, so each generated certificate gets a distinct
      // subject; crypto failures are rethrown as ServiceException.
      cert.certificate = CertUtil.createCertificate(
        kp, "CN=pem_key_"+StringUtil4.uniqueId(),
        1,
        0, 365, null, null, "SHA1");
    }
    catch (CryptoException2 ex)
    {
      throw new ServiceException(ex);
    }

    return cert;
  }

  /// Create certificate object from byte-array
  private static CertificateEntry certificateFromBytes(
    byte[] data)
  {
    // Decodes DER bytes into a new entry; decode errors reach the caller, which chooses the
    // message.
    CertificateEntry cert = new CertificateEntry();
    cert.decode(data);
    return cert;
  }

  /// Parse XML data and extract any keys
  private static void parseXmlKeys(
    XPathNode xml,
    String alias,
    Vector entries,
    Vector keys)
  {
    // Walks the XML tree depth-first. A matching X509Data, RSAKeyValue or DSAKeyValue element is
    // consumed whole and its children are not searched, so keys nested inside it are ignored. A
    // null node ends the recursion.
    if (xml == null) return;

    /// Parse X509Data
    String text;
    if (xml.matchesName("X509Data"))
    {
      // The X509Certificate child text is base64 decoded as is, without ensurePrefixByte. An
      // X509Data without that child adds nothing.
      XPathNode data = xml.findChild("X509Certificate");
      if (data != null)
      {
        ConfigEntry3 cert = new ConfigEntry3();
        text = data.getText();
        cert.certificate = certificateFromBytes(StringUtil4.decodeBase64(text));
        cert.alias = getSubject(cert.certificate);
        entries.add(cert);
      }
    }

    /// Parse RSAKeyValue
    else if (xml.matchesName("RSAKeyValue"))
    {
      int index;
      XPathNode data;
      AttributeBag params = new AttributeBag();
      // Children are matched by name in any order. Unknown names are skipped, and parameters
      // absent from the XML keep their default.
      for (index = 0; index < xml.getChildCount(); index++)
      {
        data = xml.childAt(index);
        if (data.matchesName("Modulus"))
        {
          text = data.getText();
          params.modulus = StringUtil4.decodeBase64(text);
        }
        else if (data.matchesName("Exponent"))
        {
          text = data.getText();
          params.publicExponent = StringUtil4.decodeBase64(text);
        }
        else if (data.matchesName("D"))
        {
          text = data.getText();
          params.privateExponent = StringUtil4.decodeBase64(text);
        }
        else if (data.matchesName("P"))
        {
          text = data.getText();
          params.primeP = StringUtil4.decodeBase64(text);
        }
        else if (data.matchesName("Q"))
        {
          text = data.getText();
          params.primeQ = StringUtil4.decodeBase64(text);
        }
        else if (data.matchesName("InverseQ"))
        {
          text = data.getText();
          params.crtCoefficient = StringUtil4.decodeBase64(text);
        }
      }

      // A key is built even if some parameters were missing, and it goes into the key list, not
      // into entries.
      keys.add(new RsaKey2(params, alias));
    }

    /// Parse DSAKeyValue
    else if (xml.matchesName("DSAKeyValue"))
    {
      int index;
      XPathNode data;
      DsaKeyData2 params = new DsaKeyData2();
      for (index = 0; index < xml.getChildCount(); index++)
      {
        data = xml.childAt(index);
        if (data.matchesName("P"))
        {
          text = data.getText();
          params.p = StringUtil4.decodeBase64(text);
        }
        else if (data.matchesName("Q"))
        {
          text = data.getText();
          params.q = StringUtil4.decodeBase64(text);
        }
        else if (data.matchesName("G"))
        {
          text = data.getText();
          params.g = StringUtil4.decodeBase64(text);
        }
        else if (data.matchesName("Y"))
        {
          text = data.getText();
          params.y = StringUtil4.decodeBase64(text);
        }
        else if (data.matchesName("X"))
        {
          text = data.getText();
          params.x = StringUtil4.decodeBase64(text);
        }
      }

      // The collected DSA parameters are wrapped into a key object and appended to the key list.
      keys.add(new RsaKey(params, alias));
    }

    /// Parse children
    else
    {
      for (int index = 0; index < xml.getChildCount(); index++)
      {
        parseXmlKeys(xml.childAt(index), alias, entries, keys);
      }
    }
  }

  /// Parse PPK formatted key text
  private static AsymmetricKey parsePemKey(
    PatternMatch mc,
    String password,
    String alias)
  {
    /// Read attributes
    String algorithm = mc.group(7);
    // Groups 7, 10 and 12 of the PuTTY match supply the algorithm, public blob and private blob.
    // The private blob is decrypted with the password and that algorithm before anything is
    // parsed.
    String publicBlob = mc.group(10);
    String privateBlob = mc.group(12);

    /// Decode private blob
    SshBuffer privateBuf = new SshBuffer(CertUtil.decryptPuttyKey(
      CertUtil.ensurePrefixByte(StringUtil4.toBytes(privateBlob)), password, algorithm));
    String type = "";

    /// Decode public blob
    SshBuffer publicBuf = new SshBuffer(CertUtil.ensurePrefixByte(
      StringUtil4.toBytes(publicBlob)));

    /// Decode blob depending on key type
    try
    {
      // The first string in the public blob names the key type; a short or malformed blob becomes
      // a 271 error.
      type = publicBuf.readString();
    }
    catch (ServiceException ex)
    {
      throw new ServiceException(ex,
        271, "Cannot open certificate store: " +
        "unknown key structure. Please verify that the PEM data is correctly encoded.");
    }
    // Only ssh-rsa and ssh-dss are accepted, matched case-insensitively; the decoder receives both
    // buffers and reads the remaining fields.
    if (type.equalsIgnoreCase("ssh-rsa"))
    {
      return new EncryptedKeyDecoder3(
        publicBuf, privateBuf, alias);
    }
    else if (type.equalsIgnoreCase("ssh-dss"))
    {
      return new SshDsaKeyPair(
        publicBuf, privateBuf, alias);
    }
    else
    {
      throw new ServiceException(271,
    "Cannot open certificate store: unrecognized SSH public key algorithm.");
    }
  }

  /// Parse encoded private key text blob
  private static AsymmetricKey parseKeyText(
    String blob,
    String password,
    String fingerprint,
    String format,
    String algorithm,
    String alias)
  {
    // Converts the block text to bytes and forwards it; the argument positions differ from the
    // parameter names of importKeyBytes.
    return importKeyBytes(StringUtil4.toBytes(blob), password,
      fingerprint, format, algorithm, alias);
  }

  /// Attempt to decode key format in recognized order
  private static AsymmetricKey importKeyBytes(
    byte[] data,
    String password,
    String fingerprint,
    String algorithm,
    String format,
    String alias)
  {
    /// Extract cipher parameters from fingerprint
    String magic = null;
    // Each header line is matched. For DEK-Info, the value is split on commas: the first part, the
    // cipher name, goes into magic, and the second, the IV text, is converted to bytes and passed
    // through resize with 8. Without such a header both stay null, which is what allows the PKCS#8
    // path below.
    byte[] ivs = null;
    if ( (fingerprint != null) && (fingerprint.length() > 0) )
    {
      PatternMatch mc = CertUtil.HEADER_PATTERN.match(fingerprint);
      String head, cipher, iv_hex;
      if (mc.found())
      {
        do
        {
          head = mc.group(1);
          iv_hex = mc.group(2);
          if ( (iv_hex != null) && (iv_hex.length() > 0) )
          {
            iv_hex = iv_hex.trim();
            if (head.equalsIgnoreCase("DEK-Info"))
            {
              cipher = iv_hex;
              String[] values = StringUtil4.split(cipher, ",", true);

              /// Convert EVP key encryption parameters
              magic = values[0];
              ivs = StringUtil4.resize(8, StringUtil4.toBytes(values[1]));
            }
          }
        }
        while (mc.next());
      }
    }

    /// Convert from base64 to binary
    data = CertUtil.ensurePrefixByte(data);

    AsymmetricKey key = null;
    // Callers put the PRIVATE or PUBLIC marker into algorithm, so this flag comes from proc_type,
    // not from the block label.
    boolean isPrivate = (algorithm != null) &&
      algorithm.equalsIgnoreCase("PRIVATE");
    if (format.equalsIgnoreCase("SSH2 ENCRYPTED PRIVATE"))
    {
      SshBuffer buf = new SshBuffer(data);

      // The SSH2 encrypted layout starts with an int that must equal this constant; the next int
      // is read only to move past it.
      int magic2 = buf.readInt();
      if (magic2 != 0x3F6FF9EB)
      {
        String msg = "Cannot open certificate store: invalid header in \""+format+"\" data.";
        throw new ServiceException(271, msg);
      }
      magic2 = buf.readInt();

    String cipherName = buf.readString();
    String kdfName = buf.readString();

      // The remaining bytes are decrypted with the KDF name read above, and the cipher name then
      // picks the decoder.
      data = CertUtil.decryptPem(buf.readBytes(),
      password, kdfName, null, true);

      /// Parse algorithm
    cipherName = cipherName.toLowerCase();
      // Prefixes are compared after lowercasing; a name that matches none of them leaves key null
      // and ends in the unknown-format error.
      if (cipherName.startsWith("if-modn{sign{rsa"))
      {
        key = new RsaPrivateKeyFromBytes(data, alias);
      }
      if (cipherName.startsWith("dl-modp{sign{dsa"))
      {
        key = new EncryptedKeyParser3(data, alias);
      }
      if (cipherName.startsWith("ec-modp"))
      {
        key = new EncryptedPrivateKey(data, alias);
      }
    }
    else if (format.equalsIgnoreCase("SSH2 PUBLIC"))
    {
      /// Create new reader
      WireStream buf = new WireStream(data);

      /// Determine key type
      String type;
      // The wire format begins with the key type string; failing to read it becomes 271.
      try
      {
        type = buf.readString();
      }
      catch (ServiceException ex)
      {
        throw new ServiceException(ex,
          271, "Cannot open certificate store: " +
          "unknown key structure. Please verify that the PEM data is correctly encoded.");
      }

      /// Decode key data
      if (type.equalsIgnoreCase("ssh-rsa"))
      {
        key = new PasswordEncodedKey(buf, alias);
      }
      else if (type.equalsIgnoreCase("ssh-dss"))
      {
        key = new EncryptedDhKeyPair(buf, alias);
      }
      else if ( (type.startsWith("ecdsa-sha2-")) )
      {
        // The ecdsa-sha2- prefix accepts any curve suffix; the decoder reads the rest of the
        // stream.
        key = new EcdsaKeyCodec(buf, alias);
      }
      else
      {
        throw new ServiceException(271,
    "Cannot open certificate store: unrecognized SSH public key algorithm.");
      }
    }
    else if (isPrivate)
    {
      /// Decode PKCS#8-encoded private key
      if ( (magic == null) && (ivs == null) &&
           ( (format.equalsIgnoreCase("ENCRYPTED PRIVATE")) ||
            (format.equalsIgnoreCase("PRIVATE")) ) )
      {
        // PKCS#8 is used only when there is no DEK-Info header. An ENCRYPTED PRIVATE block that
        // has one goes to the traditional branch, where no label matches.
        key = parsePkcs8Key(data, false,
          format.equalsIgnoreCase("ENCRYPTED PRIVATE"),
          password, alias);
      }

      /// Decode OpenSSH private key format
      else if ( format.equalsIgnoreCase("OPENSSH PRIVATE") )
      {
        key = parseOpenSshKey(data, password, alias);
      }

      /// Decode traditional, possibly encrypted private key
      else
      {
        // decryptPem receives the DEK-Info cipher and IV, both null for unencrypted blocks. The
        // block label then picks the decoder, and a label that matches none leaves key null.
        data = CertUtil.decryptPem(
          data, password, magic, ivs, false);

        /// Parse private key data
        if (format.equalsIgnoreCase("RSA PRIVATE"))
        {
          key = new RsaKeyDecoder2(data, alias);
        }
        else if (format.equalsIgnoreCase("DSA PRIVATE"))
        {
          key = new DsaKeyDecoder2(data, alias);
        }
        else if (format.equalsIgnoreCase("EC PRIVATE"))
        {
          key = new EcPrivateKey(data, alias);
        }
      }
    }
    else
    {
      /// Parse PEM public key formats
      if (format.equalsIgnoreCase("RSA PUBLIC"))
      {
        // The bare PUBLIC label goes to parsePublicKey, which chooses the algorithm from the
        // structure's OID.
        key = new RsaPrivateKey2(data, alias);
      }
      else if (format.equalsIgnoreCase("DSA PUBLIC"))
      {
        key = new DsaPrivateKeyDecoder2(data, alias);
      }
      else if (format.equalsIgnoreCase("EC PUBLIC"))
      {
        key = new EcPrivateKey3(data, alias);
      }

      /// Parse default public key format
      else if (format.equalsIgnoreCase("PUBLIC"))
      {
        key = parsePublicKey(data, alias);
      }
    }

    /// Unknown key format
    if (key == null)
    {
      // Every path that built no key ends here, including unmatched labels and OpenSSH key types
      // that are consumed but not turned into a key.
      throw new ServiceException(271,
      "Cannot open certificate store: the private key format is unknown.");
    }

    /// Decoded key
    return key;
  }

  /**
   * Fills out_key and out_iv from a 48-byte buffer: 32 key bytes, then 16 IV bytes. Any KDF name
   * other than bcrypt returns without touching the outputs. The passphrase is hashed once with
   * SHA-512; each output block then hashes the salt plus a counter, and rounds-1 further hashes
   * are folded in by XOR.
   */
  static void deriveBcryptKey(String passphrase, String kdfName,
    byte[] salt, int rounds, byte[] out_key, byte[] out_iv) throws QueryException {
    if (!StringUtil4.sameText(kdfName, "bcrypt")) {
      return;
    }

    final int ohashlen = 32;
    final String hash = "sha512";

    byte[] material = new byte[ohashlen + 16];
    byte[] block = new byte[ohashlen];
    byte[] tmp = new byte[ohashlen];
    int remaining = material.length;
    // stride and amount spread each block's bytes across material. With 48 bytes and 32-byte
    // blocks, stride = (48+31)/32 = 2 and amount = (48+1)/2 = 24, so two blocks are produced.
    int stride = (remaining + ohashlen - 1) / ohashlen;
    int amount = (remaining + stride - 1) / stride;
    int origlen = remaining;

    /// Hash the passphrase with SHA-512
    Digest3 digest = CryptoUtils2.createHash(hash);
    digest.reset();
    byte[] passBytes = StringUtil4.toBytes(passphrase);
    digest.update(passBytes, 0, passBytes.length);
    byte[] keyStore = CryptoUtils2.getDigestBytes(digest);

    byte[] blockResult = new byte[salt.length + 4];
    ArrayUtil2.copy(salt, 0, blockResult, 0, salt.length);

    // The counter starts at 1 and is written big-endian after the salt, so the hashed input for
    // each block is the salt followed by that counter.
    for (int offset = 1; remaining > 0; offset++) {
      blockResult[salt.length + 0] = (byte) (offset >> 24);
      blockResult[salt.length + 1] = (byte) (offset >> 16);
      blockResult[salt.length + 2] = (byte) (offset >> 8);
      blockResult[salt.length + 3] = (byte) (offset);

      digest.reset();
      digest.update(blockResult, 0, blockResult.length);

      // XorUtil.hash writes into block a value computed from the passphrase digest and this hash;
      // tmp takes a copy to seed the next round.
      XorUtil.hash(keyStore, CryptoUtils2.getDigestBytes(digest), block);
      System.arraycopy(block, 0, tmp, 0, tmp.length);

      // Each extra round rehashes the previous round's value, combines it again with the
      // passphrase digest and XORs it into block. A rounds value of 0 or 1 skips this loop.
      for (int i = 1; i < rounds; i++) {
        digest.reset();
        digest.update(tmp, 0, tmp.length);
        XorUtil.hash(keyStore, CryptoUtils2.getDigestBytes(digest), tmp);
        for (int j = 0; j < block.length; j++)
          block[j] ^= tmp[j];
      }

      int use = amount;
      if (amount > remaining)
        amount = remaining;

      // Byte i of block number offset goes to material[i*stride + offset-1]. Block 1 fills indexes
      // 0, 2, …, 46 and block 2 fills 1, 3, …, 47, while remaining drops from 48 to 24 to 0. An
      // index past the end stops early, and only the bytes written are counted.
      for (int i = 0; i < amount; i++) {
        int off = (i * stride) + (offset - 1);
        if (off >= origlen) {
          use = i;
          break;
        }
        material[off] = block[i];
      }

      remaining -= use;
    }

    // out_key may hold at most 48 bytes and out_iv at most 16, since the IV is copied from offset
    // 32; parseOpenSshKey passes 32 and 16.
    System.arraycopy(material, 0, out_key, 0, out_key.length);
    System.arraycopy(material, ohashlen, out_iv, 0, out_iv.length);
  }

  /**
   * Reads the OpenSSH binary layout strictly in order: magic, cipher name, KDF name and options,
   * key count, public blob length, public key fields, then the private section. The private
   * section is decrypted first when the KDF is bcrypt. Every read advances the buffer, so the
   * order of reads must match the layout.
   */
  private static AsymmetricKey parseOpenSshKey(
    byte[] data,
    String password,
    String alias)
  {
    AsymmetricKey key = null;

    try {
      String kdfName;
      byte[] salt = new byte[0];
      int rounds = 0;

      byte[] keyBytes = new byte[32];
      byte[] ivBytes = new byte[16];

      SshBuffer buf = new SshBuffer(data);

      if (!buf.readCString().equalsIgnoreCase(OPENSSH_MAGIC))
        throw new ServiceException("Error decoding MAGIC.");

      /// Cipher name
      String cipherName = buf.readString();

      kdfName = buf.readString();
      // KDF "none" still carries an options string, which must be consumed. Otherwise an int is
      // read and skipped before the salt and the rounds.
      if (kdfName.equalsIgnoreCase("none")) {
        /// Empty KDF options
        buf.readString();
      } else {

        /*
         * KDF options: salt and rounds
         */
        buf.readInt();
        salt = buf.readBytes();
        rounds = buf.readInt();
      }
      // Both ints are read only to advance the buffer; only one key is parsed after them.
      int keycount = buf.readInt();
      int blen = buf.readInt();

      /// Derive key and IV
      deriveBcryptKey(password, kdfName, salt, rounds, keyBytes, ivBytes);

      /// Skip public key
      String keytype = buf.readString();
      // The public key fields are skipped by a fixed count per type: two blobs for RSA, four for
      // DSS, a string and a blob for ECDSA, one blob for Ed25519. Any other type skips nothing.
      if (keytype.equalsIgnoreCase("ssh-rsa")) {
        buf.readBytes();
        buf.readBytes();
      } else if (keytype.equalsIgnoreCase("ssh-dss")) {
        buf.readBytes();
        buf.readBytes();
        buf.readBytes();
        buf.readBytes();
      } else if (keytype.equalsIgnoreCase("ecdsa-sha2-nistp256") || keytype.equalsIgnoreCase("ecdsa-sha2-nistp384") || keytype.equalsIgnoreCase("ecdsa-sha2-nistp521")) {
        buf.readString();
        buf.readBytes();
      } else if (keytype.equalsIgnoreCase("ssh-ed25519")) {
        buf.readBytes();
      }

      int data_len = buf.readInt();
      // Decrypt data

      if (StringUtil4.sameText(kdfName, "bcrypt")) {
        // AES with the derived 32-byte key and 16-byte IV; a failure to create the cipher becomes
        // a 271 error.
        SymmetricCipher cryptus = null;
        try {
          cryptus = CryptoUtils2.createSymmetricCipher("aes");
        } catch (Exception e) {
          throw new ServiceException(
            271, ServiceException.describe(e));
        }
        cryptus.setMode(1);
        cryptus.setPadding(1);
        byte[] clear;
        // Cipher names ending in -ctr are handled by building a keystream and XORing it; any other
        // name is decrypted directly with the mode 1 cipher.
        if (cipherName.toLowerCase().endsWith("-ctr")) {
          // CTR: the keystream is the ECB (mode 2) encryption of the counter blocks from the IV.
          byte[] counters = new byte[data_len];
          // Each 16-byte counter block copies the current IV, and the IV is then incremented as a
          // big-endian number with carry (…00 FF becomes …01 00). data_len must be a multiple of
          // 16, or arraycopy throws and the caller sees a decode failure.
          for (int off = 0; off < data_len; off += 16) {
            System.arraycopy(ivBytes, 0, counters, off, 16);
            for (int i = 15; i >= 0 && ++ivBytes[i] == 0; i--);
          }
          cryptus.setMode(2);
          clear = cryptus.newEncryptor(keyBytes, ivBytes).transformAll(counters, 0, data_len);
          byte[] encrypted = buf.readRaw(data_len);
          // XORing the keystream with the ciphertext turns clear into the plaintext in place.
          for (int i = 0; i < data_len; i++)
            clear[i] ^= encrypted[i];
        } else
          clear = cryptus.newDecryptor(keyBytes, ivBytes).transformAll(buf.readRaw(data_len), 0, data_len);

        // The buffer is reloaded with the plaintext, so the reads below start at the beginning of
        // the private section.
        buf.reset();
        buf.load(clear, 0, clear.length);
      }

      // Two ints at the start of the private section are read and not compared.
      int foo = buf.readInt();
      int bar = buf.readInt();

      keytype = buf.readString();

      // The private fields are read in layout order, so the CRT coefficient comes before the
      // primes; reordering these reads would assign the bytes to the wrong fields.
      if (keytype.equalsIgnoreCase("ssh-rsa")) {
        AttributeBag params = new AttributeBag();
        params.modulus = buf.readBytes();
        params.publicExponent = buf.readBytes();
        params.privateExponent = buf.readBytes();

        params.crtCoefficient = buf.readBytes();
        params.primeP = buf.readBytes();
        params.primeQ = buf.readBytes();
        key = new RsaKey2(params, alias);
      } else if (keytype.equalsIgnoreCase("ssh-dss")) {
        DsaKeyData2 params = new DsaKeyData2();
        params.p = buf.readBytes();
        params.q = buf.readBytes();
        params.g = buf.readBytes();
        params.y = buf.readBytes();
        params.x = buf.readBytes();
        key = new RsaKey(params, alias);
      } else if (keytype.equalsIgnoreCase("ecdsa-sha2-nistp256") || keytype.equalsIgnoreCase("ecdsa-sha2-nistp384") || keytype.equalsIgnoreCase("ecdsa-sha2-nistp521")) {

        // The curve name is mapped to an OID, the public point is decoded on that curve and the
        // private scalar is read as an unsigned BigInteger.
        String curve = EccKeyData.curveNameToOid(buf.readString());
        ECPoint P = EccKeyData.decodePoint(buf.readBytes(), curve);
        BigInteger d = new BigInteger(1, buf.readBytes());

        key = new NamedEcCurve(curve, P, d, alias);
      } else if (keytype.equalsIgnoreCase("ssh-ed25519")) {
        // The Ed25519 fields are consumed but no key is built, so key stays null and
        // importKeyBytes rejects the result.
        buf.readBytes();
        buf.readBytes();
        buf.readBytes();
      }
    }
    catch (ServiceException ex) {
      // ServiceExceptions pass through unchanged; QueryException and any other exception become
      // 271 with the cause described.
      throw ex;
    }
    catch (QueryException ex) {
      throw new ServiceException(271,
        "Failed to decode OpenSSH private key: " +
        ServiceException.describe(ex));
    }
    catch (Exception e) {
      throw new ServiceException(271,
        "Failed to decode OpenSSH private key: " +
        ServiceException.describe(e));
    }
    return key;
  }

  /**
   * For encrypted input, the ASN.1 tree is walked by fixed child indexes to find the scheme OIDs,
   * the iteration salt and count, and the cipher IV, and the OID checks reject any other scheme or
   * cipher. The only caller passes isPemEncoded as false.
   */
  private static AsymmetricKey parsePkcs8Key(byte[] data,
              boolean isPemEncoded,
              boolean isPkcs8Encrypted,
              String passphrase,
              String alias) {
    AsymmetricKey key = null;
    String oid = null;
    try {
      if (isPemEncoded)
        data = CertUtil.ensurePrefixByte(data);

      if (isPkcs8Encrypted) {
        FieldWriter buf = new FieldWriter(data);

        // The bytes at getBytes(1) are what decryptPem decrypts below, with hmacsha1, the
        // iteration count, iterationSalt and the cipher IV as its other inputs.
        byte[] salt = buf.get(0).getBytes(1);
        String keyEncryptionOid = buf.get(0).get(0).getOid();

        /*
         * PKCS5 Schemas:
         */
        String schema = buf.get(0).get(0).get(1).get(0).getOid();

        /*
         * PBKDF 2 derivation function
         */
        FieldWriter pbkdf = buf.get(0).get(0).get(1).get(0).get(1);
        byte[] iterationSalt = pbkdf.getOctets();
        int iterationCount = pbkdf.getInt();

        FieldWriter cipher2 = buf.get(0).get(0).get(1).get(1);
        String cipherOid = cipher2.getOid();
        byte[] iterationVector = cipher2.getOctets();

        if (!schema.equals("1.2.840.113549.1.5.12") ||
            !keyEncryptionOid.equals("1.2.840.113549.1.5.13"))
          throw new ServiceException(271,
            "Failed to decode PKCS8 private key: we only support pkcs5PBKDF2 & pkcs5PBES2.");

        if (!cipherOid.equals("1.2.840.113549.3.7"))
          throw new ServiceException(271,
            "Failed to decode PKCS8 private key: we only support DES-EDE3-CBC encryption schema.");

        /*
         * Decrypt key in "data"
         */
        data = CertUtil.decryptPem(salt, passphrase, "DES-EDE3-CBC", iterationVector, false,
          "hmacsha1", iterationCount, iterationSalt);
      }

      // The element at index 1 carries the algorithm OID that picks one of three decoders; an
      // unknown OID throws 271 with the OID in the message.
      FieldWriter buf = new FieldWriter(data);
      buf.decode();
      FieldWriter baf = buf.get(1);
      oid = baf.getOid();

      if (oid.equals("1.2.840.113549.1.1.1"))
        key = new RsaKeyDecoder2(data, alias);
      else if (oid.equals("1.2.840.10040.4.1"))
        key = new DsaKeyDecoder2(data, alias);
      else if (oid.equals("1.2.840.10045.2.1"))
        key = new PasswordKeyLoader(data, alias);
      else {
        oid = "Cannot open certificate store: unknown algorithm OID: " + oid;
        throw new ServiceException(271, oid);
      }
    }
    catch (ServiceException ex) {
      // The unknown-OID error passes through unchanged; other failures, such as a missing index in
      // a malformed tree, become 271.
      throw ex;
    }
    catch (Exception e) {
      oid = "Failed to decode PKCS8 private key: " +
        ServiceException.describe(e);
      throw new ServiceException(271, oid);
    }

    /// Decoded key entry
    return key;
  }

  /**
   * Unlike the PKCS#8 path, the algorithm OID is read from the first element of the decoded
   * structure.
   */
  private static AsymmetricKey parsePublicKey(byte[] data, String alias) {
    AsymmetricKey key = null;
    String oid = null;
    try {
      FieldWriter der = new FieldWriter(data);
      der.decode();
      FieldWriter b = der.get(0);
      oid = b.getOid();

      if (oid.equals("1.2.840.113549.1.1.1"))
        key = new RsaPrivateKey2(data, alias);
      else if (oid.equals("1.2.840.10040.4.1"))
        key = new DsaPrivateKeyDecoder2(data, alias);
      else if (oid.equals("1.2.840.10045.2.1"))
        key = new EcPrivateKey3(data, alias);
      else {
        oid = "Cannot open certificate store: unknown algorithm OID: " + oid;
        throw new ServiceException(271, oid);
      }
    }
    catch (ServiceException ex) {
      throw ex;
    }
    catch (Exception e) {
      oid = "Failed to decode public key: " +
        ServiceException.describe(e);
      throw new ServiceException(271, oid);
    }

    /// Decoded key entry
    return key;
  }

  /// Lookup by issuer and serial number
  @Override
  public ConnectionProperties3 findCertificate (
    String issuer, String serialNumber)
  {
    // Issuer and serial must both be non-empty. Otherwise the lookup falls back to matching an
    // empty subject, which selects the first entry.
    return lookupCertificateInfo(issuer, serialNumber, "", null);
  }

  /// Lookup by subject or certificate data
  @Override
  public ConnectionProperties3 findCertificateBySubject (
    String subject, byte[] cert_data)
  {
    return lookupCertificateInfo("", "", subject, cert_data);
  }

  /**
   * Scans every entry. In issuer/serial mode the issuer must match exactly and the serial
   * case-insensitively, and the last match wins. In subject mode "*" or an exact raw or normalized
   * DN match stops the scan; otherwise the first entry whose subject contains the requested text
   * is kept. An entry whose encoding equals cert_data replaces any earlier choice.
   */
  protected ConnectionProperties3 lookupCertificateInfo(
    String issuer, String serialNumber,
    String subject, byte[] cert_data)
  {
    /// Match certificate attributes
    ConfigEntry3 ce, cert = null;
    for (int i = 0; i < entries.size(); i++)
    {
      ce = (ConfigEntry3)entries.get(i);
      if ( (issuer.length() > 0) && (serialNumber.length() > 0))
      {
        String issu1 = getIssuer(ce.certificate);
        String serial2 = getSerialNumber(ce.certificate);
        if ( (issu1.equals(issuer)) &&
             (serial2.toUpperCase().equals(
            serialNumber.toUpperCase())) )
        {
          cert = ce;
        }
      }
      else
      {
        /// Locate certificate by subject
        String subj = getSubject(ce.certificate);
        if (subject.equals("*"))
        {
          cert = ce;
          break;
        }
        if (StringUtil4.sameText(subj, subject))
        {
          cert = ce;
          break;
        }
        else if (StringUtil4.sameText(CertUtil.normalizeDn(subj),
            CertUtil.normalizeDn(subject)))
        {
          cert = ce;
          break;
        }
        // The substring fallback sets a candidate only once. An empty subject is contained in
        // every DN, so it selects the first entry.
        if (cert == null)
        {
          if (subj.toLowerCase().indexOf(
              subject.toLowerCase()) > -1)
          {
            cert = ce;
          }
          else if (CertUtil.normalizeDn(subj).toLowerCase().indexOf(
            CertUtil.normalizeDn(subject.toLowerCase())) > -1)
          {
            cert = ce;
          }
        }
        if (StringUtil4.sameBytes(cert_data, getEncoded(ce.certificate)))
        {
          cert = ce;
        }
      }
    }

    /// Extract certificate data
    ConnectionProperties3 prop = new ConnectionProperties3();
    // With a loaded public key blob, the result describes that key instead of any certificate:
    // schema from the key type, fingerprints over its binary form, size from the key.
    if ( (publicKeyBlob != null) && (publicKeyBlob.length > 0) )
    {
      prop.setKey(publicKeyBlob);
      if (key.getKeyType() == 1)
      {
        prop.setSchema("RSA");
      }
      else if (key.getKeyType() == 2)
      {
        prop.setSchema("DSA");
      }
      byte[] der = EMPTY_BYTES;
      // Blobs without PEM armor go through ensurePrefixByte and PEM blobs are unwrapped, so the
      // fingerprints are computed over the unwrapped bytes.
      if (!CertUtil.PEM_PATTERN.match(StringUtil4.asText(publicKeyBlob)).found())
      {
        der = CertUtil.ensurePrefixByte(publicKeyBlob);
      }
      else
      {
        der = CertUtil.unwrapPem(publicKeyBlob);
      }
      prop.setLocale(CertUtil.digestToHex("MD5", der));
      prop.setProxyHost(CertUtil.digestToHex("SHA1", der));
      prop.setOption(CertUtil.digestToHex("SHA256", der));
      if (key != null)
      {
        prop.setPort(key.getKeySize());
      }
    }
    else if (cert != null)
    {
      // Side effect: name takes the matched subject. The certificate fields are copied into the
      // setters, and the hex digests are taken over the certificate encoding.
      this.name = getSubject(cert.certificate);
      byte[] der = getEncoded(cert.certificate);
      prop.setKey(der);
      prop.setHost(getValidFrom(cert.certificate));
      prop.setDatabase(getValidTo(cert.certificate));
      prop.setParams(getExtensions(cert.certificate));
      prop.setUser(getIssuer(cert.certificate));
      prop.setPassword(cert.alias);
      prop.setSchema(getKeyAlgorithm(cert.certificate));
      prop.setPort(getKeySize(cert.certificate));
      prop.setTimeout(getSerialNumber(cert.certificate));
      prop.setCharset(getSignatureAlgorithm(cert.certificate));
      prop.setRole(this.name);
      prop.setLocale(CertUtil.digestToHex("MD5", der));
      prop.setProxyHost(CertUtil.digestToHex("SHA1", der));
      prop.setOption(CertUtil.digestToHex("SHA256", der));
      prop.setComment(getVersion(cert.certificate));
      prop.setTitle(cert.description);
      prop.setEnabled(cert.generated);
    }
    else if (key == null)
    {
      // A store with a key but no blob and no matching certificate returns an empty property set;
      // 272 is thrown only when there is no key either.
      throw new ServiceException(272,
      "Cannot find specified certificate.");
    }
    // getCertificate later decodes these bytes, so it returns null until a lookup has run.
    certificateData = prop.getKey();

    return prop;
  }

  @Override
  public void removeEntry(String name)
  {
    throw new ServiceException(702,
        "Not implemented.");
  }

  /// Encoded certificate
  protected byte[] getEncoded(CertificateEntry cert)
  {
    // Returns a copy of the encoding.
    return StringUtil4.copy(cert.encode());
  }

  /// Validity Start Date
  protected String getValidFrom(CertificateEntry cert)
  {
    // notBefore is parsed from its ASN.1 tag and value and formatted with the fixed pattern;
    // getValidTo does the same for notAfter.
    return DateTime.formatDate(CertUtil.parseAsn1Date(
      cert.certificate.tbsCertificate.validity.notBefore.tagByte,
      cert.certificate.tbsCertificate.validity.notBefore.value),
      "dd-MMM-yyyy HH:mm:ss");
  }

  /// Validity End Date
  protected String getValidTo(CertificateEntry cert)
  {
    return DateTime.formatDate(CertUtil.parseAsn1Date(
      cert.certificate.tbsCertificate.validity.notAfter.tagByte,
      cert.certificate.tbsCertificate.validity.notAfter.value),
      "dd-MMM-yyyy HH:mm:ss");
  }

  /// Certificate Extensions
  protected Vector getExtensions(CertificateEntry cert)
  {
    // Without an extensions field, an empty vector is returned rather than null.
    if (cert.certificate.tbsCertificate.extensions.present)
    {
      ExtensionListType ext = new ExtensionListType();
      ext.decode(cert.certificate.tbsCertificate.extensions.content);
      return CertUtil.toExtensionVector(ext);
    }
    return new Vector();
  }

  /// Issuer DN
  protected String getIssuer(CertificateEntry cert)
  {
    return CertUtil.formatDn(cert.certificate.tbsCertificate.issuer);
  }

  /// Public Key Algorithm
  protected static String keyAlgorithmId(CertificateEntry cert)
  {
    return CertUtil.keyToPemText(cert.certificate.tbsCertificate.subjectPublicKeyInfo);
  }

  /// Public Key Algorithm
  protected String getKeyAlgorithm(CertificateEntry cert)
  {
    return CertUtil.keyTypeOf(cert.certificate.tbsCertificate.subjectPublicKeyInfo);
  }

  /// Public Key Length
  protected int getKeySize(CertificateEntry cert)
  {
    return CertUtil.keySizeOf(cert.certificate.tbsCertificate.subjectPublicKeyInfo);
  }

  /// Certificate Serial Number Identifier
  protected String getSerialNumber(CertificateEntry cert)
  {
	  // Returns the serial as uppercase hex, left-padded to two digits per content byte. Bytes 01
	  // 0A give 266, which is "10A", padded by 4-3=1 to "010A"; bytes 00 80 give "80", padded to
	  // "0080".
	  byte[] bytes = cert.certificate.tbsCertificate.serialNumber.content;
	  String val = new BigInteger(1, bytes).toString(16).toUpperCase();

	  int sig = 2 * bytes.length - val.length();

	  for (int i = 0; i < sig; i++)
		  val = "0" + val;

	  return val;
  }

  /// Signature Algorithm
  protected String getSignatureAlgorithm(CertificateEntry cert)
  {
    return CertUtil.getSignatureName(cert.certificate.signatureAlgorithm.algorithmOid.oid);
  }

  /// Subject DN
  protected static String getSubject(CertificateEntry cert)
  {
    return CertUtil.formatDn(cert.certificate.tbsCertificate.subject);
  }

  /// X509 Version
  protected String getVersion(CertificateEntry cert)
  {
    // The integer in version.next maps 0, 1 and 2 to V1, V2 and V3; any other value gives "".
    switch (((AsnIntegerValue) cert.certificate.tbsCertificate.version.next).value)
    {
    case 0:
      return "V1";
    case 1:
      return "V2";
    case 2:
      return "V3";
    }
    return "";
  }

  @Override
  public PrivateKey getPrivateKey(
    String subject_dn, String password)
  {
    // Both arguments are ignored; the result is the private part of the store key, or null.
    if (key != null)
    {
      return key.getPrivateKey();
    }
    return null;
  }

  @Override
  public PublicKey getPublicKey(
    String subject_dn, byte[] cert_data)
  {
    // The store key takes precedence over the certificates.
    if (key != null)
    {
      return key.getPublicKey();
    }
    ConfigEntry3 ce, entry = null;
    // Selection rules: "*" keeps the last entry, exact subject matches overwrite earlier ones, a
    // substring match counts only while nothing is chosen, and equal cert_data overrides all. No
    // match returns null.
    for (int i = 0; i < entries.size(); i++)
    {
      ce = (ConfigEntry3)entries.get(i);
      if (subject_dn.equals("*"))
      {
        entry = ce;
      }
      else if (getSubject(ce.certificate).equals(subject_dn))
      {
        entry = ce;
      }
      else if ( (entry == null) && (
        getSubject(ce.certificate).indexOf(subject_dn) > -1) )
      {
        entry = ce;
      }
      if (StringUtil4.sameBytes(cert_data, getEncoded(ce.certificate)))
      {
        entry = ce;
      }
    }

    if (entry == null)
    {
      return null;
    }
    return extractPublicKey(entry.certificate);
  }

  protected PublicKey extractPublicKey(
    CertificateEntry cert)
  {
    if (cert == null)
    {
      return null;
    }
    return CertUtil.toJavaPublicKey(cert.certificate.tbsCertificate.subjectPublicKeyInfo);
  }

  /**
   * This method exports the public key from the key input.</p>
   */
  @Override
  public String exportPublicKey(
    String subject_dn, byte[] cert_data)
  {
    // Uses the same selection as getPublicKey, but here a certificate entry takes precedence over
    // the store key.
    ConfigEntry3 ce, entry = null;
    for (int i = 0; i < entries.size(); i++)
    {
      ce = (ConfigEntry3)entries.get(i);
      if (subject_dn.equals("*"))
      {
        entry = ce;
      }
      else if (getSubject(ce.certificate).equals(subject_dn))
      {
        entry = ce;
      }
      else if ( (entry == null) && (
        getSubject(ce.certificate).indexOf(subject_dn) > -1) )
      {
        entry = ce;
      }
      if (StringUtil4.sameBytes(cert_data, getEncoded(ce.certificate)))
      {
        entry = ce;
      }
    }

    /// Restore X509 encoded data
    byte[] data = EMPTY_BYTES;
    PublicKey key = null;
    String algorithm = "";
    if ( (entry != null) && (entry.certificate != null) )
    {
      key = extractPublicKey(entry.certificate);
      algorithm = getKeyAlgorithm(entry.certificate);
    }
    else if (this.key != null)
    {
      key = this.key.getPublicKey();
      if (this.key.getKeyType() == 1)
      {
        algorithm = "RSA";
      }
      else if (this.key.getKeyType() == 2)
      {
        algorithm = "DSA";
      }
      else if (this.key.getKeyType() == 3)
      {
        algorithm = "ECC";
      }
    }
    if (key != null)
    {
      data = key.getEncoded();
    }
    // Only "RSA", "DSA" and "ECC" get PEM armor. Other algorithm names return the raw encoding as
    // text, and with no key at all the result is empty text.
    if (algorithm.equals("RSA"))
    {
      data = StringUtil4.toPem(data, "RSA PUBLIC KEY");
    }
    else if (algorithm.equals("DSA"))
    {
      data = StringUtil4.toPem(data, "DSA PUBLIC KEY");
    }
    else if (algorithm.equals("ECC"))
    {
      data = StringUtil4.toPem(data, "EC PUBLIC KEY");
    }

    return StringUtil4.toText(data);
  }

  /**
   * This method exports the decoded private key from the keystore.</p>
   */
  @Override
  public String exportPrivateKey(
    String ca_dn, String key_id)
  {
    // Both arguments are ignored. The PEM label comes from getKeyType, and any exception gives
    // null.
    try
    {
      if (key == null)
      {
        return null;
      }

      /// Return PEM-encoded private key
      PrivateKey key = this.key.getPrivateKey();
      byte[] data = EMPTY_BYTES;
      if (key != null)
      {
        data = key.getEncoded();
      }
      switch (getKeyType())
      {
      case 1:
        data = StringUtil4.toPem(data, "RSA PRIVATE KEY");
        break;
      case 2:
        data = StringUtil4.toPem(data, "DSA PRIVATE KEY");
        break;
      case 3:
        data = StringUtil4.toPem(data, "EC PRIVATE KEY");
        break;
      }

      /// Return PEM encoded key data
      return StringUtil4.toText(data);
    }
    catch (Exception ex)
    {
      return null;
    }
  }

  @Override
  public boolean hasPrivateKey(
    String issuer_dn)
  {
    // Returns false when there is no key, when it has no private part, or on any exception.
    try
    {
      if (key == null)
      {
        return false;
      }

      return (key.getPrivateKey() != null);
    }
    catch (Exception ex)
    {
      return false;
    }
  }

  @Override
  public String getEntryDescription(String key_id)
  {
    return "";
  }

  @Override
  public int getKeyType()
  {
    // Returns 0 for an empty store, -1 when the store holds only certificates, and otherwise the
    // key's type code, which the export methods treat as 1 RSA, 2 DSA and 3 EC.
    if (key == null)
    {
      if (entries.size() > 0)
      {
        return -1;
      }
      return 0;
    }
    return key.getKeyType();
  }

  @Override
  public KeyCertificate2[] getCertificateChain(
    String ca_dn)
  {
    /// Create vector of certificates in chain
    Vector certs = new Vector();

    // Starts from the last entry whose alias equals ca_dn, or the first entry when none does. The
    // leaf comes first and its issuers follow.
    CertificateEntry cert = null;
    ConfigEntry3 entry;

    /// Get certificate
    for (int i = 0; i < entries.size(); i++)
    {
      entry = (ConfigEntry3)entries.get(i);
      if (entry.alias.equals(ca_dn))
      {
        cert = entry.certificate;
      }
    }
    if ( (cert == null) && (entries.size() > 0))
    {
      cert = ((ConfigEntry3)entries.get(0)).certificate;
    }
    if (cert != null)
    {
      certs.add(new KeyCertificate2(
        StringUtil4.toPem(getEncoded(cert), "CERTIFICATE")));
      addIssuerChain(cert, certs);
    }

    /// Return certificate list
    return (KeyCertificate2[])certs.toArray(new KeyCertificate2[0]);
  }

  /**
   * Walks upward recursively and stops at a self-issued certificate, or when no entry's subject
   * equals the issuer with a signature that verifies. A QueryException during verification skips
   * that candidate.
   */
  private void addIssuerChain(
    CertificateEntry cert,
    Vector certs)
  {
    /// Locate issuer certificate by subject name
    KeyCertificate2 cert2;
    String dn1 = getSubject(cert);
    String dn2 = getIssuer(cert);
    if (dn1.equals(dn2))
    {
      return;
    }

    ConfigEntry3 entry;
    for (int i = 0; i < entries.size(); i++)
    {
      entry = (ConfigEntry3)entries.get(i);
      if (dn2.equals(getSubject(entry.certificate)))
      {
        cert2 = new KeyCertificate2(
          StringUtil4.toPem(getEncoded(entry.certificate), "CERTIFICATE"));
        try
        {
          if (!CertUtil.verifyCertificate(cert.certificate, cert2))
          {
            continue;
          }
          certs.add(cert2);
          addIssuerChain(entry.certificate, certs);
          return;
        }
        catch (QueryException ex) { };
      }
    }
  }

  @Override
  public void exportTo(CertStore2 ks)
    throws Exception
  {
    CertificateEntry cert2;
    ConfigEntry3 entry;
    // Every entry is exported as PEM with its subject, issuer and serial, generated ones included.
    for (int i = 0; i < entries.size(); i++)
    {
      entry = (ConfigEntry3)entries.get(i);
      cert2 = entry.certificate;
      ks.addExportRecord(StringUtil4.toPem(getEncoded(cert2), "CERTIFICATE"), getSubject(cert2),
        getIssuer(cert2), getSerialNumber(cert2), false);
    }
  }

  @Override
  public Certificate[] getX509Chain(
    String ca_dn)
  {
    /// Lookup certificate
    KeyCertificate2[] certs = getCertificateChain(ca_dn);

    /// Create chain certificates
    Certificate[] chain = new Certificate[certs.length];
    // Each PEM chain element is decoded back into an X.509 certificate, keeping the leaf-first
    // order.
    for (int i = 0; i < certs.length; i++)
    {
      chain[i] = CertUtil.decodeCertificate(certs[i].getEncoded());
    }

    /// Lookup x509 certificates
    return chain;
  }

  @Override
  public void setKeyEntry(
    String password, Certificate user_cert,
    PrivateKey priv_key, String ca_dn,
    Certificate[] ca_chain)
  {
    throw new ServiceException(702,
      "Functionality not available");
  }

  @Override
  public void createCertificateEntry(
    String cipher, int hmac, int r, int q,
    KeyCertificate2 cert, ConnectionProperties3 p,
    Vector parts, String ca_dn, int iterations, String password)
  {
    throw new ServiceException(702,
      "Functionality not available");
  }

  @Override
  public byte[] exportEntry(String issuer_dn)
  {
    throw new ServiceException(702,
      "Functionality not available");
  }

  @Override
  public void generateKey(String alias, String password, String name,
         int keysize)
  {
    throw new ServiceException(702,
      "Functionality not available");
  }

  @Override
  public void importKey(byte[] privateKey, String password,
         String name, int version)
  {
    throw new ServiceException(702,
      "Functionality not available");
  }

  @Override
  public void updateCertificateEntry(String cipher, int hmac, int r, int q,
         KeyCertificate2 cert, ConnectionProperties3 p,
         Vector parts, String ca_dn, int iterations, String password)
  {
    throw new ServiceException(702,
      "Functionality not available");
  }

  @Override
  public String processData(byte[] blob, long rounds,
          int keysize, int flags, String name)
  {
    throw new ServiceException(702,
      "Functionality not available");
  }

  @Override
  public X509Certificate getCertificate()
  {
    // Decodes whatever bytes the last lookupCertificateInfo call stored.
    if ( (certificateData != null) && (certificateData.length > 0) )
    {
      return CertUtil.decodeCertificate(certificateData);
    }
    return null;
  }

  @Override
  public void setCertificate(X509Certificate cert)
  {
    throw new ServiceException(702,
      "Functionality not available");
  }
}
