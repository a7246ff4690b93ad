package LanneTro;

public interface ProtocolHandler
{
  /**
   * Handler bound to a session and configuration that processes one object at a time.
   */
  public FunctionCall2 getSession();
  public Database getConfig();
  public Object process(Object cls) throws Exception;
}
