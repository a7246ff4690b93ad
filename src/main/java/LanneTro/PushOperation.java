package LanneTro;

class PushOperation extends BatchReader
{
  public PushOperation(String[] inputFields)
  {
    super(inputFields);
    this.kind = RedisOps.CommandType.RPUSH;
  }

  @Override
  int getCount(KeyContainer keyFields) throws FunctionException
  {
    return this.count;
  }
}
