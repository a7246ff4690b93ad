/*
 * Its configure method accepts a connection and does nothing with it.
 */
package LanneTro;

public class NullHandler
{
  public void configure(RedisConnection2 dataConnection)
  {
  }
}
