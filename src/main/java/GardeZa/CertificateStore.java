/*
 * Declares a store of keys and certificates addressed by alias, with import, delete, request
 * creation and password-based key lookups. The three default methods only forward to other calls:
 * storeCertificateData to setKeyEntry, open to storeBlob and reset to save. An implementation
 * therefore has to supply only the abstract members.
 */
package GardeZa;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Vector;

interface CertificateStore {
	
	void setKeyEntry(String s, Certificate certificate, PrivateKey privatekey, String s1, Certificate acertificate[]);

	/**
	 * The X509Certificate goes in as the plain Certificate argument, so an implementation sees the
	 * same call as a direct setKeyEntry.
	 */
	default void storeCertificateData(String s, X509Certificate certificate, PrivateKey privatekey, String s1, Certificate acertificate[]) { setKeyEntry(s, certificate, privatekey, s1, acertificate); }

	Certificate[] getCertificateChain(String s);

	void createCertificateRequest(String s, int i, int j, int k, CertificateWrapper certificatewrapper, CommandOptions certifateproperties, Vector vector, String s1, int l, String s2) ;

	void importStore(CertificateLog icertificatestore1) throws Exception;

	void deleteEntry(String s);

	CommandOptions createEntryFromBytes(String s, byte abyte0[]);

	CommandOptions getEntryByAlias(String s, String s1);

	CertificateWrapper[] getCertificateEntries(String s);

	X509Certificate getRootCertificate();
	
	void storeBlob(int x, byte[] blob, String password);

	default void open(int x, byte[] blob, String password) { storeBlob(x, blob, password); }

	int size();

	String getPasswordFor(String alias, String storePassword);

	boolean containsAlias(String s);

	String getAliasFor(String s);

	PrivateKey getPrivateKey(String alias, String storePassword);

	String encodeWithKey(String password, byte[] privateKey);

	PublicKey getPublicKey(String password, byte[] privateKey);

	void save();

	/**
	 * By default a reset saves, so an implementation that needs a distinct reset must override
	 * this.
	 */
	default void reset() { save(); }
}
