/*
 * Declares position, seeking, availability and open or closed queries over a stream; only isClosed
 * declares no exception.
 */
package LanneTro;

public interface BitStream {

  public boolean supports(int i) throws Exception;

  public int readPosition() throws Exception;

  public void seekTo(int i) throws Exception;

  public int available() throws Exception;

  public boolean isAtEnd() throws Exception;

  public boolean isOpen() throws Exception;

  public boolean isClosed();
}
