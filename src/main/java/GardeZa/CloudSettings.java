package GardeZa;

/**
 * Events a OneDrive client hands to its owner: listed items and drives, transfer start and end,
 * errors, transferred blocks, status text, server certificates and finished fragments.
 */
public interface CloudSettings {

    void reportItem(String id, String name, String description, int folderFlag, String lastModified, long itemSize);

    void reportStatus(String driveId, int driveType, String owner, String name);

    void onStateChanged(int event);

    void onErrorMessage(int errorCode, String message);

    void onFinished(int statusCode);

    void onChunk(int id, long totalSize, int size, byte[] data);

    void onMessage(String message);

    void onMetadata(byte[] metadata, String recordDelim, String fieldDelim, String keyDelim, boolean[] cancel);

    void onChunkProgress(int sizeOfChunk, int totalSize, boolean[] cancel);
}
