/*
 * Script operation that reads its required connectionid input and passes it to
 * HttpRequest.closeConnectionsByPrefix; getName returns the operation's descriptor markup.
 */
package GardeZa;

public class ConnectionCloser
implements ExpressionSource
{

  @Override
  public String getName()
  {
    return ("<rsb:info desc='Close the alive http connections." +
      "'><input name='connectionid' desc='The connection id.' " +
      "required='true' /></rsb:info>");
  }

  @Override
  public void apply(TableAccessor processor)
    throws ApiException2
  {
    String connectionId = processor.getValue("connectionid");
    HttpRequest.closeConnectionsByPrefix(connectionId);
  }
}
