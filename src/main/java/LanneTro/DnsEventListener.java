/*
 * Callback interface for status codes, DNS records with name, class, section, owner, value, length
 * and TTL, file-system changes, batch errors, column details and error notices.
 */
package LanneTro;

public interface DnsEventListener 
{
    public void onStatus(int errorCode, String description);
    public void onRecord(String name, String rr, String rr_class, String section, String owner, String value, int length, int ttl);
    public void onFileEvent(String DirPath, String OldName, String Name, boolean IsDir, String Kind, int Changes);

    public void onBatch(String operation, String errorMessage1, String[] errorInfo);
    public void onColumn(String accessionNumber, String name1, String name2, int tableRowId, int majorVersion, String name3, String description1, String description2, boolean flag);
    public void onError(String accessionNumber);
}
