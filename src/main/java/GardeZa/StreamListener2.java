package GardeZa;

/**
 * Receives the events of an XML stream: its opening and closing tags and each complete stanza,
 * with the raw text read since the last event, and the changes of a result's status.
 */
public interface StreamListener2 extends java.util.EventListener {

  void onStreamOpen(String text);

  void onStreamClose(String text);

  void onStanza(String text);

  void statusChanged(ResultInfo result);
}
