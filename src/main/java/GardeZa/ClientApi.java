package GardeZa;

/**
 * Events a cloud transfer session sends to the client that owns it: progress, status, data
 * blocks, listed items, text, downloaded files and messages.
 */
public interface ClientApi {

	void notifyProgress(int percentDone);

	void notifyStatus(int statusCode);

	void notifyData(int direction, long bytesTransferred, int percentDone, byte[] buffer);

	void notifyFileEvent(String itemPath, boolean isFolder, long fileSize, String lastModified);

	void notifyText(String text);

	void notifyFile(byte[] data, String dataFileName, String destinationFolder, String contentType, boolean[] cancel);

	void notifyMessage(int value, String text);
}
