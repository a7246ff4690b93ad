package LanneTro;

/**
 * Receives the events of a KeyStoreFacade: the certificates and certificate requests the store
 * lists (as KeyStoreApi), and errors, progress over stored items, and log lines.
 */
public interface KeyStoreListener extends KeyStoreApi
{
    void fireError(int errorCode, String desc);

    void fireStoreItem(String source, int progress, String message, int column);

    void fireLog(String value);
}
