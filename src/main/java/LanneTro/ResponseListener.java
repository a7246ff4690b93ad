/*
 * Callback interface extending ResultListener2 for an event source that reports numbered lines,
 * warnings and errors, titles, named binary blobs, text, records, payloads, raw data, paging
 * frames, stop and end notices, and changed response info. onRecord has no modifiers but is public
 * and abstract like the others because it sits in an interface.
 */
package LanneTro;

public interface ResponseListener extends ResultListener2
{
    public abstract void onLine(int recordNumber, String line);

    public abstract void onLineAt(String localName, int codeNumber, String line);

    public abstract void onWarn(int sequenceCode, String warning);
    
    public abstract void onError(int serviceCode, String errorMessage);

    public abstract void onTitle(String title);
    
    public abstract void onBlob(String name, byte[] data);

    public abstract void onText(String text);

    void onRecord(String sourceKey, String sourceType, String sourceId, int uniqueFlag,
                         String recordKey, int recordId, boolean[] recordFlags);

    public abstract void onPayload(String sourceKey, String sourceType, byte[] packet,
                                   boolean[] flags);
    public abstract void onData(String sourceKey, String sourceType, byte[] blob);
    
    public abstract void onStop(String errorMessage);
    
    public abstract void onFrame(String sourceKey, int pageIndex, int recordOffset, int totalRecords,
                                    int targetPage, int totalPages, int recordsInFrame, int chunkSize,
                                    boolean[] flags);

    public abstract void onEnd(String sourceKey);

    public abstract void onChanged(ResponseInfo info);
}
