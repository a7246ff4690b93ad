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

/**
 * Provides access to certificate stores.
 */
public class CertificateStore4 extends SecurityConfig implements CertificateLog
{
	/* Currently running action, 0 when idle */
	private int         action              = 0;

	/* Currently selected certificate */
	private CertificateWrapper certificate  = null;

	/* Certificate store */
	protected String     storeName          = "";
	protected int        storeType          = 4;
	protected byte[]     storeData          = emptyBytes;
	protected String     storeLocation      = "";
	protected String     password           = "";

	/* Collected output of the listing actions */
	private StringBuffer output             = new StringBuffer();

	/* Certificate attributes */
	private int      validityDays        = 365;
	private int      validityOffset      = 0;

	private String   signatureAlgorithm  = "SHA256";
	private Vector	certificateList = new Vector();

	private int      keyLength           = 2048;
	private String[] outputFormats       = { "PEM" };
	private String[] exportFormats       = { "PFX" };
	private String   comment             = "";
	private byte[]   exportedCert        = emptyBytes;

	private EncryptedDataSink callback = null;

	/**
	 * Creates a new instance.
	 * @param config Configuration callback.
	 */
	public CertificateStore4(Object config, Object owner)
	{
		// The owner goes to the base class first, so its state exists before the callback is set.
		super(owner);

		// Set the callback function if provided
        if (config instanceof EncryptedDataSink)
		{
            // Any other config object is ignored and the callback stays null, so the log methods
            // only write to the output buffer.
            this.callback = (EncryptedDataSink)config;
        }
	}

	/**
	 * Interrupts the currently active action.
	 */
	void interrupt()
	{
		synchronized(syncObject)
		{
			// An interrupt when idle is a no-op; otherwise the error is only recorded and surfaces
			// when the running action calls throwPendingError.
			if (this.action != 0)
			{
				setError(new CodedException2(301, "Interrupted."));
			}
		}
	}

	private void startAction()
	{
        synchronized (syncObject)
        {
		    // Only one action may run at a time; a second caller fails here rather than waiting. A
		    // pending error from earlier is also thrown before the new action starts.
		    if (action != 0) { throw new CodedException2(143, "Busy performing other action."); }
		    throwPendingError();
        }
    }

	/**
	 * Creates a certificate store accessor for the specified settings.
	 * @return CertificateStore object.
	 */
	private CertificateStore createStore()
	{
		CertificateStore store = null;

		// PKCS#7 types are checked first, so they use the loader even when the platform security
		// API is enabled.
		if (storeType == 11 || storeType == 12)
		{
			store = new Pkcs7CertificateLoader();
		}
		else if (usePlatformSecurityApi || storeType == 5 || storeType == 4)
		{
			// With the platform security API on, every type except 11 and 12 goes to the system
			// store.
			store = new SystemCertificateStore();
		}
		else if (storeType == 3 || storeType == 2)
		{
			store = new FileCertificateStore();
		}
		else if (storeType < 6)
		{
			// Types below 6 that are not listed above are rejected. Every type of 6 or more, other
			// than 11 and 12, falls through to CertificateStore3.
			throw new CodedException2(271, "Store type not supported.");
		}
		else
		{
			store = new CertificateStore3();
		}

		// Pass the store data to the store instance
		store.storeBlob(storeType, storeData, storeLocation);
		return store;
	}

	public void performAction(int action)
	{
		// Action 0 means interrupt the running action; it never claims the busy slot itself.
		if (action == 0)
		{
			interrupt();
			return;
		}

		// Mark the action as started
		synchronized(syncObject)
		{
			// startAction and the assignment share one lock, so no other thread can claim the slot
			// between the busy check and the claim.
			startAction();
			this.action = action;
		}

		// Take a copy of the certificate wrapper in case it is changed
		CertificateWrapper saveCert = certificate;

		try
		{
			switch (action)
			{
				case 1:
				case 4:
					// These action codes fail with 702. The error is recorded by the catch below
					// and rethrown in the finally.
					throw new CodedException2(702, "Functionality not available");
				case 2:
				{
					// Create the store and copy the data
					CertificateStore store = createStore();

					// Load the certificates from the store
					try
					{
						store.importStore(this);
					}
					catch (Exception e)
					{
						throw new CodedException2(274, "Cannot get certificate list: " + CodedException2.messageOf(e));
					}

					break;
				}

				case 3:
				{
					Certificate[] chain = null;

					// Check that a certificate has been selected
					if (this.certificate == null)
					{
						throw new CodedException2(274, "Cannot get certificate chain: a certificate has not be selected.");
					}

					// Get the certificate chain
					try
					{
						chain = this.certificate.getCertificateChain();
					}
					catch (Exception e)
					{
						throw new CodedException2(274, "Cannot get certificate chain: " + CodedException2.messageOf(e));
					}

					// Output info about each certificate in the chain
					byte[] encodedData  = null;
					String publisher    = "";
					String issuer       = "";
					String serialNumber = "";

					// Entries that are not X.509 are skipped, so the output can have fewer lines
					// than the chain has entries.
					for (int i = 0; i < chain.length; i++)
					{
						if (chain[i] instanceof X509Certificate)
						{
							X509Certificate cert = (X509Certificate)chain[i];

							publisher    = cert.getSubjectDN().getName();
							issuer       = cert.getIssuerDN().getName();
							// The serial number is written in hex, without a prefix or leading
							// zeros.
							serialNumber = cert.getSerialNumber().toString(16);
							encodedData  = cert.getEncoded();

							// Both date arguments are passed as 0, so chain lines always show "0"
							// for the two date columns.
							logCertificate(encodedData, publisher, issuer, serialNumber, 0, 0);
						}
					}
					break;
				}
			}
		}
		catch(Exception e) { setError(e); }
		finally
		{
			// Runs on success and on failure: the selected certificate is put back, the busy slot
			// is freed, and any recorded error, including an interrupt, is thrown to the caller.
			synchronized(syncObject)
			{
				// This restores the selection in case the action, such as the store import,
				// replaced it.
				certificate = saveCert;
				this.action = 0;
				throwPendingError();
			}
		}
	}

	/**
	 * Gets the certificate store data.
	 * @return The store data as a byte array.
	 */
	public byte[] getStoreData()
	{
		return storeData;
	}

	/**
	 * Gets the certificate store location.
	 * @return The store location.
	 */
	public String getStoreLocation()
	{
		return storeLocation;
	}

	/**
	 * Gets the current certificate store type.
	 * @return a constant representing the current certificate store type or an unrecognised
	 * value if the type has not been recognised.
	 */
	public int getStoreType()
	{
		return storeType;
	}

	/**
	 * Gets the currently active certificate.
	 * @return The currently active certificate.
	 */
	public CertificateWrapper getCertificate()
	{
		return certificate;
	}

	/**
	 * Get the current list of certificate extensions.
	 * @return The list, taken from the selected certificate if there is one.
	 */
	public Vector getCertificates()
	{
	    // Refresh from the selected certificate
	    if (certificate != null) certificateList = certificate.getExtensions();
		return certificateList;
	}

	/**
	 * Sets the current certificate.
	 * @param value
	 */
	public void setCertificate(CertificateWrapper value)
	{
		this.certificate = value;
	}

	/**
	 * Sets the certificate store data.
	 * @param value Certificate store data to set.
	 */
	public void setStoreData(byte[] value)
	{
		setStoreData(value, 0, value.length);
	}

	/**
	 * Sets the certificate store data.
	 * @param value Certificate store data to set.
	 */
	public void setStoreData(byte[] value, int position, int count)
	{
		storeData = ByteUtil2.copyBytes(value, position, count);
	}

	/**
	 * Sets the certificate store location.
	 * @param value Location to set.
	 */
	public void setStoreLocation(String value)
	{
		this.storeLocation = value;
	}

	/**
	 * Sets the certificate store type.
	 * @param value Store type to set.
	 */
	public void setStoreType(int value)
	{
		this.storeType = value;
	}

    /**
     * Writes certificate information to the callback.
     */
    public void logCertificate(byte[] encodedData, String publisher, String issuer, String serialNumber, boolean expired)
    {
        // Call the callback if required
        if (this.callback != null)
        {
            callback.writeEncryptedKey(encodedData, publisher, issuer, serialNumber, expired);
        }
        // output must already exist; it is only created by listCertificates and
        // getCertificateChain. This overload appends without holding syncObject.
        this.output.append(publisher + '\t' + issuer + '\t' + serialNumber + '\t' + expired + Separators.lineSeparator());
    }

 	/**
	 * Writes certificate information to the callback.
	 */
	public void logCertificate(byte[] encodedData, String publisher, String issuer, String serialNumber, int dateValid, int dateExpired)
	{
        synchronized(syncObject)
        {
		    // Call the callback if required
		    if (this.callback != null)
		    {
		        callback.writeEncryptedData(encodedData, publisher, issuer, serialNumber, dateValid, dateExpired);
		    }
            // Each line has five tab-separated columns; the dates are written in hex, so 255
            // appears as "ff".
            output.append(publisher + '\t' + issuer + '\t' + serialNumber + '\t' + Integer.toHexString(dateValid) + '\t' + Integer.toHexString(dateExpired) + Separators.lineSeparator());
        }
    }

	public int getValidityDays()
	{
		return validityDays;
	}

	public void setValidityDays(int value)
	{
		validityDays = value;
	}

	public String getSignatureAlgorithm()
	{
		return signatureAlgorithm;
	}

	public void setSignatureAlgorithm(String value)
	{
		// Null is stored as an empty string, so the getter never returns null.
		signatureAlgorithm = (value == null) ? "" : value;
	}

	public int getKeyLength()
	{
		return keyLength;
	}

	public void setKeyLength(int value)
	{
		keyLength = value;
	}

	/**
	 * Lists the available certificate stores; not supported.
	 */
	public String listCertificateStores()
	{
		throw new CodedException2(702, "ListCertificateStores is not available in Java.");
	}

	/**
	 * Lists the machine certificate stores; not supported.
	 */
	public String listMachineStores()
	{
		throw new CodedException2(702, "ListMachineStores is not available in Java.");
	}

	/**
	 * Lists the certificates in the current certificate store.
	 * @return  Tab-separated certificate information, one certificate per line.
	 */
	public String listCertificates()
	{
		// Collect the output in a buffer
		output = new StringBuffer();

		// Run the listing action
		performAction(2);

		// The buffer is read even if performAction threw, but in that case the exception
		// propagates first.
		return output.toString();
	}

	/**
	 * Gets all the certificates in the certificate chain for the selected
	 * certificate.
	 * @return  Tab-separated certificate information, one certificate per line.
	 */
	public String getCertificateChain()
	{
		// Collect the output in a buffer
		output = new StringBuffer();

		// Run the chain action
		performAction(3);

		return output.toString();
	}

    /**
     * Resets the action state.
     */
    public void reset()
    {
        action = 0;
    }

    /**
     * Generate a certificate signing request; not supported.
     */
	public String generateCSR(String subjects, String options)
	{
        throw new CodedException2(702, "GenerateCSR is not available in Java.");
	}

    /**
     * Signs a certificate signing request; not supported.
     */
    public String signCSR(byte[] certificateRequest, long flags)
    {
        throw new CodedException2(702, "SignCSR is not available in Java.");
    }

    /**
     * Finds a certificate in the current certificate store.
     */
    public String findCertificate(String criteria)
    {
        // A one-element array serves as an out parameter for the matching identifier. If nothing
        // fills it, the result is null.
        String[] conditions = new String[1];

        // Find the certificate
        certificate = KeyUtil.parseCsr(criteria, conditions);

        // Return the identifier for the matching certificate
        return conditions[0];
    }

    /**
     * Imports a signed certificate signing request; not supported.
     */
    public void importSignedCSR(byte[] certificate, String label)
    {
        throw new CodedException2(702, "ImportSignedCSR is not available in Java.");
    }

    /**
     * Creates a key; not supported.
     */
    public void createKey(String label)
    {
        throw new CodedException2(702, "CreateKey is not available in Java.");
    }

    /**
     * Deletes a key; not supported.
     */
    public void deleteKey(String label)
    {
        throw new CodedException2(702, "DeleteKey is not available in Java.");
    }

    /**
     * Lists keys; not supported.
     */
    public String listKeys()
    {
        throw new CodedException2(702, "ListKeys is not available in Java.");
    }

    /**
     * Creates a new certificate in the current store and selects it.
     */
	public void createCertificate(String subjectEntities, int certificateType)
	{
		// Not available when using the platform security API
		if (usePlatformSecurityApi) throw new CodedException2(702, "CreateCertificate is not available in Java.");

		// Create the store
		CertificateStore store = createStore();

		// The store is saved even when creation fails, and the exception still propagates
		// afterwards.
		try
		{
			// Create the certificate
			store.createCertificateRequest(subjectEntities, certificateType, validityOffset, validityDays,
			    null, (this.certificate == null) ? null : this.certificate.getEntry(), getCertificates() , "", keyLength, signatureAlgorithm);
		}
		finally
		{
			// Store the certificate
			store.save();
		}

		// Create the new certificate
		certificate = new CertificateWrapper(storeType, storeData, storeLocation, subjectEntities);
    }

    /**
     * Issues a certificate; not supported.
     */
	public void issueCertificate(String subjectEntities, int certificateType)
	{
		throw new CodedException2(702, "IssueCertificate is not available in Java.");
    }

    /**
     * Deletes the currently selected certificate from the store.
     */
    public void deleteCertificate()
    {
        // Check that a certificate store is selected
        if (this.storeData == null)
        {
            throw new CodedException2(271, "A certificate store must be selected prior to this operation.");
        }

        // Check that we have a certificate currently loaded
        if (this.certificate == null)
        {
            throw new CodedException2(272, "A certificate must be specified prior to this operation.");
        }

        // Delete the key entry associated with the certificate
        certificate.removeEntry();

        // Clear out the currently loaded certificate
        certificate = null;
    }

	/**
	 * Loads a certificate from the specified source.
	 */
	public void loadCertificate(String filename)
	{
		// Create a certificate
		certificate = new CertificateWrapper(filename);
    }

    /**
     * Exports the currently selected certificate to the given file.
     */
	public void saveCertificate(String filenameOrDataSink)
	{
		// Check that we have a certificate currently loaded
		if (certificate == null)
		{
			throw new CodedException2(272, "A certificate must be specified prior to this operation.");
		}

		// See what type of information the user wants
		String output = "";
		// Only the first format entry picks the output type. An empty list or an empty entry falls
		// to PEM below.
		if (outputFormats.length > 0) output = outputFormats[0];

		// Retrieve the certificate as the appropriate type
		byte[] data = emptyBytes;

        if (output.equalsIgnoreCase("OpenSSHPublicKey") || output.equalsIgnoreCase("SSH2PublicKey"))
        {
            PacketBuffer2 buffer = new PacketBuffer2();

            if (this.certificate.getKeyType() == 1)
            {
                // The wire layout is the key type string followed by length-prefixed fields: e
                // then n for RSA; p, q, g, y for DSA. BigInteger.toByteArray keeps a leading zero
                // byte when the top bit is set, which keeps the values positive in this format.
                buffer.writeString("ssh-rsa");

                RSAPublicKey key = (RSAPublicKey)this.certificate.getPublicKey();
                buffer.writeLengthPrefixed(key.getPublicExponent().toByteArray());
                buffer.writeLengthPrefixed(key.getModulus().toByteArray());
            }
            else if (this.certificate.getKeyType() == 2)
            {
                buffer.writeString("ssh-dss");

                DSAPublicKey key = (DSAPublicKey)this.certificate.getPublicKey();
                buffer.writeLengthPrefixed(key.getParams().getP().toByteArray());
                buffer.writeLengthPrefixed(key.getParams().getQ().toByteArray());
                buffer.writeLengthPrefixed(key.getParams().getG().toByteArray());
                // Any other key type leaves only an empty buffer, so the output carries no key
                // fields.
                buffer.writeLengthPrefixed(key.getY().toByteArray());
            }

            // Check the output format
            if (output.equalsIgnoreCase("SSH2PublicKey"))
            {
                // The default wrap width is 72 characters. A second format entry overrides it, for
                // example "SSH2PublicKey|64"; a non-numeric value throws NumberFormatException.
                int lineLength = 72;

                // Was a line length specified?
                if (outputFormats.length > 1) lineLength = Integer.parseInt(outputFormats[1]);

                // Convert the data appropriately
                data = ByteUtil2.wrapArmored(buffer.getData(), "SSH2 PUBLIC KEY", 4, lineLength, comment);
            }
            else
            {
                String keyType = "";
                if (this.certificate.getKeyType() == 1) keyType = "ssh-rsa ";
                else if (this.certificate.getKeyType() == 2) keyType = "ssh-dss ";

                // Line breaks from the Base64 encoder are removed, because the OpenSSH form is a
                // single line: type, key, then an optional comment.
                String publicKey = keyType + ByteUtil2.bytesToString(ByteUtil2.encodeBase64(buffer.getData())).replace("\r\n", "");
                if (this.comment.length() > 0) publicKey += " " + this.comment;
                data = ByteUtil2.stringToBytes(publicKey);
            }
        }
        else if (output.equalsIgnoreCase("XML"))
        {
            data = this.certificate.getXmlBytes();
        }
        else if (output.equalsIgnoreCase("P7B"))
        {
            data = this.certificate.getChainBytes();
        }
        else if (output.equalsIgnoreCase("PEM") || output.length() == 0)
        {
            data = this.certificate.getPemBytes();
        }
        else
        {
            throw new CodedException2(202, "CertificateOutputFormat \"" + output + "\" not supported.");
        }

		// Write the certificate to the file
		OutputStream stream = null;
		try
		{
		    // The file is created or truncated; an IOException while opening or writing is
		    // reported as error 304.
		    stream = new FileOutputStream(ByteUtil2.resolvePath(filenameOrDataSink));
			stream.write(data, 0, data.length);
		}
		catch(IOException e)
		{
			throw new CodedException2(304, "Cannot write to file: " + CodedException2.messageOf(e));
		}
		finally { try { if (stream != null) { stream.close(); } } catch(Exception e) { ; }}
	}

	/**
	 * Exports the currently selected certificate and key to the given file.
	 * @param path location of the file to write.
	 * @param password The password to be used to secure the exported key.
	 */
	public void exportPrivateKey(String path, String password)
	{
		// Check that we have a certificate currently loaded
		if (certificate == null)
		{
			throw new CodedException2(272, "A certificate must be specified prior to this operation.");
		}

		// Store the certificate
		this.exportedCert = encodeExportedKey(password);

		// Is there anywhere to output the certificate?
		OutputStream output = null;

		// Nothing to do?
		if (ByteUtil2.isNullOrEmpty(path)) return;

		try
		{
			// false means overwrite, not append.
			output = new FileOutputStream(path, false);
		    output.write(exportedCert);
		    output.flush();
		}
		catch(Exception e)
		{
			throw new CodedException2(288, "Cannot export certificate: " + CodedException2.messageOf(e));
		}
		finally
		{
			try { if (output != null) { output.close(); } }
			catch(IOException e) { ; }
		}
	}

    /**
     * Imports a certificate and its key in PKCS#12 format.
     */
	public void importCertificate(String filenameOrBlob, String password, String label)
	{
		// Load the certificate into a wrapper
		CertificateWrapper wrapper = new CertificateWrapper(2, filenameOrBlob, password, label);
		// A non-empty store password takes priority over the argument. If both are null or empty,
		// an empty string is used.
		String keyPassword = "";

		// Use the correct password
		if (this.password != null && this.password.length() > 0)
		{
		    keyPassword = this.password;
		}
		else if (password != null)
		{
		    keyPassword = password;
		}

		// Get the relevant certificate and key
 		String entry          = wrapper.getStoreTypeName();
		X509Certificate cert  = wrapper.getX509Certificate();
		PrivateKey key        = wrapper.getPrivateKey();
        // All four values come from one wrapper, so the key, the certificate and the chain belong
        // together.
        Certificate[] chain   = wrapper.getCertificateChain();

		// Create the store to use
		CertificateStore store = createStore();

		// Import the key into the store
		store.setKeyEntry(entry, cert, key, keyPassword, chain);
	}

	/**
	 * Encodes the currently selected key entry using the configured export format.
	 * @param password Password to use when exporting certificate.
	 * @return The encoded certificate.
	 */
	private byte[] encodeExportedKey(String password)
	{
		OutputStream buffer = null;
		String format = "";

		// Get the desired output format
		if (exportFormats.length > 0) format = exportFormats[0];

		byte[] data = emptyBytes;

		try
		{
			// Only the first export format entry is used. An empty list or an empty entry selects
			// PFX.
			if (format.equalsIgnoreCase("PKCS8"))
            {
                buffer = new ByteArrayOutputStream();
                buffer.write(ByteUtil2.toBytes(KeyUtil.encryptPrivateKeyPem(certificate.getPrivateKeyPem(), password)));
		        buffer.flush();
            }
			else if (format.equalsIgnoreCase("PKCS1") || format.equalsIgnoreCase("PEM"))
            {
                buffer = new ByteArrayOutputStream();
                buffer.write(ByteUtil2.toBytes(KeyUtil.convertPrivateKey(certificate.getPrivateKeyPem(), password)));
		        buffer.flush();
            }
			else if (format.equalsIgnoreCase("PFX") || format.equalsIgnoreCase("PKCS12") || format.length() == 0)
            {
			    char[] certPassword = null;
			    // The entry password prefers the store password and falls back to the argument. If
			    // both are empty it stays null.
			    if (this.password != null && this.password.length() > 0) certPassword = this.password.toCharArray();
			    else if (password != null && password.length() > 0) certPassword = password.toCharArray();

                char[] keyPassword = null;
                // The file integrity password comes only from the argument, so it can differ from
                // the entry password above.
                if (password != null && password.length() > 0) keyPassword = password.toCharArray();

		        // Create an empty key store
			    KeyStore store = KeyUtil.openKeyStore(2, storeName);
			    // A KeyStore must be loaded before entries can be added; loading with null creates
			    // an empty in-memory store.
			    store.load(null, null);

                // Add the certificate
			    store.setKeyEntry(certificate.getName(), certificate.getPrivateKey(), certPassword, certificate.getCertificateChain());

                // Write out the key store
                buffer = new ByteArrayOutputStream();
                store.store(buffer, keyPassword);
            }
			else
			{
			    // A plain Exception is used so the catch below wraps it as error 288 like any
			    // other export failure.
			    throw new Exception("ExportFormat \"" + format + "\" not supported.");
			}

			// Every successful branch leaves a ByteArrayOutputStream in buffer, so this cast
			// holds.
			data = ((ByteArrayOutputStream)buffer).toByteArray();
		}
		catch(Exception e)
		{
			throw new CodedException2(288, "Cannot export certificate: " + CodedException2.messageOf(e));
		}
		finally { try { if (buffer != null) { buffer.close(); } } catch(IOException e) { ; } }

		return data;
	}

	/**
	 * Handles configuration property requests for the current security session.
	 * @param flags Property to act upon.
	 * @return Value for getProperty requests, empty for setProperty requests.
	 * @exception CodedException2 Underlying cause of property request failure.
	 */
    @Override
    protected String handleConfigProperty(KeyValueOption flags) throws CodedException2
	{
		// Check the property to set
		if (flags.matches("CertFriendlyName"))
		{
			// When isFlag is true the property is being read. Writes to this name are ignored, and
			// a missing certificate returns an empty string.
			if (flags.isFlag() && certificate != null) return (certificate.getName());
		}
		else if (flags.matches("CertValidityTime"))
		{
			if (flags.isFlag()) return ("" + getValidityDays());
			// After a write, every branch falls through to the empty-string return at the end.
			setValidityDays(flags.getInt());
		}
		else if (flags.matches("CertValidityOffset"))
		{
			if (flags.isFlag()) return ("" + validityOffset);
			validityOffset = flags.getInt();
		}
		else if (flags.matches("CertKeyLength"))
		{
			if (flags.isFlag()) return ("" + getKeyLength());
			setKeyLength(flags.getInt());
		}
		else if (flags.matches("CertSignatureAlgorithm"))
		{
			if (flags.isFlag()) return (getSignatureAlgorithm());
			setSignatureAlgorithm(flags.getValue());
		}
		else if (flags.matches("KeyFormat"))
		{
			if (flags.isFlag()) return ("" + KeyUtil.flags);
			// This value is static on KeyUtil, so setting it affects every instance, not just this
			// one.
			KeyUtil.flags = flags.getInt();
		}
        else if (flags.matches("CertUsageFlags"))
        {
            if (flags.isFlag()) return (certificate == null) ? "0" : "" + this.certificate.getKeyUsageBits();

            if (certificate != null)
            {
                boolean editable = certificate.isEditable();
                // Editing is forced on only for this one change; the finally restores the previous
                // state even if the change throws.
                try
                {
                    certificate.setEditable(true);
                    certificate.setKeyUsageBits(flags.getInt());
                }
                finally
                {
                    certificate.setEditable(editable);
                }
            }
        }
        else if (flags.matches("CertUsage"))
        {
            if (flags.isFlag()) return (certificate == null) ? "" : this.certificate.getKeyUsageNames();

            if (certificate != null)
            {
                boolean editable = certificate.isEditable();
                try
                {
                    certificate.setEditable(true);
                    certificate.setKeyUsageNames(flags.getValue());
                }
                finally
                {
                    certificate.setEditable(editable);
                }
            }
        }
        else if (flags.matches("SubjectAltNames"))
        {
            if (flags.isFlag()) return (certificate == null) ? "" : this.certificate.getSubjectAltNameText();

            if (certificate != null)
            {
                boolean editable = certificate.isEditable();
                try
                {
                    certificate.setEditable(true);
                    certificate.setSubjectAltNames(flags.getValue());
                }
                finally
                {
                    certificate.setEditable(editable);
                }
            }
        }
        else if (flags.matches("CertIsGenerated") && flags.isFlag())
		{
			// Only reads match here. A write to this name fails this test and goes on through the
			// later checks to the base class.
			return ("" + (certificate != null && certificate.isSelfSigned()));
		}
		else if (flags.matches("CertificateOutputFormat"))
		{
			if (flags.isFlag()) return (ByteUtil2.join(outputFormats, "|"));
			// Values are separated by "|", for example "SSH2PublicKey|64" gives the format and the
			// line length.
			outputFormats = ByteUtil2.split(flags.getValue(), "|", true);
		}
		else if (flags.matches("ExportFormat"))
		{
			if (flags.isFlag()) return (ByteUtil2.join(exportFormats, "|"));
			exportFormats = ByteUtil2.split(flags.getValue(), "|", true);
		}
		else if (flags.matches("CertComment"))
		{
			if (flags.isFlag()) return (comment);
			comment = flags.getValue();
		}
        else if (flags.matches("ExportedCert") && flags.isFlag())
        {
            // Binary data is first encoded with encoding 8 before being returned; text data is
            // returned as is.
            return this.settings.decode((ByteUtil2.isBinary(exportedCert)) ? ByteUtil2.encode(8, exportedCert) : exportedCert);
        }
		else
        {
            return (super.handleConfigProperty(flags));
        }

		return ("");
	}
}
