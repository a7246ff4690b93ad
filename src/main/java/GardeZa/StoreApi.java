package GardeZa;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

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

	// Despite the name, the stores delete the entry named by alias here.
	void setPassphrase(String alias);
}
