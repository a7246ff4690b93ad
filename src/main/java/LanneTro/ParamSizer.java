package LanneTro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Certificate store of the CertificateStoreSpi family backed by a Java KeyStore, as JavaKeyStore
 * is for StoreAccessor: types 2 and 4 read a file path from the store data, 3 and 5 the store
 * bytes themselves (PFX for 2 and 3). Store types of 6 and above are handled by the base class.
 */
public class ParamSizer extends CertificateStore5
{
	private KeyStore keyStore = null;
	private X509Certificate certificate = null;
	private byte[] storeData = EMPTY_BYTES;
	private String password = "";

	protected ParamSizer()
	{
	}

	@Override
	public void open(int type, byte[] data, String passphrase)
	{
		if (type >= 6)
			{ super.open(type, data, passphrase); return; }

		// Drops any previous keystore and certificate before loading, so a failed load leaves the
		// object empty.
		reset();
		if (type < 2)
			throw new PgpException(702, "Functionality not available: cannot open certificate store type \""+type+"\" in Java.");

		InputStream in;
		switch (type)
		{
			case 2:
			case 4:
				try
				{ in = new FileInputStream(ByteUtils2.bytesToString(data)); }
				catch(Exception ex)
				{ throw new PgpException(271, "Cannot open certificate store: "+PgpException.messageOf(ex)); }
				break;
			case 3:
			case 5:
				if (ByteUtils2.isEncoded(data)) data = ByteUtils.fromPem(data, "");
				in = new ByteArrayInputStream(data);
				break;
			default:
				in = null;
		}

		try
		{
			keyStore = CertUtil.openKeyStore(type, "");
			char[] temp = null;
			// Types 2 and 3 reject an empty passphrase; other types load with a null password.
			if (passphrase == null || passphrase.length() == 0)
			{
				if (type == 2 || type == 3)
					throw new PgpException(271,
						"Cannot open PFX files using empty passwords: " +
						"this functionality is unavailable when using JDK-provided keystores.");
			}
			else
				temp = passphrase.toCharArray();
			keyStore.load(in, temp);
		}
		catch(Exception ex)
		{ throw new PgpException(271, "Cannot open certificate store: "+PgpException.messageOf(ex)); }
		finally
		{
			try
			{ if (in != null) in.close(); }
			catch(IOException ex) {}
		}

		format = type;
		storeData = data;
		this.password = passphrase;
	}

	@Override
	public void reset()
	{
		// The store type, data and password are left as they were.
		super.reset();
		keyStore = null;
		certificate = null;
	}

	/**
	 * Looks the certificate up by issuer and serial number (hex).
	 */
	@Override
	public CertificateInfo2 findCertificate(String issuer, String serialNumber)
	{
		if (format >= 6)
			return super.findCertificate(issuer, serialNumber);

		return describeCertificate(findX509Certificate(issuer, serialNumber, "", EMPTY_BYTES));
	}

	/**
	 * Looks the certificate up by subject ("*" for the first) or by its encoded bytes.
	 */
	@Override
	public CertificateInfo2 findCertificateByKey(String subject, byte[] der)
	{
		if (format >= 6)
			return super.findCertificateByKey(subject, der);

		this.selectedAlias = subject;
		this.certificateBytes = ByteUtils2.copy(der);

		return describeCertificate(findX509Certificate("", "", subject, der));
	}

	/**
	 * Returns the certificate matching the given issuer and serial number, subject or encoded
	 * bytes. If "subject" is "*", then the first certificate is returned.
	 */
	private X509Certificate findX509Certificate(String issuer, String serialNumber, String subject, byte[] der)
	{
		// Without a keystore only the single loaded certificate can match.
		if (keyStore == null)
		{
			if (certificate == null)
				return null;
			if (!certificate.getSubjectDN().getName().equals(subject)
			|| issuer.length() != 0
			|| serialNumber.length() != 0
			|| der.length != 0)
				return null;
			return certificate;
		}

		if ((issuer == null || issuer.length() == 0
		  || serialNumber == null || serialNumber.length() == 0)
		 && (subject == null || subject.length() == 0)
		 && (der == null || der.length == 0))
			return null;

		String subjectLower = subject;
		if (subjectLower != null) subjectLower = subjectLower.toLowerCase();

		try
		{
			Enumeration en = keyStore.aliases();
			while (en.hasMoreElements())
			{
				String nickname = (String)en.nextElement();
				if (!keyStore.isKeyEntry(nickname)
				&& !keyStore.isCertificateEntry(nickname))
					continue;

				Certificate tempCert = keyStore.getCertificate(nickname);
				if (!(tempCert instanceof X509Certificate))
					continue;
				X509Certificate cert = (X509Certificate)tempCert;

				// Issuer and serial take precedence; the subject test runs only when one of them
				// is empty.
				if (issuer != null && issuer.length() > 0
				 && serialNumber != null && serialNumber.length() > 0)
				{
					if (issuer.equals(cert.getIssuerDN().toString())
					&& serialNumber.equalsIgnoreCase(cert.getSerialNumber().toString(16)))
						return cert;
				}
				else
				if (subjectLower != null && subjectLower.length() > 0)
				{
					// "*" returns the first X509 certificate in alias order.
					if (subjectLower.equals("*"))
						return cert;
					if (cert.getSubjectDN().toString().toLowerCase().indexOf(subjectLower) >= 0)
						return cert;
				}

				if (ByteUtils2.bytesEqual(cert.getEncoded(), der))
					return cert;
			}
		}
		catch(Exception ex)
		{ throw new PgpException(272, "Cannot find specified certificate: "+PgpException.messageOf(ex)); }

		throw new PgpException(272, "Cannot find specified certificate.");
	}

	private CertificateInfo2 describeCertificate(X509Certificate cert)
	{
		// The described certificate becomes the current one, even when null.
		certificate = cert;

		CertificateInfo2 certInfo = new CertificateInfo2();

		if (cert == null)
			return certInfo;

		byte[] der = EMPTY_BYTES;
		try { der = cert.getEncoded(); } catch(Exception ex) {}
		certInfo.setEncoded(der);
		certInfo.setMd5Fingerprint(CertUtil.digestToHex("MD5", der));
		certInfo.setSha1Fingerprint(CertUtil.digestToHex("SHA1", der));
		certInfo.setSha256Fingerprint(CertUtil.digestToHex("SHA256", der));
		certInfo.setValidFrom(DateTime.formatDate(cert.getNotBefore(), "dd-MMM-yyyy HH:mm:ss"));
		certInfo.setValidTo(DateTime.formatDate(cert.getNotAfter(), "dd-MMM-yyyy HH:mm:ss"));

		Vector list = new Vector(); // VECTOR<CERTEXTENSION>
		Set extensions;

		extensions = cert.getCriticalExtensionOIDs();
		if (extensions != null)
		for (Iterator it = extensions.iterator(); it.hasNext();)
		{
			String oid = (String)it.next();
			list.add(new CertExtension(oid, cert.getExtensionValue(oid), true));
		}

		extensions = cert.getNonCriticalExtensionOIDs();
		if (extensions != null)
		for (Iterator it = extensions.iterator(); it.hasNext();)
		{
			String oid = (String)it.next();
			list.add(new CertExtension(oid, cert.getExtensionValue(oid), false));
		}
		certInfo.setExtensions(list);

		certInfo.setIssuer(cert.getIssuerDN().toString());
		try
		{
			// The keystore alias is the key name the certificate record asks the store with.
			if (keyStore != null)
			{
				String entryAlias = keyStore.getCertificateAlias(cert);
				certInfo.setAlias(entryAlias);
				certInfo.setHasPrivateKey(entryAlias != null && keyStore.isKeyEntry(entryAlias));
			}
		}
		catch(Exception ex) {}

		PublicKey pub = cert.getPublicKey();
		certInfo.setKeyAlgorithm(pub == null ? "" : pub.getAlgorithm());
		// Key size comes from the RSA modulus bit length, or the DSA public value Y bit length;
		// other key types report 0.
		if (pub instanceof RSAPublicKey)
			certInfo.setKeySize(((RSAPublicKey)pub).getModulus().bitLength());
		else
		if (pub instanceof DSAPublicKey)
			certInfo.setKeySize(((DSAPublicKey)pub).getY().bitLength());
		else
			certInfo.setKeySize(0);

		// Serial in lower-case hex without leading zeros, the same form the search compares
		// against.
		certInfo.setSerialNumber(cert.getSerialNumber().toString(16));
		certInfo.setSignatureAlgorithm(cert.getSigAlgName());

		certInfo.setSubject(cert.getSubjectDN().toString());
		certInfo.setName(cert.getSubjectDN().toString());
		certInfo.setVersion("V" + cert.getVersion());

		return certInfo;
	}

	@Override
	public X509Certificate getX509Certificate()
	{
		if (format >= 6)
			return super.getX509Certificate();
		if (certificate == null
		&& certificateBytes != null && certificateBytes.length > 0)
			certificate = CertUtil.decodeCertificate(certificateBytes);
		return certificate;
	}

	@Override
	public int getKeyAlgorithm()
	{
		// Types 6 and above delegate to the base class throughout; below 6 the Java KeyStore here
		// is used.
		if (format >= 6)
			return super.getKeyAlgorithm();
		else if (certificate != null)
			return -1;
		return 0;
	}

	@Override
	public CertificateRecord[] getCertificateChain(String alias)
	{
		if (format >= 6)
			return super.getCertificateChain(alias);

		Vector chain = new Vector(); // VECTOR<CERTIFICATERECORD>
		Certificate[] certs = getCertificates(alias);
		for (int i = 0; certs != null && i < certs.length; i++)
		{
			if (!(certs[i] instanceof X509Certificate))
				continue;
			chain.add(new CertificateRecord(format, storeData, password,
				((X509Certificate)certs[i]).getSubjectDN().getName()));
		}

		return (CertificateRecord[]) chain.toArray(new CertificateRecord[0]);
	}

	@Override
	public String getPublicKeyEncoded(String subject, byte[] der)
	{
		if (format >= 6)
			return super.getPublicKeyEncoded(subject, der);

		byte[] publicKeyBytes = EMPTY_BYTES;
		X509Certificate cert = findX509Certificate("", "", subject, der);
		PublicKey key = null;
		if (cert != null)
			key = cert.getPublicKey();
		if (key != null)
			publicKeyBytes = key.getEncoded();

		String algorithm = key == null ? "" : key.getAlgorithm();

		// Only "RSA", "DSA" and "EC" get a labelled encoding; other algorithms return the raw
		// encoded bytes.
		if (algorithm.equals("RSA"))
			publicKeyBytes = ByteUtils2.encodeWithLabel(publicKeyBytes, "RSA PUBLIC KEY");
		else
		if (algorithm.equals("DSA"))
			publicKeyBytes = ByteUtils2.encodeWithLabel(publicKeyBytes, "DSA PUBLIC KEY");
		else
		if (algorithm.equals("EC"))
			publicKeyBytes = ByteUtils2.encodeWithLabel(publicKeyBytes, "EC PUBLIC KEY");
		return ByteUtils2.encodedToString(publicKeyBytes);
	}

	/**
	 * Returns the keystore alias of the specified certificate, or null.
	 */
	@Override
	public String getAlias(String alias)
	{
		if (format >= 6)
			return super.getAlias(alias);

		try
		{
			if (keyStore == null)
				return null;
			return keyStore.getCertificateAlias(keyStore.getCertificate(alias));
		}
		catch(Exception ex)
		{ return null; }
	}

	@Override
	public boolean hasPrivateKey(String alias)
	{
		if (format >= 6)
			return super.hasPrivateKey(alias);

		try
		{ return keyStore.isKeyEntry(alias); }
		catch(Exception ex)
		{ }
		return false;
	}

	@Override
	public PrivateKey getPrivateKey(String alias, String passphrase)
	{
		if (format >= 6)
			return super.getPrivateKey(alias, passphrase);

		try
		{
			if (alias == null || !keyStore.isKeyEntry(alias))
				return null;

			char[] temp = EMPTY_CHARS;
			if (passphrase != null && passphrase.length() > 0)
				temp = passphrase.toCharArray();
			return (PrivateKey)keyStore.getKey(alias, temp);
		}
		catch(Exception ex)
		{ return null; }
	}

	/**
	 * Returns the encoded private key, or null.
	 */
	@Override
	public String getPrivateKeyEncoded(String alias, String passphrase)
	{
		if (format >= 6)
			return super.getPrivateKeyEncoded(alias, passphrase);

		try
		{
			PrivateKey key = null;
			if (alias.length() > 0 && keyStore.isKeyEntry(alias))
			{
				char[] temp = EMPTY_CHARS;
				if (passphrase != null && passphrase.length() > 0)
					temp = passphrase.toCharArray();
				key = (PrivateKey)keyStore.getKey(alias, temp);
			}
			byte[] privateKeyBytes = EMPTY_BYTES;
			if (key != null)
				privateKeyBytes = key.getEncoded();

			// Reached with a null key when the alias is empty or not a key entry, which ends in the
			// catch.
			String algorithm = key.getAlgorithm();
			if (algorithm.equals("RSA"))
				privateKeyBytes = ByteUtils2.encodeWithLabel(privateKeyBytes, "RSA PRIVATE KEY");
			else
			if (algorithm.equals("DSA"))
				privateKeyBytes = ByteUtils2.encodeWithLabel(privateKeyBytes, "DSA PRIVATE KEY");
			else
			if (algorithm.equals("EC"))
				privateKeyBytes = ByteUtils2.encodeWithLabel(privateKeyBytes, "EC PRIVATE KEY");

			return ByteUtils2.encodedToString(privateKeyBytes);
		}
		catch(Exception ex)
		{
			return null;
		}
	}

	/**
	 * Reports every X.509 certificate of the keystore to the visitor.
	 */
	@Override
	public void exportCertificates(CertificateVisitor visitor) throws Exception
	{
		if (format >= 6)
			{ super.exportCertificates(visitor); return; }
		if (keyStore == null)
			return;

		for (Enumeration en = keyStore.aliases(); en.hasMoreElements();)
		{
			String entryAlias = (String)en.nextElement();
			Certificate cert = keyStore.getCertificate(entryAlias);
			if (!(cert instanceof X509Certificate))
				continue;
			X509Certificate x509 = (X509Certificate)cert;
			visitor.appendLog(CommonUtils.wrapPem(x509.getEncoded(), "CERTIFICATE"),
				x509.getSubjectDN().getName(),
				x509.getIssuerDN().getName(),
				x509.getSerialNumber().toString(16),
				keyStore.isKeyEntry(entryAlias));
		}
	}

	@Override
	public Certificate[] getCertificates(String alias)
	{
		if (format >= 6)
			return super.getCertificates(alias);

		Certificate[] x509Certs = null;
		try
		{ x509Certs = keyStore.getCertificateChain(alias); }
		catch(Exception ex)
		{ }
		return x509Certs;
	}

	/**
	 * Deletes the entry for the alias and then saves the store.
	 */
	@Override
	public void save(String alias)
	{
		if (format >= 6)
			{ super.save(alias); return; }

		try
		{
			if (alias != null)
				keyStore.deleteEntry(alias);
			saveKeyStore();
		}
		catch(Exception ex)
		{ throw new PgpException(287, "Cannot delete certificate: "+PgpException.messageOf(ex)); }
	}

	private void saveKeyStore()
	{
		if (keyStore == null)
			return;

		OutputStream out = null;
		try
		{
			char[] temp = null;
			if (password != null && password.length() > 0)
				temp = password.toCharArray();
			// Types 2 and 4 write back to the file named by storeData; 3 and 5 write to memory and
			// replace storeData. The store is written to memory first, so a failed write leaves the
			// file as it was.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			keyStore.store(buffer, temp);
			switch (format)
			{
				case 2:
				case 4:
					out = new FileOutputStream(ByteUtils2.bytesToString(storeData));
					out.write(buffer.toByteArray());
					break;
				case 3:
				case 5:
					storeData = buffer.toByteArray();
			}
		}
		catch(Exception ex)
		{ throw new PgpException(304, "Cannot modify cert store: "+PgpException.messageOf(ex)); }
		finally
		{
			try
			{
				if (out != null)
					out.close();
			}
			catch(Exception ex) {}
		}
	}

	@Override
	public void setKeyEntry(String alias, Certificate cert, PrivateKey key, String passphrase, Certificate[] chain)
	{
		// PEMKey and Public Key certificate stores cannot take key entries.
		if (format >= 6)
			throw new PgpException(282, "Cannot add certificate to store: PEMKey and PublicKey certificate stores cannot be modified.");

		try
		{
			if (key == null)
				keyStore.setCertificateEntry(alias, cert);
			else
				keyStore.setKeyEntry(alias, key, passphrase.toCharArray(), chain);
			// Each change is persisted at once.
			saveKeyStore();
		}
		catch(Exception ex)
		{ throw new PgpException(282, "Cannot add certificate to store: "+PgpException.messageOf(ex)); }
	}

	@Override
	public PublicKey getPublicKey(String subject, byte[] certBytes)
	{
		if (format >= 6)
			return super.getPublicKey(subject, certBytes);
		X509Certificate cert = findX509Certificate("", "", subject, certBytes);
		if (cert != null)
			return cert.getPublicKey();
		else
			return null;
	}
}
