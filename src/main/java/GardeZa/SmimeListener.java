/*
 * Declares a set of event-listener callbacks, extending EventListener, for reporting status and
 * errors, stage changes, header values, key descriptions and key usage, recipient details,
 * requested actions, stored key data and encode or decode traces with their lengths and syntax
 * paths.
 */
package GardeZa;

public interface SmimeListener
    extends java.util.EventListener
{
public void reportStatus(int code, String text);

public void traceEncoded(String traceId, int encodedLength, String syntaxPath);

public void reportError(int code, String text);

public void performAction(int actionCode);

public void enterStage(int stage, String label);

public void setHeader(String header, String value);

public void describeKey(int keyId, String algorithm, String keySpec);

public void reportKeyUsage(String context, boolean[] keyUsage);

public void reportRecipient(String traceId, String recipient, String algorithmId,
              String valueOne, String valueTwo, boolean enabled);

public void requestAction(int requested);

public void traceDecoded(String traceId, int encodedLength, String syntaxPath);

public void storeKeyData(int keyId, long timestamp, int sourceType, byte[] encoded);
}
