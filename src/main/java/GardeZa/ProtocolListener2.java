package GardeZa;

/** * Listens for TransferProtocol events.  */
public interface ProtocolListener2 extends java.util.EventListener {
    /** * Sends a response to the client. */
    public void sendMessage(int code, String message);

    /** * Sends a response to the client. */
    public void sendNamedMessage(String command, int code, String message);

    /** * Sends an error to the client. */
    public void sendError(int code, String message);



    /** * Sends a name/value pair to the client. */
    public void sendPair(String name, String value);

    /** * Sends an array of flag values to the client. */
    public void sendFlags(String c, boolean[] flags);

    /** * Sends credentials to the client. */
    public void sendCredentials(String name, String domain, String password, String spn, String options, boolean autoSet);

    /** * Sends a facet record to the client. */
    public void sendRecord(String c, int formatNumber, String rawValue);

    /** * sends text to the client */
    public void sendTriple(int formatNumber, String fileName, String text);

    /** * Sends a code and no message to the client. */
    public void sendCode(int code);

    /** * Sends a blob to the client. */
    public void sendBlob(int subCode, long time, int reserved, byte[] b);

    /** * Sends the protocol status to the transport. */
    public void sendStatus(int status);

    /**
     * Transport callbacks that a protocol implementation uses to reply to the client; each method
     * sends one kind of message.
     */
    public void sendLabel(int subCode, String userName);
}
