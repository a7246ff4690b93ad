package LanneTro;

/**
 * Receives the events of a cipher engine: messages and byte counts.
 */
public interface CipherEvents {

  void notifyProgress(int byteIndex, String message);

  void notifyBytes(long byteIndex, int bytesDone);
}
