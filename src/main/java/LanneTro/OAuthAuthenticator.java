package LanneTro;

/**
 * A layer of the provider stack that holds an OAuth authorization. Cancelling the connection
 * resets the first such layer, so that a pending authorization is dropped.
 */
public interface OAuthAuthenticator
{
  public void reset() throws Exception;
}
