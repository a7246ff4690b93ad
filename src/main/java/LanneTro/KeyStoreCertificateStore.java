/*
 * Wraps a java.security.KeyStore as a certificate store. load opens a file (types 2 and 4) or
 * in-memory bytes (types 3 and 5) and records the type, data and passphrase, which later calls
 * reuse. Lookups walk the keystore aliases matching issuer and serial, a subject substring or
 * encoded bytes, and describeCertificate turns the chosen certificate into a ConnectionOptions2.
 * deleteEntry and setKeyEntry write the whole store back through saveStore, and clearPemText drops
 * the loaded keystore and certificate.
 */
package LanneTro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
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
* Certificate store backed by a Java KeyStore. Store types of 6 and
* above are handled by the base class.
*/
public class KeyStoreCertificateStore
	extends CertificateStore8
	implements CertificateStoreApi
{
	/**
	 * Null until load succeeds in opening a keystore, and reset by clearPemText.
	 */
	private KeyStore keyStore = null;
	/**
	 * Set by setX509Certificate, describeCertificate or the lazy parse in getX509Certificate; it
	 * is the only certificate findCertificate can return when no keystore is loaded.
	 */
	private X509Certificate certificate = null;
	protected String storeLocation = "";
	/**
	 * For types 2 and 4 these bytes name the store file; for types 3 and 5 they are the store
	 * contents, which saveStore replaces after each change.
	 */
	private byte[] storeData = EMPTY_BYTES;
	private Vector entries3 = new Vector();
	@Override
	public void setForceSecurityApi(boolean disposing)
	{
		// Passing true drops the loaded keystore and certificate before the base class is called.
		if (disposing)
			clearPemText();
		super.setForceSecurityApi(disposing);
	}

	@Override
	public X509Certificate getX509Certificate()
	{
		// encodedCert is recorded by selectCertificate; it is parsed at most once, and later calls
		// return the cached object until it is cleared or replaced.
		if (certificate == null
		&& encodedCert != null && encodedCert.length > 0)
			certificate = CertificateKeyUtil.parseX509Certificate(encodedCert);
		return certificate;
	}

	@Override
	public void setX509Certificate(X509Certificate value)
	{
		certificate = value;
	}

	@Override
	public int getKeyType()
	{
		// Below type 6, -1 means a certificate is held and 0 means none.
		if (storeType >= 6)
			return super.getKeyType();
		else if (certificate != null)
			return -1;
		return 0;
	}

	@Override
	public CertificateInfo3[] getCertificateChain(
		String certAlias)
	{
		if (storeType >= 6)
			return super.getCertificateChain(certAlias);

		// Unknown aliases and entries that are not X509 give an empty array, never null.
		Vector params = new Vector(); // VECTOR<CERTIFICATEINFO3>
		Certificate[] chain = getChain(certAlias);
		// getChain can return null when the alias is unknown or the lookup fails.
		for (int ii=0; chain != null && ii<chain.length; ii++)
		{
			if (!(chain[ii] instanceof X509Certificate))
				continue;
			// Each X509 entry in the chain is described by its own subject.
			params.add(new CertificateInfo3(storeType, storeData, passphrase,
				((X509Certificate)chain[ii]).getSubjectDN().getName()));
		}

		return (CertificateInfo3[])
			params.toArray(new CertificateInfo3[0]);
		
	}

//===========================================================================================================
// LOAD AND SAVE CERTIFICATES

	/**
	* Load a cert store using the specified type into memory.
	*/
	@Override
	public void load(
		int type,
		byte[] data,
		String passphrase)
	{
		// clearPemText runs before the stream is opened, so the earlier keystore and certificate
		// are gone even if this load then fails.
		if (type >= 6)
			{ super.load(type, data, passphrase); return; }

		clearPemText();
		if (type < 2)
			throw new ConfigException(702, "Functionality not available: cannot open certificate store type \""+type+"\" in Java.");

		InputStream in;
		switch (type)
		{
			// The data bytes are turned into a file path; an unreadable file gives ConfigException
			// 271.
			case 2:
			case 4:
				try
				{ in = new FileInputStream(ByteUtils2.bytesToString(data)); }
				catch(Exception ex)
				{ throw new ConfigException(271, "Cannot open certificate store: "+ConfigException.describe(ex)); }
				break;
			case 3:
			case 5:
				// Data that isEncoded reports as encoded is passed through fromPem first, and
				// these converted bytes are what storeData keeps.
				if (ByteUtils2.isEncoded(data)) data = ByteUtils.fromPem(data, "");
				in = new ByteArrayInputStream(data);
				break;
			default:
				in = null;
		}

		try
		{
			keyStore = CertificateKeyUtil.openKeyStore(type, provider);
			char[] temp = null;
			// An empty passphrase is refused for types 2 and 3; types 4 and 5 load with a null
			// password.
			if (passphrase == null || passphrase.length() == 0)
			{
				if (type == 2
				 || type == 3)
					throw new ConfigException(271,
						"Cannot open PFX files using empty passwords: " +
						"this functionality is unavailable when using JDK-provided keystores.");
			}
			else
				temp = passphrase.toCharArray();
			keyStore.load(in, temp);

		}
		catch(Exception ex)
		{ throw new ConfigException(271, "Cannot open certificate store: "+ConfigException.describe(ex)); }
		finally
		{
			// The stream is closed whether or not the keystore loaded.
			try
			{ if (in != null) in.close(); }
			catch(IOException ex) {}
		}

		// These fields change only after a successful load, so a failed load leaves the previous
		// type and data in place.
		storeType = type;
		storeData = data;
		this.passphrase = passphrase;
		provider = provider;
	}

	/**
	* Remembers the alias and encoded certificate, then returns the
	* description of the matching certificate.
	*/
	@Override
	public ConnectionOptions2 selectCertificate(
		String keyCertHint,
		byte[] der)
	{
		// The alias and a copy of the encoded bytes are stored before the type check, so the base
		// class and getX509Certificate both see them.
		this.alias = keyCertHint;
		this.encodedCert = ByteUtils2.copy(der);
		if (storeType >= 6)
			return super.selectCertificate(keyCertHint, der);

		// Empty issuer and serial mean the match is by the hint as subject or by the encoded
		// bytes; with a keystore loaded, findCertificate throws 272 instead of returning null when
		// nothing matches.
		X509Certificate cert = findCertificate(
			"", "", keyCertHint, der);
		ConnectionOptions2 certInfo = describeCertificate(cert);
		return certInfo;
	}

	/**
	* Returns the certificate matching the given issuer and serial
	* number, subject or encoded bytes. If "subject" is "*", then the
	* first certificate is returned.
	*/
	public X509Certificate findCertificate(
		String issuer,
		String serialNumber,
		String subject,
		byte[] der)
	{
		// Without a keystore only the single loaded certificate can match.
		if (keyStore == null)
		{
			// Without a keystore, a match needs the exact subject name with empty issuer, serial
			// and bytes.
			if (certificate == null)
				return null;
			if (!certificate.getSubjectDN().getName().equals(subject)
			|| issuer.length() != 0
			|| serialNumber.length() != 0
			|| der.length != 0)
				return null;
			return certificate;
		}

		// Null is returned when there is no complete issuer and serial pair, no subject and no
		// bytes.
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
				// Only key entries and trusted certificate entries are considered.
				if (!keyStore.isKeyEntry(nickname)
				&& !keyStore.isCertificateEntry(nickname))
					continue;

				Certificate tempCert = keyStore.getCertificate(nickname);
				if (tempCert == null) continue;
				if (!(tempCert instanceof X509Certificate))
					continue;
				X509Certificate cert = (X509Certificate)tempCert;

				// Issuer and serial are used only as a pair, and the serial is compared as
				// lower-case hex, so serial 255 must be passed as "ff".
				if (issuer != null && issuer.length() > 0
				 && serialNumber != null && serialNumber.length() > 0)
				{
					if (issuer.equals(cert.getIssuerDN().toString())
					&& serialNumber.equals(cert.getSerialNumber().toString(16)))
						return cert;
				}
				else
				if (subjectLower != null && subjectLower.length() > 0)
				{
					if (subjectLower.equals("*"))
						return cert;
					if (cert.getSubjectDN().toString().toLowerCase().indexOf(subjectLower) >= 0)
						return cert;
				}

				// The byte comparisons run for every alias, whatever criteria were used above.
				if (ByteUtils2.bytesEqual(cert.getEncoded(), der))
					return cert;

				if (ByteBuffer5.matches(cert.getEncoded(), der))
					return cert;
			}
		}
		catch(Exception ex)
		{ throw new ConfigException(272, "Cannot find specified certificate: "+ConfigException.describe(ex)); }

		// Reached when no alias matched.
		throw new ConfigException(272, "Cannot find specified certificate.");
	}

	private ConnectionOptions2 describeCertificate(
		X509Certificate cert)
	{
		// describeCertificate stores the certificate it is given, so getKeyType and
		// getX509Certificate reflect the last selection.
		certificate = cert;

		ConnectionOptions2 certInfo = new ConnectionOptions2();

		if (cert == null)
			return certInfo;

		byte[] der = EMPTY_BYTES;
		// If encoding fails the bytes stay empty, and the three digests are computed over no data.
		try { der = cert.getEncoded(); } catch(Exception ex) {}
		certInfo.setData(der);
		// The MD5, SHA1 and SHA256 digests of the DER go into driver, path and label; validity
		// start and end go into host and username.
		certInfo.setDriver(CertificateKeyUtil.computeDigestString("MD5", der));
		certInfo.setPath(CertificateKeyUtil.computeDigestString("SHA1", der));
		certInfo.setLabel(CertificateKeyUtil.computeDigestString("SHA256", der));
		certInfo.setHost(DateTime.formatDate(cert.getNotBefore(), "dd-MMM-yyyy HH:mm:ss"));
		certInfo.setUsername(DateTime.formatDate(cert.getNotAfter(), "dd-MMM-yyyy HH:mm:ss"));

		Vector list = new Vector(); // VECTOR<CERTEXTENSION>
		Set extensions;

		// Critical extensions are listed before non-critical ones, and each keeps its critical
		// flag.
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
		certInfo.setParameters(list);

		certInfo.setPassword(cert.getIssuerDN().toString());
		try
		{
			if (keyStore != null)
			{
				// getCertificateAlias gives null when the certificate is not in the store; any
				// error here leaves the catalog as it was.
				certInfo.setCatalog(keyStore.getCertificateAlias(cert));
				// With the "BC" provider the first alias of the store is used.
				if (keyStore.getProvider() != null
				&& "BC".equals(keyStore.getProvider().getName()))
				{
					Enumeration en = keyStore.aliases();
					if (en.hasMoreElements())
						certInfo.setCatalog((String)en.nextElement());
				}
			}
		}
		catch(Exception ex) {}

		byte[] publicKeyEncoded = EMPTY_BYTES;
		PublicKey publicKey = cert.getPublicKey();
		if (publicKey != null) publicKeyEncoded = publicKey.getEncoded();
		certInfo.setAlias(publicKey == null ? "" : publicKey.getAlgorithm());
		PublicKey pub = cert.getPublicKey();
		// The key size in bits comes from the RSA modulus or the DSA public value, so a 2048-bit
		// RSA modulus stores 2048; any other key type stores 0.
		if (pub instanceof RSAPublicKey)
			certInfo.setDatabase(((RSAPublicKey)pub).getModulus().bitLength());
		else
		if (pub instanceof DSAPublicKey)
			certInfo.setDatabase(((DSAPublicKey)pub).getY().bitLength());
		else
			certInfo.setDatabase(0);


		// The serial number is lower-case hex, the same form findCertificate compares against.
		certInfo.setCharset(cert.getSerialNumber().toString(16));
		certInfo.setEncoding(cert.getSigAlgName());

		certInfo.setUrl(cert.getSubjectDN().toString());
		certInfo.setComment(Integer.toString(cert.getVersion()));

		return certInfo;
	}

	@Override
	public String getPublicKeyEncoded(String certHint, byte[] der)
	{
		if (storeType >= 6)
			return super.getPublicKeyEncoded(certHint, der);

		byte[] publicKeyBytes = EMPTY_BYTES;
		// findCertificate throws when a loaded keystore has no match, so cert is null only when no
		// keystore is loaded.
		X509Certificate cert = findCertificate("", "", certHint, der);
		PublicKey key = null;
		if (cert != null)
			key = cert.getPublicKey();
		if (key != null)
			publicKeyBytes = key.getEncoded();

		String algorithm = key == null ? "" : key.getAlgorithm();
		int blockType = 0;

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
		// RSA, DSA and EC keys are wrapped with their label before the bytes are turned into a
		// string.
		return ByteUtils2.encodedToString(publicKeyBytes);
	}

	public Enumeration listAliases()
		throws
			KeyStoreException
	{
		if (keyStore != null)
			return keyStore.aliases();
		else
		{
			// Without a keystore, the enumeration holds the certificate object itself, not an
			// alias string.
			Vector vector = new Vector();
			if (certificate != null)
				vector.addElement(certificate);
			return vector.elements();
		}
	}

	public Certificate getCertificate(String alias)
		throws
			KeyStoreException
	{
		if (keyStore != null)
			return keyStore.getCertificate(alias);
		else
			return null;
	}

	/**
	* Returns the keystore alias of the specified certificate, or null.
	*/
	@Override
	public String getContainerName(String certHint)
	{
		if (storeType >= 6)
			return super.getContainerName(certHint);

		try
		{
			if (keyStore == null)
				return null;
			// The hint is used as an alias to fetch a certificate, and the alias of that
			// certificate is returned; an unknown hint or any error gives null.
			return keyStore.getCertificateAlias(keyStore.getCertificate(certHint));
		}
		catch(Exception ex)
		{ return null; }
	}

	/**
	* Returns true if the selected certificate has a private key
	* associated with it.
	*/
	@Override
	public boolean hasPrivateKey(String certHint)
	{
		if (storeType >= 6)
			return super.hasPrivateKey(certHint);

		// Any exception, including one raised when no keystore is loaded, gives false.
		try
		{ return keyStore.isKeyEntry(certHint); }
		catch(Exception ex)
		{ }
		return false;
	}

	/**
	* Returns the private key associated with the specified
	* certificate alias.
	*/
	@Override
	public PrivateKey getPrivateKey(String keyCertHint, String passphrase)
	{
		if (storeType >= 6)
			return super.getPrivateKey(keyCertHint, passphrase);

		try
		{
			if (keyCertHint == null || !keyStore.isKeyEntry(keyCertHint))
				return null;

			// An empty or null passphrase becomes an empty char array, not null.
			char[] temp = EMPTY_CHARS;
			if (passphrase != null && passphrase.length() > 0)
				temp = passphrase.toCharArray();
			// A wrong password or a key of another type throws here and gives null.
			return (PrivateKey)keyStore.getKey(
				keyCertHint, temp);
		}
		catch(Exception ex)
		{ return null; }
	}

	/**
	* Returns the encoded private key, or null.
	*/
	@Override
	public String getPrivateKeyEncoded(String certHint, String passphrase)
	{
		if (storeType >= 6)
			return super.getPrivateKeyEncoded(certHint, passphrase);

		try
		{
			PrivateKey key = null;
			// The key is read only for a non-empty hint that names a key entry; an empty
			// passphrase becomes an empty char array.
			if (certHint.length() > 0 && keyStore.isKeyEntry(certHint))
			{
				char[] temp2 = EMPTY_CHARS;
				if (passphrase != null && passphrase.length() > 0)
					temp2 = passphrase.toCharArray();
				key = (PrivateKey)keyStore.getKey(
					certHint, temp2);
			}
			byte[] privateKeyBytes = EMPTY_BYTES;
			if (key != null)
				privateKeyBytes = key.getEncoded();



			// RSA, DSA and EC private keys are wrapped with a matching label; any other algorithm
			// keeps the raw encoded bytes.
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
			// Any failure in the lookup or the encoding ends here with null.
			return null;
		}
	}

	@Override
	public void visitCertificates(
		CertificateStore7 visitor)
		throws
			Exception
	{
		if (storeType >= 6)
			{ super.visitCertificates(visitor); return; }

		for (Enumeration en = listAliases();
			en.hasMoreElements();)
		{
			Object next = en.nextElement();
			// Entries that are not strings, such as the certificate object listAliases returns
			// when no keystore is loaded, get a null alias; getCertificate then returns null and
			// the entry is skipped.
			String alias = next instanceof String ? (String)next : null;
			Certificate cert = getCertificate(alias);
			if (!(cert instanceof X509Certificate))
				continue;
			// Each CertificateInfo3 is built from the store type, data, passphrase and subject
			// name, and its DER, friendly name, issuer, hex serial and private-key flag are passed
			// to the visitor.
			CertificateInfo3 certInfo = new CertificateInfo3(
				storeType, storeData, passphrase, 
				((X509Certificate)cert).getSubjectDN().getName());
			visitor.recordCertificate(
				certInfo.getCertificateDer(),
				certInfo.getFriendlyName(),
				certInfo.getIssuer(),
				certInfo.getSerialNumberHex(),
				certInfo.hasPrivateKey()
				);
		}
	}

	@Override
	public Certificate[] getChain(
		String keyCertHint)
	{
		if (storeType >= 6)
			return super.getChain(keyCertHint);

		// Null is returned for an unknown alias, for a missing keystore, or on any error.
		Certificate[] x509Certs = null;
		try
		{ x509Certs = keyStore.getCertificateChain(keyCertHint); }
		catch(Exception ex)
		{ }
		return x509Certs;
	}

	@Override
	public void deleteEntry(String keyCertHint)
	{
		if (storeType >= 6)
			{ super.deleteEntry(keyCertHint); return; }

		// A null hint deletes nothing, but the store is still saved.
		try
		{
			// Deletes the entry for the alias and then saves the store.
			if (keyCertHint != null)
				keyStore.deleteEntry(keyCertHint);
			saveStore();
		}
		catch(Exception ex)
		{ throw new ConfigException(287, "Cannot delete certificate: "+ConfigException.describe(ex)); }
	}

	private void saveStore()
	{
		// With no keystore there is nothing to write.
		if (keyStore == null)
			return;

		OutputStream out = null;
		try
		{
			// An empty passphrase stores with a null password.
			char[] temp = null;
			if (passphrase != null && passphrase.length() > 0)
				temp = passphrase.toCharArray();
			// Types 2 and 4 write back to the file named by storeData; 3 and 5 write to memory and
			// replace storeData. The store is written to memory first, so a failed write leaves the
			// file as it was.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			keyStore.store(buffer, temp);
			switch (storeType)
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
		{ throw new ConfigException(304, "Cannot modify cert store: "+ConfigException.describe(ex)); }
		finally
		{
			try
			{
				// The file stream is closed even when the write fails.
				if (out != null)
					out.close();
			}
			catch(Exception ex) {}
		}
	}

	@Override
	public void setKeyEntry(
		String keyCertHint,
		Certificate certificate,
		PrivateKey key,
		String passphrase,
		Certificate[] x509Certs)
	{
		// Disallow setting key entries using PEMKey and
		// Public Key certificate stores.
		if (storeType >= 6)
			throw new ConfigException(282, "Cannot add certificate to store: PEMKey and PublicKey certificate stores cannot be modified.");

		// A null key adds a trusted certificate entry; otherwise the key is stored under the
		// passphrase together with the given chain. Either way the store is saved at once, and any
		// failure gives ConfigException 282.
		try
		{
			if (key == null)
				keyStore.setCertificateEntry(keyCertHint, certificate);
			else
				keyStore.setKeyEntry(keyCertHint, key, passphrase.toCharArray(), x509Certs);
			saveStore();
		}
		catch(Exception ex)
		{ throw new ConfigException(282, "Cannot add certificate to store: "+ConfigException.describe(ex)); }
	}

	@Override
	public void clearPemText()
	{
		// Only the loaded keystore, certificate and location are reset; storeType, storeData and
		// passphrase keep their values.
		keyStore = null;
		certificate = null;
		storeLocation = "";
	}

	@Override
	public PublicKey getPublicKey(String selectedAlias, byte[] selectedData)
	{
		if (storeType >= 6)
			return super.getPublicKey(selectedAlias, selectedData);
		// The hint and bytes go through the same matching as selectCertificate, so an unmatched
		// hint throws 272 when a keystore is loaded.
		X509Certificate cert = findCertificate("", "", selectedAlias, selectedData);
		if (cert != null)
			return cert.getPublicKey();
		else
			return null;
	}

}
