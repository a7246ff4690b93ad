/*
 * Holds the descriptive fields of one certificate or key entry as plain settable values. Each
 * field starts as an empty string, empty byte array, zero, false or an empty Vector, so a fresh
 * instance returns no nulls. Most state lives in a few generic fields (label, checksum, origin,
 * target, encoding, comment, entries). The certificate-named accessors near the end are aliases
 * that read or write those same fields, so two setters can overwrite each other. Only code in this
 * package can create an instance, and it is filled through the setters in any order.
 */
package GardeZa;

import java.util.Vector;

public class CertificateInfo
{
    /**
     * Starts as ProviderBase.EMPTY_BYTES; setPublicKey stores the result of StringUtil4.copyBytes
     * rather than the caller's array.
     */
    private byte[] publicKey = ProviderBase.EMPTY_BYTES;
    /**
     * Key size in bits, also reached through getKeySize, setKeySize and setPublicKeyLength; 0
     * until one of them runs.
     */
    private int keyBits = 0;
    /**
     * Backs the alias accessors: setAlias, setStoreAlias, getAlias and getHandle all use this
     * field.
     */
    private String label = "";
    /**
     * Written by setComment and by both MD5 setters, so whichever runs last wins; getComment reads
     * it.
     */
    private String comment = "";
    /**
     * Shared by setAlgorithm, setKeyAlgorithm and setPublicKeyAlgorithm.
     */
    private String algorithm = "";
    /**
     * setSignatureAlgorithm also stores here, and getKeyEncoding returns it.
     */
    private String encoding = "";
    private String subject = "";
    private String issuer = "";
    /**
     * Also read and written through getSerialNumber and setSerialNumber.
     */
    private String serial = "";
    /**
     * Written by both SHA1 setters; getThumbprint and getFingerprint return it.
     */
    private String checksum = "";
    /**
     * Validity start: setNotBefore and setValidFrom store here, getNotBefore reads it.
     */
    private String origin = "";
    private String owner = "";
    private String source = "";
    /**
     * Validity end, shared with setNotAfter, setValidTo and getNotAfter.
     */
    private String target = "";
    private String details = "";
    /**
     * Read back by isSelfSigned and written by setFlagged.
     */
    private boolean trusted = false;
    /**
     * getEntries and getExtensions return this same Vector object, so changes made through the
     * returned list show in the instance.
     */
    private Vector entries = new Vector();
    /**
     * Read by getEncoded and by toPem.
     */
    private byte[] encoded = ProviderBase.EMPTY_BYTES;
    /**
     * Kept apart from checksum; only setSha256Thumbprint and setSha256Fingerprint write it.
     */
    private String sha256Thumbprint = "";
    private String version = "";
    private String entryValue = "";

	CertificateInfo()
	{
	}

    public byte[] getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(byte[] enc)
    {
    	this.publicKey = StringUtil4.copyBytes(enc);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }


    public Vector getEntries() {
        return entries;
    }

    /**
     * Replaces the list object itself; setExtensions and setKeyUsages end here too.
     */
    public void setEntries(Vector entries) {
        this.entries = entries;
    }


	public String getAlgorithm()
	{
		return algorithm;
	}

	public void setAlgorithm(String algorithm)
	{
		this.algorithm = algorithm;
	}

	public String getEncoding()
	{
		return encoding;
	}

	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	public String getSubject() 
	{
		return subject; 
	}

	public void setSubject(String subject) 
	{
		this.subject = subject;
	}

	public int getKeyBits() 
	{
		return keyBits;
	}

	public void setKeyBits(int keyBits) 
	{
		this.keyBits = keyBits;
	}

	public String getIssuer() 
	{
		return issuer;
	}

	public void setIssuer(String issuer) 
	{
		this.issuer = issuer; 
	}
    
	public String getSerial() 
	{	
		return serial;
	}

	public void setSerial(String serial) 
	{	
		this.serial = serial;
	}

	public String getChecksum() 
	{
		return checksum; 
	}

	public void setChecksum(String checksum)
	{
		this.checksum = checksum;
	}
    
    public String getOrigin()
    {
    	return origin;
    }
    
    public void setOrigin(String origin)
    {
    	this.origin = origin;
    }
	
	public String getOwner()
	{
		return owner;
	}
	
	public void setOwner(String owner)
	{
		this.owner = owner;
	}
	
    public String getSource()
    {
        return source;
    }

    public void setSource(String source)
    {
    	this.source = source;
    }

    public String getDetails()
    {
        return this.details;
    }

    public void setDetails(String details)
    {
        this.details = details;
    }
    
    public String getTarget()
    {
        return target;
    }

    public void setTarget(String target)
    {
    	this.target = target;
    }
    public boolean isTrusted()
    {
    	return this.trusted;
    }
    
    public void setTrusted(boolean trusted)
    {
    	this.trusted = trusted;
    }

	public String getSerialNumber() { return getSerial(); }

	public void setSerialNumber(String serialNumber) { setSerial(serialNumber); }

	public String getKeyAlgorithm() { return getAlgorithm(); }

	public void setKeyAlgorithm(String keyAlgorithm) { setAlgorithm(keyAlgorithm); }

	public void setPublicKeyAlgorithm(String keyAlgorithm) { setAlgorithm(keyAlgorithm); }

	public String getKeyEncoding() { return getEncoding(); }

	public int getKeySize() { return getKeyBits(); }

	public void setKeySize(int keySize) { setKeyBits(keySize); }

	public void setPublicKeyLength(int keySize) { setKeyBits(keySize); }

	public Vector getExtensions() { return getEntries(); }

	public void setExtensions(Vector extensions) { setEntries(extensions); }

	public byte[] getEncoded() { return encoded; }

	public void setEncoded(byte[] encoded) { this.encoded = encoded; }

	// The alias the store found the entry under; the store's key methods take it as the handle.
	public String getAlias() { return getLabel(); }

	public void setAlias(String alias) { setLabel(alias); }

	public void setStoreAlias(String alias) { setAlias(alias); }

	public String getHandle() { return getAlias(); }

	// Set on the certificate a store builds for a standalone key.
	public boolean isSelfSigned() { return isTrusted(); }

	public void setFlagged(boolean flagged) { setTrusted(flagged); }

	// The SHA1 hash of the encoded bytes, hex.
	public String getThumbprint() { return getChecksum(); }

	public String getFingerprint() { return getThumbprint(); }

	public void setSha1Fingerprint(String thumbprint) { setChecksum(thumbprint); }

	public void setSha1Thumbprint(String thumbprint) { setChecksum(thumbprint); }

	public void setMd5Fingerprint(String fingerprint) { setComment(fingerprint); }

	public void setMd5Thumbprint(String fingerprint) { setComment(fingerprint); }

	public String getNotBefore() { return getOrigin(); }

	public void setNotBefore(String notBefore) { setOrigin(notBefore); }

	public void setValidFrom(String notBefore) { setNotBefore(notBefore); }

	public String getNotAfter() { return getTarget(); }

	public void setNotAfter(String notAfter) { setTarget(notAfter); }

	public void setValidTo(String notAfter) { setNotAfter(notAfter); }

	public String getSha256Thumbprint() { return sha256Thumbprint; }

	public void setSha256Thumbprint(String thumbprint) { this.sha256Thumbprint = thumbprint; }

	public void setSha256Fingerprint(String thumbprint) { setSha256Thumbprint(thumbprint); }

	public String getVersion() { return version; }

	public void setVersion(String version) { this.version = version; }

	public void setEntryValue(String entryValue) { this.entryValue = entryValue; }

	/**
	 * Another name for setEntryValue.
	 */
	public void setValue(String entryValue) { setEntryValue(entryValue); }

	// The stores hand the certificate's extension list in under this name.
	public void setKeyUsages(Vector extensions) { setExtensions(extensions); }

	// The signature algorithm name is kept as the entry's encoding, read back by getKeyEncoding.
	public void setSignatureAlgorithm(String signatureAlgorithm) { setEncoding(signatureAlgorithm); }

	// The encoded certificate wrapped as PEM text.
	public byte[] toPem() { return StringUtil4.toPem(getEncoded(), "CERTIFICATE"); }
}
