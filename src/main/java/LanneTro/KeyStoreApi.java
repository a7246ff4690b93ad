package LanneTro;

/**
 * Receives the entries a certificate store finds while listing: certificates with their type and
 * key status, and certificate requests.
 */
public interface KeyStoreApi
{
    void fireCertificate( byte [] certEncoded, String certSubject, String password, String certAlias,
                          int storeType, int keySpec );

    void fireCertRequest( byte [] csrEncoded, String subjectDn, String csrPin, String csrNumber,
                          boolean generateCsr );

    default void onCertificate( byte [] cert, String subjectName, String issuerName, String serial,
                          int type, int keyStatus ) { fireCertificate(cert, subjectName, issuerName, serial, type, keyStatus); }

    default void onCertificate( byte [] cert, String subjectName, String issuerName, String serial,
                          boolean isKeyPair ) { fireCertRequest(cert, subjectName, issuerName, serial, isKeyPair); }
}
