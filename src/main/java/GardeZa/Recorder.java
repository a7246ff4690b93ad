package GardeZa;

/**
 * Callback that receives recorded events.
 */
public interface Recorder extends java.util.EventListener {
  /**
   * Methods of this callback receive recorded events with their source, level or context.
   */
  void recordEvent(int eventType, String extra);

  void recordNamed(String source, int eventType, String extra);

  void recordWarning(int level, String info);

  void recordPair(String source, String capacity);

  void recordFlags(String source, boolean[] capacity);

      void recordDetails(String type, String station, String protocol, String address,
                         String clientId, boolean blockInaccuracy);

      void recordCode(int delay);

      void recordTimed(int maxRby, long events, int lostCnt);

      void recordLevel(int type);

      void recordMessage(int className, String classType);

      void recordContext(int type, String context, String message);

      // The names a client forwarding its events calls, in the order of the events above.
      default void reportCode(int code, String message) { recordEvent(code, message); }
      default void logData(String dir, int bytes, String hex) { recordNamed(dir, bytes, hex); }
      default void fireError(int code, String message) { recordWarning(code, message); }
      default void logInfo(String category, String description) { recordPair(category, description); }
      default void flush(String category, boolean[] flush) { recordFlags(category, flush); }
      default void logPropertyChange(String dir, String operation, String propPath, String oldValue, String newValue, boolean isResponse) { recordDetails(dir, operation, propPath, oldValue, newValue, isResponse); }
      default void onTransferStart(int length) { recordCode(length); }
      default void onTransferEnd(int dir) { recordLevel(dir); }
      default void onDataReceived(int size, String preview) { recordMessage(size, preview); }
      default void logMessage(int type, String message, String name) { recordContext(type, message, name); }
}
