package LanneTro;

/**
 * Combines record and event sinks; sendData and sendText hand on to onRecord and onField.
 */
public interface ServiceContract extends RecordSink2, EventSink {
  default void sendData(String recordName, byte[] payload, String checksum, String signature, String publicKey, boolean[] flags) { onRecord(recordName, payload, checksum, signature, publicKey, flags); }

  default void sendText(String name, String value) { onField(name, value); }
}
