/*
 * StatementBackend that does nothing: it ignores the filename, has no streams, contains no names
 * and drops every dispatched record.
 */
package GardeZa;

public class NullCallbackHandler
  implements StatementBackend
{
  public NullCallbackHandler(String filename) {}
  
  @Override
  public StreamWrapper getInput()
  {
    // Callers get null here, not an empty stream.
    return null;
  }
  
  @Override
  public StreamWrapper getOutput()
  {
    return null;
  }
  
  @Override
  public boolean contains(String name)
  {
    return false;
  }
  
  @Override
  public void dispatch(boolean isInbound, String name, ConnectionSettings4 record)
    throws ApiException2
  {}
  
  @Override
  public void open() {}
  
  @Override
  public void close() {}
  
  @Override
  public void flush() {}
}
