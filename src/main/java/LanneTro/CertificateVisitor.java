/*
 * Keeps a certificate store, chosen by type, data and location, together with a currently selected
 * certificate, and offers list, chain, create, delete, import and export operations; many other
 * operations are rejected with code 702. Listing runs through performAction, which marks the
 * instance busy under syncObject, opens a store through createStore, and gathers entries through
 * appendLog into the output buffer and the optional row writer. Any error raised during an action
 * is recorded and handed to throwPendingError when the action ends. Export turns the selected
 * certificate into SSH, XML, P7B or PEM bytes (exportCertificate) or a key container
 * (exportKeyStore through encodeExport), following format lists set through config, which reads or
 * writes named settings and passes unknown keys to the base class.
 */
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

public class CertificateVisitor extends BaseOptions
{
  /**
   * Zero means idle; any other value is the id of the running action. performAction sets it and
   * clears it in its finally block, and resetAction also clears it.
   */
  private int action;
  /**
   * The currently selected certificate. performAction puts back the value it had before the
   * action, so an action cannot change the selection.
   */
  private CertificateRecord cert;
  protected String storeName;
  protected int storeType;
  protected byte[] storeData;
  protected String storeLocation;
  protected String password;
  /**
   * Gets one line per appendLog call. listCertificates and listCertificateChain replace it with a
   * fresh buffer before they run.
   */
  private StringBuffer output;
  /**
   * Validity in days, default 365; createCertificate passes it to the store together with
   * validityOffset.
   */
  private int validityTime;
  private int validityOffset;
  private String signAlg;
  /**
   * Replaced by the selected certificate's extensions each time getCertificates runs with a
   * certificate selected.
   */
  private Vector certificates;
  private int keyLength;
  /**
   * The first element chooses the exportCertificate format; for SSH2PublicKey a second element
   * gives the line length. Set from the "|"-separated CertificateOutputFormat setting.
   */
  private String[] certificateFormats;
  /**
   * The first element chooses the encodeExport format; an empty list or empty first element means
   * PFX.
   */
  private String[] exportFormats;
  private String comment;
  /**
   * Last result of exportKeyStore, read back through the valueless ExportedCert setting.
   */
  private byte[] exportedCert;
  private RowWriter logger;

  /**
   * syncObj goes to the base class and config is used only when it is a RowWriter; any other
   * config value is ignored.
   */
  public CertificateVisitor(Object config, Object syncObj)
  {
    super(syncObj);

    this.action = 0;
    this.cert = null;
    this.storeName = "";
    this.storeType = 4;
    this.storeData = EMPTY_BYTES;
    this.storeLocation = "";
    this.password = "";
    this.output = new StringBuffer();
    this.validityTime = 365;
    this.validityOffset = 0;
    this.signAlg = "SHA256";
    this.certificates = new Vector();
    this.keyLength = 2048;
    this.certificateFormats = new String[]{"PEM"};
    this.exportFormats = new String[]{"PFX"};
    this.comment = "";
    this.exportedCert = EMPTY_BYTES;
    this.logger = null;

    // Listed entries are also passed to the row writer, when one is given.
    if (config instanceof RowWriter)
       this.logger = (RowWriter) config;
  }

  /**
   * Does nothing when idle. Otherwise it records error 301, which performAction hands to
   * throwPendingError in its finally block once the running action stops.
   */
  void interrupt()
  {
    synchronized (this.syncObject)
    {
      if (this.action != 0)
         this.setPendingError(new PgpException(301, "Interrupted."));
    }
  }

  /**
   * Rejects a second action with code 143 while one is running, then calls throwPendingError so an
   * error recorded earlier is dealt with before a new action starts.
   */
  private void ensureIdle()
  {
    synchronized (this.syncObject)
    {
      if (this.action != 0)
         throw new PgpException(143, "Busy performing other action.");
      this.throwPendingError();
    }
  }

  /**
   * Picks the implementation by storeType in this order: 11 or 12 give Pkcs7CertificateStore2 even
   * under platform security; platform security or types 2 to 5 give ParamSizer; any other type of
   * 6 or more gives CertificateStore5; anything else, such as 0, 1 or a negative value, fails with
   * 271. For example, type 7 gives CertificateStore5 without platform security and ParamSizer with
   * it. The chosen store is opened with the current type, data and location.
   */
  private CertificateStoreSpi createStore()
  {
    CertificateStoreSpi storeImpl = null;

    if ((this.storeType == 11) || (this.storeType == 12))
       storeImpl = new Pkcs7CertificateStore2();
    else if (BaseOptions.usePlatformSecurity || (this.storeType == 5) || (this.storeType == 4))
       storeImpl = new ParamSizer();
    else if ((this.storeType == 3) || (this.storeType == 2))
       storeImpl = new ParamSizer();
    else if (this.storeType >= 6)
       storeImpl = new CertificateStore5();

    if (storeImpl == null)
       throw new PgpException(271, "Store type not supported.");

    storeImpl.open(this.storeType, this.storeData, this.storeLocation);
    return storeImpl;
  }

  /**
   * Id 0 interrupts the running action instead of starting one. For other ids the busy check and
   * the marking happen under one lock, so two callers cannot both start. Every exception becomes a
   * pending error, and the finally block restores cert, clears action and calls throwPendingError.
   * Ids 1 and 4 fail with 702; ids other than 1 to 4 do nothing.
   */
  public void performAction(int actionId)
  {
    if (actionId == 0)
    {
      this.interrupt();
      return;
    }

    synchronized (this.syncObject)
    {
      this.ensureIdle();
      this.action = actionId;
    }

    // Restored once the action has finished.
    CertificateRecord originalCertificate = this.cert;

    try
    {
      switch (actionId)
      {
      case 1:
      case 4:
        throw new PgpException(702, "Functionality not available");
      case 2:
        // List the certificates of the store.
        CertificateStoreSpi certStore = this.createStore();

        try
        {
          // The store receives this visitor; any exception it throws is wrapped with code 274 and
          // the original message.
          certStore.exportCertificates(this);
        }
        catch (Exception ex)
        {
          throw new PgpException(274, "Cannot get certificate list: " + PgpException.messageOf(ex));
        }

        break;

      case 3:
        if (this.cert == null)
           throw new PgpException(274, "Cannot get certificate chain: a certificate has not be selected.");

        Certificate[] certs = null;

        try
        {
          certs = this.cert.getCertificates();
        }
        catch (Exception ex)
        {
          throw new PgpException(274, "Cannot get certificate chain: " + PgpException.messageOf(ex));
        }

        // Only X509 entries are logged, each with type and status 0. The serial is written in hex,
        // so serial 255 appears as "ff".
        for (int i = 0; i < certs.length; i++)
        {
          if (!(certs[i] instanceof X509Certificate))
             continue;

          X509Certificate certificate = (X509Certificate) certs[i];
          this.appendLog(certificate.getEncoded(), certificate.getSubjectDN().getName(), certificate.getIssuerDN().getName(), certificate.getSerialNumber().toString(16), 0, 0);
        }

        break;
      }
    }
    catch (Exception ex)
    {
      this.setPendingError(ex);
    }
    finally
    {
      // Runs even after a failure, so the busy marker is always cleared and the selection always
      // restored before any pending error is thrown.
      synchronized (this.syncObject)
      {
        this.cert = originalCertificate;
        this.action = 0;
        this.throwPendingError();
      }
    }
  }

  /**
   * Get the contents of the data of the certificate store.
   */
  public byte[] getStoreData()
  {
    return this.storeData;
  }

  public String getStoreLocation()
  {
    return this.storeLocation;
  }

  public int getStoreType()
  {
    return this.storeType;
  }

  public CertificateRecord getCertificate()
  {
    return this.cert;
  }
  
  /**
   * With a certificate selected, the field is replaced by its extensions; without one, the last
   * stored vector is returned, which starts out empty.
   */
  public Vector getCertificates()
  {
    if (this.cert != null)
       this.certificates = this.cert.getExtensions();
    
    return this.certificates;
  }
  
  public void setCertificate(CertificateRecord cert)
  {
    this.cert = cert;
  }

  /**
   * Sets the contents of the data of the certificate store.
   */
  public void setStoreData(byte[] data)
  {
    // A null array fails here with NullPointerException when data.length is read.
    this.setStoreData(data, 0, data.length);
  }

  /**
   * Sets the contents of the data of the certificate store.
   */
  public void setStoreData(byte[] data, int off, int len)
  {
    this.storeData = ByteUtils.copyRange(data, off, len);
  }

  public void setStoreLocation(String name)
  {
    this.storeLocation = name;
  }

  public void setStoreType(int type)
  {
    this.storeType = type;
  }

  /**
   * Passes the entry to the row writer, if any, and appends it as a tab-separated line to the output.
   */
  public void appendLog(byte[] encoded, String subject, String issuer, String serial, boolean validSignature)
  {
    if (this.logger != null)
       this.logger.writeRowFlag(encoded, subject, issuer, serial, validSignature);

    // output is replaced by listCertificates and listCertificateChain; before either one, records
    // are collected in the initial buffer.
    this.output.append(subject + '\t' + issuer + '\t' + serial + '\t' + validSignature + LineEndings.lineSeparator());
  }

  /**
   * Passes the entry to the row writer, if any, and appends it as a tab-separated line to the output.
   */
  public void appendLog(byte[] encoded, String subject, String issuer, String serial, int type, int status)
  {
    // The lock keeps each row-writer call paired with its buffer line when several threads report
    // entries.
    synchronized (this.syncObject)
    {
      if (this.logger != null)
         this.logger.writeRow(encoded, subject, issuer, serial, type, status);

      // Type and status are written in hex, for example type 10 and status 0 give "a" and "0"
      // after the serial.
      this.output.append(subject + '\t' + issuer + '\t' + serial + '\t' + Integer.toHexString(type) + '\t' + Integer.toHexString(status) + LineEndings.lineSeparator());
    }
  }

  public int getValidityDays()
  {
    return this.validityTime;
  }

  public void setValidityDays(int numDays)
  {
    this.validityTime = numDays;
  }

  public String getSignatureAlgorithm()
  {
    return this.signAlg;
  }

  public void setSignatureAlgorithm(String algorithm)
  {
    // Null is stored as an empty string, so getSignatureAlgorithm never returns null.
    this.signAlg = (algorithm != null) ? algorithm : "";
  }

  public int getKeyLength()
  {
    return this.keyLength;
  }

  public void setKeyLength(int bits)
  {
    this.keyLength = bits;
  }

  public String listCertificateStores()
  {
    throw new PgpException(702, "ListCertificateStores is not available in Java.");
  }

  public String listMachineStores()
  {
    throw new PgpException(702, "ListMachineStores is not available in Java.");
  }

  /**
   * If the action throws, the exception propagates and the collected text is not returned.
   */
  public String listCertificates()
  {
    this.output = new StringBuffer();
    this.performAction(2);
    return this.output.toString();
  }

  /**
   * Needs a selected certificate; without one, performAction throws error 274.
   */
  public String listCertificateChain()
  {
    this.output = new StringBuffer();
    this.performAction(3);
    return this.output.toString();
  }

  /**
   * Clears the busy marker without taking the lock and without touching a pending error.
   */
  public void resetAction()
  {
    this.action = 0;
  }

  public String generateCSR(String subjectDn, String attributes)
  {
    throw new PgpException(702, "GenerateCSR is not available in Java.");
  }

  public String signCSR(byte[] value, long asPerson)
  {
    throw new PgpException(702, "SignCSR is not available in Java.");
  }

  /**
   * Selects the certificate parsed from the given location and returns the extra value reported by the parser.
   */
  public String selectCertificate(String location)
  {
    // The parser may fill the one-element array; if it leaves it unset, null is returned.
    String[] passphrase = new String[1];
    this.cert = CertUtil.parseCsr(location, passphrase);
    return passphrase[0];
  }

  public void importSignedCSR(byte[] responseValue, String password)
  {
    throw new PgpException(702, "ImportSignedCSR is not available in Java.");
  }

  public void createKey(String passphrase)
  {
    throw new PgpException(702, "CreateKey is not available in Java.");
  }

  public void deleteKey(String keyAlias)
  {
    throw new PgpException(702, "DeleteKey is not available in Java.");
  }

  public String listKeys()
  {
    throw new PgpException(702, "ListKeys is not available in Java.");
  }

  /**
   * The store is reset in the finally block even when addCertificate throws. Both the days
   * argument and the configured validity and offset are passed. The current certificate's entry,
   * or null, and its extensions go along.
   */
  public void createCertificate(String dn, int days)
  {
    if (BaseOptions.usePlatformSecurity)
       throw new PgpException(702, "CreateCertificate is not available in Java.");

    CertificateStoreSpi certStore = this.createStore();

    try
    {
      certStore.addCertificate(dn, days, this.validityOffset, this.validityTime, null, (this.cert == null) ? null : this.cert.getEntry(), this.getCertificates(), "", this.keyLength, this.signAlg);
    }
    finally
    {
      certStore.reset();
    }

    // Reached only when addCertificate returns normally; it then selects a record built from the
    // store settings and the new DN.
    this.cert = new CertificateRecord(this.storeType, this.storeData, this.storeLocation, dn);
  }

  public void issueCertificate(String ca, int days)
  {
    throw new PgpException(702, "IssueCertificate is not available in Java.");
  }

  public void deleteCertificate()
  {
    // storeData starts as an empty array, so only a null value set explicitly leads to error 271.
    if (this.storeData == null)
       throw new PgpException(271, "A certificate store must be selected prior to this operation.");

    if (this.cert == null)
       throw new PgpException(272, "A certificate must be specified prior to this operation.");

    this.cert.removeEntry();
    // The selection is cleared only after removeEntry returns normally.
    this.cert = null;
  }

  public void loadCertificate(String location)
  {
    this.cert = new CertificateRecord(location);
  }

  public void exportCertificate(String path)
  {
    if (this.cert == null)
       throw new PgpException(272, "A certificate must be specified prior to this operation.");

    String outputFormat = "";

    // With no formats configured, or an empty first element, the certificate is written as PEM.
    if (this.certificateFormats.length > 0)
       outputFormat = this.certificateFormats[0];

    byte[] output = EMPTY_BYTES;

    if (outputFormat.equalsIgnoreCase("OpenSSHPublicKey") || outputFormat.equalsIgnoreCase("SSH2PublicKey"))
    {
      // The output will either be "<key type> <base64>" or an SSH2 public key document.

      PacketBuffer2 outBuffer = new PacketBuffer2();

      // Key type 1 is written as RSA and type 2 as DSA. Any other type leaves the buffer and the
      // marker empty. toByteArray yields two's-complement big-endian bytes, so a value whose top
      // bit is set gets a leading zero byte.
      if (this.cert.getKeyType() == 1)
      {
        outBuffer.writeString("ssh-rsa");
        RSAPublicKey publicKey = (RSAPublicKey) this.cert.getPublicKey();
        outBuffer.writeBlob(publicKey.getPublicExponent().toByteArray());
        outBuffer.writeBlob(publicKey.getModulus().toByteArray());
      }
      else if (this.cert.getKeyType() == 2)
      {
        outBuffer.writeString("ssh-dss");
        DSAPublicKey publicKey = (DSAPublicKey) this.cert.getPublicKey();
        outBuffer.writeBlob(publicKey.getParams().getP().toByteArray());
        outBuffer.writeBlob(publicKey.getParams().getQ().toByteArray());
        outBuffer.writeBlob(publicKey.getParams().getG().toByteArray());
        outBuffer.writeBlob(publicKey.getY().toByteArray());
      }

      String magicMarker = "";

      if (outputFormat.equalsIgnoreCase("SSH2PublicKey"))
      {
        // Default line length 72; a non-numeric second element throws NumberFormatException, which
        // is not caught here.
        int lineLength = 72;

        if (this.certificateFormats.length > 1)
           lineLength = Integer.parseInt(this.certificateFormats[1]);

        output = ByteUtils.armor(outBuffer.toByteArray(), "SSH2 PUBLIC KEY", 4, lineLength, this.comment);
      }
      else
      {
        if (this.cert.getKeyType() == 1)
           magicMarker = "ssh-rsa ";
        else if (this.cert.getKeyType() == 2)
           magicMarker = "ssh-dss ";

        // The base64 text has its CRLF breaks removed so the key fits on one line, for example
        // "ssh-rsa AAAA… comment".
        String outText = magicMarker + ByteUtils.toText(ByteUtils.base64Encode(outBuffer.toByteArray())).replace("\r\n", "");

        if (this.comment.length() > 0)
           outText += ' ' + this.comment;

        output = ByteUtils.toBytes(outText);
      }
    }
    else if (outputFormat.equalsIgnoreCase("XML"))
       output = this.cert.getXmlKeyInfo();
    else if (outputFormat.equalsIgnoreCase("P7B"))
       output = this.cert.getPkcs7();
    else if (outputFormat.equalsIgnoreCase("PEM") || outputFormat.length() == 0)
       output = this.cert.getPemBytes();
    else
       throw new PgpException(202, "CertificateOutputFormat \"" + outputFormat + "\" not supported.");

    // The path goes through ByteUtils.expandPath first. A write failure becomes error 304, and a
    // failure while closing is ignored.
    OutputStream fileOut = null;

    try
    {
      fileOut = new FileOutputStream(ByteUtils.expandPath(path));
      fileOut.write(output, 0, output.length);
    }
    catch (IOException ex)
    {
      throw new PgpException(304, "Cannot write to file: " + PgpException.messageOf(ex));
    }
    finally
    {
      try
      {
        if (fileOut != null)
           fileOut.close();
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Encodes the selected certificate in the configured export format and writes it to the given file, if one is given.
   */
  public void exportKeyStore(String path, String password)
  {
    if (this.cert == null)
       throw new PgpException(272, "A certificate must be specified prior to this operation.");

    // The encoded bytes are kept even when no path is given, so they can be read back through the
    // ExportedCert setting.
    this.exportedCert = this.encodeExport(password);

    OutputStream fileOut = null;

    if (!ByteUtils.isEmpty(path))
    {
      try
      {
        // Opened with append set to false, so an existing file is overwritten.
        fileOut = new FileOutputStream(path, false);
        fileOut.write(this.exportedCert);
        fileOut.flush();
      }
      catch (Exception ex)
      {
        throw new PgpException(288, "Cannot export certificate: " + PgpException.messageOf(ex));
      }
      finally
      {
        try
        {
          if (fileOut != null)
             fileOut.close();
        }
        catch (IOException ex)
        {
        }
      }
    }
  }

  /**
   * Imports the private key and chain of the given certificate into the selected store.
   */
  public void importPrivateKey(String alias, String sourcePwd, String targetPwd)
  {
    CertificateRecord tempCert = new CertificateRecord(2, alias, sourcePwd, targetPwd);
    String password = "";

    // The instance password wins when it is non-empty, then sourcePwd, else an empty string; for
    // example "" and "abc" give "abc". A new store is opened on each call.
    if ((this.password != null) && (this.password.length() > 0))
       password = this.password;
    else if (sourcePwd != null)
       password = sourcePwd;

    String certAlias = tempCert.getKeyAlias();
    X509Certificate x509 = tempCert.getX509Certificate();
    PrivateKey privateKey = tempCert.getPrivateKey();
    Certificate[] chain = tempCert.getCertificates();
    this.createStore().setKeyEntry(certAlias, x509, privateKey, password, chain);
  }

  /**
   * Chooses the encoding from the first export format. PKCS8 gives encrypted PEM text, PKCS1 or
   * PEM gives CertUtil.decodeRsaPrivate output, and an empty format, PFX or PKCS12 gives a key
   * container. Every failure, including an unsupported format, becomes error 288.
   */
  private byte[] encodeExport(String keyPassword)
  {
    byte[] output = EMPTY_BYTES;
    String outputFormat = "";

    if (this.exportFormats.length > 0)
       outputFormat = this.exportFormats[0];

    OutputStream fileOut = null;

    try
    {
      if (outputFormat.equalsIgnoreCase("PKCS8"))
      {
        fileOut = new ByteArrayOutputStream();
        fileOut.write(ByteUtils.toBytes(CertUtil.encryptPrivateKeyPem(this.cert.getPrivateKeyEncodedRaw(), keyPassword)));
        fileOut.flush();
      }
      else if (outputFormat.equalsIgnoreCase("PKCS1") || outputFormat.equalsIgnoreCase("PEM"))
      {
        fileOut = new ByteArrayOutputStream();
        fileOut.write(ByteUtils.toBytes(CertUtil.decodeRsaPrivate(this.cert.getPrivateKeyEncodedRaw(), keyPassword)));
        fileOut.flush();
      }
      else if ((outputFormat.length() == 0) || outputFormat.equalsIgnoreCase("PFX") || outputFormat.equalsIgnoreCase("PKCS12"))
      {
        char[] exportPassword = null;
        char[] certPassword = null;

        // The entry is protected with the instance password when it is non-empty, otherwise with
        // keyPassword. The container itself uses only keyPassword. For example, password "p" with
        // keyPassword "" protects the entry with "p" and stores the container with a null
        // password.
        if ((this.password != null) && (this.password.length() > 0))
           exportPassword = this.password.toCharArray();
        else if ((keyPassword != null) && (keyPassword.length() > 0))
           exportPassword = keyPassword.toCharArray();

        if ((keyPassword != null) && (keyPassword.length() > 0))
           certPassword = keyPassword.toCharArray();

        KeyStore targetStore = CertUtil.openKeyStore(2, this.storeName);
        targetStore.load(null, null);  // Initialize the new container.
        targetStore.setKeyEntry(this.cert.getCertAlias(), this.cert.getPrivateKey(), exportPassword, this.cert.getCertificates());
        fileOut = new ByteArrayOutputStream();  // Using the PFX container.
        targetStore.store(fileOut, certPassword);
      }
      else
         throw new Exception("ExportFormat \"" + outputFormat + "\" not supported.");

      // Each of the three branches sets fileOut to a ByteArrayOutputStream, so this cast holds.
      output = ((ByteArrayOutputStream) fileOut).toByteArray();
    }
    catch (Exception ex)
    {
      throw new PgpException(288, "Cannot export certificate: " + PgpException.messageOf(ex));
    }
    finally
    {
      try
      {
        if (fileOut != null)
           fileOut.close();
      }
      catch (IOException ex)
      {
      }
    }

    return output;
  }

  @Override
  protected String config(ParseOption node) throws PgpException
  {
    if (node.matchesKey("CertFriendlyName"))
    {
      if (node.isValueless() && (this.cert != null))
         return this.cert.getSubjectDn();
    }
    else if (node.matchesKey("CertValidityTime"))
    {
      if (node.isValueless())
         return this.getValidityDays() + "";

      this.setValidityDays(node.asInt());
    }
    else if (node.matchesKey("CertValidityOffset"))
    {
      if (node.isValueless())
         return this.validityOffset + "";

      this.validityOffset = node.asInt();
    }
    else if (node.matchesKey("CertKeyLength"))
    {
      if (node.isValueless())
         return this.getKeyLength() + "";

      this.setKeyLength(node.asInt());
    }
    else if (node.matchesKey("CertSignatureAlgorithm"))
    {
      if (node.isValueless())
         return this.getSignatureAlgorithm();

      this.setSignatureAlgorithm(node.getValue());
    }
    else if (node.matchesKey("KeyFormat"))
    {
      if (node.isValueless())
         return CertUtil.flags + "";

      // flags is static, so this setting affects every instance, not just this one.
      CertUtil.flags = node.asInt();
    }
    else if (node.matchesKey("CertUsageFlags"))
    {
      if (node.isValueless())
         return (this.cert == null) ? "0" : this.cert.getKeyUsageBits() + "";

      if (this.cert != null)
      {
        // The earlier editable flag is put back in the finally block even when the setter throws.
        boolean alreadyEditable = this.cert.isEditable();

        try
        {
          this.cert.setEditable(true);  // Temporarily allow editing.
          this.cert.setKeyUsageBits(node.asInt());
        }
        finally
        {
          this.cert.setEditable(alreadyEditable);
        }
      }
    }
    else if (node.matchesKey("CertUsage"))
    {
      if (node.isValueless())
         return (this.cert == null) ? "" : this.cert.getKeyUsageString();

      if (this.cert != null)
      {
        boolean alreadyEditable = this.cert.isEditable();
        
        try
        {
          this.cert.setEditable(true);  // Temporarily allow editing.
          this.cert.setKeyUsageString(node.getValue());
        }
        finally
        {
          this.cert.setEditable(alreadyEditable);
        }
      }
    }
    else if (node.matchesKey("SubjectAltNames"))
    {
      if (node.isValueless())
         return (this.cert == null) ? "" : this.cert.getSubjectAltNameText();

      if (this.cert != null)
      {
        boolean alreadyEditable = this.cert.isEditable();

        try
        {
          this.cert.setEditable(true);  // Temporarily allow editing.
          this.cert.setSubjectAltNames(node.getValue());
        }
        finally
        {
          this.cert.setEditable(alreadyEditable);
        }
      }
    }
    else if (node.matchesKey("CertIsGenerated") && node.isValueless())
       return "" + ((this.cert != null) && this.cert.isSelfSigned());
    else if (node.matchesKey("CertificateOutputFormat"))
    {
      if (node.isValueless())
         return ByteUtils.join(this.certificateFormats, "|");

      // Splits on "|", so "SSH2PublicKey|64" chooses the SSH2 format with 64-character lines.
      this.certificateFormats = ByteUtils.split(node.getValue(), "|", true);
    }
    else if (node.matchesKey("ExportFormat"))
    {
      if (node.isValueless())
         return ByteUtils.join(this.exportFormats, "|");

      this.exportFormats = ByteUtils.split(node.getValue(), "|", true);
    }
    else if (node.matchesKey("CertComment"))
    {
      if (node.isValueless())
         return this.comment;

      this.comment = node.getValue();
    }
    else if (node.matchesKey("ExportedCert") && node.isValueless())
       return ByteUtils.asString(ByteUtils.looksEncoded(this.exportedCert) ? ByteUtils.chunk(8, this.exportedCert) : this.exportedCert);
    else
       return super.config(node);

    // Reached by every setter and by reads that found nothing to return.
    return "";
  }
}
