package GardeZa;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Certificate store behind SecurityParams: opened from store bytes, searched by subject or alias,
 * and asked for the keys and chain of the entry found.
 */
interface StoreApi {

	void load(int storeType, byte[] storeBytes, String password);

	CertificateInfo findCertificateInfo(String subject, byte[] thumbprint);

	String getPublicKeyPem(String subject, byte[] thumbprint);

	String getPrivateKeyPem(String subject, String keyPassword);

	int getKeyType();

	String getKeyName(String subject);

	SecurityParams[] getCertificateChain(String subject);

	boolean hasPrivateKey(String subject);

	PrivateKey getPrivateKey(String subject, String keyPassword);

	PublicKey getPublicKey(String subject, byte[] thumbprint);

	Certificate[] getCertificates(String subject);

	X509Certificate getX509Certificate();

	void setX509Certificate(X509Certificate certificate);

	// The stores delete the entry named by alias here.
	void deleteEntry(String alias);

	// Lists the entries of the store into the session, one appendEntry call each.
	void exportEntries(CertificateSession session) throws Exception;

	// Creates a certificate in the store.
	void importEntry(String name, int algorithm, int type, int keySize, SecurityParams cryptoKeyPair,
			CertificateInfo cryptKeyCertificate, Vector retVal, String password, int importKeyFlags,
			String c14nMethod);

	// Adds a key entry with its certificate and chain.
	void importKeyEntry(String alias, Certificate cert, PrivateKey key, String keyPassword, Certificate[] chain);

	// Drops the key text kept from the last load.
	void clearKeyText();
}
