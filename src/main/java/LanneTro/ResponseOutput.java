package LanneTro;

import java.io.IOException;

/**
 * The HTTP response a component writes: status, headers, cookies, buffering and body.
 */
public interface ResponseOutput
{
  void addHeader(String name, String value);

  void flush();

  void write2(byte[] text, int off, int len) throws IOException;

  default void write(byte[] data, int off, int len) throws IOException { write2(data, off, len); }

  void setStatusWithReason(int code, String reason);

  default void setStatus(int code, String reason) { setStatusWithReason(code, reason); }

  void addCookie(String name, String value);

  default void put(String name, String value) { addCookie(name, value); }

  boolean isBuffered();

  String getContentType();

  void setBuffered(boolean buffered);

  default void setBuffering(boolean buffered) { setBuffered(buffered); }

  void redirect(String location) throws IOException;

  default void setRedirect(String location) throws IOException { redirect(location); }

  /**
   * The location a redirect was sent to, or null when there was none.
   */
  String getRedirect();

  void setStatus(int status);

  default void setStatusCode(int status) { setStatus(status); }

  int getStatus();

  void setReason(String reason);

  default void setStatusDescription(String reason) { setReason(reason); }

  void sendFile(String fullFile) throws IOException;

  default void writeFile(String fullFile) throws IOException { sendFile(fullFile); }

  /**
   * Ends the response: what is buffered is sent with the status and headers set so far.
   */
  void reset() throws FunctionException;
}
