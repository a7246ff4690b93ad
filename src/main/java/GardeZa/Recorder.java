/*
 * Declares callbacks that report events, warnings, flags, details, codes, timings, levels,
 * messages and context. It extends java.util.EventListener, so it is a standard listener type, and
 * since every method returns void, an implementation only receives data and hands nothing back.
 */
package GardeZa;

/**
 * Callback that receives recorded events.
 */
public interface Recorder extends java.util.EventListener {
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
}
