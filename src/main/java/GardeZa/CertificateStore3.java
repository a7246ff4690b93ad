/*
 * Loads one key pair and any number of X.509 certificates from a single blob, which may be PEM
 * text, a bare DER certificate, an SSH public key line, a PuTTY PPK file, XML key values, or a
 * file name whose contents are read first. storeBlob records the password and type, and
 * parseStoreData then picks a decoder by store type and by whether PEM blocks are found. Decoded
 * keys land in keyPair and certificates in entries, and a self-signed certificate is generated
 * when a private key arrives without one. The lookup and export methods search entries by issuer
 * and serial, by subject or by DER bytes, or fall back to keyPair. findCertificate also leaves its
 * result's encoding in certificateBytes, which getRootCertificate reads.
 */
package GardeZa;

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

/**
 * State is filled by storeBlob and read by every lookup. No method clears entries, and
 * parseStoreData only appends to it, so certificates from repeated storeBlob calls accumulate
 * while keyPair is overwritten.
 */
public class CertificateStore3 extends ByteDefaults implements CertificateStore {
  /**
   * Holds the most recently decoded key and is null until a decoder succeeds. When one PEM text
   * holds several key blocks, each block replaces the previous one. Its getKeyType value (1 RSA, 2
   * DSA, 3 EC, 4 EdDSA, judging by the casts in buildSelfSignedCert) chooses branches throughout
   * the class.
   */
  protected BaseFunction keyPair = null;
  protected String comment = "";
  /**
   * Read by parseStoreData through the field rather than a parameter. Besides decrypting keys, a
   * non-empty value makes unlabeled PEM blocks count as private.
   */
  protected String password = "";
  /**
   * Raw Vector of ParamEntry records: owner is the parsed certificate, name is its subject string
   * and enabled is set only for generated entries.
   */
  protected Vector entries = new Vector();
  protected String subjectName = "";
  protected int storeType = 0;
  /**
   * Set to the encoding of whatever findCertificate last returned. getRootCertificate parses it,
   * so it stays empty until a lookup has run.
   */
  protected byte[] certificateBytes = emptyBytes;
  protected byte[] emptyBytes2 = emptyBytes;
  /**
   * Public key data kept only for fingerprints. Whenever it is non-empty, findCertificate
   * describes the key pair instead of any matching certificate.
   */
  protected byte[] publicKeyBytes = emptyBytes;
  /**
   * Receives the file name for the file-backed store types, and save resets it to null.
   */
  protected String pemHeader = null;

  protected CertificateStore3() {
    super(new Object());
  }

  /**
   * Both fields must be set before parsing, because parseStoreData reads this.password to classify
   * unlabeled PEM blocks and to decrypt keys.
   */
  public void storeBlob(int storeType, byte[] data, String password) {
    this.password = password;
    this.storeType = storeType;
    parseStoreData(storeType, data);
  }

  public void save() {
    pemHeader = null;
  }

  /**
   * Dispatches on the PEM match first and on the store type second. A PEM match takes priority for
   * every type, so for example a type 8 blob holding PEM text goes through the block loop and not
   * through the raw DER branch.
   */
  private void parseStoreData(int type, byte[] data) {
    ParamEntry entry;

    // For the file-backed types this text is a path. For all other types it is the key material
    // itself, searched below with the PEM, SSH and PPK patterns.
    String pkcs10 = ByteUtil.bytesToText(data);
    //these store types carry a file name instead of the data
    if(type == 6 || type == 8 || type == 13 || type == 14 || type == 16) {
      // Once the path is saved, data is replaced by the file's bytes and the text is rebuilt from
      // them, so every branch below sees the file contents.
      pemHeader = pkcs10;
      data = KeyUtil.readFileBytes(pkcs10);
      pkcs10 = ByteUtil.rawString(data);
    }

    // Empty input returns quietly: nothing is added, no exception is thrown, and the self-signed
    // fallback at the end is skipped.
    if(ByteUtil.isEmpty(pkcs10))
      return;

    // Remembers how many certificates existed before this call, so the fallback at the end can
    // tell whether this call added any.
    int count = entries.size();

    // The group numbers used below are fixed by PEM_PATTERN: 0 is the whole block, 3 the
    // certificate label, 5 the key label, 7 the key kind, 8 the header lines and 9 the base64
    // body. A change to the pattern must be mirrored here.
    LineReader reader = KeyUtil.PEM_PATTERN.match(pkcs10);
    if(reader.hasMatch()) {
      do {
        String block = reader.group(0);
        String label = reader.group(3);
        String keyLabel = reader.group(5);
        String keyKind = reader.group(7);
        String headers = reader.group(8);
        String body = reader.group(9);
        // Blocks without a certificate label are treated as keys. Types 6 to 9 reject them
        // outright. Types 10 and 13 build keyLabel from the original keyKind before it is
        // overwritten, so a kind of "PUBLIC" gives the label "SSH2 PUBLIC".
        if(label == null || label.length() == 0) {
          switch(type) {
             case 6:
             case 7:
             case 8:
             case 9:
                throw new CodedException2(271, "Cannot open certificate store: public key encoding method is unknown.");

             case 10:
             case 13:
                keyLabel = "SSH2 " + keyKind;
                break;

             default:
                break;
          }
          // The replaced kind feeds isPriv in decodePemKey, so for these blocks the password alone
          // decides whether the private or the public decoders run.
          if(password != null && password.length() > 0)
            keyKind = "PRIVATE";
          else
            keyKind = "PUBLIC";
        }

        // The label is compared case-insensitively. The body goes through decodeBytes and
        // ensurePositive before parsing, the same preparation used for keys.
        if(label != null && label.equalsIgnoreCase("CERTIFICATE")) {
          //certificate block
          entry = new ParamEntry();
          entry.owner = wrapCertificate(KeyUtil.ensurePositive(ByteUtil.decodeBytes(body)));
          entry.name = getSubject(entry.owner);
          // A certificate block never touches keyPair, so a PEM file with only certificates leaves
          // keyPair null and size() returns -1.
          entries.add(entry);
        } else {
          //keep the raw public key block
          if(ByteUtil.sameText(keyKind, "PUBLIC"))
            publicKeyBytes = ByteUtil.decodeBytes(block);
          //create a key from the parsed bytes
          keyPair = decodeKey(body, password, headers, keyKind, keyLabel, comment);
        }
      }
      while(reader.next());

    } else if(type == 8 || type == 9) {
      // Types 8 and 9 without PEM markers treat the whole blob as one DER certificate.
      try {
        entry = new ParamEntry();
        entry.owner = wrapCertificate(KeyUtil.ensurePositive(data));
        entry.name = getSubject(entry.owner);
        entries.add(entry);
      } catch(CodedException2 ex) {
        // The decode failure is kept as the cause, whereas the matching branch for types 6 and 7
        // drops it.
        throw new CodedException2(ex, 271, "Invalid certificate.");
      }

    } else if(type == 13 || type == 10) {
        // Group 6 is the base64 key of an SSH public key line. If the line does not match, the
        // blob is taken as already-decoded key bytes.
        LineReader reader4 = KeyUtil.SSH_PUBLIC_PATTERN.match(pkcs10);
        if(reader4.hasMatch())
          data = ByteUtil.decodeBody(reader4.group(6));
        // The raw wire bytes are kept here, so findCertificate later hashes them through
        // ensurePositive and not through decodePemBody.
        publicKeyBytes = data;
        keyPair = decodePemKey(data, "", "", "PUBLIC", "SSH2 PUBLIC", comment);

    } else if(type == 14 || type == 15) {
        //parse the PPK file
        LineReader reader3 = KeyUtil.PUTTY_KEY_PATTERN.match(pkcs10);
        // PPK text that does not match PUTTY_KEY_PATTERN is rejected here, before any decryption
        // is tried.
        if(reader3.hasMatch()) {
          keyPair = parsePpkKey(reader3, password, comment);
        } else {
          throw new CodedException2(271, "Cannot open certificate store: PPK encoding method is unknown.");
        }

    } else if(type == 16 || type == 17) {
      // A cheap substring test rejects text with none of the three element names before the XML
      // parser runs.
      if(!(
        pkcs10.indexOf("DSAKeyValue") > -1
        || pkcs10.indexOf("RSAKeyValue") > -1
        || pkcs10.indexOf("X509Data") > -1
        )) {
        throw new CodedException2(271, "Cannot open certificate store: XML encoding method is unknown.");
      }
      //parse the key in XML format
      XmlDocument2 reader2 = new XmlDocument2(null, new Object());
      // DOM building must be on before parse, because collectKeys walks reader2.rootNode
      // afterwards.
      reader2.setBuildDom(true);
      reader2.parse(pkcs10);
      Vector keys = new Vector();
      // Certificates go straight into the shared entries list, while keys are gathered in a local
      // list so that only one can be chosen.
      collectKeys(reader2.rootNode, comment, entries, keys);
      //take the first key found
      if(entries.size() > 0 || keys.size() > 0) {
        // Only the first key in document order is used and any later ones are dropped. entries
        // also counts certificates from earlier calls, so a prior certificate prevents the error
        // even if this XML produced nothing.
        if(keys.size() > 0) {
          keyPair = (BaseFunction)keys.get(0);
        }
      } else {
        throw new CodedException2(271, "Cannot open certificate store: XML encoding method is unknown.");
      }

    } else if(type == 7 || type == 6) {
      // Types 6 and 7 read the raw data as a DER certificate. On failure only a generic message is
      // thrown, without the cause.
      try {
        entry = new ParamEntry();
        entry.owner = wrapCertificate(KeyUtil.ensurePositive(data));
        entry.name = getSubject(entry.owner);
        entries.add(entry);
      } catch(CodedException2 ex) {
        throw new CodedException2(271, "Cannot open certificate store: could not read store data.");
      }
    }
    else {
      // Reached by every type without a branch, such as 11 or 12, and also by types 10 and 13 when
      // no PEM block matched and no other branch applied.
      throw new CodedException2(271, "Cannot open certificate store: could not read store data.");
    }
    //append self-signed certificate if none was imported
    if(entries.size() == count && keyPair != null && keyPair.getPrivateKey() != null) {
      // Runs only when this call added no certificate but left a key pair with a private half,
      // which includes a private key loaded by an earlier call. Public-only keys never get a
      // generated certificate.
      entry = new ParamEntry();
      entry.owner = buildSelfSignedCert(keyPair);
      ByteUtil.clearBytes(getDerEncoding(entry.owner));
      entry.name = getSubject(entry.owner);
      // Only generated entries are marked enabled; parsed certificates keep ParamEntry's default.
      entry.enabled = true;
      entries.add(entry);
    }
  }

  /**
   * Converts the key pair into the bean form KeyUtil needs, choosing by key type: 1 RSA, 2 DSA, 3
   * EC, 4 EdDSA. Any other type throws. The casts fail with ClassCastException if the key objects
   * are not of the expected interface.
   */
  private static CertificateChoice2 buildSelfSignedCert(BaseFunction keyRef) {
    CertificateChoice2 cert = new CertificateChoice2();
    Object keyBean;

    if(keyRef.getKeyType() == 2) {
      keyBean = KeyUtil.toDsaKeyBean((DSAPrivateKey)keyRef.getPrivateKey(), (DSAPublicKey)keyRef.getPublicKey());
    } else if(keyRef.getKeyType() == 3) {
      keyBean = KeyUtil.toEcKeyBean((ECPrivateKey)keyRef.getPrivateKey(), (ECPublicKey)keyRef.getPublicKey());
    } else if(keyRef.getKeyType() == 1) {
      keyBean = KeyUtil.toRsaKeyBean((RSAPrivateKey)keyRef.getPrivateKey(), (RSAPublicKey)keyRef.getPublicKey());
    } else {
      if(keyRef.getKeyType() != 4) {
        throw new CodedException2("Unsupported key algorithm.");
      }
      keyBean = KeyUtil.toEdKeyBean((EdDsaPrivateKey)keyRef.getPrivateKey(), (EdDsaPublicKey)keyRef.getPublicKey());
    }

    //build self-signed form of the certificate
    try {
      // The subject gets a random suffix, so each generated certificate has a different name. The
      // numeric arguments and the SHA1 digest name are passed unchanged to
      // buildCertificateStructure.
      cert.certificate = KeyUtil.buildCertificateStructure(keyBean, "CN=pem_key_" + ByteUtil.randomId(), 1, 0, 365, null, null, "SHA1");
      return cert;
    } catch(CryptoException ex) {
      throw new CodedException2(ex);
    }
  }

  /**
   * Decoding errors come from decode unchanged. The callers in parseStoreData catch
   * CodedException2 and rethrow it with their own messages.
   */
  private static CertificateChoice2 wrapCertificate(byte[] data) {
    CertificateChoice2 storeObj = new CertificateChoice2();
    storeObj.decode(data);
    return storeObj;
  }

  /**
   * A depth-first walk of the XML tree. An element named X509Data, RSAKeyValue or DSAKeyValue is
   * consumed whole and its children are not searched further, while any other element recurses
   * into each child.
   */
  private static void collectKeys(XmlElement root, String comment, Vector certs, Vector keys) {
    if(root == null)
      return;
    XmlElement child = null;

    int i;

    // Only the first X509Certificate child of each X509Data element is read; its text is
    // base64-decoded and parsed as DER.
    if(root.matchesName("X509Data")) {
      child = root.findChild("X509Certificate");
      if(child != null) {
        ParamEntry certEntry = new ParamEntry();
        certEntry.owner = wrapCertificate(ByteUtil.decodeBase64(child.getText()));
        certEntry.name = getSubject(certEntry.owner);
        certs.add(certEntry);
      }
    } else if(root.matchesName("RSAKeyValue")) {
      EncryptedKeyParts material = new EncryptedKeyParts();
      // Children are matched by name in any order. A missing child leaves that field unset on
      // EncryptedKeyParts, and unknown children are ignored.
      for(i = 0; i < root.getChildCount(); i++) {
        child = root.getChildAt(i);
        if(child.matchesName("Modulus")) {
          material.modulus = ByteUtil.decodeBase64(child.getText());
        } else if(child.matchesName("Exponent")) {
          material.publicExponent = ByteUtil.decodeBase64(child.getText());
        } else if(child.matchesName("D")) {
          material.privateExponent = ByteUtil.decodeBase64(child.getText());
        } else if(child.matchesName("P")) {
          material.prime1 = ByteUtil.decodeBase64(child.getText());
        } else if(child.matchesName("Q")) {
          material.prime2 = ByteUtil.decodeBase64(child.getText());
        } else if(child.matchesName("InverseQ")) {
          material.coefficient = ByteUtil.decodeBase64(child.getText());
        }
      }
      // One key is added per RSAKeyValue element even if it holds only the public values.
      keys.add(new EncryptedKeyReader(material, comment));
    } else if(root.matchesName("DSAKeyValue")) {
      DsaParams rawKey = new DsaParams();
      for(i = 0; i < root.getChildCount(); i++) {
        child = root.getChildAt(i);
        if(child.matchesName("P")) {
          rawKey.p = ByteUtil.decodeBase64(child.getText());
        } else if(child.matchesName("Q")) {
          rawKey.q = ByteUtil.decodeBase64(child.getText());
        } else if(child.matchesName("G")) {
          rawKey.g = ByteUtil.decodeBase64(child.getText());
        } else if(child.matchesName("Y")) {
          rawKey.y = ByteUtil.decodeBase64(child.getText());
        } else if(child.matchesName("X")) {
          rawKey.x = ByteUtil.decodeBase64(child.getText());
        }
      }
      // The DSA parameters are wrapped in RsaPrivateKey2, the same class parseOpenSshPrivateKey
      // uses for DSA.
      keys.add(new RsaPrivateKey2(rawKey, comment));
    } else {
      // Recursion depth equals the XML nesting depth; a null root, possible for an empty document,
      // returns at the top.
      for(i = 0; i < root.getChildCount(); i++) {
        collectKeys(root.getChildAt(i), comment, certs, keys);
      }
    }
  }

  /**
   * Groups 7, 10 and 12 of PUTTY_KEY_PATTERN hold the MAC line, the public blob and the private
   * blob. The private blob is decrypted with the password and MAC before the algorithm is even
   * known.
   */
  private static BaseFunction parsePpkKey(LineReader reader, String password, String comment) {
    String mac = reader.group(7);
    String encodedPublic = reader.group(10);
    String encodedPrivate = reader.group(12);

    //private block is decrypted with the password
    PacketBuffer2 packet = new PacketBuffer2(KeyUtil.decryptAesPkcs8(KeyUtil.ensurePositive(ByteUtil.decodeBytes(encodedPrivate)), password, mac));
    // The public blob is read as SSH wire data. Its first string names the algorithm, and the
    // buffer is passed on positioned just after that string.
    PacketBuffer2 packet2 = new PacketBuffer2(KeyUtil.ensurePositive(ByteUtil.decodeBytes(encodedPublic)));

    String algo;
    try {
        // A corrupt public blob fails here with code 271 and a hint about the encoding, the same
        // message decodePemKey uses.
        algo = packet2.readString();
    } catch(CodedException2 ex) {
        throw new CodedException2(ex, 271, "Cannot open certificate store: unknown key structure. Please verify that the PEM data is correctly encoded.");
    }
    if(algo.equalsIgnoreCase("ssh-rsa"))
        return new KeyMaterialLoader(packet2, packet, comment);
    if(algo.equalsIgnoreCase("ssh-dss"))
        return new EncryptedKeyParams(packet2, packet, comment);
    // Both Edwards curves share one decoder, separated by the codes 3 and 4 passed as its third
    // argument.
    if(algo.equalsIgnoreCase("ssh-ed25519"))
        return new PasswordKeyDecoder2(packet2, packet, 3, comment);
    if(algo.equalsIgnoreCase("ssh-ed448"))
        return new PasswordKeyDecoder2(packet2, packet, 4, comment);
    // Only the three NIST curve names reach EcSshKeyParams; any other name ends with code 271.
    if(!algo.equalsIgnoreCase("ecdsa-sha2-nistp256")
    && !algo.equalsIgnoreCase("ecdsa-sha2-nistp384")
    && !algo.equalsIgnoreCase("ecdsa-sha2-nistp521")) {
      throw new CodedException2(271, "Cannot open certificate store: unrecognized SSH public key algorithm.");
    }
    return new EcSshKeyParams(packet2, packet, comment);
  }

  /**
   * Turns the textual PEM body into bytes and leaves all label handling to decodePemKey.
   */
  private static BaseFunction decodeKey(String encodedData, String password, String headers, String keyKind, String keyLabel, String comment) {
    return decodePemKey(ByteUtil.decodeBytes(encodedData), password, headers, keyKind, keyLabel, comment);
  }

  /**
   * Chooses a decoder from keyLabel and keyKind, applying any PEM encryption headers first. Every
   * branch either sets keyRef or throws, and a label with no matching branch falls through to the
   * final null check.
   */
  private static BaseFunction decodePemKey(byte[] keyData, String password, String headers, String keyKind, String keyLabel, String comment) {
    byte[] iv = null;
    String cipherName = null;

    boolean isPriv = (keyKind != null && keyKind.equalsIgnoreCase("PRIVATE"));
    BaseFunction keyRef = null;

    // Headers are optional. Without them cipherName and iv stay null, which decides the
    // private-key branch below.
    if(headers != null && headers.length() > 0) {
      LineReader reader = KeyUtil.HEADER_PATTERN.match(headers);
      if(reader.hasMatch()) {
        do {
          String headerName = reader.group(1);
          String headerValue = reader.group(2);
          if(headerValue != null && headerValue.length() > 0) {
            headerValue = headerValue.trim();
            // Only DEK-Info is used, in the form "cipher,hexIV".
            if(headerName.equalsIgnoreCase("DEK-Info")) {
              // A value such as "cipher,0011..." splits into the cipher name and a hex IV, which
              // is decoded into bytes.
              String[] parts = ByteUtil.splitOn(headerValue, ",", true);
              cipherName = parts[0];
              iv = ByteUtil.decode(ByteUtil2.FORMAT_HEX, ByteUtil.toBytes(parts[1]));
            }
          }
        }
        while(reader.next());
      }
    }

    // All branches below work on the prepared bytes, so this has to run before any packet parsing.
    keyData = KeyUtil.ensurePositive(keyData);
    // SSH2 encrypted private keys start with a magic integer, then a length, then a key type
    // string, then a cipher name string, followed by the length-prefixed encrypted body.
    if(keyLabel.equalsIgnoreCase("SSH2 ENCRYPTED PRIVATE")) {
      PacketBuffer2 packet = new PacketBuffer2(keyData);
      //reads the magic number
      if(packet.readInt() != 0x3f6ff9eb) {
        // A wrong magic number stops parsing before the password is ever used.
        String msg = "Cannot open certificate store: invalid header in \"" + keyLabel + "\" data.";
        throw new CodedException2(271, msg);
      }
      //reads package length
      packet.readInt();
      //reads key type
      String string = packet.readString();
      //reads cipher name
      String string2 = packet.readString();
      //decrypts the key bytes using the cipher name and password
      byte[] decrypted = KeyUtil.encryptPemData(packet.readLengthPrefixed(), password, string2, null, true);
      //create the key by its type
      string = string.toLowerCase();
      // The key type is lowercased and matched by prefix. A prefix outside these three leaves
      // keyRef null, so the unknown-format error below is thrown.
      if(string.startsWith("if-modn{sign{rsa"))
        keyRef = new PasswordProtectedKey2(decrypted, comment);
      else if(string.startsWith("dl-modp{sign{dsa"))
        keyRef = new PrivateKeyDecoder3(decrypted, comment);
      else if(string.startsWith("ec-modp"))
        keyRef = new EncryptedPrivateKey(decrypted, comment);

    } else if(keyLabel.equalsIgnoreCase("SSH2 PUBLIC")) {
      // The first wire string names the algorithm. Case-insensitive names are checked for RSA, DSA
      // and Ed25519, but the ecdsa prefix is matched case-sensitively, and ssh-ed448 is not
      // accepted on this path.
      PacketBuffer2 packet2 = new PacketBuffer2(keyData);
      String algo;
      try {
        algo = packet2.readString();
      }
      catch(CodedException2 ex) {
        throw new CodedException2(ex, 271, "Cannot open certificate store: unknown key structure. Please verify that the PEM data is correctly encoded.");
      }
      if(algo.equalsIgnoreCase("ssh-rsa")) {
        keyRef = new PasswordDerivedKey(packet2, comment);
      } else if(algo.equalsIgnoreCase("ssh-dss")) {
        keyRef = new EncryptionKeyParams(packet2, comment);
      } else if(algo.startsWith("ecdsa-sha2-")) {
        keyRef = new EcSshPublicKeyDecoder(packet2, comment);
      } else if(algo.equalsIgnoreCase("ssh-ed25519")) {
        keyRef = new EdKeyEntryWriter(packet2, comment);
      } else {
        throw new CodedException2(271, "Cannot open certificate store: unrecognized SSH public key algorithm.");
      }

    } else if(isPriv) {
      // Traditional PEM handling runs when encryption headers exist or the label is specific, such
      // as "RSA PRIVATE". Bare "PRIVATE" or "ENCRYPTED PRIVATE" without headers goes to PKCS#8.
      // For example, "PRIVATE" with a DEK-Info header is decrypted but matches no label, so it
      // ends in the unknown-format error.
      if(cipherName != null || iv != null
      || !(
      keyLabel.equalsIgnoreCase("ENCRYPTED PRIVATE")
      || keyLabel.equalsIgnoreCase("PRIVATE")
      )) {
        // OpenSSH keys carry their own KDF and cipher inside the body, so the PEM header values
        // are not used for them.
        if(keyLabel.equalsIgnoreCase("OPENSSH PRIVATE")) {
          keyRef = parseOpenSshPrivateKey(keyData, password, comment);
        } else {
          //decrypts the key bytes using the password
          byte[] decrypted = KeyUtil.encryptPemData(keyData, password, cipherName, iv, false);
          //create the key pair object
          if(keyLabel.equalsIgnoreCase("RSA PRIVATE")) {
            keyRef = new RsaPrivateKey3(decrypted, comment);
          } else if(keyLabel.equalsIgnoreCase("DSA PRIVATE")) {
            keyRef = new DsaPrivateKeyDecoder(decrypted, comment);
          } else if(keyLabel.equalsIgnoreCase("EC PRIVATE")) {
            keyRef = new EcPrivateKey2(decrypted, comment);
          }
        }
      } else {
        //creates the key pair from the PKCS8 data
        keyRef = decodePkcs8Key(keyData, false, keyLabel.equalsIgnoreCase("ENCRYPTED PRIVATE"), password, comment);
      }
    } else if(keyLabel.equalsIgnoreCase("RSA PUBLIC")) {
      // Public labels are only reached when isPriv is false, so a labeled public block read with a
      // password set never gets here.
      keyRef = new RsaPublicKey(keyData, comment);
    } else if(keyLabel.equalsIgnoreCase("DSA PUBLIC")) {
      keyRef = new DsaPrivateKey2(keyData, comment);
    } else if(keyLabel.equalsIgnoreCase("EC PUBLIC")) {
      keyRef = new EcPublicKeyParser(keyData, comment);
    } else if(keyLabel.equalsIgnoreCase("PUBLIC")) {
      //creates the key pair from the X509 data
      keyRef = decodeX509Key(keyData, comment);
    }

    // Reached by any unhandled label and by decoders that left keyRef null, for example an unknown
    // algorithm inside an OpenSSH key.
    if(keyRef == null) {
      throw new CodedException2(271, "Cannot open certificate store: the private key format is unknown.");
    }
    return keyRef;
  }

  //derives 48 bytes from the password and salt: a 32-byte key followed by a 16-byte IV
  static void bcryptPbkdf(String password, String kdfName, byte[] salt, int rounds, byte[] key, byte[] iv) throws CryptoException {
    // This check runs before the KDF name is examined, so in FIPS mode even unencrypted OpenSSH
    // keys fail with "none".
    if(fipsCompliant) {
        throw new CryptoException("OpenSSH formatted keys are not supported in FIPS compliance mode.");
    }
    // Only "bcrypt" writes output; any other KDF name leaves key and iv untouched.
    if(ByteUtil.sameText(kdfName, "bcrypt")) {
      byte[] output = new byte[48];
      byte[] block = new byte[32];
      byte[] scratch = new byte[32];

      // The 48 output bytes are spread across 32-byte blocks. stride = (48+31)/32 = 2 and perBlock
      // = (48+1)/2 = 24, so block 1 fills even positions 0..46 and block 2 fills odd positions
      // 1..47.
      int count = 48;
      int stride = (count + 32 - 1) / 32;
      int perBlock = (count + stride - 1) / stride;
      int total = count;

      // The password is hashed once with SHA-512, and that hash is reused for every block and
      // round.
      HashAlgorithm digest = BinaryCodec.getCipher("sha512");
      digest.reset();
      byte[] password2 = ByteUtil.decodeBytes(password);
      digest.digestRange(password2, 0, password2.length);
      byte[] passwordHash = BinaryCodec.getNonce(digest);

      // Each block's salt input is the salt followed by the block counter i as a four-byte
      // big-endian number: 1 for the first block, 2 for the second.
      byte[] tmpsalt = new byte[salt.length + 4];
      ArrayUtil.copyRange(salt, 0, tmpsalt, 0, salt.length);
      int i = 1;
      while(count > 0) {
        tmpsalt[salt.length] = (byte)((i & 0xff000000) >> 24);
        tmpsalt[salt.length + 1] = (byte)((i & 0x00ff0000) >> 16);
        tmpsalt[salt.length + 2] = (byte)((i & 0x0000ff00) >> 8);
        tmpsalt[salt.length + 3] = (byte)((i & 0x000000ff));

        digest.reset();
        digest.digestRange(tmpsalt, 0, tmpsalt.length);
        // The first round hashes the salted counter and seeds both block and scratch. Each later
        // round hashes the previous scratch and XORs the result into block.
        BcryptHash.hash(passwordHash, BinaryCodec.getNonce(digest), block);

        System.arraycopy(block, 0, scratch, 0, scratch.length);
        // With rounds of 1 or less this loop is skipped and block is the single first hash. Parsed
        // files may supply any round count.
        for(int j = 1; j < rounds; j++) {
          digest.reset();
          digest.digestRange(scratch, 0, scratch.length);
          BcryptHash.hash(passwordHash, BinaryCodec.getNonce(digest), scratch);

          for(int tel = 0; tel < 32; tel++) {
            block[tel] ^= scratch[tel];
          }
        }

        // used records how many bytes were actually placed. The early break fires when a position
        // passes total, so count never goes negative.
        int used = perBlock;
        perBlock = perBlock > count ? count : perBlock;
        for(int j = 0; j < perBlock; j++) {
          int dest = j * stride + (i - 1);
          if(dest >= total) {
            used = j;
            break;
          }
          output[dest] = block[j];
        }
        count -= used;
        i++;
      }
      // The first 32 bytes become the key and the next 16 the IV; callers pass arrays of exactly
      // those sizes.
      System.arraycopy(output, 0, key, 0, key.length);
      System.arraycopy(output, 32, iv, 0, iv.length);
    }
  }

  /**
   * Parses the openssh-key-v1 layout: magic, cipher name, KDF name, KDF options, key count, public
   * key blob, then the private section, decrypted first when the KDF is bcrypt. Unknown algorithm
   * names in the private section return null.
   */
  private static BaseFunction parseOpenSshPrivateKey(byte[] dataBlock, String password, String comment) {
    BaseFunction keyRef = null;

    try {
      byte[] salt = new byte[0];
      byte[] key = new byte[32];
      byte[] iv = new byte[16];
      int rounds = 0;

      PacketBuffer2 dataBuffer = new PacketBuffer2(dataBlock);

      // The magic is a NUL-terminated string and is compared case-insensitively.
      if(!dataBuffer.readCString().equalsIgnoreCase("openssh-key-v1")) { throw new CodedException2("Error decoding MAGIC."); }
      //reads cipher name
      String cipherName = dataBuffer.readString();
      //reads the KDF name
      String kdf = dataBuffer.readString();
      // With "none" the options field is an empty string. With bcrypt it is a length followed by
      // the salt and the round count.
      if(kdf.equalsIgnoreCase("none")) {
        dataBuffer.readString();
      } else {
        //reads 32-bit KDF length
        dataBuffer.readInt();
        //reads salt
        salt = dataBuffer.readLengthPrefixed();
        rounds = dataBuffer.readInt();
      }
      // The first integer is the key count, which is not checked. The second is the length of the
      // public key blob, whose fields are then read one by one below.
      dataBuffer.readInt();
      // Only one key is supported: after this length the code reads straight into the first public
      // key's fields.
      dataBuffer.readInt();

      //Convert the password from string format to a raw key
      bcryptPbkdf(password, kdf, salt, rounds, key, iv);

      //reads the public key algorithm name
      String algo = dataBuffer.readString();

      //skips the public key based on the key algorithm provided
      if(algo.equalsIgnoreCase("ssh-rsa")) {
        dataBuffer.readLengthPrefixed();
        dataBuffer.readLengthPrefixed();
      } else if(algo.equalsIgnoreCase("ssh-dss")) {
        dataBuffer.readLengthPrefixed();
        dataBuffer.readLengthPrefixed();
        dataBuffer.readLengthPrefixed();
        dataBuffer.readLengthPrefixed();
      } else if(algo.equalsIgnoreCase("ecdsa-sha2-nistp256") || algo.equalsIgnoreCase("ecdsa-sha2-nistp384") || algo.equalsIgnoreCase("ecdsa-sha2-nistp521")) {
        dataBuffer.readString();
        dataBuffer.readLengthPrefixed();
      } else if(algo.equalsIgnoreCase("ssh-ed25519")) {
        dataBuffer.readLengthPrefixed();
      }

      //reads the length of the private block
      int cipherLength = dataBuffer.readInt();
      // For any other KDF the private section is read in place, with cipherLength consumed and not
      // used.
      if(ByteUtil.sameText(kdf, "bcrypt")) {
        BlockCipher2 cipher;
        //create the decryption cipher
        try {
          cipher = BinaryCodec.getSymmetricCipher("aes");
        }
        catch(Exception ex) {
          throw new CodedException2(271, CodedException2.messageOf(ex));
        }
        BinaryCodec.setMode(cipher, 1);
        BinaryCodec.setPadding(cipher, 1);
        byte[] plain;
        if(cipherName.toLowerCase().endsWith("-ctr")) {
          // CTR: the keystream is the ECB (mode 2) encryption of the counter blocks from the IV.
          byte[] counters = new byte[cipherLength];
          // iv acts as a 128-bit big-endian counter: each 16-byte slot gets the current value,
          // then the last byte is incremented and a carry ripples forward. For example, ...00FF
          // becomes ...0100.
          for(int off = 0; off < cipherLength; off += 16) {
            System.arraycopy(iv, 0, counters, off, 16);
            for(int i = 15; i >= 0 && ++iv[i] == 0; i--);
          }
          BinaryCodec.setMode(cipher, 2);
          plain = cipher.createEncryptor(key, iv).process(counters, 0, cipherLength);
          byte[] encrypted = dataBuffer.readByteArray(cipherLength);
          for(int i = 0; i < cipherLength; i++)
            plain[i] ^= encrypted[i];
        }
        else
          plain = cipher.createDecryptor(key, iv).process(dataBuffer.readByteArray(cipherLength), 0, cipherLength);
        // The buffer is switched to the plaintext, so the reads below come from the decrypted
        // private section.
        dataBuffer.reset();
        dataBuffer.setDataRange(plain, 0, plain.length);
      }

      //skip the checksum
      dataBuffer.readInt();
      dataBuffer.readInt();

      //extracts the next key algorithm name
      algo = dataBuffer.readString();
      //create the appropriate key entry based on the key algorithm
      if(algo.equalsIgnoreCase("ssh-rsa")) {
        // OpenSSH private RSA fields come in the order n, e, d, iqmp, p, q, which is why
        // coefficient is read before the primes.
        EncryptedKeyParts material = new EncryptedKeyParts();
        material.modulus = dataBuffer.readLengthPrefixed();
        material.publicExponent = dataBuffer.readLengthPrefixed();
        material.privateExponent = dataBuffer.readLengthPrefixed();
        material.coefficient = dataBuffer.readLengthPrefixed();
        material.prime1 = dataBuffer.readLengthPrefixed();
        material.prime2 = dataBuffer.readLengthPrefixed();
        keyRef = new EncryptedKeyReader(material, comment);

      } else if(algo.equalsIgnoreCase("ssh-dss")) {
        DsaParams rawKey = new DsaParams();
        rawKey.p = dataBuffer.readLengthPrefixed();
        rawKey.q = dataBuffer.readLengthPrefixed();
        rawKey.g = dataBuffer.readLengthPrefixed();
        rawKey.y = dataBuffer.readLengthPrefixed();
        rawKey.x = dataBuffer.readLengthPrefixed();
        keyRef = new RsaPrivateKey2(rawKey, comment);

      } else if(algo.equalsIgnoreCase("ecdsa-sha2-nistp256") || algo.equalsIgnoreCase("ecdsa-sha2-nistp384") || algo.equalsIgnoreCase("ecdsa-sha2-nistp521")) {
        // The curve name inside the private section is turned into an OID, which is needed to
        // decode the point.
        String curveOid = EcKeyMaterial.curveNameToOid(dataBuffer.readString());
        ECPoint publicPoint = EcKeyMaterial.decodePoint(dataBuffer.readLengthPrefixed(), curveOid);
        // The signum of 1 reads the scalar as unsigned, so a leading high bit does not make it
        // negative.
        BigInteger privateValue = new BigInteger(1, dataBuffer.readLengthPrefixed());
        keyRef = new NamedEcCurve(curveOid, publicPoint, privateValue, comment);

      } else if(algo.equalsIgnoreCase("ssh-ed25519")) {
        byte[] publicKey = dataBuffer.readLengthPrefixed();
        byte[] privateKey = dataBuffer.readLengthPrefixed();
        String comment2 = dataBuffer.readString();
        // The private field is copied only up to 32 bytes. arraycopy throws if it is shorter, and
        // the exception is wrapped below.
        byte[] privateKey2 = new byte[32];
        System.arraycopy(privateKey, 0, privateKey2, 0, 32);
        keyRef = new EdDsaKey(3, publicKey, privateKey2, comment2, comment);
      }
      // Reached with keyRef still null for algorithm names not listed above.
      return keyRef;

    } catch(CodedException2 ex) {
      // CodedException2 is rethrown unchanged so its original code survives; any other failure is
      // wrapped with code 271.
      throw ex;
    }
    catch(CryptoException ex) {
      throw new CodedException2(271, "Failed to decode OpenSSH private key: " + CodedException2.messageOf(ex));
    }
    catch(Exception ex) {
      throw new CodedException2(271, "Failed to decode OpenSSH private key: " + CodedException2.messageOf(ex));
    }
  }

  /**
   * Export always asks for aes256-cbc with 16 bcrypt rounds. An empty password still turns
   * encryption off inside encodeOpenSshKey.
   */
  private static byte[] encodeOpenSsh(BaseFunction kp, String password, String comment) {
    return encodeOpenSshKey(kp, password, comment, "aes256-cbc", 16);
  }

  /**
   * Writes the same layout that parseOpenSshPrivateKey reads. Zero or negative rounds become 16,
   * and with a non-empty password only aes256-cbc or an empty name is accepted, otherwise code 283
   * is thrown.
   */
  private static byte[] encodeOpenSshKey(BaseFunction kp, String password, String comment, String cipherName, int rounds) {
    String kdf = "bcrypt";

    if(rounds <= 0)
      rounds = 16;

    // Without a password both fields become "none", so the private section below is written in
    // clear.
    if(ByteUtil.isEmpty(password)) {
       cipherName = "none";
       kdf = "none";

    } else if(ByteUtil.isEmpty(cipherName)) {
       cipherName = "aes256-cbc";
    } else if(!ByteUtil.sameText(cipherName, "aes256-cbc")) {
       throw new CodedException2(283, "Cannot encode certificate: unsupported encryption algorithm " + cipherName);
    }

    byte[] key = new byte[32];
    byte[] iv = new byte[16];
    int blocksize = 16;
    // The fields are written in reader order: magic, cipher, kdf, KDF options, key count 1, public
    // blob, private section.
    PacketBuffer2 encoder = new PacketBuffer2();
    //add the MAGIC and cipher name and kdf fields
    encoder.writeCString("openssh-key-v1");
    encoder.writeString(cipherName);
    encoder.writeString(kdf);
    try {
      if(ByteUtil.sameText(kdf, "bcrypt")) {
        //generate a random salt
        byte[] saltBytes = new byte[16];
        // A fresh salt is drawn on every call, so encoding the same key twice gives different
        // bytes.
        BinaryCodec.fillRandom(saltBytes);
        bcryptPbkdf(password, kdf, saltBytes, rounds, key, iv);
        //encode the salt and the rounds
        PacketBuffer2 bodyData = new PacketBuffer2();
        // The options field is a length-prefixed buffer holding the salt and a round-count
        // integer, matching the readInt, readLengthPrefixed, readInt sequence in the parser.
        bodyData.writeLengthPrefixed(saltBytes);
        bodyData.writeInt(rounds);
        encoder.writeLengthPrefixed(bodyData.getData());
      } else if(ByteUtil.sameText(kdf, "none")) {
        encoder.writeString("");
      }
      //write the key count
      encoder.writeInt(1);
      PacketBuffer2 publicData = new PacketBuffer2();
      //generate the check value (4-byte random value)
      int nextInt = new Random().nextInt();
      PacketBuffer2 privateData = new PacketBuffer2();
      //the check value is written twice
      privateData.writeInt(nextInt);
      privateData.writeInt(nextInt);
      int keyType = kp.getKeyType();
      // The public blob uses the ssh-rsa wire order e then n, while the private section uses n, e,
      // d, iqmp, p, q. toByteArray gives a signed big-endian form with a leading zero byte when
      // the top bit is set.
      if(keyType == 1) {
        RsaKeyData rsaKey = (RsaKeyData)kp;
        publicData.writeString("ssh-rsa");
        //encode the public values
        publicData.writeLengthPrefixed(rsaKey.publicExponent.toByteArray()); //e
        publicData.writeLengthPrefixed(rsaKey.modulus.toByteArray());        //n
        //encode the private values
        privateData.writeString("ssh-rsa");
        privateData.writeLengthPrefixed(rsaKey.modulus.toByteArray());        //n
        privateData.writeLengthPrefixed(rsaKey.publicExponent.toByteArray()); //e
        privateData.writeLengthPrefixed(rsaKey.privateExponent.toByteArray());//d
        privateData.writeLengthPrefixed(rsaKey.coefficient.toByteArray());    //coefficient of q mod p
        privateData.writeLengthPrefixed(rsaKey.prime1.toByteArray());         //p
        privateData.writeLengthPrefixed(rsaKey.prime2.toByteArray());         //q

      } else if(keyType == 2) {
        publicData.writeString("ssh-dss");
        DsaKeyBase3 key2 = (DsaKeyBase3)kp;
        //encode the public values
        publicData.writeLengthPrefixed(key2.prime.toByteArray());
        publicData.writeLengthPrefixed(key2.subprime.toByteArray());
        publicData.writeLengthPrefixed(key2.generator.toByteArray());
        publicData.writeLengthPrefixed(key2.publicValue.toByteArray());
        //encode the private values
        privateData.writeString("ssh-dss");
        privateData.writeLengthPrefixed(key2.prime.toByteArray());
        privateData.writeLengthPrefixed(key2.subprime.toByteArray());
        privateData.writeLengthPrefixed(key2.generator.toByteArray());
        privateData.writeLengthPrefixed(key2.publicValue.toByteArray());
        privateData.writeLengthPrefixed(key2.privateValue.toByteArray());

      } else if(keyType == 3) {
        // Curve ids 0, 1 and 2 map to nistp256, nistp384 and nistp521; any other id throws code
        // 283.
        EcKeyMaterial key3 = (EcKeyMaterial)kp;
        //encode the EC curve
        int curveId = EcKeyMaterial.curveToId(key3.curveSpec);
        String curveName;
        if(curveId == 0) {
          publicData.writeString("ecdsa-sha2-nistp256");
          curveName = "nistp256";
        } else if(curveId == 1) {
          publicData.writeString("ecdsa-sha2-nistp384");
          curveName = "nistp384";
        } else {
          if(curveId != 2) {
            throw new CodedException2(283, "Unsupported curve.");
          }
          publicData.writeString("ecdsa-sha2-nistp521");
          curveName = "nistp521";
        }

        // The affine coordinates are packed into an uncompressed point sized for the curve id, and
        // the same bytes go into both the public and the private sections.
        byte[] ecRaw = EcKeyMaterial.encodeUncompressedPoint(key3.publicPoint.getAffineX().toByteArray(), key3.publicPoint.getAffineY().toByteArray(), curveId);
        //encode the public values
        publicData.writeString(curveName);
        publicData.writeLengthPrefixed(ecRaw);
        //encode the private values
        privateData.writeString("ecdsa-sha2-" + curveName);
        privateData.writeString(curveName);
        privateData.writeLengthPrefixed(ecRaw);
        privateData.writeLengthPrefixed(key3.privateValue.toByteArray());
      } else {
        if(keyType != 4) {
          throw new CodedException2("Unsupported key algorithm.");
        }
        EdDsaKey key4 = (EdDsaKey)kp;
        //encode the public values
        publicData.writeBytes(key4.getPublicKey().getEncoded());
        //encode the private values
        privateData.writeBytes(key4.getPrivateKey().getEncoded());
      }
      // The public blob is written before the comment and padding are added, so only the private
      // section carries them.
      encoder.writeLengthPrefixed(publicData.getData());
      //encode the comment
      privateData.writeString(comment);

      //pad out to the cipher block size
      int padding = blocksize - privateData.getLength() % blocksize;
      // Padding is always 1 to 16 bytes counting 1, 2, 3 and so on. For example, a 37-byte section
      // gets 16 - 37 % 16 = 11 bytes numbered 1 to 11, and a 48-byte section gets a full 16.
      byte[] padbuf = new byte[padding];
      for(int tel = 0; tel < padding; tel++) {
         padbuf[tel] = (byte) (tel + 1);
      }
      privateData.writeBytes(padbuf);
      byte[] data1 = privateData.getData();
      //add the key block: it may be encrypted
      if(ByteUtil.sameText(cipherName, "aes256-cbc")) {
        //create the encryption cipher
        BlockCipher2 cipher = BinaryCodec.getSymmetricCipher("aes");
        BinaryCodec.setMode(cipher, 1);
        BinaryCodec.setPadding(cipher, 1);
        BlockTransform2 preProcessor = cipher.createEncryptor(key, iv);
        //encrypt the key bits
        try {
          data1 = preProcessor.process(data1, 0, data1.length);
        }
        catch(Exception ex) {
          throw new CodedException2(283, CodedException2.messageOf(ex));
        }
      }
      //write the key bytes
      encoder.writeLengthPrefixed(data1);
    } catch(CryptoException3 ex) {
      throw new CodedException2(271, "Failed to encode OpenSSH private key: " + CodedException2.messageOf(ex));
    }
    return encoder.getData();
  }

  /**
   * The only caller passes pemFormat false. Encrypted input is unwrapped first, and the plain
   * PrivateKeyInfo's algorithm OID then picks the RSA, DSA or EC decoder.
   */
  private static BaseFunction decodePkcs8Key(byte[] keyData, boolean pemFormat, boolean isEncrypted, String password, String comment) {
    try {
      if(pemFormat) {
        keyData = KeyUtil.ensurePositive(keyData);
      }
      if(isEncrypted) {
        //read the encrypted private key structure
        ByteWriter3 info = new ByteWriter3(keyData);
        //read the raw key block
        byte[] dataBlock = info.readSubElementAt(0).readBytesAt(1);
        //extract the parameters of the decryption
        String schemeOid = info.readSubElementAt(0).readSubElementAt(0).readOidString();
        // The KDF OID, its salt and iteration count, the encryption OID and its IV are all read at
        // fixed child positions, so the structure must nest exactly as these paths expect.
        String kdfOid = info.readSubElementAt(0).readSubElementAt(0).readSubElementAt(1).readSubElementAt(0).readOidString();
        ByteWriter3 kdfParams = info.readSubElementAt(0).readSubElementAt(0).readSubElementAt(1).readSubElementAt(0).readSubElementAt(1);
        byte[] salt = kdfParams.readContent();
        int iterations = kdfParams.readInteger();
        ByteWriter3 encScheme = info.readSubElementAt(0).readSubElementAt(0).readSubElementAt(1).readSubElementAt(1);
        String encOid = encScheme.readOidString();
        byte[] iv = encScheme.readContent();
        //validate the OIDs
        if(!kdfOid.equals("1.2.840.113549.1.5.12") || !schemeOid.equals("1.2.840.113549.1.5.13"))
          throw new CodedException2(271, "Failed to decode PKCS8 private key: we only support pkcs5PBKDF2 & pkcs5PBES2.");
        // Only one cipher OID is accepted, and the PRF is fixed as HMAC-SHA1 in the call below.
        if(!encOid.equals("1.2.840.113549.3.7"))
          throw new CodedException2(271, "Failed to decode PKCS8 private key: we only support DES-EDE3-CBC encryption schema.");
        //decrypt the key bytes
        keyData = KeyUtil.encryptPemDataFull(dataBlock, password, "DES-EDE3-CBC", salt, false, "hmacsha1", iterations, iv);
      }
      // This parses either the decrypted bytes or the caller's bytes, and the decoders below
      // receive keyData itself, not the trimmed element.
      ByteWriter3 ber = new ByteWriter3(keyData);
      //trim off any garbage
      ber.trimToElement();
      //extract key type from the PrivateKeyInfo
      String oid = ber.readSubElementAt(1).readOidString();
      BaseFunction keyRef;
      // The OID comes from child 1 of the PrivateKeyInfo, after the version integer.
      if(oid.equals("1.2.840.113549.1.1.1")) {
        keyRef = new RsaPrivateKey3(keyData, comment);
      } else if(oid.equals("1.2.840.10040.4.1")) {
        keyRef = new DsaPrivateKeyDecoder(keyData, comment);
      } else if(oid.equals("1.2.840.10045.2.1")) {
        keyRef = new PrivateKeyDecoder2(keyData, comment);
      } else {
        throw new CodedException2(271, "Cannot open certificate store: unknown algorithm OID: " + oid);
      }
      return keyRef;
    }
    catch(CodedException2 ex) {
      throw ex;
    }
    catch(Exception ex) {
      throw new CodedException2(271, "Failed to decode PKCS8 private key: " + CodedException2.messageOf(ex));
    }
  }

  /**
   * Reads the OID from child 0 of the SubjectPublicKeyInfo and hands the full bytes to the
   * matching public key class.
   */
  private static BaseFunction decodeX509Key(byte[] keyData, String comment) {
    try {
      ByteWriter3 ber = new ByteWriter3(keyData);
      //trim off any garbage
      ber.trimToElement();
      //extract key type from the AlgorithmIdentifier
      String oid = ber.readSubElementAt(0).readOidString();
      BaseFunction keyRef;
      // Same three algorithm OIDs as decodePkcs8Key, each mapped to its public-key decoder.
      if(oid.equals("1.2.840.113549.1.1.1")) {
        keyRef = new RsaPublicKey(keyData, comment);
      } else if(oid.equals("1.2.840.10040.4.1")) {
        keyRef = new DsaPrivateKey2(keyData, comment);
      } else if(oid.equals("1.2.840.10045.2.1")) {
        keyRef = new EcPublicKeyParser(keyData, comment);
      } else {
        throw new CodedException2(271, "Cannot open certificate store: unknown algorithm OID: " + oid);
      }
      return keyRef;
    }
    catch(CodedException2 ex) {
      throw ex;
    }
    catch(Exception ex) {
      throw new CodedException2(271, "Failed to decode public key: " + CodedException2.messageOf(ex));
    }
  }

  /**
   * Issuer and serial lookup. If either is empty, findCertificate falls back to subject matching
   * with an empty subject, which matches the first entry as a substring.
   */
  public CommandOptions getEntryByAlias(String issuer, String serialNumber) {
    return findCertificate(issuer, serialNumber, "", null);
  }

  /**
   * Subject or DER lookup with no issuer. With an empty alias the substring rule also selects the
   * first entry unless a DER match replaces it.
   */
  public CommandOptions createEntryFromBytes(String alias, byte[] certId) {
    return findCertificate("", "", alias, certId);
  }

  /**
   * Finds a certificate and fills a CommandOptions. A loaded public key takes precedence over the
   * match, and code 272 is thrown only when neither a match nor a key pair exists.
   */
  protected CommandOptions findCertificate(String issuer, String serialNumber, String subjectName, byte[] certBlob) {
    String certName;
    CommandOptions cp;
    ParamEntry entry, result = null;

    for(int i = 0; i < entries.size(); i++) {
       entry = (ParamEntry)entries.get(i);
       // In issuer and serial mode the loop does not break, so the last matching entry wins. The
       // issuer must match exactly, while the serial is compared ignoring case.
       if(issuer.length() > 0 && serialNumber.length() > 0) {
          //look up the certificate by its issuer/serial number
          certName = getIssuer(entry.owner);
          String certSerial = getSerialNumber(entry.owner);
          if(certName.equals(issuer) && certSerial.toUpperCase().equals(serialNumber.toUpperCase())) {
             result = entry;
          }
       } else {
          //look up the certificate by its subject
          certName = getSubject(entry.owner);
          // "*" takes the first entry. An exact or DN-normalized match stops the loop, while a
          // substring match is kept only if nothing matched earlier.
          if(subjectName.equals("*")) {
             result = entry;
             break;
          } else if(ByteUtil.sameText(certName, subjectName)
          || ByteUtil.sameText(KeyUtil.normalizeDn(certName), KeyUtil.normalizeDn(subjectName))) {
             result = entry;
             break;
          } else if(result == null && (certName.toLowerCase().indexOf(subjectName.toLowerCase()) > -1
          || KeyUtil.normalizeDn(certName).toLowerCase().indexOf(KeyUtil.normalizeDn(subjectName.toLowerCase())) > -1
          )) {
             result = entry;
          }

          // A DER match overrides any earlier substring choice. An exact subject match breaks
          // before this line, so a later entry's bytes are never compared.
          if(ByteUtil.bytesEqual(certBlob, getDerEncoding(entry.owner)))
             result = entry;
       }
    }

    //create the encapsulation
    cp = new CommandOptions();
    // When public key data was stored, the result describes the key pair and any matched
    // certificate is ignored.
    if(publicKeyBytes != null && publicKeyBytes.length > 0) {
      cp.setEncoded(publicKeyBytes);
       //assign the key type
       if(keyPair.getKeyType() == 1) {
          cp.setKeyType("RSA");
       } else if(keyPair.getKeyType() == 2) {
          cp.setKeyType("DSA");
       } else if(keyPair.getKeyType() == 3) {
          cp.setKeyType("ECC");
       } else if(keyPair.getKeyType() == 4) {
          cp.setKeyType("EdDSA");
       }
       //assign the fingerprint values
       byte[] keyBits2;
       // publicKeyBytes holds PEM text when taken from a PEM block and raw wire bytes from the SSH
       // branch. The match decides how it is decoded before hashing.
       if(!KeyUtil.PEM_PATTERN.match(ByteUtil.bytesToText(publicKeyBytes)).hasMatch())
          keyBits2 = KeyUtil.ensurePositive(publicKeyBytes);
       else
          keyBits2 = KeyUtil.decodePemBody(publicKeyBytes);
       // The fingerprints are digests of the decoded key bytes, not of the PEM text.
       cp.setMd5(KeyUtil.digestToString("MD5", keyBits2));
       cp.setSha1(KeyUtil.digestToString("SHA1", keyBits2));
       cp.setSha256(KeyUtil.digestToString("SHA256", keyBits2));
       // The key size is taken from the key pair after the fingerprints are taken from
       // publicKeyBytes.
       if(keyPair != null)
          cp.setFlags(keyPair.getKeySize());

    } else if(result != null) {
       // Also records the subject in the field of the same name, so it changes with every
       // certificate lookup.
       this.subjectName = getSubject(result.owner);
       byte[] keyBits = getDerEncoding(result.owner);
       cp.setEncoded(keyBits);
       //update the properties
       cp.setName(getValidFrom(result.owner));
       cp.setValidTo(getValidTo(result.owner));
       cp.setEntries(getExtensions(result.owner));
       cp.setIssuer(getIssuer(result.owner));
       cp.setSubject(result.name);
       cp.setKeyType(getKeyAlgorithmName(result.owner));
       cp.setFlags(getKeyLength(result.owner));
       cp.setSerialNumber(getSerialNumber(result.owner));
       cp.setSignatureAlgorithm(getSignatureAlgorithm(result.owner));
       cp.setSubjectName(this.subjectName);
       cp.setMd5(KeyUtil.digestToString("MD5", keyBits));
       cp.setSha1(KeyUtil.digestToString("SHA1", keyBits));
       cp.setSha256(KeyUtil.digestToString("SHA256", keyBits));
       cp.setVersion(getVersion(result.owner));
       cp.setValue(result.value);
       cp.setEnabled(result.enabled);

    } else if(keyPair == null) {
       // With a key pair but no stored public key data and no match, an empty CommandOptions is
       // returned instead.
       throw new CodedException2(272, "Cannot find specified certificate.");
    }
    // Recorded for getRootCertificate, and it can hold key data when the key-pair branch ran.
    certificateBytes = cp.getEncoded();

    return cp;
  }

  /**
   * Always throws code 702; entries can only grow.
   */
  public void deleteEntry(String subject) {
    throw new CodedException2(702, "Not implemented.");
  }

  protected byte[] getDerEncoding(CertificateChoice2 x509) {
    return ByteUtil.copyOf(x509.getEncoded());
  }

  /**
   * Both validity dates are formatted with the pattern "dd-MMM-yyyy HH:mm:ss".
   */
  protected String getValidFrom(CertificateChoice2 x509) {
    return DateUtil.formatDate(KeyUtil.parseAsn1Time(x509.certificate.firstStage.pairReader.firstItem.tag, x509.certificate.firstStage.pairReader.firstItem.value), "dd-MMM-yyyy HH:mm:ss");
  }

  protected String getValidTo(CertificateChoice2 x509) {
    return DateUtil.formatDate(KeyUtil.parseAsn1Time(x509.certificate.firstStage.pairReader.secondItem.tag, x509.certificate.firstStage.pairReader.secondItem.value), "dd-MMM-yyyy HH:mm:ss");
  }

  /**
   * Returns an empty Vector when the optional extensions field is absent, never null.
   */
  protected Vector getExtensions(CertificateChoice2 x509) {
    if(x509.certificate.firstStage.thirdFlagField.present) {
      ExtensionsList exts = new ExtensionsList();
      exts.decode(x509.certificate.firstStage.thirdFlagField.value);
      return KeyUtil.toKeyValues(exts);
    }
    return new Vector();
  }

  protected String getIssuer(CertificateChoice2 x509) {
    return KeyUtil.dnToString(x509.certificate.firstStage.elementReader.name);
  }

  protected static String getKeyAlgorithmOid(CertificateChoice2 x509) {
    return KeyUtil.publicKeyToPem(x509.certificate.firstStage.publicKeyReader);
  }

  protected String getKeyAlgorithmName(CertificateChoice2 x509) {
    return KeyUtil.publicKeyAlgorithmName(x509.certificate.firstStage.publicKeyReader);
  }

  protected int getKeyLength(CertificateChoice2 x509) {
    return KeyUtil.publicKeyBits(x509.certificate.firstStage.publicKeyReader);
  }

  /**
   * The serial is the unsigned big-endian value in uppercase hex, left-padded to two digits per
   * byte. For example, bytes 00 0A give 10, then "A", then "000A".
   */
  protected String getSerialNumber(CertificateChoice2 x509) {
    byte[] bits = x509.certificate.firstStage.statusReader.value;
    String serial = new BigInteger(1, bits).toString(16).toUpperCase();
    //left-pad with zeros to two hex digits per byte
    for(int length = serial.length(); length < bits.length * 2; length++) {
      serial = "0" + serial;
    }
    return serial;
  }

  protected String getSignatureAlgorithm(CertificateChoice2 x509) {
    return KeyUtil.signatureAlgorithmName(x509.certificate.secondStage.tagDecoder.oid);
  }

  protected static String getSubject(CertificateChoice2 x509) {
    return KeyUtil.dnToString(x509.certificate.firstStage.elementReader2.name);
  }

  /**
   * Maps the certificate version field 0, 1 or 2 to "V1" to "V3", and any other value to an empty
   * string.
   */
  protected String getVersion(CertificateChoice2 x509) {
    int id = ((ValueDecoder)x509.certificate.firstStage.optionalReader.inner).value;
    switch(id) {
      case 0: return "V1";
      case 1: return "V2";
      case 2: return "V3";
      default: return "";
    }
  }

  /**
   * Returns the loaded private key for any subject or algorithm, and null when no key pair exists.
   */
  public PrivateKey getPrivateKey(String subject, String alg) {
    if(keyPair != null)
       return keyPair.getPrivateKey();
    return null;
  }

  /**
   * The key pair wins whenever it exists. Otherwise entries are searched by subject, falling back
   * to the DER bytes.
   */
  public PublicKey getPublicKey(String subject, byte[] certBlob) {
    ParamEntry result, entry;

    if(keyPair != null)
       return keyPair.getPublicKey();

    result = null;
    // Unlike findCertificate, nothing here breaks: "*" ends on the last entry, the substring test
    // is case-sensitive, and a later exact match replaces an earlier one.
    for(int i = 0; i < entries.size(); i++) {
       entry = (ParamEntry)entries.get(i);
       //look up the certificate by its subject
       if(subject.equals("*")) {
          result = entry;
       } else if(getSubject(entry.owner).equals(subject)) {
          result = entry;
       } else if(result == null && getSubject(entry.owner).indexOf(subject) > -1) {
          result = entry;
       }

       // A DER match overrides the subject result, and the last entry whose bytes match wins.
       if(ByteUtil.bytesEqual(certBlob, getDerEncoding(entry.owner)))
          result = entry;
    }
    // No match gives null rather than an exception.
    if(result == null)
       return null;
    return extractPublicKey(result.owner);
  }

  protected PublicKey extractPublicKey(CertificateChoice2 cert)
  {
      if (cert == null)
      {
          return null;
      }
      return KeyUtil.toPublicKey(cert.certificate.firstStage.publicKeyReader);
  }

  /**
   * Returns a public key as PEM text. Here a matching certificate is preferred over keyPair, which
   * is the reverse of getPublicKey's order.
   */
  public String encodeWithKey(String alias, byte[] certBlob) {
    ParamEntry entry, result = null;

    for(int i = 0; i < entries.size(); i++) {
       entry = (ParamEntry)entries.get(i);
       //look up the certificate by its subject
       if(alias.equals("*")) {
          result = entry;
       } else if(getSubject(entry.owner).equals(alias)) {
          result = entry;
       } else if(result == null && getSubject(entry.owner).indexOf(alias) > -1) {
          result = entry;
       }

       if(ByteUtil.bytesEqual(certBlob, getDerEncoding(entry.owner)))
          result = entry;
    }

    // Without a match or a key pair, an empty string is returned.
    PublicKey keyRef = null;
    byte[] encoded = emptyBytes;
    String keyType = "";
    //assign the key type
    if(result != null && result.owner != null) {
       keyRef = extractPublicKey(result.owner);
       keyType = getKeyAlgorithmName(result.owner);

    } else if(keyPair != null) {
       keyRef = keyPair.getPublicKey();

       // The key type codes map to the same names findCertificate uses.
       if(keyPair.getKeyType() == 1) {
          keyType = "RSA";
       } else if(keyPair.getKeyType() == 2) {
          keyType = "DSA";
       } else if(keyPair.getKeyType() == 3) {
          keyType = "ECC";
       } else if(keyPair.getKeyType() == 4) {
          keyType = "EdDSA";
       }
    }

    if(keyRef != null)
      encoded = keyRef.getEncoded();

    // Wrapping happens only when keyType is exactly one of these names; any other algorithm name
    // from a certificate is returned as raw encoded bytes turned into text.
    if(keyType.equals("RSA"))
      encoded = ByteUtil.pemWrap(encoded, "RSA PUBLIC KEY");
    else if(keyType.equals("DSA"))
       encoded = ByteUtil.pemWrap(encoded, "DSA PUBLIC KEY");
    else if(keyType.equals("ECC"))
       encoded = ByteUtil.pemWrap(encoded, "EC PUBLIC KEY");
    else if(keyType.equals("EdDSA"))
      encoded = ByteUtil.pemWrapWith(encoded, "SSH2 PUBLIC KEY", 4, 72, "");

    return ByteUtil.bytesToText(encoded);
  }

  /**
   * Exports the loaded private key as PEM text, choosing the format by size(), which returns the
   * key type once keyPair is set. Any failure, including a failed cast, returns null.
   */
  public String getPasswordFor(String alias, String password) {
    try {
      if(keyPair == null)
        return null;

      PrivateKey keyRef = keyPair.getPrivateKey();

      byte[] encoded = emptyBytes;
      if(keyRef != null)
        encoded = keyRef.getEncoded();

      // Types 1 to 3 wrap the key's own encoding. Only type 4 uses the password argument, through
      // the OpenSSH encoder.
      switch(size()) {
         case 1: {
            encoded = ByteUtil.pemWrap(encoded, "RSA PRIVATE KEY");
            break;
         }
         case 2: {
            encoded = ByteUtil.pemWrap(encoded, "DSA PRIVATE KEY");
            break;
         }
         case 3: {
            encoded = ByteUtil.pemWrap(encoded, "EC PRIVATE KEY");
            break;
         }
         case 4: {
            if(keyPair.getPrivateKey() != null && keyPair.getPublicKey() != null) {
              // Both halves are required because the public key also goes into the OpenSSH blob,
              // and the comment comes from casting the private key.
              encoded = ByteUtil.pemWrap(encodeOpenSsh(keyPair, password, ((KeyWithDigest)keyRef).getComment()), "OPENSSH PRIVATE KEY");
              break;
            }
            return null;
         }
         default:
            break;
      }

      return ByteUtil.bytesToText(encoded);
    }
    catch(Exception ex) {
      return null;
    }
  }

  /**
   * Answers from keyPair alone: true when it exists and yields a private key. Any exception from
   * getPrivateKey gives false.
   */
  public boolean containsAlias(String alias) {
    try {
      if(keyPair == null)
        return false;
      return (keyPair.getPrivateKey() != null);

    } catch(Exception ex) {
      return false;
    }
  }

  public String getAliasFor(String alias) {
    return "";
  }

  /**
   * Gives 0 when nothing is loaded, -1 when only certificates exist, and otherwise the key type 1
   * to 4, which getPasswordFor relies on.
   */
  public int size() {
    if(keyPair == null) {
       if(entries.size() > 0)
          return -1;
       return 0;
    } else {
       return keyPair.getKeyType();
    }
  }

  /**
   * Returns the selected certificate first, followed by the issuers collectChain could verify.
   */
  public CertificateWrapper[] getCertificateEntries(String subject) {
    CertificateChoice2 x509 = null;
    ParamEntry entry;
    //create return object
    Vector results = new Vector();
    //find entry by name
    for(int i = 0; i < entries.size(); i++) {
      entry = (ParamEntry)entries.get(i);
      // There is no break, so with duplicate subjects the last one wins. The subject must match
      // exactly, with no substring matching.
      if(entry.name.equals(subject))
        x509 = entry.owner;
    }
    //get 1st entry
    if(x509 == null && entries.size() > 0) {
      // An unknown subject silently falls back to the first entry.
      x509 = ((ParamEntry)entries.get(0)).owner;
    }
    if(x509 != null) {
      results.add(new CertificateWrapper(ByteUtil.pemWrap(getDerEncoding(x509), "CERTIFICATE")));
      collectChain(x509, results);
    }
    return (CertificateWrapper[])results.toArray(new CertificateWrapper[0]);
  }

  /**
   * Follows issuers upward, recursing into the first entry whose subject equals the issuer and
   * whose signature verifies.
   */
  private void collectChain(CertificateChoice2 x509, Vector results) {
    CertificateChoice2 x509b;
    ParamEntry entry;

    String certName = getSubject(x509);
    String certIssuer = getIssuer(x509);
    // A self-issued certificate ends the chain, since its subject equals its issuer.
    if(certName.equals(certIssuer))
      return;

    for(int i = 0; i < entries.size(); i++) {
      entry = (ParamEntry)entries.get(i);
      x509b = entry.owner;
      if(certIssuer.equals(getSubject(x509b))) {
         //found the parent certificate
         CertificateWrapper wrapper = new CertificateWrapper(ByteUtil.pemWrap(getDerEncoding(x509b), "CERTIFICATE"));
         try {
            // A candidate whose verification throws CryptoException is skipped and the search
            // continues with the next entry.
            if(KeyUtil.verifySignatureWith(x509.certificate, wrapper)) {
               results.add(wrapper);
               collectChain(x509b, results);
               return;
            }
         } catch(CryptoException ex) {
         }
      }
    }
  }

  /**
   * Passes every entry in stored order, with its PEM text, subject, issuer and serial, and false
   * as the last argument.
   */
  public void importStore(CertificateLog store)
    throws Exception {
    for(int i = 0; i < entries.size(); i++) {
      CertificateChoice2 x509 = ((ParamEntry)entries.get(i)).owner;
      store.logCertificate(ByteUtil.pemWrap(getDerEncoding(x509), "CERTIFICATE"), getSubject(x509), getIssuer(x509), getSerialNumber(x509), false);
    }
  }

  /**
   * Same selection and order as getCertificateEntries, with each PEM text parsed into a
   * Certificate.
   */
  public Certificate[] getCertificateChain(String subject) {
    CertificateWrapper[] wrappers = getCertificateEntries(subject);
    Certificate[] result = new Certificate[wrappers.length];
    for(int i = 0; i < wrappers.length; i++) {
      result[i] = KeyUtil.parseX509(wrappers[i].getRawCertificate());
    }
    return result;
  }

  /**
   * Always throws code 702; keys enter only through storeBlob.
   */
  public void setKeyEntry(String alias, Certificate key, PrivateKey password, String keyBlob, Certificate[] jcert) {
   throw new CodedException2(702, "Functionality not available");
  }

  public void createCertificateRequest(String alias, int signatureAlgorithm, int digestAlgorithm, int encoding, CertificateWrapper issuer, CommandOptions param, Vector extensions, String password, int keypairType, String keyData) {
    throw new CodedException2(702, "Functionality not available");
  }

  /**
   * Returns null until findCertificate has stored a non-empty encoding.
   */
  public X509Certificate getRootCertificate() {
    if(certificateBytes != null && certificateBytes.length > 0)
       return KeyUtil.parseX509(certificateBytes);
    return null;
  }
}
