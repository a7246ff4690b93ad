/*
 * Declares a contract of file and record operations: entries and named entries are added, removed,
 * fetched and updated; records are put and deleted; data is uploaded; items are created and
 * checked for; blocks are written, alongside open, commit and close. Every method returns void, so
 * the boolean-array parameters are the only slots through which an implementation could hand a
 * flag back to its caller.
 */
package GardeZa;

public interface FileTransferApi {
    void setLevel(int level);

    void setLevelText(int level, String text);

    void addEntry(String entity, int entryType, String value);

    void setRecordName(int entity, String value);

    void addNamedEntry(int entryType, String entity, String value, boolean flag);

    void removeEntry(int entryType, String entity);

    void fetchItem(String detail, String description, String type, String value, boolean[] isPresent);

    void putRecord(String parent, String id, String entity, String recordType, int level, String recordName, String node1, String node2, String node3, String node4);

    void deleteEntry(int level, String parent);

    void updateEntry(String detail, String description, String type, int level, String value);

    void commit();

    void uploadData(byte[] text, String entity, String value, String parent, boolean[] result);

    void open(String fn);

    void createItem(int inShare, String folder, String item, String name,  String fileType, String[] shareACL, String grantor, long ownTimeStamp, boolean[] result);

    void checkExists(String entity, String source, boolean[] result);

    void close();

    void writeBlock(int handle, String parent, String item, long value, int blockSize, byte[] b, boolean[] committed);

}
