package LanneTro;

/**
 * Told what the S/MIME processing of a message finds: its log events and messages, each
 * recipient of an enveloped part, the signer of a signed part, and errors.
 */
public interface PartHandler {

    void logEvent(int level, String text);

    void logMessage(String level, String message, String data);

    void logMessage(String message, String line);

    void onRecipient(String issuer, String serialNumber, String algorithmOid);

    void onError(int code, String description);

    void signerFound(String issuer, String serialNumber);
}
