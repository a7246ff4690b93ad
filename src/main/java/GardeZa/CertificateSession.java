package GardeZa;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Vector;

/**
 * Provides operations for accessing and managing certificates in a certificate store.
 * The session keeps a current certificate and the settings of the store it works on.
 */

public class CertificateSession extends ProviderBase {

	protected String storePassword;
	protected int storeType;
	protected byte[] storeBytes;
	protected String storeName;
	protected String keyPassword;

	private int action;
	private SecurityParams currentCert;
	private StringBuffer output;
	private int validityDays;
	private int validityOffset; // passed to the store when a certificate is created
	private String signatureAlgorithm;
	private Vector certificateList;
	private int keyLength;
	private String[] outputFormats;
	private String[] exportFormats;
	private String comment;
	private byte[] exportedCert;
	private CertificateListener listener;

	/*
	 * Create a new session. The first argument receives listed entries when it is a
	 * CertificateListener; the second is passed to the base class.
	 */
	public CertificateSession(Object crsrListener, Object synchronObject) {
		super(synchronObject);
		action = 0;
		currentCert = null;
		storePassword = "";
		storeType = 4;
		storeBytes = EMPTY_BYTES;
		storeName = "";
		keyPassword = "";
		output = new StringBuffer();
		validityDays = 365;
		validityOffset = 0;
		signatureAlgorithm = "SHA256";
		certificateList = new Vector();
		keyLength = 2048;
		outputFormats = new String[] { "PEM" };
		exportFormats = new String[] { "PFX" };
		comment = "";
		exportedCert = EMPTY_BYTES;

		listener = null;
		if (crsrListener instanceof CertificateListener)
			listener = (CertificateListener)crsrListener;
	}

	/*
	 * Interrupt the running action.
	 */
	void interrupt() {
		synchronized (syncLock) {
			if (action != 0) {
				setError(new ProtocolException(301,
					"Interrupted."));
			}
		}
	}

	/*
	 * Ensure an action is not running.  Throw an error if one is.
	 */
	private void ensureIdle() {
		synchronized (syncLock) {
			if (action != 0) {
				throw new ProtocolException(143,
					"Busy performing other action.");
			}
			throwDeferredErrors();
		}
	}

	/*
	 * Create and open a StoreApi object for the current store type and settings.
	 */
	private StoreApi createStore() {
		StoreApi store = null;
		if (storeType == 11 || storeType == 12) {
			store = new Pkcs7CertificateReader();
		}
		else if (ProviderBase.usePlatformSecurityApi || storeType == 5 ||
				storeType == 4) {
			store = new KeyStoreCertificateStore();
		}
		else if (storeType == 3 || storeType == 2) {
			store = new KeyStoreCertificateStore();
		}
		else if (storeType >= 6) {
			store = new CertificateStore2();
		}
		else {
			throw new ProtocolException(271, "Store type not supported.");
		}
		store.load(storeType, storeBytes, storeName);
		return store;
	}

	/*
	 ************************************* ACTIONS ****************************************
	 */

	/**
	 * Execute an action related to a certificate.  The action code can be one of:
	 * 
	 * <table>
	 * <thead><tr><th width="33%">Code</th><th>Action</th></tr></thead>
	 * <tr><td>0		<td>Interrupt the running action.
	 * <tr><td>2		<td>List the certificates in the current store.
	 * <tr><td>3	<td>List the chain of the current certificate.
	 * <tr><td>1, 4	<td>Not available.
	 * </table>
	 *
	 * Other codes do nothing.  Errors are passed to the base class; the current
	 * certificate is restored when the action ends.
	 * 
	 * @param action the action code.
	 */
	public void performAction(int action) {
		// Code 0 interrupts without claiming the action slot, so it works while another action is
		// busy.
		if (action == 0) {
			interrupt();
			return;
		}
		synchronized (syncLock) {
			// start a new action
			ensureIdle();
			this.action = action;
		}
		// The selection is saved so it can be put back whatever the action did to it.
		SecurityParams previousCert = currentCert;
		try {
			switch (action) {
			case 2:
				// List Certificates
				StoreApi store = createStore();
				try {
					store.exportEntries(this);
				}
				catch (Exception e) {
					String newMsg = "Cannot get certificate list: " + ProtocolException.describe(e);
					throw new ProtocolException(274, newMsg);
				}
				break;

			case 3:
				// Get Certificate Chain
				// a certificate must be selected
				if (currentCert == null) {
					throw new ProtocolException(
						274,
						"Cannot get certificate chain: a certificate has not be selected.");
				}
				Certificate[] chain;
				try {
					chain = currentCert.getCertificates();
				}
				catch (Exception e) {
					String newMsg = "Cannot get certificate chain: " + ProtocolException.describe(e);
					throw new ProtocolException(274, newMsg);
				}
				// Only X509 entries are written, with the serial number in hexadecimal and both
				// counts 0.
				for (int i = 0; i < chain.length; i++) {
					if (chain[i] instanceof X509Certificate) {
						X509Certificate x509Certificate = (X509Certificate)chain[i];
						String subjectDN = x509Certificate.getSubjectDN().getName();
						String issuerDN = x509Certificate.getIssuerDN().getName();
						BigInteger serialNumber = x509Certificate.getSerialNumber();
						appendHexEntry(x509Certificate.getEncoded(), subjectDN, issuerDN, serialNumber.toString(16), 0, 0);
					}
				}
				break;

			case 1: // Import Certificate
			case 4: // Export Certificate
				throw new ProtocolException(702, "Functionality not available");
			default:
				break;
			}
		}
		catch (Exception e) {
			setError(e);
		} finally {
			// Runs even on failure so the action slot is freed and the selection restored before
			// deferred errors are raised.
			synchronized (syncLock) {
				currentCert = previousCert;
				this.action = 0;  // the action ends here
				throwDeferredErrors();
			}
		}
	}

	/*
	 ********************************** PROPERTIES ******************************************
	 */

	/**
	 * The store contents as a byte array.
	 * 
	 * @return the property's value.
	 */
	public byte[] getStoreBytes() {
		return storeBytes;
	}

	/**
	 * The store name.
	 *
	 * @return the property's value.
	 */
	public String getStoreName() {
		return storeName;
	}

	/**
	 * The type of the store.  Defaults to 4.
	 *
	 * @return the property's value.
	 */
	public int getStoreType() {
		return storeType;
	}

	/**
	 * The current certificate.
	 *
	 * @return the currently-selected certificate, or null.
	 */
	public SecurityParams getCurrentCert() {
		return currentCert;
	}

	/*
	 * Get the certificate list, reloaded from the current certificate when one is selected.
	 */
	public Vector getCertificates()	{
		// When a certificate is selected, the list is replaced by its extensions on every call.
		if (currentCert != null)
			certificateList = currentCert.loadExtensions();
		return certificateList;
	}

	/**
	 * Set the current certificate.
	 */
	public void setCurrentCert(SecurityParams newCert) {
		currentCert = newCert;
	}

	/**
	 * Set the store contents from a whole byte array.
	 */
	public void setStoreBytes(byte[] newValue) {
		// A null array throws here before anything is copied.
		loadStoreBytes(newValue, 0, newValue.length);
	}

	/**
	 * Set the store contents from part of a byte array.
	 */
	public void loadStoreBytes(byte[] newValue, int start, int count) {
		storeBytes = StringUtil4.copyOf(newValue, start, count);
	}

	/**
	 * The store name.
	 *
	 */
	public void setStoreName(String newValue) {
		storeName = newValue;
	}

	/**
	 * The type of the store.
	 *
	 */
	public void setStoreType(int newValue) {
		storeType = newValue;
	}

	/*
	 * Called for each listed entry: passes it to the listener, if any, and appends
	 * a tab-separated line to the output.
	 */
	public void appendEntry(byte[] certBytes,
			String storeInstanceType, String instanceLocation, String subject, boolean selectGroup) {

		if (listener != null)
			listener.writeBlock(certBytes, storeInstanceType, instanceLocation, subject, selectGroup);

		// Output must be set first; listCertificates and getCertificateChain create it before
		// running the action.
		output.append(storeInstanceType + '\t' + instanceLocation + '\t' + subject + '\t' + selectGroup + LineConstants.lineSeparator());
	}

	public void appendHexEntry(
			byte[] certBytes, String eup, String hourOfDay, String groupName, int packageCount, int normalCancelCount) {
		// Held under the lock so listener calls and output lines from concurrent listing keep
		// their pairing.
		synchronized (syncLock) {
			if (listener != null)
				listener.writeBlock(certBytes, eup, hourOfDay, groupName, packageCount, normalCancelCount);
			output.append(eup + '\t' + hourOfDay + '\t' + groupName + '\t' +
				Integer.toHexString(packageCount) + '\t' + Integer.toHexString(normalCancelCount) + LineConstants.lineSeparator());
		}
	}

	/**
	 * The certificate validity, in days, of newly-created certificates.
	 * 
	 * @return int property.
	 */
	public int getValidityDays() {
		return validityDays;
	}

	/**
	 * The certificate validity, in days, of newly-created certificates.
	 *
	 */
	public void setValidityDays(int newValue) {
		validityDays = newValue;
	}

	/*
	 * Identifies the algorithm used to sign newly-generated certificates.
	 * @return the property's value.
	 */
	public String getSignatureAlgorithm()	{
		return signatureAlgorithm;
	}


	/*
	 * Identifies the algorithm used to sign newly-generated certificates.
	 */
	public void setSignatureAlgorithm(String newValue)	{
		signatureAlgorithm = (newValue != null) ? newValue : "";
	}

	/**
	 * The public key length, in bits, used in newly-generated certificates.  Defaults
	 * to <i>2048</i>.
	 * 
	 * @return the property's value.
	 */
	public int getKeyLength() {
		return keyLength;
	}

	/**
	 * The public key length, in bits, used in newly-generated certificates.
	 *
	 */
	public void setKeyLength(int newValue) {
		keyLength = newValue;
	}

	/*
	 ***************************** CRYPTOUTIL METHODS & PROPERTIES ***************************
	 */

	/**
	 * Not available in Java.
	 */
	public String listCertificateStores() {
		throw new ProtocolException(702, "ListCertificateStores is not available in Java.");
	}

	/**
	 * Not available in Java.
	 */
	public String listMachineStores() {
		throw new ProtocolException(702, "ListMachineStores is not available in Java.");
	}

	/**
	 * Get the list of certificates in the current store, one tab-separated line
	 * per certificate.
	 *
	 * @return the property's value.
	 */
	public String listCertificates()	{
		// A fresh buffer per call so earlier results are not returned again.
		output = new StringBuffer();
		performAction(2);	// ListCertificates
		return output.toString();
	}

	/**
	 * Get the chain of the current certificate, one tab-separated line per certificate.
	 * 
	 * @return the property's value.
	 */
	public String getCertificateChain() {
		output = new StringBuffer();
		performAction(3);	// get cert chain
		return output.toString();
	}

	/**
	 * Clears the running action code.
	 *
	 */
	public void reset() {
		// Clears the slot without the lock, so a running action may be overlapped.
		action = 0;
	}

	/**
	 * Not available in Java.
	 */
	public String generateCsr(String outputData, String defaultKeyAlg) {
		throw new ProtocolException(702, "GenerateCSR is not available in Java.");
	}

	/**
	 * Not available in Java.
	 */
	public String signCsr(byte[] csr, long maxSize) {
		throw new ProtocolException(702, "SignCSR is not available in Java.");
	}

	/**
	 * Parse the given certificate text and make it the current certificate.
	 * 
	 * @return the alias reported by the parser.
	 * @param certs the certificate text.
	 */
	public String loadCertificate(String certs) {
		String[] certAlias = new String[1];
		// The parser fills the single-element array with the alias.
		currentCert = CertUtil2.parseCsr(certs, certAlias);
		return certAlias[0];
	}
	
	/**
	 * Not available in Java.
	 */
	public void importSignedCsr(byte[] csr, String certs) {
		throw new ProtocolException(702, "ImportSignedCSR is not available in Java.");
	}

	/**
	 * Not available in Java.
	 *
	 */
	public void createKey(String newKeyAlg)	{
		throw new ProtocolException(702, "CreateKey is not available in Java.");
	}

	/**
	 * Not available in Java.
	 *
	 */
	public void deleteKey(String newKeyAlg)	{
		throw new ProtocolException(702, "DeleteKey is not available in Java.");
	}

	/**
	 * Not available in Java.
	 */
	public String listKeys()	{
		throw new ProtocolException(702, "ListKeys is not available in Java.");
	}

	/**
	 * Create a new certificate in the current store and make it the current certificate.
	 * The current certificate, if any, is passed to the store along with the
	 * validity, key length and signature algorithm settings.
	 * 
	 * @param subject the subject of the new certificate.
	 * @param password passed to the store.
	 */
	public void createCertificate(String subject, int password) {
		if (usePlatformSecurityApi)
			throw new ProtocolException(702, "CreateCertificate is not available in Java.");
		// The store is closed even when creation fails; the selection changes only on success.
		StoreApi store = createStore();
		try {
			store.importEntry(
					subject, password, validityOffset, validityDays,
					null, (currentCert == null) ? null : currentCert.getCertEntry(),
					getCertificates(), "", keyLength, signatureAlgorithm);
		} finally {
			store.clearKeyText();
		}
		// create cert record
		currentCert = new SecurityParams(storeType, storeBytes, storeName, subject);
	}

	/**
	 * Not available in Java.
	 */
	public void issueCertificate(String issuer, int expiry) {
		throw new ProtocolException(702, "IssueCertificate is not available in Java.");
	}

	/**
	 * Delete the current certificate from its store and clear the selection.
	 */
	public void deleteCertificate() {
		// Checks the stored bytes before the selection so the store error takes priority.
		if (storeBytes == null) {
			throw new ProtocolException(271,
				"A certificate store must be selected prior to this operation.");
		}
		if (currentCert == null) {
			throw new ProtocolException(272,
				"A certificate must be specified prior to this operation.");
		}

		currentCert.removeFromStore();
		currentCert = null;
	}

	/**
	 * Load a certificate file and make it the current certificate.
	 * 
	 * @param importFile the name of the certificate to import.
	 */
	public void importCertificate(String importFile) {
		// Set the root object to the new cert record
		currentCert = new SecurityParams(importFile);
	}

	/**
	 * Write the current certificate to a file in the first CertificateOutputFormat.
	 * 
	 * @param exportFile the file to write.
	 */
	public void exportCertificate(String exportFile) {
		if (currentCert == null) {
			throw new ProtocolException(272,
				"A certificate must be specified prior to this operation.");
		}

		// Only the first output format is used; a second element sets the SSH2 line length.
		String outputFormat = "";
		if (outputFormats.length > 0)
			outputFormat = outputFormats[0];
		byte[] exportData = EMPTY_BYTES;
		if (outputFormat.equalsIgnoreCase("OpenSSHPublicKey") || outputFormat.equalsIgnoreCase("SSH2PublicKey")) {
			ByteStream buffer = new ByteStream();
			// Algorithm code 1 is treated as RSA and 2 as DSA; other codes produce an empty key
			// body.
			if (currentCert.getAlgorithmCode() == 1) {
				buffer.writeString("ssh-rsa");
				RSAPublicKey rsaPublicKey = (RSAPublicKey)currentCert.getPublicKey();
				buffer.writeByteArray(rsaPublicKey.getPublicExponent().toByteArray());
				buffer.writeByteArray(rsaPublicKey.getModulus().toByteArray());
			}
			else if (currentCert.getAlgorithmCode() == 2) {
				buffer.writeString("ssh-dss");
				DSAPublicKey dsaPublicKey = (DSAPublicKey)currentCert.getPublicKey();
				buffer.writeByteArray(dsaPublicKey.getParams().getP().toByteArray());
				buffer.writeByteArray(dsaPublicKey.getParams().getQ().toByteArray());
				buffer.writeByteArray(dsaPublicKey.getParams().getG().toByteArray());
				buffer.writeByteArray(dsaPublicKey.getY().toByteArray());
			}
			if (outputFormat.equalsIgnoreCase("SSH2PublicKey")) {
				int lineLen = 72;
				// Throws NumberFormatException if the second format entry is not a number.
				if (outputFormats.length > 1)
					lineLen = Integer.parseInt(outputFormats[1]);
				exportData = StringUtil4.encodeArmored(buffer.toByteArray(), "SSH2 PUBLIC KEY",
					4, lineLen, comment);
			}
			else {
				String keyString = "";
				if (currentCert.getAlgorithmCode() == 1)
					keyString = "ssh-rsa ";
				else if (currentCert.getAlgorithmCode() == 2)
					keyString = "ssh-dss ";
				// Base64 line breaks are removed so the key stays on one line.
				keyString += StringUtil4.bytesToString(StringUtil4.encodeBase64(buffer.toByteArray())).replace("\r\n", "");
				if (comment.length() > 0)
					keyString += " " + comment;
				exportData = StringUtil4.toBytes(keyString);
			}
		}
		else if (outputFormat.equalsIgnoreCase("XML")) {
			exportData = currentCert.getPemBytes();
		}
		else if (outputFormat.equalsIgnoreCase("P7B")) {
			exportData = currentCert.getPkcs7Bytes();
		}
		else if (outputFormat.equalsIgnoreCase("PEM") || outputFormat.length() == 0) {
			exportData = currentCert.getCertBytes();
		}
		else {
			String newMsg = "CertificateOutputFormat \"" + outputFormat + "\" not supported.";
			throw new ProtocolException(202, newMsg);
		}
		OutputStream os = null;
		try {
			// The path is resolved here; the private key export writes to the name as given.
			os = new FileOutputStream(StringUtil4.resolvePath(exportFile));
			os.write(exportData, 0, exportData.length);
		}
		catch (IOException e) {
			String newMsg = "Cannot write to file: " + ProtocolException.describe(e);
			throw new ProtocolException(304, newMsg);
		} finally {
			try {
				if (os != null)
					os.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Encode the private key of the current certificate in the first ExportFormat,
	 * keep the result as ExportedCert and write it to a file unless the file name is empty.
	 * 
	 * @param exportFile the file to write.
	 * @param exportPassword the optional password for the exported key.
	 */
	public void exportPrivateKey(String exportFile, String exportPassword) {
		if (currentCert == null) {
			throw new ProtocolException(272,
				"A certificate must be specified prior to this operation.");
		}
		// The encoded key is kept even when no file is written, so ExportedCert can read it.
		exportedCert = encodePrivateKey(exportPassword);
		OutputStream fileOutputStream = null;
		if (StringUtil4.isNullOrEmpty(exportFile))
			return;

		try {
			// Existing files are overwritten, not appended.
			fileOutputStream = new FileOutputStream(exportFile, false);
			fileOutputStream.write(exportedCert);
			fileOutputStream.flush();
		} catch (Exception e) {
			String newMsg = "Cannot export certificate: " + ProtocolException.describe(e);
			throw new ProtocolException(288, newMsg);
		} finally {
			try {
				if (fileOutputStream != null)
					fileOutputStream.close();
			}
			catch (IOException e) {
			}
		}
	}

	/**
	 * Load a certificate with its private key and chain from the given file and
	 * add it to the current store.
	 *
	 * @param storeName the file to load the certificate from.
	 * @param storePassword the password of that file.
	 * @param keyPassword the password of the key in that file.
	 */
	public void saveToStore(String storeName, String storePassword, String keyPassword) {
		SecurityParams oldRecord = new SecurityParams(
			2,
			storeName, storePassword, keyPassword);
		String alias = "";
		// The alias comes from the key password setting, else the store password argument; with
		// both unusable it stays empty.
		if (this.keyPassword != null && this.keyPassword.length() > 0)
			alias = this.keyPassword;
		else if (storePassword != null)
			alias = storePassword;
		String certAlias = oldRecord.getProviderName();
		X509Certificate cert = oldRecord.getX509Certificate();
		PrivateKey privateKey = oldRecord.getPrivateKey();
		Certificate[] chain = oldRecord.getCertificates();
		StoreApi store = createStore();
		store.importKeyEntry(certAlias, cert, privateKey, alias, chain);
	}

	/*
	 * Encode the private key of the current certificate in the first ExportFormat.
	 * 
	 * @param exportPassword the password for encryption.
	 * @return the encoded private key.
	 */
	private byte[] encodePrivateKey(String exportPassword) {
		String encodeFormat = "";
		if (exportFormats.length > 0)
			encodeFormat = exportFormats[0];
		OutputStream bos = null;
		byte[] keyData = EMPTY_BYTES;
		try {
			if (encodeFormat.equalsIgnoreCase("PKCS8")) {
				bos = new ByteArrayOutputStream();
				String strKey = CertUtil2.encryptPrivateKeyPkcs8(currentCert.getTextBlock(), exportPassword);
				bos.write(StringUtil4.encodeText(strKey));
				bos.flush();
			}
			else if (encodeFormat.equalsIgnoreCase("PKCS1") || encodeFormat.equalsIgnoreCase("PEM")) {
				bos = new ByteArrayOutputStream();
				String strKey = CertUtil2.reencryptPrivateKey(currentCert.getTextBlock(), exportPassword);
				bos.write(StringUtil4.encodeText(strKey));
				bos.flush();
			}
			else if (encodeFormat.length() == 0 || encodeFormat.equalsIgnoreCase("PFX") ||
					encodeFormat.equalsIgnoreCase("PKCS12")) {
				// The entry password prefers the session key password, then the export password; a
				// null password is passed when both are empty.
				char[] entryPassword = null;
				if (this.keyPassword != null && this.keyPassword.length() > 0)
					entryPassword = this.keyPassword.toCharArray();
				else if (exportPassword != null && exportPassword.length() > 0)
					entryPassword = exportPassword.toCharArray();
				char[] storePassword = null;
				if (exportPassword != null && exportPassword.length() > 0)
					storePassword = exportPassword.toCharArray();
				KeyStore ks = CertUtil2.openKeyStore(2, this.storePassword);
				// The key store starts empty so only the current certificate and chain are saved.
				ks.load(null, null);
				ks.setKeyEntry(currentCert.getCertAlias(), currentCert.getPrivateKey(), entryPassword, currentCert.getCertificates());
				bos = new ByteArrayOutputStream();
				ks.store(bos, storePassword);
			}
			else {
				throw new Exception("ExportFormat \"" + encodeFormat + "\" not supported.");
			}
			// Every branch that reaches here set a ByteArrayOutputStream, so the cast holds.
			return ((ByteArrayOutputStream)bos).toByteArray();
		}
		catch (Exception e) {
			String newMsg = "Cannot export certificate: " + ProtocolException.describe(e);
			throw new ProtocolException(288, newMsg);
		} finally {
			try {
				if (bos != null)
					bos.close();
			} catch (IOException e) {
			}
		}
	}

	/*
	 ********************************************** CONFIG **************************************
	 */

	/*
	 * Get or set a config property.
	 *
	 * @param optionRequest the name of the property and the value to set, if any.
	 */
	@Override
	protected String processConfig(ConfigLine optionRequest) throws ProtocolException {
		if (optionRequest.nameMatches("CertFriendlyName")) {
			if (optionRequest.isBare()) {
				if (currentCert != null)
					return currentCert.getSubjectDn();
			}
		}
		else if (optionRequest.nameMatches("CertValidityTime")) {
			if (optionRequest.isBare())
				return "" + getValidityDays();
			setValidityDays(optionRequest.getIntegerValue());
		}
		else if (optionRequest.nameMatches("CertValidityOffset")) {
			if (optionRequest.isBare())
				return "" + validityOffset;
			validityOffset = optionRequest.getIntegerValue();
		}
		else if (optionRequest.nameMatches("CertKeyLength")) {
			if (optionRequest.isBare())
				return "" + getKeyLength();
			setKeyLength(optionRequest.getIntegerValue());
		}
		else if (optionRequest.nameMatches("CertSignatureAlgorithm")) {
			if (optionRequest.isBare())
				return getSignatureAlgorithm();
			setSignatureAlgorithm(optionRequest.getValue());
		}
		else if (optionRequest.nameMatches("KeyFormat")) {
			// This changes a shared static value, so it affects every session.
			if (optionRequest.isBare())
				return "" + CertUtil2.flags;
			CertUtil2.flags = optionRequest.getIntegerValue();
		}
		else if (optionRequest.nameMatches("CertUsageFlags")) {
			if (optionRequest.isBare())
				return (currentCert == null) ? "0" : "" + currentCert.getKeyUsageBits();
			else {
				if (currentCert != null) {
					// The editable flag is raised only for the update and restored afterwards,
					// even on failure.
					boolean oldCertIsEditableFlag = currentCert.isEditable();
					try {
						currentCert.setEditable(true);
						currentCert.setKeyUsageBits(optionRequest.getIntegerValue());
					} finally {
						currentCert.setEditable(oldCertIsEditableFlag);
					}
				}
			}
		}
		else if (optionRequest.nameMatches("CertUsage")) {
			if (optionRequest.isBare())
				return (currentCert == null) ? "" : currentCert.getKeyUsageString();
			else {
				if (currentCert != null) {
					boolean oldCertIsEditableFlag = currentCert.isEditable();
					try {
						currentCert.setEditable(true);
						currentCert.setKeyUsageString(optionRequest.getValue());
					} finally {
						currentCert.setEditable(oldCertIsEditableFlag);
					}
				}
			}
		}
		else if (optionRequest.nameMatches("SubjectAltNames")) {
			if (optionRequest.isBare())
				return (currentCert == null) ? "" : currentCert.getSubjectAltNameText();
			else {
				if (currentCert != null) {
					boolean oldCertIsEditableFlag = currentCert.isEditable();
					try {
						currentCert.setEditable(true);
						currentCert.setSubjectAltNames(optionRequest.getValue());
					} finally {
						currentCert.setEditable(oldCertIsEditableFlag);
					}
				}
			}
		}
		else if (optionRequest.nameMatches("CertIsGenerated") && optionRequest.isBare()) {
			return "" + (currentCert != null && currentCert.isSelfSigned());
		}
		else if (optionRequest.nameMatches("CertificateOutputFormat")) {
			if (optionRequest.isBare())
				return StringUtil4.join(outputFormats, "|");
			// Values are split on "|"; the first piece is the format and later pieces its
			// settings.
			outputFormats = StringUtil4.split(optionRequest.getValue(), "|", true);
		}
		else if (optionRequest.nameMatches("ExportFormat")) {
			if (optionRequest.isBare())
				return StringUtil4.join(exportFormats, "|");
			exportFormats = StringUtil4.split(optionRequest.getValue(), "|", true);
		}
		else if (optionRequest.nameMatches("CertComment")) {
			if (optionRequest.isBare())
				return comment;
			comment = optionRequest.getValue();
		}
		else if (optionRequest.nameMatches("ExportedCert") && optionRequest.isBare()) {
			// Binary export data is hex encoded first so the option can return text.
			return charsetConfig.decode(
				(!StringUtil4.isPrintable(exportedCert)) ? StringUtil4.transform(8, exportedCert) : exportedCert);
		}
		else
		// anything else is handled by the base class
			return super.processConfig(optionRequest);
		// Setters and unknown bare reads of handled names return empty.
		return "";
	}
}
