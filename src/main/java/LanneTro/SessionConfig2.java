/*
 * Holds one byte array, one int, several strings, a flag and a Vector, each with a plain getter
 * and setter. A second set of accessors reads and writes the same fields under certificate
 * meanings. A value stored under either name is read back through both, because the two sets share
 * one storage and never hold separate copies.
 */
package LanneTro;

import java.util.Vector;

public class SessionConfig2
{
	/**
	 * Starts as the shared SecurityProviderBase.EMPTY_BYTES array rather than null.
	 */
	private byte[] data = SecurityProviderBase.EMPTY_BYTES;
	private int count = 0;
	private String host = "";
	private String domain = "";
	private String user = "";
	private String password = "";
	private String database = "";
	private String charset = "";
	private String encoding = "";
	private String schema = "";
	private String catalog = "";
	private String pattern = "";
	private String prefix = "";
	private String suffix = "";
	private String comment = "";
	private boolean enabled = false;
	private Vector params = new Vector();

	SessionConfig2()
	{
	}

	/**
	 * Returns the field itself, so a caller that changes the array changes the holder.
	 */
	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = StringUtil5.copy(data);
	}

	public String getHost()
	{
		return host;
	}

	/**
	 * The String setters store null as given, and the getters then return null; among them only
	 * getVersion checks for it.
	 */
	public void setHost(String host)
	{
		this.host = host;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	/**
	 * Returns the live Vector; setParams stores the caller's Vector without copying, so holder and
	 * caller share one list.
	 */
	public Vector getParams()
	{
		return params;
	}

	public void setParams(Vector params)
	{
		this.params = params;
	}

	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getDatabase()
	{
		return database;
	}

	public void setDatabase(String database)
	{
		this.database = database;
	}

	public int getCount()
	{
		return count;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	public String getCharset()
	{
		return charset;
	}

	public void setCharset(String charset)
	{
		this.charset = charset;
	}

	public String getEncoding()
	{
		return encoding;
	}

	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	public String getSchema()
	{
		return schema;
	}

	public void setSchema(String schema)
	{
		this.schema = schema;
	}

	public String getCatalog()
	{
		return catalog;
	}

	public void setCatalog(String catalog)
	{
		this.catalog = catalog;
	}

	public String getPattern()
	{
		return pattern;
	}

	public void setPattern(String pattern)
	{
		this.pattern = pattern;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	public String getSuffix()
	{
		return suffix;
	}

	public void setSuffix(String suffix)
	{
		this.suffix = suffix;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	// The certificate stores fill this holder with one certificate's details: data is the encoded
	// certificate, count the key size, params the extensions, enabled marks a certificate the
	// store built itself, and the strings hold, in order, not-before, not-after, issuer, subject,
	// key algorithm, serial number, signature algorithm, certificate name, the MD5, SHA1 and
	// SHA256 fingerprints, the version text (V1, V2, V3) and the alias of the entry.
	public void setEncoded(byte[] encoded) { setData(encoded); }

	/**
	 * Reads the array that setEncoded stored through setData.
	 */
	public byte[] getDer() { return getData(); }

	public void setKeySize(int keySize) { setCount(keySize); }

	public void setExtensions(Vector extensions) { setParams(extensions); }

	public Vector getExtensionList() { return getParams(); }

	public void setNotBefore(String notBefore) { setHost(notBefore); }

	public String getNotBeforeText() { return getHost(); }

	public void setNotAfter(String notAfter) { setDomain(notAfter); }

	public String getNotAfterText() { return getDomain(); }

	public void setIssuer(String issuer) { setUser(issuer); }

	public String getIssuerDn() { return getUser(); }

	public void setSubject(String subject) { setPassword(subject); }

	public String getSubjectDn() { return getPassword(); }

	public void setKeyAlgorithm(String keyAlgorithm) { setDatabase(keyAlgorithm); }

	public String getKeyAlgorithm() { return getDatabase(); }

	public void setSerialNumber(String serialNumber) { setCharset(serialNumber); }

	public String getSerialNumber() { return getCharset(); }

	public void setSignatureAlgorithm(String signatureAlgorithm) { setEncoding(signatureAlgorithm); }

	/**
	 * Reads the signature algorithm stored by setSignatureAlgorithm, since both use encoding.
	 */
	public String getSignature() { return getEncoding(); }

	public void setCertName(String certName) { setSchema(certName); }

	/**
	 * Reads whatever setCertName stored in schema.
	 */
	public String getCommonName() { return getSchema(); }

	public void setMd5Fingerprint(String fingerprint) { setCatalog(fingerprint); }

	/**
	 * Returns the MD5 fingerprint set by setMd5Fingerprint, since both use catalog.
	 */
	public String getCertId() { return getCatalog(); }

	public void setSha1Fingerprint(String fingerprint) { setPattern(fingerprint); }

	public String getThumbprintSha1() { return getPattern(); }

	public void setSha256Fingerprint(String fingerprint) { setPrefix(fingerprint); }

	public String getThumbprintSha256() { return getPrefix(); }

	public void setVersion(String version) { setSuffix(version); }

	/**
	 * The version number of the text form: 3 for "V3"; 0 when no version is set.
	 */
	public int getVersion()
	{
		String version = getSuffix();
		// Drops the first character and parses the rest: "V10" gives 10, null, empty or a single
		// character gives 0, and text such as "Vx" makes parseInt throw NumberFormatException.
		return (version != null && version.length() > 1) ? Integer.parseInt(version.substring(1)) : 0;
	}

	public void setLabel(String label) { setComment(label); }

	/**
	 * Returns the value set by setLabel, which the holder's comment above names as the entry
	 * alias.
	 */
	public String getKeyName() { return getComment(); }

	public void setGenerated(boolean generated) { setEnabled(generated); }

	// Set on the certificate a store builds for a standalone key, which has no certificate of its own
	// to show.
	public boolean isCa() { return isEnabled(); }
}
