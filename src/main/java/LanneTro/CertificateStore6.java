package LanneTro;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Vector;

/**
 * CertificateStore component.
 */
public class CertificateStore6 extends CryptoBase2
{
  /* Private members */
  private int actionState = 0;	/* Current action. */
  private CertificateRecord certificate = null; /* Current certificate. */

  protected String storeName = ""; /* Name of the certificate store. */
  protected int storeType = 4; /* Store type. */
  /**
   * This holds the raw store contents that the store provider reads. It starts empty.
   */
  protected byte[] storeData = EMPTY_BYTES; /* Contains the source data by
      * which the certificate list is
      * filled in. */
  protected String storeLocation = "";
  protected String password = "";
  private StringBuffer outputBuffer = new StringBuffer(); /* Only used in
					     * ListCertificates
                                             * and ListCertificateChain. */
  /** Validity period for generated certificates. */
  private int validityTime = 365;
  /** Validity offset for generated certificates. */
  private int validityOffset = 0;
  /** Name of the signature algorithm. */
  private String signatureAlgorithm = "SHA256";
  /** The certificates of the current certificate chain. */
  private Vector chainList = new Vector();
  /** Key length for certificates. */
  private int keyLength = 2048;
  /** Format of output after a call to GetCertificate. */
  private String[] outputFormats = new String[] { "PEM" };
  /** Format of export after a call to ExportCertificate. */
  private String[] exportFormats = new String[] { "PFX" };
  /** Comment, used by the public key exports. */
  private String comment = "";
  /** Exported certificate, returned by the ExportedCert setting. */
  private byte[] exportedCert = EMPTY_BYTES;
  /** Listener. */
  private EventSink listener = null;

  /* Constructors */
  /**
   * Creates a CertificateStore.
   * @param listener Event listener.
   * @param config Any configuration settings.
   */
  public CertificateStore6(Object listener, Object config)
  {
    super(config);
    if (listener instanceof EventSink)
      this.listener = (EventSink)listener;
  }


  void interruptAction()
  {
    // Zero means idle. An interrupt while busy is recorded as a pending error and is thrown when
    // the running action finishes.
    synchronized (lock)
    {
      if (actionState != 0)
        setError(
            new SshException(301,
                             "Interrupted."));
    }
  }

  private void checkNotBusy()
  {
    synchronized (lock)
    {
      if (actionState != 0)
        throw new SshException(143,
                               "Busy performing other action.");
      throwPendingErrors();
    }
  }

  /* Constructs a keystore provider. */
  private KeyStoreProvider createStore()
  {
    KeyStoreProvider store = null;

    // The store types are checked in this order: 11 and 12 first, then the platform flag or types
    // 5 and 4, then 3 and 2, then 6 and above. Types 0 and 1 fail.
    if (storeType == 11 ||
        storeType == 12)
    {
      store = new Pkcs7CertificateStore();
    }
    else if (CryptoBase2.usePlatformSecurityApi ||
             storeType == 5 ||
             storeType == 4)
    {
      store = new PlatformStoreProvider();
    }
    else if (storeType == 3 ||
             storeType == 2)
    {
      store = new FileStoreProvider();
    }
    else if (storeType >= 6)
    {
      store = new CertificateStore2();
    }
    else
    {
      throw new SshException(271,
                             "Store type not supported.");
    }
    store.setData(storeType, storeData, storeLocation);
    return store;
  }

  /**
   * Performs the given action.
   */
  public void performAction(int action)
  {
    // Action 0 means interrupt. It deliberately skips the busy check so it can reach an action
    // that is running.
    if (action == 0)
    {
      interruptAction();
      return;
    }
    synchronized (lock)
    {
      checkNotBusy();       // Throws an exception if busy.
      // The busy check and setting the state happen under one lock, so two actions cannot both
      // start.
      actionState = action;
    }
    // - State indicates whether an action is in progress.
    CertificateRecord tempCert = certificate;
    try
    {
      switch (action)
      {
      case 1:
      case 4:
        throw new SshException(702,
                               "Functionality not available");
      case 2:
        {
          KeyStoreProvider store = createStore();
          try
          {
            store.configure(this);
          }
          catch (Exception ex)
          {
            String msg = "Cannot get certificate list: " + SshException.describe(ex);
            throw new SshException(274, msg);
          }
        }
        break;
      case 3:
        {
          if (certificate == null)
          {
            throw new SshException(274,
                                   "Cannot get certificate chain: a certificate has not be selected.");
          }

          // Build a vector for each of the certificates in the chain.
          Certificate[] chain = null;
          try
          {
            chain = certificate.getCertificates();
          }
          catch (Exception ex)
          {
            String msg = "Cannot get certificate chain: " + SshException.describe(ex);
            throw new SshException(274, msg);
          }

          // Notify the listeners.
          for (int i = 0; i < chain.length; ++i)
          {
            if (chain[i] instanceof X509Certificate)
            {
              X509Certificate cert = (X509Certificate)chain[i];

              String name = cert.getSubjectDN().getName();
              String issuer = cert.getIssuerDN().getName();
              String serial = cert.getSerialNumber().toString(16);
              byte[] encodedCert = cert.getEncoded();
              // The validity values are always passed as 0 for chain entries.
              fireCertChain(encodedCert, name, issuer, serial,
                                             0, 0);
            }
          }
        } // End GetCertChain.
        break;
      default:
        break;
      } // End switch.
    }
    catch (Exception e)
    {
      // Errors are stored rather than thrown, so finally can clear the busy state first and then
      // rethrow.
      setError(e);
    }
    finally
    {
      synchronized (lock)
      {
        certificate = tempCert;
        actionState = 0;
        throwPendingErrors();
      }
    }
  }


  /* Property Gets */
  /**
   * Returns the contents of the cross-platform store.
   */
  public byte[] getStoreData()
  {
    return storeData;
  }

  /**
   * Returns the location of the current data store.
   */
  public String getStoreLocation()
  {
    return storeLocation;
  }

  /**
   * Returns the type of the certificate store.
   */
  public int getStoreType()
  {
    return storeType;
  }

  /**
   * Returns the current certificate.
   */
  public CertificateRecord getCertificate()
  {
    return certificate;
  }

  /**
   * Returns a vector containing the certificates in the current
   * certificate chain.
   */
  public Vector getChainList()
  {
    // When a certificate is selected, the cached list is replaced by that certificate's chain.
    if (null != certificate)
      chainList = certificate.getExtensions();
    return chainList;
  }

  /* Property Sets */
  /**
   * Sets the active certificate.
   * @param generic Input certificate object
   */
  public void setCertificate(CertificateRecord generic)
  {
    certificate = generic;
  }



  /**
   * Sets the contents of the cross-platform store data.
   * @param issuerCert
   */
  public void setStoreData(byte[] issuerCert)
  {
    setStoreData(issuerCert, 0,issuerCert.length);
  }



  /**
   * Sets the contents of the cross-platform store data.
   * @param issuerCert
   * @param offset
   * @param length
   */
  public void setStoreData(byte[] issuerCert, int offset, int length)
  {
    storeData = ByteUtil.copy(issuerCert, offset, length);
  }



  /**
   * Sets the location of the data store.
   * @param fileName
   */
  public void setStoreLocation(String fileName)
  {
    storeLocation = fileName;
  }



  /**
   * Sets the type of the certificate store source.
   * @param type
   */
  public void setStoreType(int type)
  {
    storeType = type;
  }



  /* Event Callbacks */
  /**
   * Event callback: A certificate list item is ready.
   *
   * @param encodedCert  DER encoding of X.509 certificate.
   * @param subjectName  Subject name.
   * @param issuerName   Issuer name.
   * @param keyId        Key id.
   * @param isCA         Flag reported with the certificate.
   */
  public void fireCertList(byte[] encodedCert, String subjectName,
                          String issuerName, String keyId,
                          boolean isCA)
  {
    if (this.listener!= null)
      listener.onBoolEvent(encodedCert, subjectName,
                                        issuerName, keyId, isCA);

    // outputBuffer is replaced by listCertificates and listCertificateChain; before either one,
    // records are collected in the initial buffer.
    outputBuffer.append(subjectName + '\t' + issuerName + '\t' +
      keyId + '\t' + isCA + LINE_SEPARATOR);
  }



  /**
   * Event callback: A certificate chain item is ready.
   *
   * @param certEncoding
   * @param subjectName
   * @param issuerName
   * @param aker
   * @param validityStart
   * @param validityEnd
   */
  public void fireCertChain(byte[] certEncoding, String subjectName,
                          String issuerName, String aker,
                          int validityStart, int validityEnd)
  {
    synchronized (lock)
    {
      if (this.listener!= null)
        listener.onIntEvent(certEncoding, subjectName,
                                         issuerName, aker,
                                         validityStart,
                                         validityEnd);

      outputBuffer.append(subjectName + '\t' + issuerName + '\t' +
			aker + '\t' +
			Integer.toHexString(validityStart) + '\t' +
			Integer.toHexString(validityEnd) + LINE_SEPARATOR);
    }
  }

  /* Public Interface */
  /**
   * validity period for generated certificates
   *
   * default:  365
   */
  public int getValidityTime()
  {
    return validityTime;
  }

  public void setValidityTime(int v)
  {
    validityTime = v;
  }

  /**
   * algorithm to use for signatures
   *
   * default: "SHA256"
   */
  public String getSignatureAlgorithm()
  {
    return signatureAlgorithm;
  }

  public void setSignatureAlgorithm(String v)
  {
    // A null algorithm is stored as the empty string.
    signatureAlgorithm = (v != null) ? v : "";
  }

  /**
   * key length to use for generated keys
   *
   * default: 2048
   */
  public int getKeyLength()
  {
    return keyLength;
  }

  public void setKeyLength(int v)
  {
    keyLength = v;
  }

  public String listCertificateStores()
  {
    throw new SshException(702,
                           "ListCertificateStores is not available in Java.");
  }

  public String listMachineStores()
  {
    throw new SshException(702,
                           "ListMachineStores is not available in Java.");
  }

  /**
   * list certificates of the current store
   */
  public String listCertificates()
  {
    String names = "";
    // A fresh buffer is created per call, so the result holds only this action's entries.
    outputBuffer = new StringBuffer();
    performAction(2);

    names = outputBuffer.toString();
    return names;
  }

  public String listCertificateChain()
  {
    outputBuffer = new StringBuffer();
    performAction(3);

    String chain = outputBuffer.toString();
    return chain;
  }

  /**
   * abort outstanding actions
   */
  public void resetAction()
  {
    // This clears the busy state without the lock and without raising any pending error.
    actionState = 0;
  }

  /**
   * generate certificate signing request
   * @param name name of CSR
   * @param subject subject to place on CSR
   * @return the encoded CSR
   * @remark no support in Java
   */
  public String generateCSR(String name, String subject)
  {
    throw new SshException(702,
                           "GenerateCSR is not available in Java.");
  }

  public String signCSR(byte[] csr, long flags)
  {
    throw new SshException(702,
                           "SignCSR is not available in Java.");
  }

  /**
   * import certificate from encoded value
   * @param password  value passed on to the certificate loader
   * @return the friendly name of the imported certificate
   * @post certificate is set to the imported certificate
   */
  public String importEncodedCertificate(String password)
  {
    // A one-element array acts as an out-parameter through which the loader returns the friendly
    // name.
    String[] name = { null };
    certificate = CertUtil.parseCsr(password, name);
    return name[0];
  }

  public void importSignedCSR(byte[] csr, String name)
  {
    throw new SshException(702,
                           "ImportSignedCSR is not available in Java.");
  }

  public void createKey(String name)
  {
    throw new SshException(702,
                           "CreateKey is not available in Java.");
  }

  public void deleteKey(String name)
  {
    throw new SshException(702,
                           "DeleteKey is not available in Java.");
  }

  public String listKeys()
  {
    throw new SshException(702,
                           "ListKeys is not available in Java.");
  }

  public void createCertificate(String name, int type)
  {
    if (usePlatformSecurityApi)
      throw new SshException(702,
                           "CreateCertificate is not available in Java.");

    KeyStoreProvider store = createStore();

    try
    {
      // The current certificate, if any, supplies the signer and its chain for the new
      // certificate.
      store.createTable(name, type, validityOffset, validityTime,
                        null, certificate == null ? null : certificate.getEntry(),
                        getChainList(), "", keyLength, signatureAlgorithm);
    }
    finally
    {
      // The store is closed even if creation fails. The new certificate is selected only on
      // success.
      store.close();
    }
    certificate = new CertificateRecord(storeType, storeData,
                                          storeLocation, name);

  }

  public void issueCertificate(String signingCert, int issueFlags)
  {
    throw new SshException(702,
                           "IssueCertificate is not available in Java.");
  }

  /**
   * delete certificate
   */
  public void deleteCertificate()
  {
    if (storeData == null)
      throw new SshException(271,
                 "A certificate store must be selected prior to this operation.");

    if (certificate == null)
      throw new SshException(272,
             "A certificate must be specified prior to this operation.");

    certificate.removeEntry();
    certificate = null;
  }

  public void selectCertificate(String friendlyname)
  {
    certificate = new CertificateRecord(friendlyname);
  }

  /**
   * write the current certificate to a file
   * @param fileName filename to write the certificate to
   */
  public void saveCertificate(String fileName)
  {
    if (certificate == null)
      throw new SshException(272,
	    "A certificate must be specified prior to this operation.");

    String ocf = "";
    // Only the first format token picks the encoding. For SSH2 output the second token is the line
    // width, 72 by default.
    if (outputFormats.length > 0)
      ocf = outputFormats[0];

    byte[] enc = EMPTY_BYTES;
    if (ocf.equalsIgnoreCase("OpenSSHPublicKey") ||
	ocf.equalsIgnoreCase("SSH2PublicKey"))
    {
      ByteWriter2 pubKey = new ByteWriter2();
      // Key algorithm 1 writes the RSA fields e and n, and 2 writes the DSA fields p, q, g and y,
      // as length-prefixed fields. Any other value gives only the header fields.
      if (certificate.getKeyType() == 1)
      {
        pubKey.writeString("ssh-rsa");
        RSAPublicKey key = (RSAPublicKey)certificate.getPublicKey();
        pubKey.writeBytes(key.getPublicExponent().toByteArray());
        pubKey.writeBytes(key.getModulus().toByteArray());
      }
      else if (certificate.getKeyType() == 2)
      {
        pubKey.writeString("ssh-dss");
        DSAPublicKey key = (DSAPublicKey)certificate.getPublicKey();
        pubKey.writeBytes(key.getParams().getP().toByteArray());
        pubKey.writeBytes(key.getParams().getQ().toByteArray());
        pubKey.writeBytes(key.getParams().getG().toByteArray());
        pubKey.writeBytes(key.getY().toByteArray());
      }

      if (ocf.equalsIgnoreCase("SSH2PublicKey"))
      {
        int lineWidth = 72;
        if (outputFormats.length > 1)
        {
          lineWidth = Integer.parseInt(outputFormats[1]);
        }
        enc = ByteUtil.formatKeyBlock(pubKey.toByteArray(),
                  "SSH2 PUBLIC KEY", 4, lineWidth, comment);
      }
      else
      {
        String s = "";
        if (certificate.getKeyType() == 1)
          s = "ssh-rsa ";
        else if (certificate.getKeyType() == 2)
          s = "ssh-dss ";
        byte[] encPubKey = pubKey.toByteArray();
        String b64Key = ByteUtil.toAsciiString(ByteUtil.base64Encode(encPubKey));
        // The CRLF breaks from base64 are removed so the OpenSSH key stays on a single line.
        b64Key = b64Key.replace("\r\n", "");
        s += b64Key;
        if (comment.length() > 0)
          s += " " + comment;
        enc = ByteUtil.toAsciiBytes(s);
      }
    }
    else if (ocf.equalsIgnoreCase("XML"))
    {
      enc = certificate.getXmlKeyInfo();
    }
    else if (ocf.equalsIgnoreCase("P7B"))
    {
      enc = certificate.getPkcs7();
    }
    else if (ocf.equalsIgnoreCase("PEM") || ocf.length() == 0)
    {
      enc = certificate.getPemBytes();
    }
    else
    {
      String msg = "CertificateOutputFormat \"" + ocf + "\" not supported.";
      throw new SshException(202, msg);
    }

    FileOutputStream out = null;
    try
    {
      out = new FileOutputStream(ByteUtil.resolvePath(fileName));
      out.write(enc, 0, enc.length);
    }
    catch (IOException ioe)
    {
      String msg = "Cannot write to file: " + SshException.describe(ioe);
      throw new SshException(304, msg);
    }
    finally
    {
      try {if (out != null) out.close();} catch (Exception ex) {}
    }
  }

  /**
   * export currently selected certificate (and private key)
   * optionally providing a password to secure the key
   */
  public void exportCertificate(String fileName, String password)
  {
    if (certificate == null)
      throw new SshException(272,
      "A certificate must be specified prior to this operation.");

    // exportedCert is set before the file-name check, so an empty name still makes the bytes
    // available through ExportedCert.
    this.exportedCert = exportBytes(password);

    FileOutputStream out = null;
    if (ByteUtil.isEmpty(fileName))
      return;

    try
    {
      out = new FileOutputStream(fileName, false);
      out.write(this.exportedCert);
      out.flush();
    }
    catch (Exception e)
    {
      String msg = "Cannot export certificate: " + SshException.describe(e);
      throw new SshException(288, msg);
    }
    finally
    {
      try {if (out != null) out.close();} catch (IOException ioe) {}
    }
  }

  /**
   * import certificate (and private key) specified in pkcs#12 format
   * into the current store
   * @param fileName filename to import
   * @param friendlyname friendly name of the keypair to import
   * @param password passphrase protecting the key
   */
  public void importCertificate(String fileName, String friendlyname,
                          String password)
  {
    CertificateRecord imported = new CertificateRecord(2,
                        fileName, friendlyname, password);
    String password2 = "";
    // The store entry password is the component password if one is set, otherwise the friendly
    // name, otherwise empty.
    if (this.password!= null && this.password.length() > 0)
      password2 = this.password;
    else if (friendlyname != null)
      password2 = friendlyname;

    String alias = imported.getAlias();
    X509Certificate leafCert = imported.getX509Certificate();
    PrivateKey privateKey = imported.getPrivateKey();
    Certificate[] chain = imported.getCertificates();
    KeyStoreProvider store = this.createStore();
    store.setKeyEntry(alias, leafCert, privateKey, password2, chain);
  }

  private byte[] exportBytes(String password)
  {
    String exportFormat = "";
    if (exportFormats.length > 0)
      exportFormat = exportFormats[0];

    OutputStream fout = null;
    byte[] result = EMPTY_BYTES;
    try
    {
      if (exportFormat.equalsIgnoreCase("PKCS8"))
      {
        fout = new ByteArrayOutputStream();
        fout.write(StringUtil3.toAsciiBytes(CertificateKeyUtil.encryptPrivateKey(certificate.getPrivateKeyEncoded(), password)));
        fout.flush();
      }
      else if (exportFormat.equalsIgnoreCase("PKCS1") ||
               exportFormat.equalsIgnoreCase("PEM"))
      {
        fout = new ByteArrayOutputStream();
        fout.write(StringUtil3.toAsciiBytes(CertificateKeyUtil.convertPrivateKeyFormat(certificate.getPrivateKeyEncoded(), password)));
        fout.flush();
      }
      else if (exportFormat.length() == 0 ||
               exportFormat.equalsIgnoreCase("PFX") ||
               exportFormat.equalsIgnoreCase("PKCS12"))
      {
        char[] pfxPassword = null;
        // The key-entry password prefers the component password, while the PFX file password is
        // always the argument. Either may be null.
        if (this.password != null && this.password.length() > 0)
        {
          pfxPassword = this.password.toCharArray();
        }
        else if (password != null && password.length() > 0)
        {
          pfxPassword = password.toCharArray();
        }
        char[] storePassword = null;
        if (password != null && password.length() > 0)
        {
          storePassword = password.toCharArray();
        }
        KeyStore ks = CertUtil.openKeyStore(2, storeName);
        // Loading null creates an empty keystore that holds only this one entry.
        ks.load(null, null);
        ks.setKeyEntry(certificate.getKeyAlias(), certificate.getPrivateKey(),
                        pfxPassword, certificate.getCertificates());
        fout = new ByteArrayOutputStream();
        ks.store(fout, storePassword);
      }
      else
      {
        throw new Exception("ExportFormat \"" + exportFormat +
                            "\" not supported.");
      }

      // Every successful branch leaves fout as a ByteArrayOutputStream, so this cast holds.
      result = ((ByteArrayOutputStream)fout).toByteArray();
    }
    catch (Exception e)
    {
      String msg = "Cannot export certificate: " + SshException.describe(e);
      throw new SshException(288, msg);
    }
    finally
    {
      try {if (fout != null) fout.close();} catch (IOException ioe) {}
    }

    return result;
  }


  /**
   * Gets or sets a configuration setting in string format.
   */
  @Override
  protected String processProperty(ConnectionOption config) throws SshException
  {
    if (config.nameIs("CertFriendlyName"))
    {
      if (config.isQuery() && certificate != null)
        return certificate.getCertAlias();
    }
    else if (config.nameIs("CertValidityTime"))
    {
      if (config.isQuery())
      {
         return "" + getValidityTime();
      }
      else
      {
        setValidityTime(config.getInt());
      }
    }
    else if (config.nameIs("CertValidityOffset"))
    {
      if (config.isQuery())
         return "" + validityOffset;
      else
        validityOffset = config.getInt();
    }
    else if (config.nameIs("CertKeyLength"))
    {
      if (config.isQuery())
         return "" + getKeyLength();
      else
        setKeyLength(config.getInt());
    }
    else if (config.nameIs("CertSignatureAlgorithm"))
    {
      if (config.isQuery())
        return getSignatureAlgorithm();
      else
        setSignatureAlgorithm(config.getString());
    }
    else if (config.nameIs("KeyFormat"))
    {
      if (config.isQuery())
        return "" + CertUtil.flags;
      else
        CertUtil.flags = config.getInt();
    }
    else if (config.nameIs("CertUsageFlags"))
    {
      if (config.isQuery())
      {
        return (certificate == null) ? "0" : ("" + certificate.getKeyUsageBits());
      }
      else
      {
        if (certificate != null)
        {
          // The auto-update flag is forced on just for this write and then restored, even if the
          // write fails.
          boolean oldAutoUpdate = certificate.isEditable();
          try
          {
            certificate.setEditable(true);
            certificate.setKeyUsageBits(config.getInt());
          }
          finally
          {
            certificate.setEditable(oldAutoUpdate);
          }
        }
      }
    }
    else if (config.nameIs("CertUsage"))
    {
      if (config.isQuery())
      {
        return (certificate == null) ? "" : certificate.getKeyUsageString();
      }
      else
      {
        if (certificate != null)
        {
          boolean oldAutoUpdate = certificate.isEditable();
          try
          {
            certificate.setEditable(true);
            certificate.setKeyUsageString(config.getString());
          }
          finally
          {
            certificate.setEditable(oldAutoUpdate);
          }
        }
      }
    }
    else if (config.nameIs("SubjectAltNames"))
    {
      if (config.isQuery())
      {
        return (certificate == null) ? "" : certificate.getSubjectAltNames();
      }
      else
      {
        if (certificate != null)
        {
          boolean oldAutoUpdate = certificate.isEditable();
          try
          {
            certificate.setEditable(true);
            certificate.setSubjectAltNames(config.getString());
          }
          finally
          {
            certificate.setEditable(oldAutoUpdate);
          }
        }
      }
    }
    else if (config.nameIs("CertIsGenerated") && config.isQuery())
    {
      return "" + (certificate != null && certificate.isSelfSigned());
    }
    else if (config.nameIs("CertificateOutputFormat"))
    {
      if (config.isQuery())
        return ByteUtil.join(outputFormats, "|");
      else
        outputFormats = ByteUtil.split(config.getString(), "|", true);
    }
    else if (config.nameIs("ExportFormat"))
    {
      if (config.isQuery())
        return ByteUtil.join(exportFormats, "|");
      else
        exportFormats = ByteUtil.split(config.getString(), "|", true);
    }
    else if (config.nameIs("CertComment"))
    {
      if (config.isQuery())
        return comment;
      else
        comment = config.getString();
    }
    else if (config.nameIs("ExportedCert") && config.isQuery())
    {
      // The exported bytes are encoded first when ByteUtil says the raw bytes need encoding to be
      // returned as text.
      return StringUtil3.toText(ByteUtil.needsEncoding(exportedCert) ?
             ByteUtil.encode(8, exportedCert) : exportedCert);
    }
    else
    {
      return super.processProperty(config);
    }

    // A set operation, or a get that produced nothing, returns the empty string.
    return "";
  }

}
