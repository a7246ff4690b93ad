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
 * Implements <b>Certificate Store</b> data objects.
 *
 */
public class CertStore2 extends SecurityConfig {
  
  /**
   * Error code reported when another action is still running.
   */
  public final static int E_BUSY = 143;
  
  /**
   * Certificate store error code.
   */
  public final static int E_INTERRUPTED = 144;

  /**
   * Certificate format value.
   */
  public final static int FORMAT_NONE = 0;

  /**
   * Certificate format value.
   */
  public final static int FORMAT_PEM = 1;

  /**
   * Certificate format value.
   */
  public final static int FORMAT_PKCS7 = 2;

  /**
   * Certificate format value.
   */
  public final static int FORMAT_XML = 3;
  
  /**
   * Certificate format value.
   */
  public final static int FORMAT_SSH = 4;

  /**
   * Current certificate store action state.
   *
   * @see #getActionState()
   */
  private int actionState = 0;
  
  /**
   * Currently selected certificate entry.
   *
   * @see #getSelectedCert()
   * @see #setSelectedCert(KeyCertificate2)
   */
  private KeyCertificate2 selectedCert = null;

  /**
   * Name passed on when a key store is created for PFX export.
   */
  protected String storeName = "";

  /**
   * Certificate store type.
   *
   * @see #setStoreType(int)
   */
  protected int storeType = 4;
  
  /**
   * Certificate store bytes.
   *
   * @see #setStoreBytes(byte[])
   */
  protected byte[] storeBytes = EMPTY_BYTES;

  /**
   * Certificate store password.
   *
   * @see #setStorePassword(String)
   */
  protected String storePassword = "";

  /**
   * Password used for the exported private key; the export password is used when it is empty.
   */
  protected String keyPassword = "";
  
  /**
   * Collects the records of listed certificates.
   */
  private StringBuffer outputBuffer = new StringBuffer();
  
  /**
   * Number of days that the certificate to be generated is valid for. By default it is set to 365 days.
   */
  private int validityDays = 365;

  /**
   * Validity offset of the certificate to be generated. By default it is set to 0.
   */
  private int validityOffset = 0;

  /**
   * Signature algorithm of the certificate/key to be generated. By default it is set to "SHA256".
   */
  private String signatureAlgorithm = "SHA256";
  
  /**
   * Certificate list of the selected certificate.
   */
  private Vector certList = new Vector<>();

  /**
   * Key length of the certificate to be generated. By default it is set to 2048.
   */
  private int keyLength = 2048;
  
  /**
   * Certificate output format setting.
   */
  private String[] outputFormats = {"PEM"};
 
  /**
   * Exported format setting.
   */
  private String[] exportFormats = {"PFX"};
  
  /**
   * Comment setting.
   */
  private String comment = "";
  
  /**
   * Exported certificate value.
   */
  private byte[] exportedCert = EMPTY_BYTES;
  
  /**
   * Operation listener.
   */
  private RecordWriter listener = null;

  
  /**
   * The listener is kept only when it is a RecordWriter; any other object leaves listener null, so
   * records then go only to the output buffer.
   */
  public CertStore2(Object listener0, Object config1) {
    super(config1);
    if (listener0 instanceof RecordWriter) {
      listener = (RecordWriter) listener0;
    }
  }
  
  /**
   * Gets the current certificate store action state.
   *
   * @return See the {@link #performAction(int)} method reference for accepted values.
   */
  public int getActionState() {
    return actionState;
  }
  
  /**
   * Stops the execution of an action.
   */
  void cancelAction() {
    // Cancelling does not stop work directly: it records an interrupted error, and the running
    // action's state is still cleared by its own finally block. With no action running, nothing
    // happens.
    synchronized (syncObject) {
      if (actionState != 0) {
        setPendingError(new ServiceException(301, "Interrupted."));
      }
    }
  }
  
  /**
   * Starts the execution of a new action.
   */
  private void beginAction() {
    // Callers already hold syncObject; the lock is reentrant, so the busy check and the state
    // change that follows stay one atomic step.
    synchronized (syncObject) {
      if (actionState != 0) {
        throw new ServiceException(E_BUSY, "Busy performing other action.");
      }
      throwPendingErrors();
    }
  }
  
  /**
   * Get the certificate store implementation to use.
   * 
   * @return Certificate store.
   * @throws ServiceException Exception if a certificate store is not supported.
   */
  private CertificateStore4 createStoreHandler() {
    CertificateStore4 certStore = null;
    // Order matters: types 11 and 12 are matched before the platform flag, so they never fall
    // through to the memory store even when usePlatformSecurityApi is set.
    if (storeType == 11 || storeType == 12) {
      certStore = new CertificateStore3();
    } else if (SecurityConfig.usePlatformSecurityApi || storeType == 5 || storeType == 4) {
      certStore = new MemoryStore();
    } else if (storeType == 3 || storeType == 2) {
      certStore = new MemoryStore();
    } else if (storeType >= 6) {
      certStore = new SshKeyStore();
    } else {
      throw new ServiceException(271, "Store type not supported.");
    }
    // The store is opened with the current bytes and password, so setStoreBytes, setStorePassword and
    // setStoreType must all be called before an action that creates a handler.
    certStore.open(storeType, storeBytes, storePassword);
    return certStore;
  }
  
  /**
   * Performs a certificate store action. Errors are stored, not thrown.
   * 
   * @param action One of the following:
   * <li>0 - Cancel the running action.</li>
   * <li>2 - List the certificates of the store.</li>
   * <li>3 - List the certificate chain of the selected certificate.</li>
   * <li>1, 4 - Not available.</li>
   */
  public void performAction(int action) {
    // Zero cancels the running action.
    if (action == 0) {
      cancelAction();
      return;
    }
    
    // The busy check and the new state are set under one lock, so two threads cannot both start an
    // action. A second caller gets E_BUSY, and that error is stored by the catch below only if it
    // is thrown inside the try, so here it propagates to the caller.
    synchronized (syncObject) {
      beginAction();
      actionState = action;
    }
    
    // Remember the selection; it is restored when the action ends.
    KeyCertificate2 selectedCert2 = this.selectedCert;
    // Any failure, including a stored interruption from cancelAction, ends up in setError;
    // performAction itself does not throw once the action has started.
    try {
      switch (action) {
        case 2 :
          CertificateStore4 certStore = createStoreHandler();
          try {
            certStore.listCertificates(this);
          } catch (Exception e) {
            throw new ServiceException(274, "Cannot get certificate list: " + ServiceException.messageOf(e));
          }
          break;
        case 3 :
          if (selectedCert == null) {
            throw new ServiceException(274, "Cannot get certificate chain: a certificate has not be selected.");
          }
          Certificate[] certs = null;
          try {
            certs = selectedCert.getCertificateChain();
          } catch (Exception e) {
            throw new ServiceException(274, "Cannot get certificate chain: " + ServiceException.messageOf(e));
          }
          // Only X509 entries are logged; other certificate types in the chain are skipped
          // silently. Flags and hash code are always logged as 0 here.
          for (int i = 0; i < certs.length; i++) {
            if (certs[i] instanceof X509Certificate) {
              X509Certificate x509Cert = (X509Certificate) certs[i];
              String subjectName = x509Cert.getSubjectDN().getName();
              String issuer = x509Cert.getIssuerDN().getName();
              // The serial number is written in hexadecimal, for example 255 becomes "ff".
              String serialNumber = x509Cert.getSerialNumber().toString(16);
              byte[] code = x509Cert.getEncoded();
              logCertificate(code, subjectName, issuer, serialNumber, 0, 0);
            }
          }
          break;

        case 1 :
        case 4 :
          throw new ServiceException(702, "Functionality not available");

        default :
          break;
      }
    } catch (Exception e) {
      // always store an exception when reached to identify a problem
      setPendingError(e);
    } finally {
      // Always runs, so the selection is put back even if listing changed it, and the state
      // returns to 0 so the next action is not rejected as busy.
      synchronized (syncObject) {
        this.selectedCert = selectedCert2;
        actionState = 0;
        throwPendingErrors();
      }
    }
  }
  
  /**
   * Gets the certificate bytes.
   *
   * @return Encoded bytes of the selected certificate.
   */
  public byte[] getCertBytes() {
    return (selectedCert != null) ? selectedCert.getEncoded() : EMPTY_BYTES;
  }

  /**
   * Gets the certificate store bytes.
   *
   * @return Certificate store bytes.
   */
  public byte[] getStoreBytes() {
    return storeBytes;
  }

  /**
   * Gets the certificate store password.
   *
   * @return Certificate store password.
   */
  public String getStorePassword() {
    // This returns the store password, not storeName.
    return storePassword;
  }

  /**
   * Gets the certificate store type.
   *
   * @return Certificate store type.
   */
  public int getStoreType() {
    return storeType;
  }

  /**
   * Gets the alias of the selected certificate.
   *
   * @return Certificate alias or an empty string.
   */
  public String getCertAlias() {
    // The returned alias is whatever getSubjectOrPassword gives; with nothing selected it is an
    // empty string.
    return (selectedCert != null) ? selectedCert.getSubjectOrPassword() : "";
  }
  
  /**
   * Gets the selected certificate.
   *
   * @return Selected certificate.
   */
  public KeyCertificate2 getSelectedCert() {
    return selectedCert;
  }
  
  /**
   * Gets the certificate list that is associated with the selected certificate.
   *
   * @return Certificate extensions.
   */
  public Vector getCertList() {
    // With a selection, the cached list is replaced by that certificate's extensions; without one,
    // the last list is returned unchanged.
    if (selectedCert != null) {
      certList = selectedCert.getExtensions();
    }
    return certList;
  }
  
  /**
   * Sets the selected certificate pointer.
   *
   * @param cert Certificate to set.
   */
  public void setSelectedCert(KeyCertificate2 cert) {
    selectedCert = cert;
  }

  /**
   * Sets the certificate store bytes.
   *
   * @param storeBytes0 Certificate store bytes.
   */
  public void setStoreBytes(byte[] storeBytes0) {
    // A null array throws here, because its length is read before the copy.
    setStoreBytesRange(storeBytes0, 0, storeBytes0.length);
  }

  /**
   * Sets the certificate store bytes from a part of an array.
   *
   * @param bytes Source array.
   * @param offset Start of the store bytes.
   * @param length Length of the store bytes.
   */
  public void setStoreBytesRange(byte[] bytes, int offset, int length) {
    storeBytes = StringUtil4.copyRange(bytes, offset, length);
  }

  /**
   * Sets the certificate store password.
   *
   * @param password Certificate store password.
   */
  public void setStorePassword(String password) {
    // Sets the store password used when a handler is opened.
    storePassword = password;
  }

  /**
   * Sets the certificate store type.
   *
   * @param type Certificate store type.
   */
  public void setStoreType(int type) {
    storeType = type;
  }
  
  /**
   * Adds a record of values to the listener and the output buffer.
   */
  public void addExportRecord(byte[] code, String subjectName, String issuer, String certificateSerialNumber, boolean isPublicKey) {
    if (listener != null) {
      listener.writeBlockFlag(code, subjectName, issuer, certificateSerialNumber, isPublicKey);
    }
    
    // outputBuffer is replaced by getCertificatePem and getCertificatePkcs7; before either one,
    // records are collected in the initial buffer.
    outputBuffer.append(subjectName + "\t" + issuer + "\t" + certificateSerialNumber + '\t' + isPublicKey + PlatformConstants.lineSeparator());
  }

  /**
   * Adds a certificate record to the listener and the output buffer.
   */
  public void logCertificate(byte[] code, String subjectName, String issuer, String certificateSerialNumber, int certFlags, int certHashCode) {
    // Locked so records from the store listing and the chain walk do not interleave in the buffer.
    synchronized (syncObject) {
      if (listener != null) {
        listener.writeBlock(code, subjectName, issuer, certificateSerialNumber, certFlags, certHashCode);
      }
      
      // Each record is one line with tab-separated fields; flags and hash code are in hex, for
      // example 255 becomes "ff".
      outputBuffer.append(subjectName + "\t" + issuer + "\t" + certificateSerialNumber + "\t" + Integer.toHexString(certFlags) + "\t" + Integer.toHexString(certHashCode) + PlatformConstants.lineSeparator());
    }
  }

  /**
   * Gets the number of days that the certificate is valid for.
   *
   * @return Certificate validity number of days.
   */
  public int getValidityDays() {
    return validityDays;
  }
  
  /**
   * Sets the certificate validity time in days.
   *
   * @param days Number of days that the certificate to be generated is valid for.
   */
  public void setValidityDays(int days) {
    validityDays = days;
  }
  
  /**
   * Gets the certificate signature algorithm.
   *
   * @return Signature algorithm of the certificate.
   */
  public String getSignatureAlgorithm() {
    return signatureAlgorithm;
  }
  
  /**
   * Sets the certificate signature algorithm.
   *
   * @param algorithm Signature algorithm of the certificate/key to be generated; null is stored as an empty string.
   */
  public void setSignatureAlgorithm(String algorithm) {
    signatureAlgorithm = algorithm != null ? algorithm : "";
  }
  
  /**
   * Gets the certificate key length.
   *
   * @return Length of the key.
   */
  public int getKeyLength() {
    return keyLength;
  }
  
  /**
   * Sets the certificate key length.
   *
   * @param length Number of bits for the key. The default value is 2048.
   */
  public void setKeyLength(int length) {
    keyLength = length;
  }
  
  /**
   * Not available in Java; always throws.
   */
  public String listCertificateStores() {
    throw new ServiceException(702, "ListCertificateStores is not available in Java.");
  }

  /**
   * Not available in Java; always throws.
   */
  public String listMachineStores() {
    throw new ServiceException(702, "ListMachineStores is not available in Java.");
  }

  /**
   * Lists the certificates of the store.
   *
   * @return One line per certificate.
   */
  public String getCertificatePem() {
    // A fresh buffer per call, so each result holds only that action's lines. Errors are stored,
    // not thrown, so a failed action returns an empty or partial string.
    outputBuffer = new StringBuffer();
    performAction(2);
    return outputBuffer.toString();
  }

  /**
   * Lists the certificate chain of the selected certificate.
   *
   * @return One line per certificate of the chain.
   */
  public String getCertificatePkcs7() {
    outputBuffer = new StringBuffer();
    performAction(3);
    return outputBuffer.toString();
  }
  
  /**
   * Resets current operation state.
   */
  public void resetState() {
    // Clears the state without taking syncObject and without resetting status.
    actionState = 0;
  }
  
  /**
   * Not available in Java; always throws.
   */
  public String generateCsr(String subject, String keyStore) {
    throw new ServiceException(702, "GenerateCSR is not available in Java.");
  }

  /**
   * Not available in Java; always throws.
   */
  public String signCsr(byte[] caCertKeyId, long caPassword) {
    throw new ServiceException(702, "SignCSR is not available in Java.");
  }
  
  /**
   * Parses a certificate signing request and selects the certificate made from it.
   *
   * @param pem Request text or file name.
   * @return The text form of the request.
   */
  public String importCertificate(String pem) {
    String[] outAlias = new String[1];
    // The text comes back through a one-element array used as an out-parameter.
    selectedCert = CertUtil3.parseCertificate(pem, outAlias);
    return outAlias[0];
  }
  
  /**
   * Not available in Java; always throws.
   */
  public void importSignedCsr(byte[] caCertKeyId, String caPassword) {
    throw new ServiceException(702, "ImportSignedCSR is not available in Java.");
  }

  /**
   * Not available in Java; always throws.
   */
  public void createKey(String algorithm) {
    throw new ServiceException(702, "CreateKey is not available in Java.");
  }

  /**
   * Not available in Java; always throws.
   */
  public void deleteKey(String thumbprint) {
    throw new ServiceException(702, "DeleteKey is not available in Java.");
  }

  /**
   * Not available in Java; always throws.
   */
  public String listKeys() {
    throw new ServiceException(702, "ListKeys is not available in Java.");
  }
  
  /**
   * Creates a new certificate in the store and selects it.
   *
   * @param subject Certificate subject.
   * @param version Value passed to the store handler.
   */
  public void createCertificate(String subject, int version) {
    if (SecurityConfig.usePlatformSecurityApi) {
      throw new ServiceException(702, "CreateCertificate is not available in Java.");
    }
    CertificateStore4 certStore = createStoreHandler();
    try {
      // The extension list comes from the current selection, if any, so the new certificate
      // follows the selected one's settings. The store handler is released even if creation fails.
      certStore.createCertificate(subject, version, validityOffset, validityDays, null, selectedCert == null ? null : selectedCert.getEntry(), getCertList(), "", keyLength, signatureAlgorithm);
    } finally {
      certStore.release();
    }
    // The new selection is built from the store bytes and password as they are now, named by the
    // subject.
    selectedCert = new KeyCertificate2(storeType, storeBytes, storePassword, subject);
  }
  
  /**
   * Not available in Java; always throws.
   */
  public void issueCertificate(String subject, int version) {
    throw new ServiceException(702, "IssueCertificate is not available in Java.");
  }

  /**
   * Delete the selected certificate from the certificate store.
   */
  public void deleteCertificate() {
    // Validate parameters.
    if (storeBytes == null) {
      throw new ServiceException(271, "A certificate store must be selected prior to this operation.");
    }
    if (selectedCert == null) {
      throw new ServiceException(272, "A certificate must be specified prior to this operation.");
    }
    
    // Remove entry.
    selectedCert.removeEntry();
    // The selection is cleared only after removal succeeds; if removeEntry throws, it stays
    // selected.
    selectedCert = null;
  }
  
  /**
   * Selects the certificate by alias.
   *
   * @param alias Certificate alias to use.
   */
  public void selectCertificate(String alias) {
    selectedCert = new KeyCertificate2(alias);
  }
  
  /**
   * Exports the public key of the selected certificate to a file.
   * 
   * @param issuer Output file path.
   */
  public void exportPublicKey(String issuer) {
    // Validate parameters.
    if (selectedCert == null) {
      throw new ServiceException(272, "A certificate must be specified prior to this operation.");
    }
    
    // Get format settings.
    String outputFormat = "";
    // The first format entry picks the output type; an empty list or an empty string means PEM.
    if (outputFormats.length > 0) {
      outputFormat = outputFormats[0];
    }
    
    // Export certificate.
    byte[] extraInput = EMPTY_BYTES;
    if (outputFormat.equalsIgnoreCase("OpenSSHPublicKey") || outputFormat.equalsIgnoreCase("SSH2PublicKey")) {
      SshBuffer obj = new SshBuffer();
      // Build the SSH public key blob.
      if (selectedCert.getKeyType() == 1) {
        obj.writeString("ssh-rsa");
        RSAPublicKey rsaPublicKey = (RSAPublicKey) selectedCert.getPublicKey();
        // RSA blob order is exponent then modulus, and DSA order is p, q, g, y; readers expect
        // this fixed order.
        obj.writeMpint(rsaPublicKey.getPublicExponent().toByteArray());
        obj.writeMpint(rsaPublicKey.getModulus().toByteArray());
      } else if (selectedCert.getKeyType() == 2) {
        obj.writeString("ssh-dss");
        DSAPublicKey dsaPublicKey = (DSAPublicKey) selectedCert.getPublicKey();
        obj.writeMpint(dsaPublicKey.getParams().getP().toByteArray());
        obj.writeMpint(dsaPublicKey.getParams().getQ().toByteArray());
        obj.writeMpint(dsaPublicKey.getParams().getG().toByteArray());
        obj.writeMpint(dsaPublicKey.getY().toByteArray());
      }
      if (outputFormat.equalsIgnoreCase("SSH2PublicKey")) {
        // Get format settings.
        int lineLength = 72;
        // A second format entry sets the armour line length, for example "SSH2PublicKey|64" gives
        // 64. A value that is not a number throws NumberFormatException.
        if (outputFormats.length > 1) {
          lineLength = Integer.parseInt(outputFormats[1]);
        }

        byte[] derCode = (obj.toByteArray());
        extraInput = StringUtil4.toArmoredText(derCode, "SSH2 PUBLIC KEY", 4, lineLength, comment);
      } else {
        String sshPublicKeyString = "";
        if (selectedCert.getKeyType() == 1) {
          sshPublicKeyString = "ssh-rsa ";
        } else if (selectedCert.getKeyType() == 2) {
          sshPublicKeyString = "ssh-dss ";
        }
        // Line breaks from the Base64 encoder are removed, because the OpenSSH form must be on one
        // line.
        sshPublicKeyString = sshPublicKeyString + StringUtil4.toText(StringUtil4.toBase64Bytes(obj.toByteArray())).replace("\r\n", "");
        if (comment.length() > 0) {
          sshPublicKeyString = sshPublicKeyString + " " + comment;
        }
        extraInput = StringUtil4.utf8Bytes(sshPublicKeyString);
      }
    } else if (outputFormat.equalsIgnoreCase("XML")) {
      extraInput = selectedCert.getPem(); 
    } else if (outputFormat.equalsIgnoreCase("P7B")) {
      extraInput = selectedCert.getPkcs7();
    } else if (outputFormat.equalsIgnoreCase("PEM") || outputFormat.length() == 0) {
      extraInput = selectedCert.getCertEncoded();
    } else {
      throw new ServiceException(202, "CertificateOutputFormat \"" + outputFormat + "\" not supported.");
    }

    // Write the output file.
    OutputStream outStream = null;
    try {
      // The file is truncated and rewritten; close errors are ignored so that they do not hide a
      // write error.
      outStream = new FileOutputStream(StringUtil4.resolvePath(issuer));
      outStream.write(extraInput, 0, extraInput.length);
    } catch (IOException e) {
      throw new ServiceException(304, "Cannot write to file: " + ServiceException.messageOf(e));
    } finally {
      try {
        if (outStream != null) {
          outStream.close();
        }
      } catch (Exception f) {
      }
    }
  }

  /**
   * Exports the selected certificate; the file is written only when a path is given.
   *
   * @param issuer Output file path.
   * @param licenseKey Export password.
   */
  public void exportCertificate(String issuer, String licenseKey) {
    // Validate parameters.
    if (selectedCert == null) {
      throw new ServiceException(272, "A certificate must be specified prior to this operation.");
    }
    
    // Export certificate.
    exportedCert = encodeExport(licenseKey);
    OutputStream outStream = null;
    // A blank path skips the file write on purpose and keeps only the in-memory result.
    if (StringUtil4.isBlank(issuer)) {
    }
    else {
      try {
        outStream = new FileOutputStream(issuer, false);
        outStream.write(exportedCert);
        outStream.flush();
      } catch (Exception d) {
        throw new ServiceException(288, "Cannot export certificate: " + ServiceException.messageOf(d));
      } finally {
        try {
          if (outStream != null) {
            outStream.close();
          }
        } catch (IOException g) {
        }
      }
    }
  }

  /**
   * Stores a key store item (private key, certificate and chain of certificates) in the certificate store.
   */
  public void saveKeyStoreEntry(String subject, String alias, String licenseKey) {
    // The key password takes priority; otherwise the alias argument is used as the password.
    KeyCertificate2 cert = new KeyCertificate2(2, subject, alias, licenseKey);
    String password = "";
    if ((keyPassword != null) && (keyPassword.length() > 0)) {
      password = keyPassword;
    } else if (alias != null) {
      password = alias;
    }
    String signatureAlgorithm = cert.getSignatureAlg();
    X509Certificate cryptCert = cert.getX509Certificate();
    PrivateKey privateKey = cert.getPrivateKey();
    Certificate[] chain = cert.getCertificateChain();

    // Create certificate store.
    CertificateStore4 certStore = createStoreHandler();
    
    // Add entry.
    certStore.addEntry(signatureAlgorithm, cryptCert, privateKey, password, chain);
  }

  /**
   * Encodes the selected certificate based on the current export format.
   *
   * @param licenseKey Export password.
   */
  private byte[] encodeExport(String licenseKey) {
    // Encode the exported value depending on the export format.
    String format = exportFormats.length > 0 ? exportFormats[0] : "";
    OutputStream outStream = null;
    byte[] extraInput = EMPTY_BYTES;
    try {
      if (format.equalsIgnoreCase("PKCS8")) {
        outStream = new ByteArrayOutputStream();
        outStream.write(StringUtil4.toBytes(CertUtil.encryptPrivateKeyPem(selectedCert.getPrivateKeyText(), licenseKey)));
        outStream.flush();  
      } else if (format.equalsIgnoreCase("PKCS1") || format.equalsIgnoreCase("PEM")) {
        outStream = new ByteArrayOutputStream();
        outStream.write(StringUtil4.toBytes(CertUtil.decodeRsaPrivate(selectedCert.getPrivateKeyText(), licenseKey)));
        outStream.flush();
      } else if (format.length() == 0 || format.equalsIgnoreCase("PFX") || format.equalsIgnoreCase("PKCS12")) {
        char[] certificatePassword = null;
        // Priority for the key entry password: keyPassword, then the export password, else null.
        // The store itself is protected only by the export password.
        if ((keyPassword != null) && (keyPassword.length() > 0)) {
          certificatePassword = keyPassword.toCharArray();
        } else if ((licenseKey != null) && (licenseKey.length() > 0)) {
          certificatePassword = licenseKey.toCharArray();
        }
        char[] storePassword = null;
        if (licenseKey != null && licenseKey.length() > 0) {
          storePassword = licenseKey.toCharArray();
        }
        KeyStore storeRef = CertUtil.openKeyStore(2, storeName);
        // Loading with null input sets up an empty key store, which KeyStore requires before
        // entries can be added.
        storeRef.load(null, null);
        storeRef.setKeyEntry(selectedCert.getSubjectOrPassword(), selectedCert.getPrivateKey(), certificatePassword, selectedCert.getCertificateChain());
        outStream = new ByteArrayOutputStream();
        storeRef.store(outStream, storePassword);
      } else {
        throw new Exception("ExportFormat \"" + format + "\" not supported.");
      }
      // Every branch that reaches here creates a ByteArrayOutputStream, so the cast holds.
      extraInput = ((ByteArrayOutputStream) outStream).toByteArray();
    } catch (Exception d) {
      throw new ServiceException(288, "Cannot export certificate: " + ServiceException.messageOf(d));
    } finally {
      try {
        if (outStream != null) {
          outStream.close();
        }
      } catch (IOException g) {
      }
    }
    return extraInput;
  }
  
  /**
   * Get or set the value of a configuration option.
   *
   * @param opt Configuration option name.
   * @return Configuration option value.
   * @throws ServiceException Exception if option name is not found.
   */
  @Override
  protected String processProperty(ConfigOption opt) throws ServiceException {
    if (opt.matchesName("CertFriendlyName")) {
      // Reading this option returns the friendly name of the selection; setting it has no effect,
      // and the getter falls through to return "".
      if (opt.isValueless() && selectedCert != null) {
        return selectedCert.getSubjectOrPassword();
      }
    } else if (opt.matchesName("CertValidityTime")) {
      if (opt.isValueless()) {
        return getValidityDays() + "";
      }
      setValidityDays(opt.getInteger());
    } else if (opt.matchesName("CertValidityOffset")) {
      if (opt.isValueless()) {
        return validityOffset + "";
      }
      validityOffset = opt.getInteger();
    } else if (opt.matchesName("CertKeyLength")) {
      if (opt.isValueless()) {
        return getKeyLength() + "";
      }
      setKeyLength(opt.getInteger());
    } else if (opt.matchesName("CertSignatureAlgorithm")) {
      if (opt.isValueless()) {
        return getSignatureAlgorithm();
      }
      setSignatureAlgorithm(opt.getValue());
    } else if (opt.matchesName("KeyFormat")) {
      if (opt.isValueless()) {
        return CertUtil.flags + "";
      }
      // KeyFormat is static on CertUtil, so changing it affects every instance.
      CertUtil.flags = opt.getInteger();
    } else if (opt.matchesName("CertUsageFlags")) {
      if (opt.isValueless()) {
        return (selectedCert == null) ? "0" : selectedCert.getKeyUsageBits() + "";
      } else if (selectedCert != null) {
        // The new flag is forced on so the key usage can be edited, then restored in finally even
        // if setting fails.
        boolean isNew = selectedCert.isNew();
        try {
          selectedCert.setNew(true);
          selectedCert.setKeyUsageBits(opt.getInteger());
        } finally {
          selectedCert.setNew(isNew);
        }
      }
    } else if (opt.matchesName("CertUsage")) {
      if (opt.isValueless()) {
        return (selectedCert == null) ? "" : selectedCert.getKeyUsageNames();
      } else if (selectedCert != null) {
        boolean isNew = selectedCert.isNew();
        try {
          selectedCert.setNew(true);
          selectedCert.setKeyUsageNames(opt.getValue());
        } finally {
          selectedCert.setNew(isNew);
        }
      }
    } else if (opt.matchesName("SubjectAltNames")) {
      if (opt.isValueless()) {
        return (selectedCert == null) ? "" : selectedCert.getAltNameText();
      } else if (selectedCert != null) {
        boolean isNew = selectedCert.isNew();
        try {
          selectedCert.setNew(true);
          selectedCert.setAltNames(opt.getValue());
        } finally {
          selectedCert.setNew(isNew);
        }
      }
    } else if (opt.matchesName("CertIsGenerated") && opt.isValueless()) {
      return (selectedCert != null && selectedCert.hasPrivateKey()) + "";
    } else if (opt.matchesName("CertificateOutputFormat")) {
      if (opt.isValueless()) {
        return StringUtil4.join(outputFormats, "|");
      }
      // Formats are stored split on "|", for example "SSH2PublicKey|64" gives two entries.
      outputFormats = StringUtil4.split(opt.getValue(), "|", true);
    } else if (opt.matchesName("ExportFormat")) {
      if (opt.isValueless()) {
        return StringUtil4.join(exportFormats, "|");
      }
      exportFormats = StringUtil4.split(opt.getValue(), "|", true);
    } else if (opt.matchesName("CertComment")) {
      if (opt.isValueless()) {
        return comment;
      }
      comment = opt.getValue();
    } else if (opt.matchesName("ExportedCert") && opt.isValueless()) {
      // Binary export data is encoded first so the option can return text.
      return StringUtil4.toText(StringUtil4.isBinary(exportedCert) ? StringUtil4.encodeAs(8, exportedCert) : exportedCert);
    } else {
      return super.processProperty(opt);
    }
    // Setting a value returns an empty string.
    return "";
  }
}
