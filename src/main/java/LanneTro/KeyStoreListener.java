package LanneTro;

/**
 * Receives the events of a KeyStoreFacade: certificates and certificate requests listed by the
 * store, errors, progress over stored items, and log lines.
 */
public interface KeyStoreListener
{
    void fireCertificate(byte[] certEncoded, String certSubject, String password, String certAlias, int storeType, int keySpec);

    void fireCertRequest(byte[] csrEncoded, String subjectDn, String csrPin, String csrNumber, boolean generateCsr);

    void fireError(int errorCode, String desc);

    void fireStoreItem(String source, int progress, String message, int column);

    void fireLog(String value);
}
