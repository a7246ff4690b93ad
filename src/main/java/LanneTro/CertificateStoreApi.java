package LanneTro;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Certificate store behind CertificateInfo3 and CertificateStore7: loaded from store bytes,
 * searched by alias, and asked for the keys and chain of the entry found.
 */
interface CertificateStoreApi
{
    void load(int type, byte[] data, String password);

    ConnectionOptions2 findCertificate(String certAlias, byte[] fingerprint);

    PrivateKey getPrivateKey(String certAlias, String password);

    PublicKey getPublicKey(String certAlias, byte[] fingerprint);

    String getPublicKeyEncoded(String certAlias, byte[] fingerprint);

    String getPrivateKeyEncoded(String certAlias, String password);

    boolean hasPrivateKey(String certAlias);

    String getContainerName(String certAlias);

    int getKeyType();

    CertificateInfo3[] getCertificateChain(String certAlias);

    Certificate[] getChain(String certAlias);

    void visitCertificates(CertificateStore7 collection) throws Exception;

    void addEntry(String certAlias, int flags, int certEncoding, int keyType, CertificateInfo3 subjectcert, ConnectionOptions2 issuer, Vector chain, String algorithm, int keySize, String password);

    X509Certificate getX509Certificate();

    void setX509Certificate(X509Certificate cert);

    // The stores delete the entry named by certAlias here.
    void deleteEntry(String certAlias);

    void setKeyEntry(String certAlias, Certificate leaf, PrivateKey key, String password, Certificate[] chain);

    // Drops the cached PEM text of the store.
    void clearPemText();

    /* Other names the callers use for the members above. */
    default void init(int type, byte[] data, String password) { load(type, data, password); }

    default ConnectionOptions2 selectCertificate(String certAlias, byte[] fingerprint) { return findCertificate(certAlias, fingerprint); }

    default ConnectionOptions2 loadInfo(String certAlias, byte[] fingerprint) { return selectCertificate(certAlias, fingerprint); }

    default Certificate[] getCertificates(String certAlias) { return getChain(certAlias); }

    default CertificateInfo3[] getChainCerts(String certAlias) { return getCertificateChain(certAlias); }

    default String getKeyAlias(String certAlias) { return getContainerName(certAlias); }

    default void setCertificate(X509Certificate cert) { setX509Certificate(cert); }

    default void release() { clearPemText(); }
}
