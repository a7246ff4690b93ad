/*
 * Keeps one selected certificate and a configured certificate store (type, handle, location) and
 * runs listing, saving, exporting and storing operations against them. performAction is the entry
 * point for listings: under syncObject it refuses to start while another action is set, records
 * the action, dispatches it, and in its finally block restores the selection and clears the
 * action. Listing results come back through reportCertificate and reportCertificateHex. Each
 * forwards a certificate to an optional CertificateListener and appends a tab-separated line to
 * the output buffer, which listCertificates and listCertificateChain return. Validity, key length,
 * signature algorithm and format settings are read and written by name through getProperty.
 */
package GardeZa;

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

public class CertificateManager
		extends ByteDefaults implements CertificateLog
	{
	/**
	 * Error code raised by beginAction when an action is already running.
	 */
	public static final int ERROR_BUSY = 143;
	public static final int ERROR_INTERRUPTED = 144;
	/**
	 * Action codes for performAction. ACTION_CREATE_KEY and ACTION_UNUSED throw code 702, and a
	 * value not listed here starts and ends an action without doing anything.
	 */
	public static final int ACTION_NONE = 0;
	public static final int ACTION_CREATE_KEY = 1;
	public static final int ACTION_LIST_CERTS = 2;
	public static final int ACTION_LIST_CHAIN = 3;
	public static final int ACTION_UNUSED = 4;
	/**
	 * Nonzero only between beginAction and the finally block of performAction; cancelAction and
	 * beginAction read it under syncObject.
	 */
	private int currentAction = ACTION_NONE;
	/**
	 * Most operations act on this entry and throw code 272, or return an empty value, when it is
	 * null.
	 */
	private CertificateWrapper selectedCertificate = null;
	protected String storeName = "";
	/**
	 * The default 4 makes createStoreHandler pick SystemCertificateStore.
	 */
	protected int storeType = 4;
	protected byte[] storeHandle = EMPTY_BYTES;

	protected String storeLocation = "";
	protected String password = "";
	/**
	 * Filled by the report methods. listCertificates and listCertificateChain replace it before
	 * each run, so the returned text holds only that run's lines.
	 */
	private StringBuffer output = new StringBuffer();
	private int validityDays = 365;
	private int validityOffset = 0;
	private String hashAlgorithm = "SHA256";
	private Vector certList = new Vector();
	private int keyLength = 2048;
	/**
	 * The first element chooses the format used by saveCertificateToFile; for SSH2PublicKey an
	 * optional second element gives the line width.
	 */
	private String[] outputFormats = new String[] { "PEM" };
	private String[] exportFormats = new String[] { "PFX" };
	private String comment = "";
	/**
	 * Bytes of the most recent export, kept even when exportCertificate writes no file, and
	 * readable through the ExportedCert property.
	 */
	private byte[] exportedCert = EMPTY_BYTES;
	private CertificateListener listener = null;

	public CertificateManager(Object reporter, Object context)
		{
		super(context);
		// The reporter becomes the listener only if it implements CertificateListener; otherwise
		// results are collected only in the output text.
		if(reporter instanceof CertificateListener)
			{ listener = (CertificateListener)reporter; }
		}

	public int getAction()
		{ return(currentAction); }

	/**
	 * Records an "Interrupted." error with code 301 only while an action is running; with no
	 * action set it does nothing.
	 */
	void cancelAction()
		{
		synchronized(syncObject)
			{
			if(currentAction != ACTION_NONE)
				{ setError(new ErrorUtil(301, "Interrupted.")); }
			}
		}

	private void beginAction()
		{
		synchronized(syncObject)
			{
			if(currentAction != ACTION_NONE)
				{ throw new ErrorUtil(ERROR_BUSY, "Busy performing other action."); }

			// Called after the busy check, so an error recorded earlier, such as the one from
			// cancelAction, is passed to throwPendingError before a new action is marked as
			// started.
			throwPendingError();
			}
		}

	// Picks the store implementation that matches the store type.
	private CertificateStore createStoreHandler()
		{
		final CertificateStore result;
		CertificateStore placeholder = null;

		// Types 11 and 12 always get the PKCS7 store; types 4 and 5, or any type when
		// usePlatformSecurityApi is set, get the KeyStore store.
		if(storeType == 11 || storeType == 12)
			{ placeholder = new Pkcs7CertStore(); }
		else if(!usePlatformSecurityApi && storeType != 5 && storeType != 4)
			{
			// Without usePlatformSecurityApi, types 2 and 3 use FileCertificateStore, any other
			// type of 6 or more uses CertificateStore3, and types 0, 1 or negative throw code 271;
			// for example, type 7 yields CertificateStore3.
			if(storeType == 3 || storeType == 2)
				{ placeholder = new FileCertificateStore(); }
			else if(storeType >= 6)
				{ placeholder = new CertificateStore3(); }
			else
				{ throw new ErrorUtil(271, "Store type not supported."); }
			}
		else
			{ placeholder = new SystemCertificateStore(); }

		result = placeholder;
		// The store is opened with the current type, handle and location before it is returned, so
		// callers in this class use it without opening it.
		result.open(storeType, storeHandle, storeLocation);
		return(result);
		}

	public void performAction(int action)
		{
		if(action == ACTION_NONE)
			{
			cancelAction();
			return;
			}

		synchronized(syncObject)
			{
			// beginAction takes the same lock again, which Java allows for the owning thread, so
			// the busy check and the setting of currentAction happen as one step.
			beginAction();
			currentAction = action;
			}

		// The selection at entry is put back in the finally block, so changes an action makes to
		// selectedCertificate do not outlast it.
		CertificateWrapper savedForms = selectedCertificate;
		try
			{
			switch(action)
				{
				case ACTION_CREATE_KEY:
					{
					throw new ErrorUtil(702, "Functionality not available");
					}

				case ACTION_LIST_CERTS:
					{
					CertificateStore store = createStoreHandler();
					try
						{
						// The manager passes itself as the CertificateLog for the store to report
						// entries to; any failure becomes code 274 carrying the cause's message.
						store.importStore(this);
						}
					catch(Exception ex)
						{
						String errorText = "Cannot get certificate list: " + ErrorUtil.formatMessage(ex);
						throw new ErrorUtil(274, errorText);
						}

					break;
					}

				case ACTION_LIST_CHAIN:
					{
					if(selectedCertificate == null)
						{ throw new ErrorUtil(274, "Cannot get certificate chain: a certificate has not be selected."); }

					Certificate[] fullChain = null;

					try
						{ fullChain = selectedCertificate.getCertificateChain(); }
					catch(Exception ex)
						{
						String errorText = "Cannot get certificate chain: " + ErrorUtil.formatMessage(ex);
						throw new ErrorUtil(274, errorText);
						}

					// Only X509Certificate entries are reported; other certificate types in the
					// chain are skipped.
					for(int loop = 0; loop < fullChain.length; loop++)
						{
						if(fullChain[loop] instanceof X509Certificate)
							{
							X509Certificate chainCert = (X509Certificate)fullChain[loop];
							String subject = chainCert.getSubjectDN().getName();
							String issuer = chainCert.getIssuerDN().getName();
							// The serial is lowercase hexadecimal, so serial 255 is reported as
							// "ff".
							String serial = chainCert.getSerialNumber().toString(16);
							// Chain entries carry no usage data, so both usage columns read "0".
							reportCertificateHex(chainCert.getEncoded(), subject, issuer, serial, 0, 0);
							}
						}

					break;
					}

				case ACTION_UNUSED:
					{
					throw new ErrorUtil(702, "Functionality not available");
					}
				}
			}
		catch(Exception ex)
			{ setError(ex); }
		finally
			{
			// Exceptions from the switch were handed to setError. throwPendingError runs only
			// after currentAction is back to ACTION_NONE, so if it raises the recorded error, the
			// manager is already free for a new action.
			synchronized(syncObject)
				{
				selectedCertificate = savedForms;
				currentAction = ACTION_NONE;
				throwPendingError();
				}
			}
		}

	public byte[] getCertificateEncoded()
		{ return(selectedCertificate != null ? selectedCertificate.getEncoded() : EMPTY_BYTES); }

	public byte[] getStoreHandle()
		{
		return(storeHandle);
		}

	public String getStoreLocation()
		{
		return(storeLocation);
		}

	public int getStoreType()
		{ return(storeType); }

	public String getCertificateName()
		{ return(selectedCertificate != null ? selectedCertificate.getName() : ""); }

	public CertificateWrapper getSelectedCertificate()
		{ return(selectedCertificate); }

	/**
	 * With a selection, certList is replaced by that certificate's extensions; without one, the
	 * last list is returned, which is an empty Vector at first.
	 */
	public Vector getCertList()
		{
		if(selectedCertificate != null)
			{ certList = selectedCertificate.getExtensions(); }

		return(certList);
		}

	public void setSelectedCertificate(CertificateWrapper _selectedCertificate)
		{ selectedCertificate = _selectedCertificate; }

	/**
	 * A null value throws NullPointerException when its length is read.
	 */
	public void setStoreHandle(byte[] value)
		{ setStoreHandle(value, 0, value.length); }

	public void setStoreHandle(byte[] value, int offset, int count)
		{
		storeHandle = ByteUtil.copyRange(value, offset, count);
		}

	public void setStoreLocation(String value)
		{
		storeLocation = value;
		}

	public void setStoreType(int value)
		{ storeType = value; }

	public void reportCertificate(byte[] encoded,
			String certificateName, String certificateIssuer,
			String certificateSerialNo, boolean usedForSSL)
		{
		if(listener != null)
			{ listener.writeBlock(encoded, certificateName, certificateIssuer,
				certificateSerialNo, usedForSSL); }

		// The line holds name, issuer, serial and usedForSSL as "true" or "false", separated by
		// tabs and ended by Separators.lineSeparator(); the listener, if any, is called first.
		output.append(certificateName + '\t' +
				certificateIssuer + '\t' +
				certificateSerialNo + '\t' +
				usedForSSL + Separators.lineSeparator());
		}

	/**
	 * Callback of CertificateLog; hasKey is passed on as usedForSSL and fills that column.
	 */
	public void logCertificate(byte[] encoded, String subject, String issuer, String serial, boolean hasKey)
		{ reportCertificate(encoded, subject, issuer, serial, hasKey); }

	public void reportCertificateHex(byte[] encoded,
			String certificateName, String certificateIssuer,
			String certificateSerialNo, int usageFlags,
			int usageFlags2)
		{
		synchronized(syncObject)
			{
			if(listener != null)
				{
				listener.writeBlock(encoded, certificateName,
						certificateIssuer, certificateSerialNo, usageFlags,
						usageFlags2);
				}

			// Both usage values are written in lowercase hex without padding, so 48 becomes "30".
			// Unlike reportCertificate, the listener call and the append run under syncObject.
			output.append(certificateName + '\t' +
					certificateIssuer + '\t' +
					certificateSerialNo + '\t' +
					Integer.toHexString(usageFlags) + '\t' +
					Integer.toHexString(usageFlags2) +
						Separators.lineSeparator());
			}
		}

	public int getValidityDays()
		{ return(validityDays); }

	public void setValidityDays(int _validityDays)
		{ validityDays = _validityDays; }

	public String getHashAlgorithm()
		{ return(hashAlgorithm); }

	/**
	 * A null algorithm is stored as an empty string.
	 */
	public void setHashAlgorithm(String _hashAlgorithm)
		{ hashAlgorithm = _hashAlgorithm != null ? _hashAlgorithm : ""; }

	public int getKeyLength()
		{ return(keyLength); }

	public void setKeyLength(int value)
		{ keyLength = value; }

	public String listCertificateStores()
		{
		throw new ErrorUtil(702, "ListCertificateStores is not available in Java.");
		}

	public String listMachineStores()
		{
		throw new ErrorUtil(702, "ListMachineStores is not available in Java.");
		}

	public String listCertificates()
		{
		output = new StringBuffer();
		// If performAction throws, the exception reaches the caller and no text is returned.
		performAction(ACTION_LIST_CERTS);
		return(output.toString());
		}

	public String listCertificateChain()
		{
		output = new StringBuffer();
		performAction(ACTION_LIST_CHAIN);
		return(output.toString());
		}

	/**
	 * Clears the action directly, without taking syncObject and without recording an error as
	 * cancelAction does.
	 */
	public void resetAction()
		{ currentAction = ACTION_NONE; }

	public String generateCsr(String placeholder, String subject)
		{
		throw new ErrorUtil(702, "GenerateCSR is not available in Java.");
		}

	public String signCsr(byte[] csr, long dateRequested)
		{
		throw new ErrorUtil(702, "SignCSR is not available in Java.");
		}

	public String importCertificate(String certFormat)
		{
		// parseCsr returns the new selection and writes the certificate name into the first slot
		// of this one-element array, which is what gets returned.
		String[] certNames = new String[1];
		selectedCertificate = CertUtil.parseCsr(certFormat,
				certNames);
		return(certNames[0]);
		}

	public void importSignedCsr(byte[] signedCSR, String CACert)
		{
		throw new ErrorUtil(702, "ImportSignedCSR is not available in Java.");
		}

	public void createKey(String keyName)
		{ throw new ErrorUtil(702, "CreateKey is not available in Java."); }

	public void deleteKey(String keyName)
		{ throw new ErrorUtil(702, "DeleteKey is not available in Java."); }

	public String listKeys()
		{ throw new ErrorUtil(702, "ListKeys is not available in Java."); }

	/**
	 * With usePlatformSecurityApi set, this always fails; otherwise the store is reset even when
	 * creation throws.
	 */
	public void createCertificate(String distinguishedName, int flags)
		{
		if(usePlatformSecurityApi)
			{ throw new ErrorUtil(702, "CreateCertificate is not available in Java."); }

		CertificateStore store = createStoreHandler();
		try
			{
			// getCertList supplies the extension list and also refreshes certList from the
			// selected certificate. The selected entry, or null, and the stored validity offset
			// and days also go into the request.
			store.createCertificateRequest(distinguishedName, flags, validityOffset, validityDays, null,
				selectedCertificate == null ? null : selectedCertificate.getEntry(), getCertList(), "",
				keyLength, hashAlgorithm);
			}
		finally
			{
			// reset runs even when the request throws; in that case the selection is left as it
			// was.
			store.reset();
			}
		// Only after a successful request does the selection become a wrapper naming the new
		// certificate by its distinguished name in the current store.
		selectedCertificate = new CertificateWrapper(storeType, storeHandle, storeLocation, distinguishedName);
		}

	public void issueCertificate(String subjectName, int usageFlags)
		{ throw new ErrorUtil(702, "IssueCertificate is not available in Java."); }

	public void deleteCertificate()
		{
		// The store check comes first, so with neither a store handle nor a selection the error is
		// code 271.
		if(storeHandle == null)
			{ throw new ErrorUtil(271, "A certificate store must be selected prior to this operation."); }

		if(selectedCertificate == null)
			{ throw new ErrorUtil(272, "A certificate must be specified prior to this operation."); }

		selectedCertificate.removeEntry();
		// Cleared after removal, so later operations need a new selection.
		selectedCertificate = null;
		}

	public void openCertificate(String value)
		{ selectedCertificate = new CertificateWrapper(value); }

	public void saveCertificateToFile(String path)
		{
		byte[] fileData;
		if(selectedCertificate == null)
			{ throw new ErrorUtil(272, "A certificate must be specified prior to this operation."); }

		String outFormat = "";
		// An empty format list, or an empty first element, leads to PEM output.
		if(outputFormats.length > 0)
			{ outFormat = outputFormats[0]; }

		fileData = EMPTY_BYTES;
		if(outFormat.equalsIgnoreCase("OpenSSHPublicKey") ||
			outFormat.equalsIgnoreCase("SSH2PublicKey"))
			{
			// The key blob holds the type name and then the two's-complement bytes of each
			// BigInteger, each length-prefixed: e and n for RSA, and p, q, g and y for DSA.
			AbstractByteBuffer writer = new AbstractByteBuffer();

			// Key type 1 is RSA, 2 is DSA.
			if(selectedCertificate.getKeyType() == 1)
				{
				writer.writeString("ssh-rsa");
				RSAPublicKey rsaKey = (RSAPublicKey)selectedCertificate.getPublicKey();
				writer.writeLengthPrefixed(rsaKey.getPublicExponent().toByteArray());
				writer.writeLengthPrefixed(rsaKey.getModulus().toByteArray());
				}
			else if(selectedCertificate.getKeyType() == 2)
				{
				writer.writeString("ssh-dss");
				DSAPublicKey dsaKey = (DSAPublicKey)selectedCertificate.getPublicKey();
				writer.writeLengthPrefixed(dsaKey.getParams().getP().toByteArray());
				writer.writeLengthPrefixed(dsaKey.getParams().getQ().toByteArray());
				writer.writeLengthPrefixed(dsaKey.getParams().getG().toByteArray());
				writer.writeLengthPrefixed(dsaKey.getY().toByteArray());
				}
			if(outFormat.equalsIgnoreCase("SSH2PublicKey"))
				{
				// The width defaults to 72. "SSH2PublicKey|64" sets 64, and a non-numeric second
				// element makes Integer.parseInt throw NumberFormatException.
				int linePoint = 72;
				if(outputFormats.length > 1)
					{ linePoint = Integer.parseInt(outputFormats[1]); }

				fileData = ByteUtil.formatSsh2Block(writer.toByteArray(),
						"SSH2 PUBLIC KEY", 4, linePoint, comment);
				}
			else
				{
				String keyText = "";
				if(selectedCertificate.getKeyType() == 1)
					{ keyText = "ssh-rsa "; }
				else if(selectedCertificate.getKeyType() == 2)
					{ keyText = "ssh-dss "; }
				// CRLF pairs from the Base64 output are removed, so the result is one line: type,
				// space, Base64 text, and the comment after a space when it is not empty.
				keyText += ByteUtil.asciiText(ByteUtil.encodeBase64(writer.toByteArray())).replace("\r\n", "");
				if(comment.length() > 0)
					{ keyText += " " + comment; }

				fileData = ByteUtil.asciiBytes(keyText);
				}
			}
		else if(outFormat.equalsIgnoreCase("XML"))
			{ fileData = selectedCertificate.getXmlBytes(); }
		else if(outFormat.equalsIgnoreCase("P7B"))
			{ fileData = selectedCertificate.getChainBytes(); }
		else if(outFormat.equalsIgnoreCase("PEM") || outFormat.length() == 0)
			{ fileData = selectedCertificate.getPemBytes(); }
		else
			{ throw new ErrorUtil(202, "CertificateOutputFormat \"" + outFormat + "\" not supported."); }

		// This local stream hides the output text field for the rest of the method.
		OutputStream output = null;
		try
			{
			output = new FileOutputStream(ByteUtil.resolvePath(path));
			output.write(fileData, 0, fileData.length);
			}
		catch(IOException ex)
			{ throw new ErrorUtil(304, "Cannot write to file: " +
					ErrorUtil.formatMessage(ex)); }
		finally
			{
			try
				{
				if(output != null)
					{ output.close(); }
				}
			catch(Exception ex){ }
			}
		}

	public void exportCertificate(String path, String password)
		{
		if(selectedCertificate == null)
			{ throw new ErrorUtil(272,
					"A certificate must be specified prior to this operation."); }

		// Bytes are built and kept before the path check, so an empty path still refreshes
		// exportedCert without writing a file.
		exportedCert = buildExportBytes(password);
		OutputStream fileOut = null;
		if(ByteUtil.isEmptyString(path))
			{ return; }

		try
			{
			// The append flag is false, so an existing file is overwritten; any failure here is
			// code 288.
			fileOut = new FileOutputStream(path,
				false);
			fileOut.write(exportedCert);
			fileOut.flush();
			}
		catch(Exception ex)
			{ throw new ErrorUtil(288,
					"Cannot export certificate: " + ErrorUtil.formatMessage(ex)); }
		finally
			{
			try
				{
				if(fileOut != null)
					{ fileOut.close(); }
				}
			catch(IOException ex)
				{ }
			}
		}

	public void storeCertificate(String fullFileName, String machinePassword, String searchPath)
		{
		// Loads the entry from the given file as wrapper type 2, with machinePassword and
		// searchPath.
		CertificateWrapper cdReq = new CertificateWrapper(2, fullFileName,
				machinePassword, searchPath);
		String certificatePassword = "";
		// The manager's password wins when non-empty, then machinePassword, else the empty string.
		if(password != null && password.length() > 0)
			{ certificatePassword = password; }
		else if(machinePassword != null)
			{ certificatePassword = machinePassword; }

		String entryName = cdReq.getEntryName();
		X509Certificate certificate = cdReq.getX509Certificate();
		PrivateKey privateKey = cdReq.getPrivateKey();
		Certificate[] chain = cdReq.getCertificateChain();
		// A fresh store chosen by storeType receives the entry name, certificate, key, password
		// and chain.
		createStoreHandler().storeCertificateData(entryName, certificate,
				privateKey, certificatePassword,
				chain);
		}

	private byte[] buildExportBytes(String password)
		{
		String format = "";
		// An empty list or an empty first element gives PFX output.
		if(exportFormats.length > 0)
			{ format = exportFormats[0]; }

		OutputStream byteStream = null;
		byte[] result = EMPTY_BYTES;
		try
			{
			if(format.equalsIgnoreCase("PKCS8"))
				{
				byteStream = new ByteArrayOutputStream();
				// PKCS8 wraps the private key PEM with CertUtil.toEncryptedPemKey using the given
				// password; PKCS1 and PEM use CertUtil.toPemPrivateKey instead.
				byte[] pemBytes = ByteUtil.rawBytes(CertUtil.toEncryptedPemKey(selectedCertificate.getPrivateKeyPem(), password));
				byteStream.write(pemBytes);
				byteStream.flush();
				}
			else if(format.equalsIgnoreCase("PKCS1") || format.equalsIgnoreCase("PEM"))
				{
				byteStream = new ByteArrayOutputStream();
				byte[] pemBytes = ByteUtil.rawBytes(CertUtil.toPemPrivateKey(selectedCertificate.getPrivateKeyPem(), password));
				byteStream.write(pemBytes);
				byteStream.flush();
				}
			else if(format.length() == 0 || format.equalsIgnoreCase("PFX") ||
					format.equalsIgnoreCase("PKCS12"))
				{
				// The manager's own password protects the key if set, else the given one.
				char[] keyPassChars = null;
				if(this.password != null && this.password.length() > 0)
					{ keyPassChars = this.password.toCharArray(); }
				else if(password != null && password.length() > 0)
					{ keyPassChars = password.toCharArray(); }

				// The store password comes only from the argument; when that is null or empty,
				// store receives null.
				char[] storePassChars = null;
				if(password != null && password.length() > 0)
					{ storePassChars = password.toCharArray(); }

				KeyStore store = CertUtil.openKeyStore(2, storeName);
				// Loading with a null stream makes an empty keystore, which then holds one entry
				// aliased by the certificate name, with its key and chain.
				store.load(null, null);

				store.setKeyEntry(selectedCertificate.getName(), selectedCertificate.getPrivateKey(),
					keyPassChars, selectedCertificate.getCertificateChain());

				byteStream = new ByteArrayOutputStream();
				store.store(byteStream, storePassChars);
				}
			else
				{
				throw(new Exception("ExportFormat \"" + format + "\" not supported."));
				}

			// Each branch either sets byteStream to a ByteArrayOutputStream or throws, so this
			// cast holds. Any exception, including an unsupported format, becomes code 288.
			result = ((ByteArrayOutputStream)byteStream).toByteArray();
			}
		catch(Exception ex)
			{
			throw new ErrorUtil(288,
			"Cannot export certificate: " + ErrorUtil.formatMessage(ex));
			}
		finally
			{
			try
				{
				if(byteStream != null)
					{ byteStream.close(); }
				}
			catch(IOException ex)
				{ }
			}

		return(result);
		}

	@Override
	protected String getProperty(KeyValueOption request)
			throws ErrorUtil
		{
		// Each named branch returns the value on a read request and otherwise applies the write,
		// then falls through to the empty-string return; names not handled here go to
		// super.getProperty. CertFriendlyName cannot be written and reads "" with no selection.
		if(request.isNamed("CertFriendlyName"))
			{
			if(request.isRead() && selectedCertificate != null)
				{ return(selectedCertificate.getName()); }
			}
		else if(request.isNamed("CertValidityTime"))
			{
			if(request.isRead())
				{ return("" + getValidityDays()); }

			setValidityDays(request.getIntValue());
			}
		else if(request.isNamed("CertValidityOffset"))
			{
			if(request.isRead())
				{ return("" + validityOffset); }

			validityOffset = request.getIntValue();
			}
		else if(request.isNamed("CertKeyLength"))
			{
			if(request.isRead())
				{ return("" + getKeyLength()); }

			setKeyLength(request.getIntValue());
			}
		else if(request.isNamed("CertSignatureAlgorithm"))
			{
			if(request.isRead())
				{ return(getHashAlgorithm()); }

			setHashAlgorithm(request.getStringValue());
			}
		else if(request.isNamed("KeyFormat"))
			{
			if(request.isRead())
				{ return("" + KeyUtil.flags); }

			// KeyUtil.flags is static, so this setting is shared by every manager.
			KeyUtil.flags = request.getIntValue();
			}
		else if(request.isNamed("CertUsageFlags"))
			{
			if(request.isRead())
				{ return(selectedCertificate == null ? "0" : "" + selectedCertificate.getKeyUsageBits()); }

			if(selectedCertificate != null)
				{
				// The editable flag is forced true only for the setter and is restored in finally,
				// even when the setter throws.
				boolean written = selectedCertificate.isEditable();
				try
					{
					selectedCertificate.setEditable(true);
					selectedCertificate.setKeyUsageBits(request.getIntValue());
					}
				finally
					{
					selectedCertificate.setEditable(written);
					}
				}
			}
		else if(request.isNamed("CertUsage"))
			{
			if(request.isRead())
				{ return(selectedCertificate == null ? "" : selectedCertificate.getKeyUsageNames()); }

			if(selectedCertificate != null)
				{
				boolean written = selectedCertificate.isEditable();
				try
					{
					selectedCertificate.setEditable(true);
					selectedCertificate.setKeyUsageNames(request.getStringValue());
					}
				finally
					{
					selectedCertificate.setEditable(written);
					}
				}
			}
		else if(request.isNamed("SubjectAltNames"))
			{
			if(request.isRead())
				{ return(selectedCertificate == null ? "" : selectedCertificate.getSubjectAltNames()); }

			if(selectedCertificate != null)
				{
				boolean written = selectedCertificate.isEditable();
				try
					{
					selectedCertificate.setEditable(true);
					selectedCertificate.setSubjectAltNames(request.getStringValue());
					}
				finally
					{
					selectedCertificate.setEditable(written);
					}
				}
			}
		else if(request.isNamed("CertIsGenerated") && request.isRead())
			{
			// A write named CertIsGenerated fails this branch's test and continues down the chain
			// to super.getProperty; the same holds for ExportedCert.
			return("" + (selectedCertificate != null &&
				selectedCertificate.isSelfSigned()));
			}
		else if(request.isNamed("CertificateOutputFormat"))
			{
			if(request.isRead())
				{ return(ByteUtil.join(outputFormats, "|")); }

			// The value is split on "|", so "SSH2PublicKey|64" becomes two elements.
			outputFormats = ByteUtil.split(request.getStringValue(), "|", true);
			}
		else if(request.isNamed("ExportFormat"))
			{
			if(request.isRead())
				{ return(ByteUtil.join(exportFormats, "|")); }

			exportFormats = ByteUtil.split(request.getStringValue(), "|", true);
			}
		else if(request.isNamed("CertComment"))
			{
			if(request.isRead())
				{ return(comment); }

			comment = request.getStringValue();
			}
		else if(request.isNamed("ExportedCert") && request.isRead())
			{
			// When ByteUtil.isPresent reports content, the bytes pass through ByteUtil.padTo(8,
			// ...) before ByteUtil.bytesToText; otherwise they are converted as they are.
			return(ByteUtil.bytesToText(ByteUtil.isPresent(exportedCert) ?
				ByteUtil.padTo(8, exportedCert) : exportedCert));
			}
		else
			{ return(super.getProperty(request)); }

		return("");
		}
	}
