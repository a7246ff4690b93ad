/*
 * Batch reader that sets its command type to RPUSH and reports its count field as the number of
 * items.
 */
package LanneTro;

class PushOperation extends BatchReader
{
  public PushOperation(String[] inputFields)
  {
    super(inputFields);
    this.commandType = CommandType.RPUSH;
  }

  @Override
  int countItems(ChunkedReceiver keyFields) throws FunctionException
  {
    return this.count;
  }
}
