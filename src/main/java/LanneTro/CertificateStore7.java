/*
 * Keeps the settings of one certificate store (type, raw bytes, path, password) together with a
 * selected certificate, and runs operations against a store built from those settings on demand.
 * createStore picks a CertificateStoreApi implementation from storeType and loads it.
 * performAction runs the list actions under the shared lock, with actionState allowing one action
 * at a time, and the store reports entries back through recordCertificate, which appends
 * tab-separated lines to output and forwards them to a KeyStoreApi parent. Save and export encode
 * the selected certificate or its key in the format named by the first entry of
 * certificateOutputFormats or exportFormats, and processProperty maps named options onto these
 * fields.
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

public class CertificateStore7 extends CryptoBase2
{
   /**
    * Zero when idle; otherwise holds the code of the action performAction is running, guarded by
    * lock and cleared in that method's finally block.
    */
   private int           actionState = 0;
   
   /**
    * The certificate that chain listing, save, export, delete and the certificate properties work
    * on; null means none is selected, which those operations reject with error 272 or 274 or
    * answer with empty values.
    */
   private  CertificateInfo3 selectedCert = null;
   
   protected String      storeName   = "";
   /**
    * Chooses the CertificateStoreApi implementation in createStore; the default 4 leads to
    * KeyStoreCertificateStore.
    */
   protected int         storeType   = 4;
   /**
    * Raw store bytes handed to the store's load call, replaced through setStoreData with
    * StringUtil3.copyRange of the given range.
    */
   protected byte[]      storeData   = EMPTY_BYTES;
   protected String      storePath   = "";
   /**
    * When non-empty, takes precedence over caller-supplied values as the key-entry password in
    * importCertificate and in PFX export.
    */
   protected String      password    = "";

   /**
    * Collects one tab-separated line per recorded certificate; listCertificates and
    * listCertificateChain replace it with a fresh buffer before each run and return its text.
    */
   private StringBuffer  output      = new StringBuffer();
   
   /**
    * Passed with validityOffset to the store's addEntry when a certificate is created; both are
    * read and set through processProperty as CertValidityTime and CertValidityOffset.
    */
   private int           validityDays = 365;
   private int           validityOffset = 0;
   private String        signatureAlgorithm = "SHA256";
   /**
    * Extension list sent to addEntry; getCertificateList overwrites it with the selected
    * certificate's extensions whenever one is selected.
    */
   private Vector        certificateList = new Vector();
   private int           keyLength = 2048;
   /**
    * Only the first entry picks the output format in saveCertificate, and for SSH2PublicKey a
    * second entry gives the line width; set from a '|'-separated option value.
    */
   private String[]      certificateOutputFormats = {"PEM"};
   /**
    * The first entry picks the encoding in encodeExport; an empty array or an empty first entry is
    * treated as PFX.
    */
   private String[]      exportFormats = {"PFX"};
   private String        comment = "";
   /**
    * Last result of encodeExport, kept even when no output file is given, and read back through
    * the ExportedCert property.
    */
   private byte[]        exportedCert = EMPTY_BYTES;
   
   /**
    * Receives each recorded certificate; set only when the constructor's parent implements
    * KeyStoreApi, otherwise recording only fills output.
    */
   private KeyStoreApi listener = null;

   /**
   *  Constructor
   */
   public CertificateStore7(Object parent, Object lock)
   {
      super(lock);
      
      if (parent instanceof KeyStoreApi)
         listener = (KeyStoreApi) parent;
   }

   
   //----------------------------------------------------------------------------
   void throwIfInterrupted()
   {
      synchronized (lock)
      {
         // Any action in progress causes error 301 to be handed to setError; when idle nothing
         // happens. performAction(0) routes here.
         if (actionState != 0)
            setError(new ConfigException(301, "Interrupted."));
      }
   }

   //----------------------------------------------------------------------------
   private void ensureIdle()
   {
      synchronized (lock)
      {
         // Only one action may run at a time: a non-zero actionState rejects the call with 143,
         // and errors recorded earlier are raised before a new action can start.
         if (actionState != 0)
            throw new ConfigException(
               143, "Busy performing other action.");

         throwPendingErrors();
      }         
   }

   //----------------------------------------------------------------------------
   private CertificateStoreApi createStore()
   {
      CertificateStoreApi certStore = null;
      
      Object dummy = null;
    
      // Order matters: 11 and 12 are tested before the >= 6 branch, so they get the PKCS7 loader.
      // Example: 7 gives CertificateStore8, while 1 or any negative type gives
      // KeyStoreCertificateStore only when usePlatformSecurityApi is set and error 271 otherwise.
      if (storeType == 11 || 
          storeType == 12)
         certStore = new Pkcs7CertificateLoader();
      else if (usePlatformSecurityApi ||
               storeType == 5 ||
               storeType == 4)
      {
         certStore = new KeyStoreCertificateStore();
      }
      else if (storeType == 3 ||
               storeType == 2)
      {
         certStore = new KeyStoreCertificateStore();
      }
      else if (storeType >= 6)
      {
         certStore = new CertificateStore8();
      }
      else
      {
         throw new ConfigException(
            271, "Store type not supported.");
      }
      
      // Every returned store has already been loaded from the current storeType, storeData and
      // storePath, so those must be set before any operation that calls this.
      certStore.load(storeType, storeData, storePath);
      return certStore;
   }

   //----------------------------------------------------------------------------
   public void performAction(int action)
   {
      // Action 0 starts nothing; it only reports, through throwIfInterrupted, whether another
      // action is running.
      if (action == 0)
      {
         throwIfInterrupted();
         return;
      }
      
      // The idle check and the claim on actionState happen under one hold of lock, so two threads
      // cannot both pass the check; the synchronized block inside ensureIdle re-enters the same
      // monitor.
      synchronized (lock)
      {
         ensureIdle();
         actionState = action;
      }
      
      // The selection is put back in the finally block, so anything that changes selectedCert
      // during the action, such as a visitor callback, does not outlast it.
      CertificateInfo3 savedCert = selectedCert;

      try
      {
         try
         {
            // Codes 1 and 4 are rejected with 702; codes with no case do no work, and actionState
            // is still cleared afterwards.
            switch (action)
            {
            case 1:
            case 4:
               throw new ConfigException(702,
                  "Functionality not available");

            case 2:
               CertificateStoreApi store = createStore();

               try
               {
                  // The store calls back into this object for each entry it finds;
                  // recordCertificate then fills output and notifies the listener.
                  store.visitCertificates(this);
               }
               catch (Exception e)
               {
                  throw new ConfigException(274,
                     "Cannot get certificate list: " + ConfigException.describe(e));
               }
               break;

            case 3:
               if (selectedCert == null)
                  throw new ConfigException(274,
                     "Cannot get certificate chain: a certificate has not be selected.");

               Certificate[] certs = null;
               
               try
               {
                  certs = selectedCert.getCertificateChain();
               }
               catch (Exception e)
               {
                  throw new ConfigException(274,
                     "Cannot get certificate chain: " + ConfigException.describe(e));
               }

               // Only X509Certificate entries are recorded and others in the chain are skipped;
               // each is reported with type and key status 0.
               for (int i = 0; i < certs.length; i++)
               {
                  if (certs[i] instanceof X509Certificate)
                  {
                     X509Certificate cert = (X509Certificate) certs[i];
                     String name      = cert.getSubjectDN().getName();
                     String issuer    = cert.getIssuerDN().getName();
                     // BigInteger.toString(16) gives lower-case hex without leading zeros, e.g.
                     // serial 255 becomes "ff".
                     String serial    = cert.getSerialNumber().toString(16);
                     recordCertificate(cert.getEncoded(), name, issuer, serial, 
                        0, 0);
                  }
               }
               break;
            }
         }
         catch (Exception e)
         {
            // Failures are handed to setError instead of propagating; the finally block then calls
            // throwPendingErrors after the state has been reset.
            setError(e);
         }
      }
      finally
      {
         // Runs on success and failure alike: restores the selection and marks the object idle
         // before pending errors are raised, so a raised error cannot leave actionState set.
         synchronized (lock)
         {
            selectedCert = savedCert;
            actionState = 0;
            throwPendingErrors();
         }
      }
   }
   
   //---------------------------------------------------------------------------
   public byte[] getStoreData()
   {
      return this.storeData;
   }

   //---------------------------------------------------------------------------
   public String getStorePath()
   {
      return this.storePath;
   }
   
   //---------------------------------------------------------------------------
   public int getStoreType()
   {
      return this.storeType;
   }
   
   //---------------------------------------------------------------------------
   public CertificateInfo3 getSelectedCert()
   {
      return selectedCert;
   }
   
   //---------------------------------------------------------------------------
   public Vector getCertificateList()
   {
      // Reading the list has a side effect: with a selection, the stored list is replaced by that
      // certificate's extensions.
      if (selectedCert != null)
         this.certificateList = selectedCert.getExtensions();
         
      return this.certificateList;
   }
   
   //---------------------------------------------------------------------------
   public void setSelectedCert(CertificateInfo3 selectedCert)
   {
      this.selectedCert = selectedCert;
   }
   
   //---------------------------------------------------------------------------
   public void setStoreData(byte[] storeData)
   {
      // Whole-array form of the range setter; a null array throws NullPointerException at
      // storeData.length.
      setStoreData(storeData, 0, storeData.length);
   }
   
   //----------------------------------------------------------------------------
   public void setStoreData(byte[] storeData, int offset, int length)
   {
      this.storeData = StringUtil3.copyRange(storeData, offset, length);
   }
   
   //---------------------------------------------------------------------------
   public void setStorePath(String value)
   {
      this.storePath = value;
   }
   
   //---------------------------------------------------------------------------
   public void setStoreType(int storeType)
   {
      this.storeType = storeType;
   }
   
   //---------------------------------------------------------------------------
   public void recordCertificate(byte[] cert, String subjectName,
      String issuerName, String serial, boolean isKeyPair)
   {
      // Unlike the overload below, this one takes no lock and writes the key-pair flag as true or
      // false in the fourth column.
      if (listener != null)
         listener.onCertificate(cert, subjectName, issuerName, serial, isKeyPair);
      
      this.output.append(subjectName + '\t' + issuerName + '\t' + serial + '\t' + 
         isKeyPair + PlatformConstants.lineSeparator());
   }
   
   //----------------------------------------------------------------------------
   public void recordCertificate(byte[] cert, String subjectName,
      String issuerName, String serial, int type, int keyStatus)
   {
      // Holding lock keeps listener notification and the append to output together relative to
      // other threads that use the same lock.
      synchronized (lock)
      {
         if (listener != null)
            listener.onCertificate(cert, subjectName, issuerName, serial,
               type, keyStatus);

         // Type and key status are written as hex; e.g. serial "ff", type 0 and key status 26 end
         // the line with the columns ff, 0 and 1a.
         output.append(subjectName + '\t' + issuerName + '\t' + serial + '\t' +
            Integer.toHexString(type) + '\t' + Integer.toHexString(keyStatus) +
            PlatformConstants.lineSeparator());
      }
   }

   //---------------------------------------------------------------------------
   public int getValidityDays()
   {
      return this.validityDays;
   }
   
   //---------------------------------------------------------------------------
   public void setValidityDays(int value)
   {
      this.validityDays = value;
   }
   
   //---------------------------------------------------------------------------
   public String getSignatureAlgorithm()
   {
      return this.signatureAlgorithm;
   }
   
   //---------------------------------------------------------------------------
   public void setSignatureAlgorithm(String value)
   {
      // A null algorithm is stored as an empty string, so later string calls on it need no null
      // check.
      this.signatureAlgorithm = value != null ? value : "";
   }
   
   //---------------------------------------------------------------------------
   public int getKeyLength()
   {
      return this.keyLength;
   }
   
   //---------------------------------------------------------------------------
   public void setKeyLength(int value)
   {
      this.keyLength = value;
   }
   
   //---------------------------------------------------------------------------
   public String listCertificateStores()
   {
      throw new ConfigException(
         702, "ListCertificateStores is not available in Java.");
   }

   //---------------------------------------------------------------------------
   public String listMachineStores()
   {
      throw new ConfigException(
         702, "ListMachineStores is not available in Java.");
   }
   
   //----------------------------------------------------------------------------
   public String listCertificates()
   {
      // A fresh buffer means the returned text holds only the lines recorded during this call.
      this.output = new StringBuffer();
      
      performAction(2);
      
      return this.output.toString();
   }
   
   //----------------------------------------------------------------------------
   public String listCertificateChain()
   {
      // Same pattern for the chain of the selected certificate; without a selection, action 3
      // reports error 274.
      this.output = new StringBuffer();
      
      performAction(3);
      
      return this.output.toString();
   }
   
   //---------------------------------------------------------------------------
   public void resetAction()
   {
      // Clears the busy marker without taking lock, letting a new action start even while one is
      // marked as running.
      this.actionState = 0;
   }
   
   //---------------------------------------------------------------------------
   public String generateCsr(String alias, String subjectName)
   {
      throw new ConfigException(
         702, "GenerateCSR is not available in Java.");
   }
   
   //---------------------------------------------------------------------------
   public String signCsr(byte[] request, long lifetime)
   {
      throw new ConfigException(
         702, "SignCSR is not available in Java.");
   }

   /**
    * Delegates to signCsr, so it always throws 702.
    */
   public String readStoreText(byte[] request, int lifetime) { return signCsr(request, lifetime); }
   
   //---------------------------------------------------------------------------
   public String findCertificate(String signedCert)
   {
      String[] certChain = new String[1];
      
      // The one-element array lets parseCsr hand back a second result: whatever it leaves in slot
      // 0 is returned, while its return value replaces the selection.
      this.selectedCert = CertificateKeyUtil.parseCsr(signedCert, certChain);
      
      return certChain[0];
   }
   
   //---------------------------------------------------------------------------
   public void importSignedCsr(byte[] cert, String alias)
   {
      throw new ConfigException(
         702, "ImportSignedCSR is not available in Java.");
   }

   //---------------------------------------------------------------------------
   public void createKey(String alias)
   {
      throw new ConfigException(
         702, "CreateKey is not available in Java.");
   }
   
   //---------------------------------------------------------------------------
   public void deleteKey(String alias)
   {
      throw new ConfigException(
         702, "DeleteKey is not available in Java.");
   }

   //---------------------------------------------------------------------------
   public String listKeys()
   {
      throw new ConfigException(
         702, "ListKeys is not available in Java.");
   }

   //---------------------------------------------------------------------------
   public void createCertificate(String signingAlias, int keyFlags)
   {
      // With the platform security API flag set, creation is refused with 702; otherwise a store
      // is built and loaded from the current settings.
      if (usePlatformSecurityApi)
         throw new ConfigException(
            702, "CreateCertificate is not available in Java.");
      
      CertificateStoreApi store = createStore();
      
      try
      {
         // Passes the validity offset and days, the selected certificate's info if there is one,
         // the extension list from getCertificateList (which may replace certificateList), the key
         // length and the signature algorithm.
         store.addEntry(
            signingAlias,
            keyFlags,
            this.validityOffset, 
            this.validityDays,
            null,
            this.selectedCert == null ? null : this.selectedCert.getInfo(),
            this.getCertificateList(),
            "",
            this.keyLength,
            this.signatureAlgorithm);
      }
      finally
      {
         // Released whether or not addEntry throws; an exception from addEntry still propagates
         // afterwards.
         store.release();
      }
      
      // The new entry becomes the selection, addressed by the same store type, data, path and
      // alias.
      selectedCert = new CertificateInfo3(this.storeType, this.storeData,
         this.storePath, signingAlias);
   }
   
   //---------------------------------------------------------------------------
   public void issueCertificate(String name, int type)
   {
      throw new ConfigException(
         702, "IssueCertificate is not available in Java.");
   }
   
   //---------------------------------------------------------------------------
   public void deleteCertificate()
   {
      // Requires a store and a selection, reporting 271 or 272; after deleteEntry the selection is
      // cleared so later calls cannot reach the removed entry.
      if (this.storeData == null)
      {
         throw new ConfigException(
            271,
            "A certificate store must be selected prior to this operation.");   
      }
      
      if (this.selectedCert == null)
      {
         throw new ConfigException(
            272, 
            "A certificate must be specified prior to this operation.");
      }
      
      selectedCert.deleteEntry();
      selectedCert = null;
   }
   
   //---------------------------------------------------------------------------
   public void openCertificate(String certificateAlias)
   {
      // Replaces the selection with one built from the alias alone; nothing here checks that the
      // alias exists.
      this.selectedCert = new CertificateInfo3(certificateAlias);
   }
   
   //---------------------------------------------------------------------------
   public void saveCertificate(String fileName)
   {
      if (this.selectedCert == null)
         throw new ConfigException(
            272, 
            "A certificate must be specified prior to this operation.");
      
      String certFormat = "";
    
      // Only the first format entry counts; with no entries the empty string selects the DER
      // branch below.
      if (this.certificateOutputFormats.length > 0)
         certFormat = certificateOutputFormats[0];

      byte[] data = EMPTY_BYTES;
      
      if (certFormat.equalsIgnoreCase("OpenSSHPublicKey") ||
          certFormat.equalsIgnoreCase("SSH2PublicKey"))
      {
         PacketBuffer3 packet = new PacketBuffer3();

         // Key type code 1 is read as RSA and 2 as DSA; for any other code nothing is written, so
         // the encoded key part is empty.
         if (this.selectedCert.getKeyTypeCode() == 1)
         {
            // first write public key type in clear...
            packet.writeString("ssh-rsa");
            // Order is type string, public exponent, then modulus. toByteArray gives the minimal
            // big-endian two's-complement form and adds a leading zero byte when the top bit is
            // set, which keeps the value positive.
            RSAPublicKey key = (RSAPublicKey) selectedCert.getPublicKey();
            // write public exponent 
            packet.writeLengthPrefixed(key.getPublicExponent().toByteArray());
            // write modulus
            packet.writeLengthPrefixed(key.getModulus().toByteArray());
         }
         else if (this.selectedCert.getKeyTypeCode() == 2)
         {
            packet.writeString("ssh-dss");
            DSAPublicKey key = (DSAPublicKey) selectedCert.getPublicKey();

            // DSA order is type string, p, q, g, then the public value y.
            packet.writeLengthPrefixed(key.getParams().getP().toByteArray());
            packet.writeLengthPrefixed(key.getParams().getQ().toByteArray());
            packet.writeLengthPrefixed(key.getParams().getG().toByteArray());
            packet.writeLengthPrefixed(key.getY().toByteArray());
         }
         
         if (certFormat.equalsIgnoreCase("SSH2PublicKey"))
         {
            // wrap key in SSH Public Key header/footer
            int width = 72;
            
            // A second format entry sets the line width, e.g. "SSH2PublicKey|64" gives 64; a
            // non-numeric entry makes Integer.parseInt throw NumberFormatException.
            if (this.certificateOutputFormats.length > 1)
               width = Integer.parseInt(this.certificateOutputFormats[1]);

            data = StringUtil3.wrapPem(packet.toByteArray(), 
               "SSH2 PUBLIC KEY", 4, width, this.comment);
         }
         else
         {
            String keyFormat = "";

            if (this.selectedCert.getKeyTypeCode() == 1)
               keyFormat = "ssh-rsa ";
            else if (this.selectedCert.getKeyTypeCode() == 2)
               keyFormat = "ssh-dss ";

            // base64 encode key content
            String payload = keyFormat + StringUtil3.normalize(
               StringUtil3.base64Encode(packet.toByteArray())).replace("\r\n", "");
            
            // The result is the type, a space and the base64 text on one line with CRLF removed,
            // followed by a space and the comment only when a comment is set.
            if (this.comment.length() > 0)
               payload += (" " + this.comment);

            data = StringUtil3.stringToBytes(payload);
         }
      }
      else if (certFormat.equalsIgnoreCase("XML"))
      {
         data = this.selectedCert.getKeyInfo();
      }
      else if (certFormat.equalsIgnoreCase("P7B"))
      {
         data = this.selectedCert.getChainEncoded();
      }
      else if (certFormat.equalsIgnoreCase("PEM") || certFormat.length() == 0)
      {
         // An empty format is treated like PEM; both write the bytes from getCertificateDer.
         data = this.selectedCert.getCertificateDer();
      }
      else
      {
         // Any other first entry is rejected with 202 before a file is opened, so an existing file
         // is left as it was.
         throw new ConfigException(202,
            "CertificateOutputFormat \"" + certFormat + 
            "\" not supported.");
      }
      
      FileOutputStream fos = null;
      
      try
      {
         // FileOutputStream truncates an existing file, and the name goes through expandPath
         // first; write failures become 304, while failures on close are ignored.
         fos = new FileOutputStream(StringUtil3.expandPath(fileName));
         fos.write(data, 0, data.length);
      }
      catch (IOException io)
      {
         throw new ConfigException(304, 
            "Cannot write to file: " + ConfigException.describe(io));
      }
      finally
      {
         try
         {
            if (fos != null)
               fos.close();
         }
         catch (Exception e) {} // Ignore
      }
   }
   
   //----------------------------------------------------------------------------
   public void exportCertificate(String outputs, String keyPassword)
   {
      if (this.selectedCert == null)
         throw new ConfigException(
            272, 
            "A certificate must be specified prior to this operation.");
      
      // The export is encoded before the output name is checked, so exportedCert is refreshed even
      // when no file is written.
      exportedCert = encodeExport(keyPassword);
         
      OutputStream os = null;
      
      // A blank name means export to memory only; the bytes stay in exportedCert for the
      // ExportedCert property.
      if (StringUtil3.isBlank(outputs))
         return;
         
      try
      {
         // The false flag truncates rather than appends; any write error becomes 288.
         os = new FileOutputStream(outputs, false);
         os.write(exportedCert);
         os.flush();
      }
      catch (Exception e)
      {
         throw new ConfigException(288,
            "Cannot export certificate: " + ConfigException.describe(e));
      }
      finally 
      {
         try
         {
            if (os != null)
               os.close();
         }
         catch (IOException e) {} // Ignore
      }
   }
   
   //---------------------------------------------------------------------------
   public void importCertificate(String fileName, String certSubject, 
      String certPassword)
   {
      // The file is opened as store type 2, with certSubject and certPassword passed on to
      // CertificateInfo3.
      CertificateInfo3 info = new CertificateInfo3(
         2, fileName, certSubject, certPassword);
      
      String pw = "";
      
      // The key-entry password is the stored password when non-empty, otherwise certSubject, and
      // the empty string when both are missing.
      if (this.password != null && this.password.length() > 0)
         pw = this.password;
      else if (certSubject != null)
         pw = certSubject;
      
      String keyAlias = info.getKeyAlias();
      X509Certificate leaf  = info.getX509Certificate();
      PrivateKey key   = info.getPrivateKey();
      Certificate[] chain = info.getCertificateChain();
      
      // The target is built from the current store settings, so storeType, storeData and storePath
      // must name the destination before this call.
      CertificateStoreApi store = createStore();
   
      store.setKeyEntry(keyAlias, leaf, key, pw, chain);
   }
   
   //---------------------------------------------------------------------------
   private byte[] encodeExport(String keyPassword)
   {
      String exportFormat = "";
      
      // Only the first entry counts; with no entries the empty string takes the PFX branch.
      if (this.exportFormats.length > 0)
         exportFormat = exportFormats[0];
      
      OutputStream result = null;
      byte[] data = EMPTY_BYTES;
      
      try
      {
         // PKCS8 and PKCS1/PEM both produce ASCII text from the selected certificate's encoded
         // private key, encrypted or converted with keyPassword.
         if (exportFormat.equalsIgnoreCase("PKCS8"))
         {
            result = new ByteArrayOutputStream();
            result.write(StringUtil3.toAsciiBytes(
               CertificateKeyUtil.encryptPrivateKey(this.selectedCert.getPrivateKeyEncoded(), 
                  keyPassword)));
            result.flush();
         }
         else if (exportFormat.equalsIgnoreCase("PKCS1") || 
                  exportFormat.equalsIgnoreCase("PEM"))
         {
            // export private key as PKCS1
            result = new ByteArrayOutputStream();
            result.write(StringUtil3.toAsciiBytes(
               CertificateKeyUtil.convertPrivateKeyFormat(this.selectedCert.getPrivateKeyEncoded(), 
                  keyPassword)));
            result.flush();
         }
         else if (exportFormat.length() == 0 || 
            exportFormat.equalsIgnoreCase("PFX") ||
            exportFormat.equalsIgnoreCase("PKCS12"))
         {
            // if we stored the password earlier, use it, otherwise
            // use the password the user provided.
            char[] certPw = null;
         
            // Two passwords are kept apart: certPw protects the key entry and prefers the stored
            // password, while keyPw comes only from keyPassword and is used when the keystore is
            // written. Either stays null when its sources are empty.
            if (this.password != null && this.password.length() > 0)
               certPw = this.password.toCharArray();
            else if (keyPassword != null && keyPassword.length() > 0)
               certPw = keyPassword.toCharArray();

            char[] keyPw = null;
            
            if (keyPassword != null && keyPassword.length() > 0)
               keyPw = keyPassword.toCharArray();
            
            KeyStore ks = CertificateKeyUtil.openKeyStore(2, storeName);
            // A KeyStore must be loaded before use; loading from null gives an empty keystore that
            // receives only the selected entry.
            ks.load(null, null);
            
            // The entry keeps the selected certificate's alias and chain alongside its private
            // key.
            ks.setKeyEntry(
               selectedCert.getKeyAlias(), 
               selectedCert.getPrivateKey(), 
               certPw, 
               selectedCert.getCertificateChain());

            result = new ByteArrayOutputStream();
            ks.store(result, keyPw);
         }
         else
            throw new Exception("ExportFormat \"" + exportFormat + 
               "\" not supported.");

         // Each supported branch assigns a ByteArrayOutputStream, so this cast holds; the
         // unsupported branch throws before reaching it.
         data = ((ByteArrayOutputStream) result).toByteArray();
         
         return data;
      }
      catch (Exception e)
      {
         // All failures, including an unknown format, are reported as 288 with the underlying
         // description.
         throw new ConfigException(288, 
            "Cannot export certificate: " + ConfigException.describe(e));  
      }
      finally 
      {
         try
         {
            // Closing a ByteArrayOutputStream has no effect, so ignoring its IOException loses
            // nothing.
            if (result != null)
               result.close();
         }
         catch (IOException e) {} // Ignore
      }
   }

   //----------------------------------------------------------------------------
   // The names the facade uses for the base's setting, close and security API members.
   public String lookupString(String name) { return getProperty(name); }

   public void releaseResources() { startOnce(); }

   public void setAutoCommit(boolean value) { setForceSecurityApi(value); }

   //----------------------------------------------------------------------------
   @Override
   protected String processProperty(ConnectionOption option) throws ConfigException
   {
      // A recognised key with no value is a query that returns the current setting; with a value,
      // it applies the value and ends at the final empty-string return. Unrecognised keys go to
      // the base class.
      if (option.matchesKey("CertFriendlyName"))
      {
         // Only a query made while a certificate is selected returns the friendly name; a value or
         // no selection yields the empty string.
         if (option.isKeyOnly() && selectedCert != null)
            return selectedCert.getFriendlyName();
      }
      else if (option.matchesKey("CertValidityTime"))
      {
         if (option.isKeyOnly())
            return "" + getValidityDays();

         setValidityDays(option.getInt());
      }
      else if (option.matchesKey("CertValidityOffset"))
      {
         if (option.isKeyOnly())
            return "" + validityOffset;

         validityOffset = option.getInt();
      }
      else if (option.matchesKey("CertKeyLength"))
      {
         if (option.isKeyOnly())
            return "" + this.getKeyLength();
         
         this.setKeyLength(option.getInt());
      }
      else if (option.matchesKey("CertSignatureAlgorithm"))
      {
         if (option.isKeyOnly())
            return this.getSignatureAlgorithm();
         
         this.setSignatureAlgorithm(option.getValue());
      }
      else if (option.matchesKey("KeyFormat"))
      {
         if (option.isKeyOnly())
            return "" + CertificateKeyUtil.counter;
         
         // This is a static field of CertificateKeyUtil, so setting it here affects every instance
         // in the process.
         CertificateKeyUtil.counter = option.getInt();
      }
      else if (option.matchesKey("CertUsageFlags"))
      {
         if (option.isKeyOnly())
            return (selectedCert == null) ? "0" : "" + selectedCert.getKeyUsageMask();

         if (selectedCert != null)
         {
            // The selection is marked new while its usage bits are set, and the earlier flag is
            // restored in the finally block even if the setter throws; with no selection the value
            // is ignored. CertUsage and SubjectAltNames below follow the same pattern.
            boolean prevNew = selectedCert.isNewCertificate();

            try
            {
               selectedCert.setNew(true);
               selectedCert.setKeyUsageBits(option.getInt());
            }
            finally
            {
               selectedCert.setNew(prevNew);
            }
         }
      }
      else if (option.matchesKey("CertUsage"))
      {
         if (option.isKeyOnly())
            return (selectedCert == null) ? "" : selectedCert.getKeyUsageText();

         if (selectedCert != null)
         {
            boolean prevNew = selectedCert.isNewCertificate();

            try
            {
               selectedCert.setNew(true);
               selectedCert.setKeyUsage(option.getValue());
            }
            finally
            {
               selectedCert.setNew(prevNew);
            }
         }
      }
      else if (option.matchesKey("SubjectAltNames"))
      {
         if (option.isKeyOnly())
            return (selectedCert == null) ? "" : selectedCert.getSubjectAltNamesText();

         if (selectedCert != null)
         {
            boolean prevNew = selectedCert.isNewCertificate();

            try
            {
               selectedCert.setNew(true);
               selectedCert.setSubjectAltNames(option.getValue());
            }
            finally
            {
               selectedCert.setNew(prevNew);
            }
         }
      }
      else if (option.matchesKey("CertIsGenerated") && option.isKeyOnly())
      {
         // Matches only as a query; the key with a value falls to the last else and reaches the
         // base class. Returns false when nothing is selected.
         return "" + (selectedCert != null && selectedCert.isSelfSigned());
      }
      else if (option.matchesKey("CertificateOutputFormat"))
      {
         if (option.isKeyOnly())
            return StringUtil3.join(this.certificateOutputFormats, "|");

         // The value is split on '|', e.g. "SSH2PublicKey|64" gives two entries, and a query joins
         // them back with '|'.
         certificateOutputFormats = StringUtil3.split(option.getValue(), "|", 
            true);
      }
      else if (option.matchesKey("ExportFormat"))
      {
         if (option.isKeyOnly())
            return StringUtil3.join(exportFormats, "|");
         
         exportFormats = StringUtil3.split(option.getValue(), "|", true);
      }
      else if (option.matchesKey("CertComment"))
      {
         if (option.isKeyOnly())
            return comment;

         comment = option.getValue();
      }
      else if (option.matchesKey("ExportedCert") && option.isKeyOnly())
      {
         // Also query-only: exportedCert goes through wrapBytes(8, ...) when isEncodedText accepts
         // it, otherwise it is used as is, before asText.
         return StringUtil4.asText(StringUtil3.isEncodedText(exportedCert) ?
            StringUtil3.wrapBytes(8, exportedCert) : exportedCert);
      }
      else 
         return super.processProperty(option);
      
      // Set operations and queries with nothing to report end here with an empty string.
      return "";
   }

} // CertificateStore7
