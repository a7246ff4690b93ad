package GardeZa;

/**
 * Receives the blobs a transfer or decoder hands out, with their id, type and description, and
 * its status texts.
 */
public interface BlobHandler
{
    void handleBlob(byte[] data, String id, String type, String description, boolean[] flags);

    void reportStatus(String status);

    default void log(String message) { reportStatus(message); }
}
