/*
 * Declares one notification method per kind of event. The events range from an edit with entity,
 * action, payload and signature, to a coded result, a file description, a numbered entry, key
 * data, decoded data with flags, and a block of bytes at an offset. No order of calls is declared.
 */
package GardeZa;

public interface EventSink3 {
    void notifyEdit(String entityType, String entityId, String action,
            String payload, String signature);

    void notifyCode(int exitCode, String message);

    void notifyState(int severity, String detail);

    void notifyFlag(int flags);

    void notifyMessage(int severity, String detail);

    void notifyPair(String first, String second);

    void notifyFile(String fileName, String mimeType, long size,
            String encoding, String description, String checksum,
            String type, String location);

    void notifyEntry(int entryIndex, String entryName, String description,
            int flags, String checksum, String timestamp, String body);

    void notifyKey(String algorithm, String fingerprint);

    void notifyData(byte[] rawData, String signature, String verified,
            String recipient, boolean[] unlocked);

    void notifyName(String name);

    void notifyIndex(int index);

    void notifyCount(String algorithm, int resultCode, String output);

    void notifyBlock(int blockType, long dataOffset, int dataLength,
            byte[] payload);
}
