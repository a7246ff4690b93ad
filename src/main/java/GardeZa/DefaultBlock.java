package GardeZa;

class DefaultBlock extends FunctionNames
{
  public DefaultBlock()
  {
    super(DEFAULT_TYPE);
  }
}
