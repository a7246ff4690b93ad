/*
 * Callback contract that receives encrypted data bytes or encrypted key bytes, each with three
 * context strings.
 */
package GardeZa;

public interface EncryptedDataSink {
    void writeEncryptedData(byte[] dataContent, String context1, String context2, String context3, int currentSigId, int totalSigCount);

    void writeEncryptedKey(byte[] keyContent, String context1, String context2, String context3, boolean reserved);
}
