/*
 * Event listener for transfers, receiving log lines, file events, start and end results, status
 * text, data chunks by file and offset, and errors.
 */
package GardeZa;

public interface TransferListener3 extends java.util.EventListener
{
	 void onLog(String level, int x, String message);

	 void onFileEvent(String loadFilePath, String dmsFilePath, boolean isFile, long attribute, String eventName);

     void onStart(int result);

     void onStatus(int statusType, String status);

     void onData(int  fileID,  long offset,  int datalen,  byte[] data);

     void onEnd(int result);
     void onError(int code, String description);
}
