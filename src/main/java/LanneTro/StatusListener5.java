package LanneTro;

/**
 * Receives status notifications about a connection in progress.
 */
public interface StatusListener5
{
    /**
     * Log text for debugging purposes.
     *
     * @param detail    Detail Code.
     * @param message   Detail Message.
     */
    public abstract void onLog(
                int detail,
                String message);

    /**
     * A connection to a server is being initiated.
     *
     * @param host    Server Host.
     * @param port   Server Port.
     * @param description   Connection Description.
     */
    public abstract void onConnect(
                String host,
                int port,
                String description);

    /**
     * A notice was received.
     *
     * @param server    Server Code.
     * @param message   Server Message.
     */
    public abstract void onNotice(
                int server,
                String message);

    /**
     * A code was received.
     *
     * @param code   Server Code.
     */
    public abstract void onCode(
                int code);

    /**
     * A prompt was received.
     *
     * @param number    Prompt Number.
     * @param prompt    Prompt description.
     */
    public abstract void onPrompt(
                int number,
                String prompt);

    /**
     * A request is being sent.
     *
     * @param command   Command.
     * @param argument  Command argument.
     */
    public abstract void onRequest(
                String command,
                String argument);

    /**
     * A reply was received.
     *
     * @param code  Response code.
     * @param message   Response message.
     * @param description   Response description.
     */
    public abstract void onReply(
                int code,
                String message,
                String description);

    /**
     * Flags were received.
     *
     * @param description    Flag description.
     * @param flags Description flags.
     */
    public abstract void onFlags(
                String description,
                boolean[] flags);

    /**
     * Handshake information.
     *
     * @param name  Handshake name.
     * @param text  Handshake text.
     * @param item  Handshake item.
     * @param identifier    Handshake identifier.
     * @param description Handshake description.
     * @param defaultValue  Handshake default value.
     */
    public abstract void onHandshake(
                String name,
                String text,
                String item,
                String identifier,
                String description,
                boolean defaultValue);

    /**
     * Credentials were received.
     *
     * @param credentials   Security credentials data.
     * @param algorithmName Encryption algorithm name.
     * @param algorithmID   Encryption algorithm ID.
     * @param provider      Provider.
     * @param warnings      Warnings.
     */
    public abstract void onCredentials(
                byte[] credentials,
                String algorithmName,
                String algorithmID,
                String provider,
                boolean[] warnings);

    /**
     * The connection is closing.
     *
     * @param reason Close reason.
     */
    public abstract void onClose(
                String reason);

    /**
     * Progress of an operation.
     *
     * @param percent  Progress indication.
     */
    public abstract void onProgress(
                int percent);

    /**
     * A transfer is starting.
     *
     * @param description  Transfer description.
     * @param descriptionOption   Transfer description option.
     * @param option1   Transfer option.
     */
    public abstract void onTransfer(
                String description,
                int descriptionOption,
                String option1);

    /**
     * A block of data was received.
     *
     * @param code  Block code.
     * @param option1  Block option.
     * @param optional  Block option.
     * @param reserved  Block data.
     */
    public abstract void onBlock(
                int code,
                long option1,
                int optional,
                byte[] reserved);
}
