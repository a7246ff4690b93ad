package GardeZa;

import java.io.IOException;

/**
 * The HTTP response a script writes: status, headers, cookies, buffering and body.
 */
public interface ResponseOutput {
    public void addHeader(String name, String value);
    public void beginHeaders();
    public void setStatus(int code, String reason);
    public void addCookie(String name, String value);
    public boolean isBuffered();
    public String getEncoding();
    public void setBuffered(boolean buffered);
    public void redirect(String url) throws IOException;
    public String getRedirectUrl();
    public void setStatusCode(int code);
    public int getStatusCode();
    public void setReasonPhrase(String reason);
    public void sendFile(String filePath) throws IOException;
    public void write(byte[] data, int offset, int length) throws IOException;
    public void end() throws ApiException2;

    public default int getStatus() { return getStatusCode(); }
    public default void setStatus(int code) { setStatusCode(code); }
    public default void sendError(int code, String reason) { setStatus(code, reason); }
    public default void setStatusDescription(String reason) { setReasonPhrase(reason); }
    public default boolean getBuffer() { return isBuffered(); }
    public default void setBuffer(boolean buffered) { setBuffered(buffered); }
    public default void writeFile(String filePath) throws IOException { sendFile(filePath); }
    /** Sends what the response holds so far to the client. */
    public void flush();
}
