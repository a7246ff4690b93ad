/*
 * Callback contract receiving file data in chunks, a final notice per file with a completeness
 * flag, and error, event and text reports.
 */
package LanneTro;

public interface FileEventListener {
   void reportFileChunk(byte[] data, String name, String path, String type, int offset, int length);

   void reportFileEnd(byte[] data, String name, String path, String type, boolean complete);

   void reportError(int code, String message);

   void reportEvent(String name, int code, String message, int level);

   void reportMessage(String message);
}
