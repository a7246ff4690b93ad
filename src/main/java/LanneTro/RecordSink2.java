/*
 * Callback receiving full records with payload and flags, or named fields.
 */
package LanneTro;

public interface RecordSink2 {
    void onRecord(String recordName, byte[] payload, String checksum, String signature, String publicKey, boolean[] flags);
    void onField(String name, String value);
}
