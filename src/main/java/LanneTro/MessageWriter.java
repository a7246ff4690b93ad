package LanneTro;

/**
* A TextWriter that appends whole messages.
**/
public class MessageWriter extends TextWriter {

    public MessageWriter() {
        this(null);
    }

    public MessageWriter(SwaggerHook emailSession) {
	super(emailSession);
    }

    /**
     * Flushes after every message so each one is pushed out whole before the call returns.
     */
    public void appendMessage(String message) {
        write(message);
        flush();
    }
}
