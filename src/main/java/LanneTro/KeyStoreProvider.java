/*
 * Declares the operations a key store backend offers: creating a table, looking up entries,
 * aliases, certificate chains and private keys by string arguments, adding and deleting entries,
 * signing bytes into a string, and configuring from a CertificateStore6. Only configure declares a
 * checked exception, so other methods can report failure only through unchecked exceptions.
 */
package LanneTro;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Vector;

interface KeyStoreProvider
{	
	void createTable(String value1, int value2, int value3, int value4, CertificateRecord value5, CertificateInfo2 temp, Vector value6,
    		String value7, int value8, String value9);
	void close() ;
	int getKeyType() ;
	
	String getSetting(String value1, String value2);
	
	CertificateInfo2 getEntry(String value1, byte[] value2);
	
	boolean hasEntry(String value1) ;
	CertificateRecord[] getColumns(String value1) ;
    String getAlias(String value1) ;
    void deleteEntry(String value1) ;
    String sign(String value1, byte[] value2) ;
    X509Certificate getRootCertificate();
    void setData(int value1, byte[] value2, String value3) ;
    void setKeyEntry(String value1, Certificate value2, PrivateKey value3, String value4, Certificate[] temp) ;
	PrivateKey getPrivateKey(String value1, String value2) ;
	PublicKey decodePublicKey(String value1, byte[] temp) ;
	Certificate[] getCertificateChain(String value1) ;
	void configure(CertificateStore6 value1) throws Exception;
}
