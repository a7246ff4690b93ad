package GardeZa;

import java.io.UnsupportedEncodingException;

/**
 * Exposes one SmimeMessage as flat properties. There is a single signing certificate, a single
 * sender certificate, a list of encryption certificates and a list of verified signer
 * certificates. List entries are reached by index. Checked CodedException2 failures surface as the
 * unchecked CmsRuntimeException.
 */
public class CmsMessage implements StatusReporter
{
	private SmimeMessage message = null;
	private CmsLogSink logSink = null;
	/**
	 * Builds a message with no log sink. Status reports are dropped until setLogSink is called.
	 */
	public CmsMessage()
	{
		this ( null );
	}
	/**
	 * The sink may be null, in which case reports are dropped. It can be replaced later with
	 * setLogSink.
	 */
	public CmsMessage(CmsLogSink  _logSink)
	{
		// Assigned before the message is created, so reports made while the defaults below are
		// applied already reach the sink.
		logSink = _logSink;
		// If any call in this block throws CodedException2, the calls after it are skipped and the
		// exception is dropped. The object is still built, with only the defaults applied up to
		// that point, and nothing reaches the caller or the log sink from here.
		try
		{
			// This wrapper is passed in both argument positions. Since it implements
			// StatusReporter, whatever the message reports comes back through reportCode,
			// reportDetails and reportNotice at the end of this class, and goes to whichever sink
			// is set at that moment.
			message = new SmimeMessage(this, this);
			message.enabled = true;
			message.onModeChanged( false );
			message.setDetached(true);
			message.setCipher("3DES");
			message.setTextMode(true);
			message.setUnwrapped(false);
			message.setInputFile("");
			message.setInputBytes(new byte [0]);
			message.addMessageHeader("");
			message.setOutputFile("");
			message.setDigestName("SHA256");
		}
		catch (CodedException2 ex){}
		// Runs whether or not the defaults block above threw. The message therefore always leaves
		// the constructor with enabled set to false, while every setter in that block ran with it
		// set to true.
		message.enabled = false;
	}

	/**
	 * Takes effect for the next report. Passing null silences reporting without affecting the
	 * message.
	 */
	public void setLogSink(CmsLogSink _sink)
	{
		logSink = _sink;
	}

/******************* Start of the property: SigningCert **********************/
/* This method clears the signing certificate.*/
	public void clearSigningId()  {
		try
		{
			// The cast picks the CertificateWrapper overload for the null argument. Afterwards the
			// getSigning* property methods have no certificate to act on until one of the
			// setSigningId overloads is called.
			message.setSigningId((CertificateWrapper)null);
		} 
		catch (CodedException2 ex) 
		{
			// Rewraps the checked CodedException2 in CmsRuntimeException, carrying the original,
			// so that public methods need no throws clause. Every wrapper in this class follows
			// this pattern.
			throw new CmsRuntimeException( ex );
		} 
	} 

	/* This method initializes the signing Certificate with all
	 * default values.*/
	public void setSigningId()  {
		try
		{
			// Replaces the whole signing certificate with a new one. Any alias, password or bytes
			// set on the previous one through the property setters are not carried over.
			message.setSigningId(new CertificateWrapper());
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method initializes the signing Certificate with all
	 * default values.*/
	public void setSigningId(boolean withPrivateKey ) {
		try
		{
			message.setSigningId(new CertificateWrapper(withPrivateKey));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method initializes the signing Certificate from a certificate fingerprint
	 * as a string with all default values.*/
	public void setSigningId(String fingerprint ) {
		try
		{
			message.setSigningId(new CertificateWrapper(fingerprint));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method initializes the signing Certificate from a certificate fingerprint
	 * as a string with all default values.*/
	public void setSigningId(String fingerprint, boolean withPrivateKey ) {
		try
		{
			message.setSigningId(new CertificateWrapper(fingerprint, withPrivateKey));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method initializes the signing Certificate from a certificate fingerprint
	 * as a byte array with all default values.*/
	public void setSigningId(byte[] fingerprint ) {
		try
		{
			// The caller's array is cloned, so changing it after this call cannot alter the stored
			// fingerprint. Null is passed on as null, not turned into an empty array.
			message.setSigningId(new CertificateWrapper(((fingerprint != null) ? fingerprint.clone() : null)));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method initializes the signing Certificate from a certificate fingerprint
	 * as a byte array with all default values.*/
	public void setSigningId(byte[] fingerprint, boolean withPrivateKey ) {
		try
		{
			message.setSigningId(new CertificateWrapper(((fingerprint != null) ? fingerprint.clone() : null), withPrivateKey));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}



	/* This method initializes the signing Certificate with all
	 * default values except for the keyStoreType, keyStoreName, keyAlias, and keyPassword.*/
	public void setSigningId(int keyStoreType, String keyStoreName, String keyAlias, String keyPassword) {
		try
		{
			message.setSigningId(new CertificateWrapper(keyStoreType, keyStoreName, keyAlias, keyPassword));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method initializes the signing Certificate with all
	 * default values except for the keyStoreType, keyStoreName, keyAlias, and keyPassword.*/
	public void setSigningId(int keyStoreType, String keyStoreName, String keyAlias, String keyPassword, boolean withPrivateKey ) {
		try
		{
			message.setSigningId(new CertificateWrapper(keyStoreType, keyStoreName, keyAlias, keyPassword, withPrivateKey));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}



	/* This method initializes the signing Certificate with all
	 * default values except for the keyStoreType, keyStoreName, keyAlias, and keyPassword.*/
	public void setSigningId(int keyStoreType, String keyStoreName, String keyAlias, byte[] keyPassword) {
		try
		{
			// Password bytes are cloned for the same reason as the fingerprint above. Null stays
			// null.
			message.setSigningId(new CertificateWrapper(keyStoreType, keyStoreName, keyAlias, ((keyPassword != null) ? keyPassword.clone() : null)));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method initializes the signing Certificate with all
	 * default values except for the keyStoreType, keyStoreName, keyAlias, and keyPassword.*/
	public void setSigningId(int keyStoreType, String keyStoreName, String keyAlias, byte[] keyPassword, boolean withPrivateKey ) {
		try
		{
			message.setSigningId(new CertificateWrapper(keyStoreType, keyStoreName, keyAlias, ((keyPassword != null) ? keyPassword.clone() : null), withPrivateKey));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}



	/* This method initializes the signing Certificate with all
	 * default values except for the keyStoreType, keyStoreBlob, keyAlias, and keyPassword.*/
	public void setSigningId(int keyStoreType, byte[] keyStoreBlob, String keyAlias, String keyPassword) {
		try
		{
			// The keystore blob is cloned so that the caller can reuse or clear its buffer after
			// this call. Null stays null.
			message.setSigningId(new CertificateWrapper(keyStoreType, ((keyStoreBlob != null) ? keyStoreBlob.clone() : null), keyAlias, keyPassword));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method initializes the signing Certificate with all
	 * default values except for the keyStoreType, keyStoreBlob, keyAlias, and keyPassword.*/
	public void setSigningId(int keyStoreType, byte[] keyStoreBlob, String keyAlias, String keyPassword, boolean withPrivateKey ) {
		try
		{
			message.setSigningId(new CertificateWrapper(keyStoreType, ((keyStoreBlob != null) ? keyStoreBlob.clone() : null), keyAlias, keyPassword, withPrivateKey));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}



	/* This method initializes the signing Certificate with all
	 * default values except for the keyStoreType, keyStoreBlob, keyAlias, and keyPassword.*/
	public void setSigningId(int keyStoreType, byte[] keyStoreBlob, String keyAlias, byte[] keyPassword) {
		try
		{
			message.setSigningId(new CertificateWrapper(keyStoreType, ((keyStoreBlob != null) ? keyStoreBlob.clone() : null), keyAlias, ((keyPassword != null) ? keyPassword.clone() : null)));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method initializes the signing Certificate with all
	 * default values except for the keyStoreType, keyStoreBlob, keyAlias, and keyPassword.*/
	public void setSigningId(int keyStoreType, byte[] keyStoreBlob, String keyAlias, byte[] keyPassword, boolean withPrivateKey ) {
		try
		{
			message.setSigningId(new CertificateWrapper(keyStoreType, ((keyStoreBlob != null) ? keyStoreBlob.clone() : null), keyAlias, ((keyPassword != null) ? keyPassword.clone() : null), withPrivateKey));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}



	/* This method returns the signing Certificate's issuer's Distinguished Name.*/
	public String getSigningIssuer()  {
		// This getter and the other getSigning* and setSigning* property methods use
		// getSigningId() without a null check. Call them only while a signing certificate is set,
		// not after clearSigningId().
		return message.getSigningId().getIssuer(); 
	}


	/* This method returns the signing Certificate's encoded certificate
	 * bytes.*/
	public byte[] getSigningEncoded()  {
		return message.getSigningId().getEncoded(); 
	}


	/* This method sets the Certificate's encoded bytes. */
	public void setSigningCertBytes(byte[] certBytes)  {
		try
		{
			message.getSigningId().setCertBytes(((certBytes != null) ? certBytes.clone() : null));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method sets the Certificate's encoded bytes from a part of a byte array. */
	public void setSigningCertBytes(byte[] certBytes, int offset, int length)  {
		try
		{
			// Only the range from offset to offset + length is stored. For example, offset 4 and
			// length 10 on a 20-byte array keeps bytes 4 to 13. Any bounds checking is done in
			// ByteUtil2.copyRange.
			message.getSigningId().setCertBytes(ByteUtil2.copyRange(certBytes, offset, length));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method sets the Certificate's encoded bytes from a string. */
	public void setSigningCertBytes(String certString)  {
		try
		{
			// String.getBytes() with no argument encodes with the platform default charset, not
			// message.getEncoding(). The same text can therefore give different bytes on different
			// machines.
			message.getSigningId().setCertBytes((certString).getBytes());
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method returns the signing Certificate's expiration date.*/
	public String getSigningNotAfter()  {
		return message.getSigningId().getNotAfter(); 
	}


	/* This method returns the signing Certificate's extended key usage.*/
	public String getSigningExtendedKeyUsage()  {
		return message.getSigningId().getExtendedKeyUsage(); 
	}


	/* This method sets the Certificate's extended key usage */
	public void setSigningExtendedKeyUsage(String oidList)  {
		try
		{
			message.getSigningId().setExtendedKeyUsage(oidList);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method returns the signing Certificate's MD5 fingerprint.*/
	public String getSigningMd5Fingerprint()  {
		return message.getSigningId().getMd5Fingerprint(); 
	}


	/* This method returns the signing Certificate's fingerprint.*/
	public String getSigningFingerprint()  {
		return message.getSigningId().getFingerprint(); 
	}


	/* This method returns the signing Certificate's alias.*/
	public String getSigningAlias()  {
		return message.getSigningId().getAlias(); 
	}


	/* This method sets the signing Certificate's alias.*/
	public void setSigningAlias(String alias)  {
		try
		{
			message.getSigningId().setAlias(alias);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method returns the signing Certificate's encoded key text.*/
	public String getSigningEncodedKeyText()  {
		return message.getSigningId().getEncodedKeyText(); 
	}


	/* This method returns true if the signing Certificate has a private key.*/
	public boolean hasSigningPrivateKey()  {
		return message.getSigningId().hasPrivateKey(); 
	}


	/* This method returns the name of the signing Certificate's store type.*/
	public String getSigningStoreTypeName()  {
		return message.getSigningId().getStoreTypeName(); 
	}


	/* This method returns the encoded certificate text */
	public String getSigningEncodedCertText()  {
		return message.getSigningId().getEncodedCertText(); 
	}


	/* This method returns the signing Certificate's public key algorithm name.*/
	public String getSigningKeyAlgorithm()  {
		return message.getSigningId().getKeyAlgorithm(); 
	}


	/* This method sets the signing Certificate's fingerprint.*/
	public void setSigningFingerprint(String sha1Hash)  {
		try
		{
			message.getSigningId().setFingerprint(sha1Hash);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method returns the signing Certificate's key size.*/
	public int getSigningKeySize()  {
		return message.getSigningId().getKeySize(); 
	}


	/* This method returns the signing Certificate's signature algorithm.*/
	public String getSigningSignatureAlgorithm()  {
		return message.getSigningId().getSignatureAlgorithm(); 
	}


	/* This method returns the signing Certificate's serial number.*/
	public String getSigningSerialNumber()  {
		return message.getSigningId().getSerialNumber(); 
	}


	/* This method returns the signing keystore bytes.*/
	public byte[] getSigningKeyStoreBytes()  {
		return message.getSigningId().getKeyStoreBytes(); 
	}


	/* This method sets the signing keystore bytes.*/
	public void setSigningKeyStoreBytes(byte[] keyStoreBytes)  {
		try
		{
			message.getSigningId().setKeyStoreBytes(((keyStoreBytes != null) ? keyStoreBytes.clone() : null));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method sets the signing keystore bytes from a part of a byte array.*/
	public void setSigningKeyStoreBytes(byte[] keyStoreBytes, int offset, int length)  {
		try
		{
			message.getSigningId().setKeyStoreBytes(ByteUtil2.copyRange(keyStoreBytes, offset, length));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method sets the signing keystore bytes from a string.*/
	public void setSigningKeyStoreBytes(String keyStoreBytes)  {
		try
		{
			// Encoded with the platform default charset, as in setSigningCertBytes(String). A
			// binary keystore does not survive a round trip through a String unless that charset
			// maps every byte.
			message.getSigningId().setKeyStoreBytes((keyStoreBytes).getBytes());
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This property returns or sets the password of the signing Certificate's store.*/
	public String getSigningPassword()  {
		return message.getSigningId().getPassword(); 
	}

	public void setSigningPassword(String password)  {
		try
		{
			message.getSigningId().setPassword(password);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method returns the signing Certificate's store type:
	 * 0 (USER),
	 * 1 (MACHINE),
	 * 2 (PFXFILE),
	 * 3 (PFXBLOB),
	 * 4 (JKSFILE),
	 * 5 (JKSBLOB),
	 * 6 (PEMKEY_FILE),
	 * 7 (PEMKEY_BLOB),
	 * 8 (PUBLIC_KEY_FILE),
	 * 9 (PUBLIC_KEY_BLOB),
	 * 10 (SSHPUBLIC_KEY_BLOB),
	 * 11 (P7BFILE),
	 * 12 (P7BBLOB),
	 * 13 (SSHPUBLIC_KEY_FILE),
	 * 14 (PPKFILE),
	 * 15 (PPKBLOB),
	 * 16 (XMLFILE),
	 * 17 (XMLBLOB).*/
	public int getSigningStoreType()  {
		return message.getSigningId().getStoreType(); 
	}


	/* This method returns the store type's string name.*/
	public String getSigningStoreTypeString()  {
		try
		{
			// The raw code comes from the certificate. Codes 0 to 17 map to the names below, and
			// any other code, negative ones included, ends in the throw after the switch.
			int code = getSigningStoreType();
			switch (code)
			{
			case 0:
				return "USER";
			case 1:
				return "MACHINE";
			case 2:
				return "PFXFILE";
			case 3:
				return "PFXBLOB";
			case 4:
				return "JKSFILE";
			case 5:
				return "JKSBLOB";
			case 6:
				return "PEMKEY_FILE";
			case 7:
				return "PEMKEY_BLOB";
			case 8:
				return "PUBLIC_KEY_FILE";
			case 9:
				return "PUBLIC_KEY_BLOB";
			case 10:
				return "SSHPUBLIC_KEY_BLOB";
			case 11:
				return "P7BFILE";
			case 12:
				return "P7BBLOB";
			case 13:
				return "SSHPUBLIC_KEY_FILE";
			case 14:
				return "PPKFILE";
			case 15:
				return "PPKBLOB";
			case 16:
				return "XMLFILE";
			case 17:
				return "XMLBLOB";
			default:
				break;
			} 
			// Only reached for codes outside 0 to 17. The message quotes the raw number, for
			// example "The Enum value '18' is invalid.".
			throw new CodedException2( "The Enum value '" + code + "' is invalid.");
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}

	/* This method sets the signing Certificate's store type.*/
	public void setSigningStoreType(int storeType)  {
		try
		{
			message.getSigningId().setStoreType(storeType);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method sets the store type using the store type's name.*/
	public void setSigningStoreType(String storeType)  {
		try
		{
			// Checked first because calling equalsIgnoreCase on a null receiver would throw
			// NullPointerException instead of the coded error below.
			if (storeType == null)
				throw new CodedException2( "The Enum string value can't be null.");
			// Names are matched without regard to case, so "pfxfile" and "PFXFILE" both give 2.
			// The order and numbers here must match the switch in getSigningStoreTypeString, or a
			// value set by name will read back as a different name. An unknown name throws before
			// any store type is changed.
			if ( (storeType).equalsIgnoreCase("USER") )
				setSigningStoreType(0);
			else if ( (storeType).equalsIgnoreCase("MACHINE") )
				setSigningStoreType(1);
			else if ( (storeType).equalsIgnoreCase("PFXFILE") )
				setSigningStoreType(2);
			else if ( (storeType).equalsIgnoreCase("PFXBLOB") )
				setSigningStoreType(3);
			else if ( (storeType).equalsIgnoreCase("JKSFILE") )
				setSigningStoreType(4);
			else if ( (storeType).equalsIgnoreCase("JKSBLOB") )
				setSigningStoreType(5);
			else if ( (storeType).equalsIgnoreCase("PEMKEY_FILE") )
				setSigningStoreType(6);
			else if ( (storeType).equalsIgnoreCase("PEMKEY_BLOB") )
				setSigningStoreType(7);
			else if ( (storeType).equalsIgnoreCase("PUBLIC_KEY_FILE") )
				setSigningStoreType(8);
			else if ( (storeType).equalsIgnoreCase("PUBLIC_KEY_BLOB") )
				setSigningStoreType(9);
			else if ( (storeType).equalsIgnoreCase("SSHPUBLIC_KEY_BLOB") )
				setSigningStoreType(10);
			else if ( (storeType).equalsIgnoreCase("P7BFILE") )
				setSigningStoreType(11);
			else if ( (storeType).equalsIgnoreCase("P7BBLOB") )
				setSigningStoreType(12);
			else if ( (storeType).equalsIgnoreCase("SSHPUBLIC_KEY_FILE") )
				setSigningStoreType(13);
			else if ( (storeType).equalsIgnoreCase("PPKFILE") )
				setSigningStoreType(14);
			else if ( (storeType).equalsIgnoreCase("PPKBLOB") )
				setSigningStoreType(15);
			else if ( (storeType).equalsIgnoreCase("XMLFILE") )
				setSigningStoreType(16);
			else if ( (storeType).equalsIgnoreCase("XMLBLOB") )
				setSigningStoreType(17);
			else
				throw new CodedException2( "The Enum string value '" + storeType + "' is invalid.");
		} 
		catch (CodedException2 ex) 
		{
			// The int setter called above already wraps its own failures in CmsRuntimeException.
			// Those are not caught by this handler and pass through once, not twice.
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method returns the friendly name of the signing Certificate.*/
	public String getSigningName()  {
		return message.getSigningId().getName(); 
	}


	/* This method sets the password of the signing Certificate's private key.*/
	public void setSigningKeyPassword(String keyPassword)  {
		try
		{
			message.getSigningId().setKeyPassword(keyPassword);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method returns the subject alternative names of the signing Certificate.*/
	public String getSigningSubjectAltNames()  {
		return message.getSigningId().getSubjectAltNames(); 
	}


	/* This method returns the common name from the subject of the signing Certificate.*/
	public String getSigningCommonName()  {
		return message.getSigningId().getCommonName(); 
	}


	/* This method returns the organization name from the subject of the signing Certificate.*/
	public String getSigningOrganization()  {
		return message.getSigningId().getOrganization(); 
	}


	/* This method returns the country of the subject of the signing Certificate.*/
	public String getSigningCountry()  {
		return message.getSigningId().getCountry(); 
	}


	/* This method returns the key usage names.*/
	public String getSigningKeyUsageNames()  {
		return message.getSigningId().getKeyUsageNames(); 
	}


	/* This method sets the key usage by key usage names.*/
	public void setSigningKeyUsageNames(String keyUsageNames)  {
		try
		{
			message.getSigningId().setKeyUsageNames(keyUsageNames);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method returns the key usage bits as an integer.*/
	public int getSigningKeyUsageBits()  {
		return message.getSigningId().getKeyUsageBits(); 
	}


	/* This method sets the signing Certificate's key usage bits.*/
	public void setSigningKeyUsageBits(int keyUsageBits)  {
		try
		{
			message.getSigningId().setKeyUsageBits(keyUsageBits);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method returns the name of the hash algorithm used for the signature
	 * on the Certificate.*/
	public String getSigningSignatureHashName()  {
		return message.getSigningId().getSignatureHashName(); 
	}

/******************* End of the property: SigningCert **********************/


	public boolean isDetached()  {
		return message.isDetached(); 
	}


	public void setDetached(boolean detached)  {
		try
		{
			// The constructor sets this to true by default.
			message.setDetached(detached);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public String getCipher()  {
		return message.getCipher(); 
	}


	public void setCipher(String algName)  {
		try
		{
			// The constructor sets "3DES" by default. The name is passed through unchanged.
			message.setCipher(algName);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public boolean isTextMode()  {
		return message.isTextMode(); 
	}


	public void setTextMode(boolean arg)  {
		try
		{
			message.setTextMode(arg);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public boolean isUnwrapped()  {
		return message.isUnwrapped(); 
	}


	public void setUnwrapped(boolean arg)  {
		try
		{
			message.setUnwrapped(arg);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public String getInputFile()  {
		return message.getInputFile(); 
	}


	public void setInputFile(String inFile)  {
		try
		{
			message.setInputFile(inFile);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public byte[] getInputBytes()  {
		return message.getInputBytes(); 
	}


	public void setInputBytes(byte[] inBytes)  {
		try
		{
			// The input is cloned so that the data to be processed cannot change between this call
			// and encrypt, sign or verify.
			message.setInputBytes(((inBytes != null) ? inBytes.clone() : null));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public void setInputBytes(byte[] inBytes, int offset, int length)  {
		try
		{
			// Stores a copy of the given range only, so later writes to the caller's array are not
			// seen. Bounds handling is left to ByteUtil2.copyRange.
			message.setInputBytes(ByteUtil2.copyRange(inBytes, offset, length));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public void setInputBytes(String inString)  {
		try
		{
			// Unlike the other String setters, this one encodes with the message's own encoding as
			// read now. Changing the encoding later does not re-encode input that has already been
			// set.
			message.setInputBytes(ByteUtil2.toBytes(inString, message.getEncoding()));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public void removeMessageHeader(int index)  {
		// Indexes run from 0 to getMessageHeaderCount() - 1. Removing an entry shifts later
		// entries down by one, so indexes held across a removal point at different headers.
		message.getMessageHeaders().removeElementAt(index);
	}


	public void clearMessageHeaders()  {
		message.getMessageHeaders().clear();
	}


	/**
	 * Adds an empty header at index getMessageHeaderCount() - 1. Fill it afterwards with
	 * setMessageHeaderPrefix and setMessageHeaderText.
	 */
	public void addMessageHeader()  {
		message.getMessageHeaders().add(new PrefixedText());
	}


	public void addMessageHeader(String prefix, String text)  {
		message.getMessageHeaders().add(new PrefixedText(prefix, text));
	}


	public int getMessageHeaderCount()  {
		return message.getMessageHeaders().size(); 
	}


	public String getMessageHeaderPrefix(int index)  {
		// Each entry is cast to PrefixedText. The add methods in this class only add that type.
		return (((PrefixedText)(message.getMessageHeaders().elementAt(index)))).getPrefix(); 
	}


	public void setMessageHeaderPrefix(int index, String prefix)  {
		try
		{
			(((PrefixedText)(message.getMessageHeaders().elementAt(index)))).setPrefix(prefix);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public String getMessageHeaderText(int index)  {
		return (((PrefixedText)(message.getMessageHeaders().elementAt(index)))).getText(); 
	}


	public void setMessageHeaderText(int index, String text)  {
		try
		{
			(((PrefixedText)(message.getMessageHeaders().elementAt(index)))).setText(text);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public String getMessageHeaderText()  {
		return message.getMessageHeaderText(); 
	}


	/**
	 * This call goes through the message itself, unlike the two-argument form, which builds the
	 * PrefixedText here.
	 */
	public void addMessageHeader(String headerText)  {
		try
		{
			message.addMessageHeader(headerText);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public String getContentHeader()  {
		return message.getContentHeader(); 
	}


	public void setContentHeader(String contentType)  {
		try
		{
			message.setContentHeader(contentType);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public boolean isEnvelopedContentType()  {
		return message.isEnvelopedContentType(); 
	}


	public boolean isSignedContentType()  {
		return message.isSignedContentType(); 
	}


	public String getOutputFile()  {
		return message.getOutputFile(); 
	}


	public void setOutputFile(String outFile)  {
		try
		{
			message.setOutputFile(outFile);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public byte[] getOutputBytes()  {
		return message.getOutputBytes(); 
	}


	public int getContentHeaderCount()  {
		return message.getContentHeaders().size(); 
	}


	public String getContentHeaderPrefix(int index)  {
		// Content headers use the same index rules as message headers, but this class offers no
		// way to add or remove them; the count comes from the message.
		return (((PrefixedText)(message.getContentHeaders().elementAt(index)))).getPrefix(); 
	}


	public void setContentHeaderPrefix(int index, String prefix)  {
		try
		{
			(((PrefixedText)(message.getContentHeaders().elementAt(index)))).setPrefix(prefix);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public String getContentHeaderText(int index)  {
		return (((PrefixedText)(message.getContentHeaders().elementAt(index)))).getText(); 
	}


	public void setContentHeaderText(int index, String text)  {
		try
		{
			(((PrefixedText)(message.getContentHeaders().elementAt(index)))).setText(text);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public String getContentHeaderText()  {
		return message.getContentHeaderText(); 
	}


	public void clearSenderCert()  {
		try
		{
			// As with clearSigningId, the cast selects the overload. The getSender* methods then
			// have no certificate to act on until a setSenderCert overload is called again.
			message.setSenderCert((CertificateWrapper)null);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public void setSenderCert()  {
		try
		{
			message.setSenderCert(new CertificateWrapper());
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public void setSenderCert(boolean withPrivateKey)  {
		try
		{
			message.setSenderCert(new CertificateWrapper(withPrivateKey));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public void setSenderCert(String fingerprint)  {
		try
		{
			message.setSenderCert(new CertificateWrapper(fingerprint));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public void setSenderCert(String fingerprint, boolean withPrivateKey)  {
		try
		{
			message.setSenderCert(new CertificateWrapper(fingerprint, withPrivateKey));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public void setSenderCert(byte[] fingerprint)  {
		try
		{
			message.setSenderCert(new CertificateWrapper(((fingerprint != null) ? fingerprint.clone() : null)));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public void setSenderCert(byte[] fingerprint, boolean withPrivateKey)  {
		try
		{
			message.setSenderCert(new CertificateWrapper(((fingerprint != null) ? fingerprint.clone() : null), withPrivateKey));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public void setSenderCert(int keyStoreType, String keyStoreName, String keyAlias, String keyPassword)  {
		try
		{
			message.setSenderCert(new CertificateWrapper(keyStoreType, keyStoreName, keyAlias, keyPassword));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public void setSenderCert(int keyStoreType, String keyStoreName, String keyAlias, String keyPassword, boolean withPrivateKey)  {
		try
		{
			message.setSenderCert(new CertificateWrapper(keyStoreType, keyStoreName, keyAlias, keyPassword, withPrivateKey));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public void setSenderCert(int keyStoreType, String keyStoreName, String keyAlias, byte[] keyPassword)  {
		try
		{
			message.setSenderCert(new CertificateWrapper(keyStoreType, keyStoreName, keyAlias, ((keyPassword != null) ? keyPassword.clone() : null)));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public void setSenderCert(int keyStoreType, String keyStoreName, String keyAlias, byte[] keyPassword, boolean withPrivateKey)  {
		try
		{
			message.setSenderCert(new CertificateWrapper(keyStoreType, keyStoreName, keyAlias, ((keyPassword != null) ? keyPassword.clone() : null), withPrivateKey));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public void setSenderCert(int keyStoreType, byte[] keyStoreBlob, String keyAlias, String keyPassword)  {
		try
		{
			message.setSenderCert(new CertificateWrapper(keyStoreType, ((keyStoreBlob != null) ? keyStoreBlob.clone() : null), keyAlias, keyPassword));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public void setSenderCert(int keyStoreType, byte[] keyStoreBlob, String keyAlias, String keyPassword, boolean withPrivateKey)  {
		try
		{
			message.setSenderCert(new CertificateWrapper(keyStoreType, ((keyStoreBlob != null) ? keyStoreBlob.clone() : null), keyAlias, keyPassword, withPrivateKey));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public void setSenderCert(int keyStoreType, byte[] keyStoreBlob, String keyAlias, byte[] keyPassword)  {
		try
		{
			message.setSenderCert(new CertificateWrapper(keyStoreType, ((keyStoreBlob != null) ? keyStoreBlob.clone() : null), keyAlias, ((keyPassword != null) ? keyPassword.clone() : null)));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public void setSenderCert(int keyStoreType, byte[] keyStoreBlob, String keyAlias, byte[] keyPassword, boolean withPrivateKey)  {
		try
		{
			message.setSenderCert(new CertificateWrapper(keyStoreType, ((keyStoreBlob != null) ? keyStoreBlob.clone() : null), keyAlias, ((keyPassword != null) ? keyPassword.clone() : null), withPrivateKey));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public String getSenderIssuer()  {
		// The sender getters and setters use getSenderCert() without a null check, so they require
		// a sender certificate to be set first.
		return message.getSenderCert().getIssuer(); 
	}


	public byte[] getSenderEncoded()  {
		return message.getSenderCert().getEncoded(); 
	}


	public void setSenderCertBytes(byte[] certBytes)  {
		try
		{
			message.getSenderCert().setCertBytes(((certBytes != null) ? certBytes.clone() : null));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public void setSenderCertBytes(byte[] certBytes, int offset, int length)  {
		try
		{
			message.getSenderCert().setCertBytes(ByteUtil2.copyRange(certBytes, offset, length));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public void setSenderCertBytes(String certString)  {
		try
		{
			message.getSenderCert().setCertBytes((certString).getBytes());
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public String getSenderNotAfter()  {
		return message.getSenderCert().getNotAfter(); 
	}


	public String getSenderExtendedKeyUsage()  {
		return message.getSenderCert().getExtendedKeyUsage(); 
	}


	public void setSenderExtendedKeyUsage(String oidList)  {
		try
		{
			message.getSenderCert().setExtendedKeyUsage(oidList);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public String getSenderMd5Fingerprint()  {
		return message.getSenderCert().getMd5Fingerprint(); 
	}


	public String getSenderFingerprint()  {
		return message.getSenderCert().getFingerprint(); 
	}


	public String getSenderAlias()  {
		return message.getSenderCert().getAlias(); 
	}


	public void setSenderAlias(String alias)  {
		try
		{
			message.getSenderCert().setAlias(alias);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public String getSenderEncodedKeyText()  {
		return message.getSenderCert().getEncodedKeyText(); 
	}


	public boolean hasSenderPrivateKey()  {
		return message.getSenderCert().hasPrivateKey(); 
	}


	public String getSenderStoreTypeName()  {
		return message.getSenderCert().getStoreTypeName(); 
	}


	public String getSenderEncodedCertText()  {
		return message.getSenderCert().getEncodedCertText(); 
	}


	public String getSenderKeyAlgorithm()  {
		return message.getSenderCert().getKeyAlgorithm(); 
	}


	public void setSenderFingerprint(String sha1Hash)  {
		try
		{
			message.getSenderCert().setFingerprint(sha1Hash);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public int getSenderKeySize()  {
		return message.getSenderCert().getKeySize(); 
	}


	public String getSenderSignatureAlgorithm()  {
		return message.getSenderCert().getSignatureAlgorithm(); 
	}


	public String getSenderSerialNumber()  {
		return message.getSenderCert().getSerialNumber(); 
	}


	public byte[] getSenderKeyStoreBytes()  {
		return message.getSenderCert().getKeyStoreBytes(); 
	}


	public void setSenderKeyStoreBytes(byte[] keyStoreBytes)  {
		try
		{
			message.getSenderCert().setKeyStoreBytes(((keyStoreBytes != null) ? keyStoreBytes.clone() : null));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public void setSenderKeyStoreBytes(byte[] keyStoreBytes, int offset, int length)  {
		try
		{
			message.getSenderCert().setKeyStoreBytes(ByteUtil2.copyRange(keyStoreBytes, offset, length));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public void setSenderKeyStoreBytes(String keyStoreBytes)  {
		try
		{
			message.getSenderCert().setKeyStoreBytes((keyStoreBytes).getBytes());
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public String getSenderPassword()  {
		return message.getSenderCert().getPassword(); 
	}


	public void setSenderPassword(String password)  {
		try
		{
			message.getSenderCert().setPassword(password);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public int getSenderStoreType()  {
		return message.getSenderCert().getStoreType(); 
	}


	public String getSenderStoreTypeString()  {
		try
		{
			// Same table as getSigningStoreTypeString. Both switches and both name chains must be
			// changed together, or signing and sender certificates will report different names for
			// the same code.
			int code = getSenderStoreType();
			switch (code)
			{
			case 0:
				return "USER";
			case 1:
				return "MACHINE";
			case 2:
				return "PFXFILE";
			case 3:
				return "PFXBLOB";
			case 4:
				return "JKSFILE";
			case 5:
				return "JKSBLOB";
			case 6:
				return "PEMKEY_FILE";
			case 7:
				return "PEMKEY_BLOB";
			case 8:
				return "PUBLIC_KEY_FILE";
			case 9:
				return "PUBLIC_KEY_BLOB";
			case 10:
				return "SSHPUBLIC_KEY_BLOB";
			case 11:
				return "P7BFILE";
			case 12:
				return "P7BBLOB";
			case 13:
				return "SSHPUBLIC_KEY_FILE";
			case 14:
				return "PPKFILE";
			case 15:
				return "PPKBLOB";
			case 16:
				return "XMLFILE";
			case 17:
				return "XMLBLOB";
			default:
				break;
			} 
			throw new CodedException2( "The Enum value '" + code + "' is invalid.");
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public void setSenderStoreType(int storeType)  {
		try
		{
			message.getSenderCert().setStoreType(storeType);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public void setSenderStoreType(String storeType)  {
		try
		{
			// Null is rejected up front for the same reason as in setSigningStoreType. Names are
			// matched without regard to case, and an unknown name throws before the store type
			// changes.
			if (storeType == null)
				throw new CodedException2( "The Enum string value can't be null.");
			if ( (storeType).equalsIgnoreCase("USER") )
				setSenderStoreType(0);
			else if ( (storeType).equalsIgnoreCase("MACHINE") )
				setSenderStoreType(1);
			else if ( (storeType).equalsIgnoreCase("PFXFILE") )
				setSenderStoreType(2);
			else if ( (storeType).equalsIgnoreCase("PFXBLOB") )
				setSenderStoreType(3);
			else if ( (storeType).equalsIgnoreCase("JKSFILE") )
				setSenderStoreType(4);
			else if ( (storeType).equalsIgnoreCase("JKSBLOB") )
				setSenderStoreType(5);
			else if ( (storeType).equalsIgnoreCase("PEMKEY_FILE") )
				setSenderStoreType(6);
			else if ( (storeType).equalsIgnoreCase("PEMKEY_BLOB") )
				setSenderStoreType(7);
			else if ( (storeType).equalsIgnoreCase("PUBLIC_KEY_FILE") )
				setSenderStoreType(8);
			else if ( (storeType).equalsIgnoreCase("PUBLIC_KEY_BLOB") )
				setSenderStoreType(9);
			else if ( (storeType).equalsIgnoreCase("SSHPUBLIC_KEY_BLOB") )
				setSenderStoreType(10);
			else if ( (storeType).equalsIgnoreCase("P7BFILE") )
				setSenderStoreType(11);
			else if ( (storeType).equalsIgnoreCase("P7BBLOB") )
				setSenderStoreType(12);
			else if ( (storeType).equalsIgnoreCase("SSHPUBLIC_KEY_FILE") )
				setSenderStoreType(13);
			else if ( (storeType).equalsIgnoreCase("PPKFILE") )
				setSenderStoreType(14);
			else if ( (storeType).equalsIgnoreCase("PPKBLOB") )
				setSenderStoreType(15);
			else if ( (storeType).equalsIgnoreCase("XMLFILE") )
				setSenderStoreType(16);
			else if ( (storeType).equalsIgnoreCase("XMLBLOB") )
				setSenderStoreType(17);
			else
				throw new CodedException2( "The Enum string value '" + storeType + "' is invalid.");
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public String getSenderName()  {
		return message.getSenderCert().getName(); 
	}


	public void setSenderKeyPassword(String keyPassword)  {
		try
		{
			message.getSenderCert().setKeyPassword(keyPassword);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public String getSenderSubjectAltNames()  {
		return message.getSenderCert().getSubjectAltNames(); 
	}


	public String getSenderCommonName()  {
		return message.getSenderCert().getCommonName(); 
	}


	public String getSenderOrganization()  {
		return message.getSenderCert().getOrganization(); 
	}


	public String getSenderCountry()  {
		return message.getSenderCert().getCountry(); 
	}


	public String getSenderKeyUsageNames()  {
		return message.getSenderCert().getKeyUsageNames(); 
	}


	public void setSenderKeyUsageNames(String keyUsageNames)  {
		try
		{
			message.getSenderCert().setKeyUsageNames(keyUsageNames);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public int getSenderKeyUsageBits()  {
		return message.getSenderCert().getKeyUsageBits(); 
	}


	public void setSenderKeyUsageBits(int keyUsageBits)  {
		try
		{
			message.getSenderCert().setKeyUsageBits(keyUsageBits);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public String getSenderSignatureHashName()  {
		return message.getSenderCert().getSignatureHashName(); 
	}


	public void setDigestName(String algName)  {
		try
		{
			// The constructor sets "SHA256" by default. The name is passed through unchanged.
			message.setDigestName(algName);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


    public void setInputStream(java.io.InputStream stream)
    {
		try
		{
			// The stream is handed to the message as given. This class never reads, wraps or
			// closes it.
			message.setInputStream( stream );
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
    }


    public void setOutputStream(java.io.OutputStream stream)
    {
		try
		{
			// The stream is handed to the message as given. This class never flushes or closes it.
			message.setOutputStream( stream );
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
    }


	public void encrypt()  {
		try
		{
			// Uses the settings and certificate list as they stand now. A failure surfaces as
			// CmsRuntimeException.
			message.encrypt();
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public void decrypt()  {
		try
		{
			message.decrypt();
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public void decryptAndVerify()  {
		try
		{
			message.decryptAndVerify();
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public void verify()  {
		try
		{
			message.verify();
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public void encryptAndSign()  {
		try
		{
			// Uses the current signing certificate and encryption certificate list together. A
			// failure in either step surfaces as CmsRuntimeException.
			message.encryptAndSign();
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public void signClear()  {
		try
		{
			// Uses the current signing certificate, detached flag and digest name. A failure
			// surfaces as CmsRuntimeException.
			message.signClear();
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public void writeHeaders()  {
		try
		{
			message.writeHeaders();
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public void resetMode()  {
		try
		{
			// Delegates to the message. Any failure is wrapped like the other operations.
			message.resetMode();
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public void finish()  {
		try
		{
			// lock() is skipped when no message object exists, so finish does nothing in that
			// case.
			if ( message != null )
				message.lock();
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public void addEncryptionCertBytes(byte[] encodedCert)  {
		try
		{
			// The encoded certificate goes to the message's own add method, not to a new
			// CertificateWrapper built here as in the addEncryptionCert overloads.
			message.addEncryptionCert(encodedCert);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public String computeHash(String inputString)  {
		try
		{
			// The argument is passed to getConfigProperty on the message and that value is
			// returned. No digest is computed in this class.
			return message.getConfigProperty(inputString);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	public String getDigestName()  {
		return message.getDigestName(); 
	}

/******************* Start of the property: EncryptionCerts **********************/
/* This method clears the encryption certificate array.*/
	public void clearEncryptionCerts()  {
		// Clearing the list leaves every index-based encryption-certificate accessor out of range
		// until certificates are added again.
		message.getEncryptionCerts().clear();
	} 


	/* This method removes a certificate from the encryption certificate array.*/
	public void removeEncryptionCert(int index)  {
		// Later certificates shift down by one, so counts and indexes read before this call are
		// stale afterwards.
		message.getEncryptionCerts().removeElementAt(index);
	}

	/* This method adds a certificate with all default values to the
	 * encryption certificate array.*/
	public void addEncryptionCert()  {
		// Appends at index getEncryptionCertCount() - 1. Unlike the setters, these add methods are
		// outside any try block.
		message.getEncryptionCerts().add(new CertificateWrapper());
	}


	/* This method adds a certificate with all default values to the
	 * encryption certificate array.*/
	public void addEncryptionCert(boolean withPrivateKey )  {
		message.getEncryptionCerts().add(new CertificateWrapper(withPrivateKey));
	}

	/* This method adds a certificate from a certificate fingerprint
	 * as a string.*/
	public void addEncryptionCert(String fingerprint )  {
		message.getEncryptionCerts().add(new CertificateWrapper(fingerprint));
	}


	/* This method adds a certificate from a certificate fingerprint
	 * as a string.*/
	public void addEncryptionCert(String fingerprint, boolean withPrivateKey )  {
		message.getEncryptionCerts().add(new CertificateWrapper(fingerprint, withPrivateKey));
	}


	/* This method adds a certificate from a certificate fingerprint
	 * as a byte array.*/
	public void addEncryptionCert(byte[] fingerprint )  {
		// The fingerprint is cloned before it is stored, as in setSigningId(byte[]).
		message.getEncryptionCerts().add(new CertificateWrapper(((fingerprint != null) ? fingerprint.clone() : null)));
	}


	/* This method adds a certificate from a certificate fingerprint
	 * as a byte array.*/
	public void addEncryptionCert(byte[] fingerprint, boolean withPrivateKey )  {
		message.getEncryptionCerts().add(new CertificateWrapper(((fingerprint != null) ? fingerprint.clone() : null), withPrivateKey));
	}



	/* This method adds a certificate from a KeyStore.
	 * The keyStoreType, keyStoreName, keyAlias, and keyPassword specify the KeyStore
	 * and the desired certificate in the KeyStore.*/
	public void addEncryptionCert(int keyStoreType, String keyStoreName, String keyAlias, String keyPassword)  {
		message.getEncryptionCerts().add(new CertificateWrapper(keyStoreType, keyStoreName, keyAlias, keyPassword));
	}


	/* This method adds a certificate from a KeyStore.
	 * The keyStoreType, keyStoreName, keyAlias, and keyPassword specify the KeyStore
	 * and the desired certificate in the KeyStore.*/
	public void addEncryptionCert(int keyStoreType, String keyStoreName, String keyAlias, String keyPassword, boolean withPrivateKey )  {
		message.getEncryptionCerts().add(new CertificateWrapper(keyStoreType, keyStoreName, keyAlias, keyPassword, withPrivateKey));
	}



	/* This method adds a certificate from a KeyStore.
	 * The keyStoreType, keyStoreName, keyAlias, and keyPassword specify the KeyStore
	 * and the desired certificate in the KeyStore.*/
	public void addEncryptionCert(int keyStoreType, String keyStoreName, String keyAlias, byte[] keyPassword)  {
		message.getEncryptionCerts().add(new CertificateWrapper(keyStoreType, keyStoreName, keyAlias, ((keyPassword != null) ? keyPassword.clone() : null)));
	}


	/* This method adds a certificate from a KeyStore.
	 * The keyStoreType, keyStoreName, keyAlias, and keyPassword specify the KeyStore
	 * and the desired certificate in the KeyStore.*/
	public void addEncryptionCert(int keyStoreType, String keyStoreName, String keyAlias, byte[] keyPassword, boolean withPrivateKey )  {
		message.getEncryptionCerts().add(new CertificateWrapper(keyStoreType, keyStoreName, keyAlias, ((keyPassword != null) ? keyPassword.clone() : null), withPrivateKey));
	}



	/* This method adds a certificate from a KeyStore held in memory.
	 * The keyStoreType, keyStoreBlob, keyAlias, and keyPassword 
	 * specify the KeyStore and the desired certificate in the KeyStore.*/
	public void addEncryptionCert(int keyStoreType, byte[] keyStoreBlob, String keyAlias, String keyPassword)  {
		// The blob is cloned, so the caller can reuse its buffer once the certificate is in the
		// list.
		message.getEncryptionCerts().add(new CertificateWrapper(keyStoreType, ((keyStoreBlob != null) ? keyStoreBlob.clone() : null), keyAlias, keyPassword));
	}


	/* This method adds a certificate from a KeyStore held in memory.
	 * The keyStoreType, keyStoreBlob, keyAlias, and keyPassword 
	 * specify the KeyStore and the desired certificate in the KeyStore.*/
	public void addEncryptionCert(int keyStoreType, byte[] keyStoreBlob, String keyAlias, String keyPassword, boolean withPrivateKey )  {
		message.getEncryptionCerts().add(new CertificateWrapper(keyStoreType, ((keyStoreBlob != null) ? keyStoreBlob.clone() : null), keyAlias, keyPassword, withPrivateKey));
	}



	/* This method adds a certificate from a KeyStore held in memory.
	 * The keyStoreType, keyStoreBlob, keyAlias, and keyPassword 
	 * specify the KeyStore and the desired certificate in the KeyStore.*/
	public void addEncryptionCert(int keyStoreType, byte[] keyStoreBlob, String keyAlias, byte[] keyPassword)  {
		message.getEncryptionCerts().add(new CertificateWrapper(keyStoreType, ((keyStoreBlob != null) ? keyStoreBlob.clone() : null), keyAlias, ((keyPassword != null) ? keyPassword.clone() : null)));
	}


	/* This method adds a certificate from a KeyStore held in memory.
	 * The keyStoreType, keyStoreBlob, keyAlias, and keyPassword 
	 * specify the KeyStore and the desired certificate in the KeyStore.*/
	public void addEncryptionCert(int keyStoreType, byte[] keyStoreBlob, String keyAlias, byte[] keyPassword, boolean withPrivateKey )  {
		message.getEncryptionCerts().add(new CertificateWrapper(keyStoreType, ((keyStoreBlob != null) ? keyStoreBlob.clone() : null), keyAlias, ((keyPassword != null) ? keyPassword.clone() : null), withPrivateKey));
	}



	/* This method returns the count of certificates in the array of certificates.*/
	public int getEncryptionCertCount()  {
		return message.getEncryptionCerts().size(); 
	}


	/* This method returns the Distinguished Name for the issuer of the certificate.*/
	public String getEncryptionCertIssuer(int index)  {
		// Indexes run from 0 to getEncryptionCertCount() - 1. An index outside that range fails in
		// the list itself, not as CmsRuntimeException.
		return (((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).getIssuer(); 
	}


	/* This method returns the encoded certificate bytes as a byte array.*/
	public byte[] getEncryptionCertEncoded(int index)  {
		return (((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).getEncoded(); 
	}


	/* This method returns the encoded certificate bytes as a String.*/
	public String getEncryptionCertEncodedText(int index)  {
		// Read outside the try so that the UnsupportedEncodingException handler can name the
		// charset in its message. The encoding is whatever the message holds at call time.
		String charset = message.getEncoding();
		try
		{
			byte [] result = (((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).getEncoded();
			// The bytes are decoded in one step. Bytes that are invalid in the chosen charset are
			// replaced, not reported, because that is how the String constructors behave.
			return ( charset == "" ? new String(result) : new String(result, charset));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
		catch (UnsupportedEncodingException ex) 
		{
			// A charset name the runtime does not know is turned into a coded exception that
			// quotes the name, then wrapped like every other failure.
			throw new CmsRuntimeException( new CodedException2( "Cannot get RecipientCerts_Encoded as String using charset '" + charset + "'. " + ex.getMessage()) );
		} 
	}


	/* This method sets the Certificate's encoded bytes. */
	public void setEncryptionCertBytes(int index, byte[] certBytes)  {
		try
		{
			(((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).setCertBytes(((certBytes != null) ? certBytes.clone() : null));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method sets the Certificate's encoded bytes from a part of a byte array. */
	public void setEncryptionCertBytes(int index, byte[] certBytes, int offset, int length)  {
		try
		{
			(((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).setCertBytes(ByteUtil2.copyRange(certBytes, offset, length));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method sets the Certificate's encoded bytes from a string. */
	public void setEncryptionCertBytes(int index, String certString)  {
		try
		{
			(((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).setCertBytes((certString).getBytes());
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method returns the certificate's NotAfter date string.*/
	public String getEncryptionCertNotAfter(int index)  {
		return (((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).getNotAfter(); 
	}


	/* This method returns the certificate's extended key usage.*/
	public String getEncryptionCertExtendedKeyUsage(int index)  {
		return (((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).getExtendedKeyUsage(); 
	}


	/* This method sets the Certificate's extended key usage */
	public void setEncryptionCertExtendedKeyUsage(int index, String oidList)  {
		try
		{
			(((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).setExtendedKeyUsage(oidList);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method returns the MD5 fingerprint of the certificate.*/
	public String getEncryptionCertMd5Fingerprint(int index)  {
		return (((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).getMd5Fingerprint(); 
	}


	/* This method returns the certificate's fingerprint.*/
	public String getEncryptionCertFingerprint(int index)  {
		return (((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).getFingerprint(); 
	}


	/* This method returns the alias for certificate.*/
	public String getEncryptionCertAlias(int index)  {
		return (((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).getAlias(); 
	}


	/* This method sets the alias for the certificate.*/
	public void setEncryptionCertAlias(int index, String alias)  {
		try
		{
			(((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).setAlias(alias);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method returns the certificate's encoded key text.*/
	public String getEncryptionCertEncodedKeyText(int index)  {
		return (((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).getEncodedKeyText(); 
	}


	/* This method returns true if the certificate's private key
	 * is found or false otherwise.*/
	public boolean hasEncryptionCertPrivateKey(int index)  {
		return (((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).hasPrivateKey(); 
	}


	/* This method returns the name of the certificate's store type.*/
	public String getEncryptionCertStoreTypeName(int index)  {
		return (((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).getStoreTypeName(); 
	}


	/* This method returns the encoded certificate text.*/
	public String getEncryptionCertEncodedCertText(int index)  {
		return (((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).getEncodedCertText(); 
	}


	/* This method returns the certificate's public key algorithm name.*/
	public String getEncryptionCertKeyAlgorithm(int index)  {
		return (((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).getKeyAlgorithm(); 
	}


	/* This method sets the certificate's fingerprint.*/
	public void setEncryptionCertFingerprint(int index, String sha1Hash)  {
		try
		{
			(((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).setFingerprint(sha1Hash);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method returns the certificate's key size.*/
	public int getEncryptionCertKeySize(int index)  {
		return (((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).getKeySize(); 
	}


	/* This method returns the certificate's signature algorithm.*/
	public String getEncryptionCertSignatureAlgorithm(int index)  {
		return (((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).getSignatureAlgorithm(); 
	}


	/* This method returns the certificate's serial number.*/
	public String getEncryptionCertSerialNumber(int index)  {
		return (((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).getSerialNumber(); 
	}


	/* This method returns the certificate's keystore bytes.*/
	public byte[] getEncryptionCertKeyStoreBytes(int index)  {
		return (((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).getKeyStoreBytes(); 
	}


	/* This method returns the certificate's keystore bytes as a String.*/
	public String getEncryptionCertKeyStoreString(int index)  {
		// Same charset handling as getEncryptionCertEncodedText, applied to the keystore bytes
		// instead of the encoded certificate.
		String charset = message.getEncoding();
		try
		{
			byte [] result = (((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).getKeyStoreBytes();
			return ( charset == "" ? new String(result) : new String(result, charset));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
		catch (UnsupportedEncodingException ex) 
		{
			throw new CmsRuntimeException( new CodedException2( "Cannot get RecipientCerts_Store as String using charset '" + charset + "'. " + ex.getMessage()) );
		} 
	}


	/* This method sets the certificate's keystore bytes.*/
	public void setEncryptionCertKeyStoreBytes(int index, byte[] keyStoreBytes)  {
		try
		{
			(((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).setKeyStoreBytes(((keyStoreBytes != null) ? keyStoreBytes.clone() : null));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method sets the certificate's keystore bytes.*/
	public void setEncryptionCertKeyStoreBytes(int index, byte[] keyStoreBytes, int offset, int length)  {
		try
		{
			(((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).setKeyStoreBytes(ByteUtil2.copyRange(keyStoreBytes, offset, length));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method sets the certificate's keystore bytes.*/
	public void setEncryptionCertKeyStoreBytes(int index, String keyStoreBytes)  {
		try
		{
			(((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).setKeyStoreBytes((keyStoreBytes).getBytes());
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This property returns or sets the password of the certificate's store.*/
	public String getEncryptionCertPassword(int index)  {
		return (((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).getPassword(); 
	}

	public void setEncryptionCertPassword(int index, String password)  {
		try
		{
			(((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).setPassword(password);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This property returns or sets the type of KeyStore in which to lookup the certificate.*/
	public int getEncryptionCertStoreType(int index)  {
		return (((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).getStoreType(); 
	}

	/**
	 * The int is passed on without the name-based validation that the signing and sender store
	 * types offer. Valid codes are 0 to 17 as listed for getSigningStoreType.
	 */
	public void setEncryptionCertStoreType(int index, int storeType)  {
		try
		{
			(((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).setStoreType(storeType);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method returns the friendly name of the certificate.*/
	public String getEncryptionCertName(int index)  {
		return (((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).getName(); 
	}


	/* This method sets the password of the certificate's private key.*/
	public void setEncryptionCertKeyPassword(int index, String keyPassword)  {
		try
		{
			(((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).setKeyPassword(keyPassword);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method returns the subject alternative names of the certificate.*/
	public String getEncryptionCertSubjectAltNames(int index)  {
		return (((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).getSubjectAltNames(); 
	}


	/* This method returns the common name from the subject of the certificate.*/
	public String getEncryptionCertCommonName(int index)  {
		return (((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).getCommonName(); 
	}


	/* This method returns the organization name from the subject of the certificate.*/
	public String getEncryptionCertOrganization(int index)  {
		return (((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).getOrganization(); 
	}


	/* This method returns the country from the subject of the certificate.*/
	public String getEncryptionCertCountry(int index)  {
		return (((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).getCountry(); 
	}


	/* This method returns the key usage names.*/
	public String getEncryptionCertKeyUsageNames(int index)  {
		return (((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).getKeyUsageNames(); 
	}


	/* This method sets the key usage by key usage names.*/
	public void setEncryptionCertKeyUsageNames(int index, String keyUsageNames)  {
		try
		{
			(((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).setKeyUsageNames(keyUsageNames);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method returns the key usage bits as an integer.*/
	public int getEncryptionCertKeyUsageBits(int index)  {
		return (((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).getKeyUsageBits(); 
	}


	/* This method sets the certificate's key usage bits.*/
	public void setEncryptionCertKeyUsageBits(int index, int keyUsageBits)  {
		try
		{
			(((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).setKeyUsageBits(keyUsageBits);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method returns the name of the hash algorithm used for the signature
	 * on the Certificate.*/
	public String getEncryptionCertSignatureHashName(int index)  {
		return (((CertificateWrapper)(message.getEncryptionCerts().elementAt(index)))).getSignatureHashName(); 
	}

/******************* End of the property: EncryptionCerts **********************/


	/* This method returns the number of certificates in the signer certificate chain.*/
	public int getVerifiedSignerCertCount()  {
		// Indexes for every getVerifiedSignerCert* method run from 0 to this count - 1. The list
		// belongs to the message, which fills it; this class only reads or edits its entries.
		return message.getVerifiedSignerCerts().size(); 
	}


	/* This method returns the certificate's Issuer's Distinguished Name.*/
	public String getVerifiedSignerCertIssuer(int index)  {
		return (((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).getIssuer(); 
	}


	/* This method returns the encoded certificate bytes as a byte array.*/
	public byte[] getVerifiedSignerCertEncoded(int index)  {
		return (((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).getEncoded(); 
	}


	/* This method returns the encoded certificate bytes as a String.*/
	public String getVerifiedSignerCertEncodedText(int index)  {
		// Same charset handling as getEncryptionCertEncodedText, applied to the verified signer
		// list.
		String charset = message.getEncoding();
		try
		{
			byte [] result = (((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).getEncoded();
			return ( charset == "" ? new String(result) : new String(result, charset));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
		catch (UnsupportedEncodingException ex) 
		{
			throw new CmsRuntimeException( new CodedException2( "Cannot get SignerCertChain_Encoded as String using charset '" + charset + "'. " + ex.getMessage()) );
		} 
	}


	/* This method sets the Certificate's encoded bytes. */
	public void setVerifiedSignerCertBytes(int index, byte[] certBytes)  {
		try
		{
			(((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).setCertBytes(((certBytes != null) ? certBytes.clone() : null));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method sets the Certificate's encoded bytes from a part of a byte array. */
	public void setVerifiedSignerCertBytes(int index, byte[] certBytes, int offset, int length)  {
		try
		{
			(((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).setCertBytes(ByteUtil2.copyRange(certBytes, offset, length));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method sets the Certificate's encoded bytes from a string. */
	public void setVerifiedSignerCertBytes(int index, String certString)  {
		try
		{
			(((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).setCertBytes((certString).getBytes());
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method returns the certificate's NotAfter date string.*/
	public String getVerifiedSignerCertNotAfter(int index)  {
		return (((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).getNotAfter(); 
	}


	/* This method returns the certificate's extended key usage.*/
	public String getVerifiedSignerCertExtendedKeyUsage(int index)  {
		return (((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).getExtendedKeyUsage(); 
	}


	/* This method sets the Certificate's extended key usage */
	public void setVerifiedSignerCertExtendedKeyUsage(int index, String oidList)  {
		try
		{
			(((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).setExtendedKeyUsage(oidList);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method returns the MD5 fingerprint of the certificate.*/
	public String getVerifiedSignerCertMd5Fingerprint(int index)  {
		return (((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).getMd5Fingerprint(); 
	}


	/* This method returns the certificate's fingerprint.*/
	public String getVerifiedSignerCertFingerprint(int index)  {
		return (((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).getFingerprint(); 
	}


	/* This method returns the alias for certificate.*/
	public String getVerifiedSignerCertAlias(int index)  {
		return (((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).getAlias(); 
	}


	/* This method sets the alias for the certificate.*/
	public void setVerifiedSignerCertAlias(int index, String alias)  {
		try
		{
			(((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).setAlias(alias);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method returns the certificate's encoded key text.*/
	public String getVerifiedSignerCertEncodedKeyText(int index)  {
		return (((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).getEncodedKeyText(); 
	}


	/* This method returns true if the certificate's private key
	 * is found or false otherwise.*/
	public boolean hasVerifiedSignerCertPrivateKey(int index)  {
		return (((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).hasPrivateKey(); 
	}


	/* This method returns the name of the certificate's store type.*/
	public String getVerifiedSignerCertStoreTypeName(int index)  {
		return (((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).getStoreTypeName(); 
	}


	/* This method returns the encoded certificate text.*/
	public String getVerifiedSignerCertEncodedCertText(int index)  {
		return (((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).getEncodedCertText(); 
	}


	/* This method returns the certificate's public key algorithm name.*/
	public String getVerifiedSignerCertKeyAlgorithm(int index)  {
		return (((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).getKeyAlgorithm(); 
	}


	/* This method sets the certificate's fingerprint.*/
	public void setVerifiedSignerCertFingerprint(int index, String sha1Hash)  {
		try
		{
			(((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).setFingerprint(sha1Hash);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method returns the certificate's key size.*/
	public int getVerifiedSignerCertKeySize(int index)  {
		return (((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).getKeySize(); 
	}


	/* This method returns the certificate's signature algorithm.*/
	public String getVerifiedSignerCertSignatureAlgorithm(int index)  {
		return (((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).getSignatureAlgorithm(); 
	}


	/* This method returns the certificate's serial number.*/
	public String getVerifiedSignerCertSerialNumber(int index)  {
		return (((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).getSerialNumber(); 
	}


	/* This method returns the certificate's keystore bytes.*/
	public byte[] getVerifiedSignerCertKeyStoreBytes(int index)  {
		return (((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).getKeyStoreBytes(); 
	}


	/* This method sets the certificate's keystore bytes.*/
	public void setVerifiedSignerCertKeyStoreBytes(int index, byte[] keyStoreBytes)  {
		try
		{
			(((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).setKeyStoreBytes(((keyStoreBytes != null) ? keyStoreBytes.clone() : null));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method sets the certificate's keystore bytes.*/
	public void setVerifiedSignerCertKeyStoreBytes(int index, byte[] keyStoreBytes, int offset, int length)  {
		try
		{
			(((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).setKeyStoreBytes(ByteUtil2.copyRange(keyStoreBytes, offset, length));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method sets the certificate's keystore bytes.*/
	public void setVerifiedSignerCertKeyStoreBytes(int index, String keyStoreBytes)  {
		try
		{
			(((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).setKeyStoreBytes((keyStoreBytes).getBytes());
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This property returns or sets the password of the certificate's store.*/
	public String getVerifiedSignerCertPassword(int index)  {
		return (((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).getPassword(); 
	}

	public void setVerifiedSignerCertPassword(int index, String password)  {
		try
		{
			(((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).setPassword(password);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This property returns or sets the type of KeyStore in which to lookup the certificate.*/
	public int getVerifiedSignerCertStoreType(int index)  {
		return (((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).getStoreType(); 
	}

	public void setVerifiedSignerCertStoreType(int index, int storeType)  {
		try
		{
			(((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).setStoreType(storeType);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method returns the friendly name of the certificate.*/
	public String getVerifiedSignerCertName(int index)  {
		return (((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).getName(); 
	}


	/* This method sets the password of the certificate's private key.*/
	public void setVerifiedSignerCertKeyPassword(int index, String keyPassword)  {
		try
		{
			(((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).setKeyPassword(keyPassword);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method returns the subject alternative names of the certificate.*/
	public String getVerifiedSignerCertSubjectAltNames(int index)  {
		return (((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).getSubjectAltNames(); 
	}


	/* This method returns the common name from the subject of the certificate.*/
	public String getVerifiedSignerCertCommonName(int index)  {
		return (((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).getCommonName(); 
	}


	/* This method returns the organization name from the subject of the certificate.*/
	public String getVerifiedSignerCertOrganization(int index)  {
		return (((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).getOrganization(); 
	}


	/* This method returns the country from the subject of the certificate.*/
	public String getVerifiedSignerCertCountry(int index)  {
		return (((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).getCountry(); 
	}


	/* This method returns the key usage names.*/
	public String getVerifiedSignerCertKeyUsageNames(int index)  {
		return (((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).getKeyUsageNames(); 
	}


	/* This method sets the key usage by key usage names.*/
	public void setVerifiedSignerCertKeyUsageNames(int index, String keyUsageNames)  {
		try
		{
			(((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).setKeyUsageNames(keyUsageNames);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method returns the key usage bits as an integer.*/
	public int getVerifiedSignerCertKeyUsageBits(int index)  {
		return (((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).getKeyUsageBits(); 
	}


	/* This method sets the certificate's key usage bits.*/
	public void setVerifiedSignerCertKeyUsageBits(int index, int keyUsageBits)  {
		try
		{
			(((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).setKeyUsageBits(keyUsageBits);
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
	}


	/* This method returns the name of the hash algorithm used for the signature
	 * on the Certificate.*/
	public String getVerifiedSignerCertSignatureHashName(int index)  {
		return (((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).getSignatureHashName(); 
	}


	/* This method returns the keystore bytes as a String.*/
	public String getVerifiedSignerCertKeyStoreString(int index)  {
		// Same charset handling as getEncryptionCertKeyStoreString, applied to the verified signer
		// list.
		String charset = message.getEncoding();
		try
		{
			byte [] result = (((CertificateWrapper)(message.getVerifiedSignerCerts().elementAt(index)))).getKeyStoreBytes();
			return ( charset == "" ? new String(result) : new String(result, charset));
		} 
		catch (CodedException2 ex) 
		{
			throw new CmsRuntimeException( ex );
		} 
		catch (UnsupportedEncodingException ex) 
		{
			throw new CmsRuntimeException( new CodedException2( "Cannot get SignerCertChain_Store as String using charset '" + charset + "'. " + ex.getMessage()) );
		} 
	}

	/**
		Passes a numeric code and its message on to the log sink, if one is set.
	*/ 
    @Override
	public void reportCode( int code, String message )
    { 
		// With no sink set, the code and message are dropped silently. The message still carries
		// on.
		if ( logSink != null )
	   		logSink.logCode( code, message ); 
    } 

	/** Passes details on to the log sink, if one is set. */
    @Override
	public void reportDetails( String content, String name, String type )
    {
		// Dropped silently when no sink is set.
		if ( logSink != null )
			logSink.logDetails( content, name, type ); 
    }

	/**
		Passes a notice on to the log sink, if one is set.
	*/ 
    @Override
	public void reportNotice( String type, String message )
    { 
		// Dropped silently when no sink is set.
		if ( logSink != null )
			logSink.logNotice( type, message ); 
    } 
}
